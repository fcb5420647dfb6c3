/*
 * Keeps a horizontally scrolling strip of tab labels in step with a ViewPager. setupWithViewPager
 * moves the page and adapter listeners onto the new pager: page selection highlights and centres a
 * tab, an adapter swap moves the data observer, and a data change rebuilds every tab. Each rebuild
 * ends by selecting the pager's current page, so the highlight survives it. A tapped tab only asks
 * the pager to move; the highlight then follows through onPageSelected.
 */
package com.norvidor.ble.fastcon.light.view.tablayout;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norvidor.ble.fastcon.light.R;

/**
 * Scrollable row of tabs, one per page of a ViewPager (titled by getPageTitle). A tap shows its
 * page; swiping selects the tab; adapter changes rebuild the tabs.
 */
public class BLTabLayout extends HorizontalScrollView {
    private final LinearLayout mTabStrip;
    private       ViewPager    mViewPager;
    private       PagerAdapter mPagerAdapter;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populateTabs();
        }
    };

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    };

    private final ViewPager.OnAdapterChangeListener mAdapterListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter, @Nullable PagerAdapter newAdapter) {
            setPagerAdapter(newAdapter);
        }
    };

    public BLTabLayout(Context context) {
        this(context, null);
    }

    public BLTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mTabStrip = new LinearLayout(context);
        mTabStrip.setOrientation(LinearLayout.HORIZONTAL);
        // The strip is the scroll view's single child; its WRAP_CONTENT width lets it grow past
        // the view and scroll.
        addView(mTabStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setupWithViewPager(ViewPager viewPager) {
        // Listeners come off the previous pager first so it can no longer move the highlight or
        // swap the adapter here.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
            mViewPager.removeOnAdapterChangeListener(mAdapterListener);
        }
        mViewPager = viewPager;
        if (viewPager == null) {
            setPagerAdapter(null);
            return;
        }
        viewPager.addOnPageChangeListener(mPageListener);
        viewPager.addOnAdapterChangeListener(mAdapterListener);
        setPagerAdapter(viewPager.getAdapter());
    }

    private void setPagerAdapter(PagerAdapter adapter) {
        // Only one adapter is observed at a time; the old one is dropped before the new one is
        // registered.
        if (mPagerAdapter != null) {
            mPagerAdapter.unregisterDataSetObserver(mObserver);
        }
        mPagerAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        populateTabs();
    }

    private void populateTabs() {
        mTabStrip.removeAllViews();
        if (mPagerAdapter == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            // A per-iteration copy, so each click listener keeps its own page index.
            final int position = i;
            // The item_tab layout's root must be a TextView, or this cast fails.
            TextView tab = (TextView) inflater.inflate(R.layout.item_tab, mTabStrip, false);
            tab.setText(mPagerAdapter.getPageTitle(i));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mViewPager != null) {
                        mViewPager.setCurrentItem(position);
                    }
                }
            });
            mTabStrip.addView(tab);
        }
        // With no pager, the first tab is highlighted.
        selectTab(mViewPager == null ? 0 : mViewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
        // getChildAt returns null for a position outside the strip, so an out-of-range page leaves
        // every tab unselected and skips the scroll.
        final View tab = mTabStrip.getChildAt(position);
        if (tab != null) {
            // Posted so the scroll runs after layout, when a newly added tab has its real position
            // and width.
            post(new Runnable() {
                @Override
                public void run() {
                    // Centres the tab: left 500 and width 100 in a 400-wide view scroll to 500 -
                    // 150 = 350.
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            });
        }
    }
}
