/*
 * Shows the about screen: the build's version name, a three-row list that opens bundled HTML terms
 * and privacy pages or the app's store listing, a reset button that wipes stored data and restarts
 * at the splash screen, and a personalised-recommendation toggle whose row is made visible only on
 * some device brands. initData must fill mItemList before initView builds the adapter and divider
 * from it, and the order of that list fixes the positions that the item click handler switches on.
 */
package com.norvidor.ble.fastcon.light.ui.me;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.BuildConfig;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.SplashActivity;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.ui.h5.H5Activity;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.FnBannerAdUtil;
import com.norvidor.ble.fastcon.light.util.PhoneUtil;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import java.util.ArrayList;
import java.util.List;

public class MeAboutActivity extends ETitleActivity {

    private MyAdapter   mAdapter;
    /**
     * Row titles in display order: index 0 is the terms page, 1 the privacy page and 2 the version
     * check, matching the cases in the item click handler.
     */
    private List<String> mItemList = new ArrayList<>();
    private RecyclerView mRvContent;
    private TextView mTvVerName, mTvReset, mTvAdShow;
    private LinearLayout mRlTop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.me_about);
        setTitleBackgroundColorRes(R.color.white);
    }


    @Override
    protected void initData() {
        // Cleared first so that a repeated call does not append a second copy of the three rows.
        mItemList.clear();
        mItemList.add(getString(R.string.me_term_of_use));
        mItemList.add(getString(R.string.me_privacy_notice));
        mItemList.add(getString(R.string.common_version_check));
    }

    @Override
    protected void initView() {
        mRlTop = findViewById(R.id.rl_top);
        mTvVerName = findViewById(R.id.tv_ver_name);
        mTvAdShow = findViewById(R.id.tv_name1);
        mTvReset = findViewById(R.id.tv_reset);
        mRvContent = findViewById(R.id.rv_content);
        // The version name shown is the one compiled into this build, not one fetched at runtime.
        mTvVerName.setText(BuildConfig.VERSION_NAME);

        mAdapter = new MyAdapter();
        mRvContent.setLayoutManager(new LinearLayoutManager(mActivity));
        // The divider decoration is given the same list the adapter shows, with a 5 dp value
        // converted to pixels for the current screen density.
        mRvContent.addItemDecoration(EDividerUtil.getDefault(EAppUtils.getApp(), mItemList, true, 0, EConvertUtils.dip2px(EAppUtils.getApp(), 5), 0, 1, 1));
        mRvContent.setAdapter(mAdapter);

        mTvReset.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {

                EAlertUtils.showSimpleDialog(getString(R.string.alert_me_clear_data), R.string.common_sure, R.string.common_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Storage is wiped before navigating, so the splash screen starts
                                // from the cleared state.
                                StorageHelper.clearAll(true);
                                // NEW_TASK with CLEAR_TASK drops every activity in the current
                                // task, this one included, so Back cannot return to screens built
                                // from the data that was just cleared.
                                EActivityStartHelper.build(mActivity, SplashActivity.class)
                                        .addFlag(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        .navigation();
                            }
                        }, null);
            }
        });

        mAdapter.setOnItemClickListener(new EBaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int viewId) {
                // Positions follow the row order set in initData, so reordering or inserting rows
                // in mItemList means updating these cases to match.
                switch (position) {
                    case 0:
                        // The tapped row's own title is passed as the page title, so the web
                        // screen's header matches the list entry.
                        EActivityStartHelper.build(mActivity, H5Activity.class)
                                .withString(H5Activity.FLAG_URL, "file:///android_asset/config/app-h5-privacy_policy_term_of_use/index.html")
                                .withString(H5Activity.FLAG_TITLE, mAdapter.getItem(position))
                                .navigation();
                        break;
                    case 1:
                        EActivityStartHelper.build(mActivity, H5Activity.class)
                                .withString(H5Activity.FLAG_URL, "file:///android_asset/config/app-h5-privacy_policy_account/index.html")
                                .withString(H5Activity.FLAG_TITLE, mAdapter.getItem(position))
                                .navigation();
                        break;
                    case 2:
                        try {
                            Uri localUri = Uri.parse("market://details?id=" + EAppUtils.getAppPackageName());
                            Intent localIntent = new Intent(Intent.ACTION_VIEW, localUri);
                            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(localIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
        LinearLayout llAdShow = findViewById(R.id.rl_content);
        // The container keeps the visibility set in the layout unless the device brand equals one
        // of two PhoneUtil brand constants, in which case it is forced visible.
        if (PhoneUtil.getBrand(this).equals(PhoneUtil.PHONE_HUAWEI) || PhoneUtil.getBrand(this).equals(PhoneUtil.PHONE_HONOR))
            llAdShow.setVisibility(View.VISIBLE);
        // The flag is read once here; both the label below and the click handler use this
        // snapshot, so a tap always passes the value as it was when the screen was built.
        boolean isAdShow = StorageHelper.loadAdShow();
        if (isAdShow)  mTvAdShow.setText("关闭个性化推荐");
        else  mTvAdShow.setText("开启个性化推荐");
        mTvAdShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The flag read at setup goes to FnBannerAdUtil and the screen then closes, so the
               // label is chosen again from storage the next time the screen opens.
               FnBannerAdUtil.doAdIsShow(getApplicationContext(),isAdShow);
                finish();
            }
        });


    }

    @Override
    protected int provideLayout() {
        return R.layout.activity_me_about;
    }

    @Override
    protected void setListener() {

    }


    /**
     * Backed directly by mItemList, so later changes to that list show up after a notify.
     */
    class MyAdapter extends EBaseRecyclerAdapter<String> {

        /**
         * Wraps mItemList itself with the single-text row layout, so it must be created after
         * initData has filled the list.
         */
        public MyAdapter() {
            super(mItemList, R.layout.item_single_text);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // Each row binds only its title string into tv_name.
            holder.setText(R.id.tv_name, getItem(position));
        }
    }
}
