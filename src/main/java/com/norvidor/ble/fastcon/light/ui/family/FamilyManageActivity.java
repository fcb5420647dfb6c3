/*
 * Shows the stored families, marks the current one, and switches the active database when another
 * family is tapped. mFamilies is the adapter's own list and is refilled from StorageHelper by
 * initData, both at start and on every onResume, so families created, renamed or deleted in other
 * screens show on return. The current family is read from storage on every bind and every tap
 * rather than cached in a field.
 */
package com.norvidor.ble.fastcon.light.ui.family;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.FamilyBean;
import com.norvidor.ble.fastcon.light.db.base.EDBHelperManger;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the families: a tap switches to one, its detail link opens FamilyDetailActivity (rename,
 * delete), and the title button creates a new one.
 */
public class FamilyManageActivity extends ETitleActivity {

    private RecyclerView     mRvContent;
    /**
     * The adapter and divider are given this instance, so it is refilled with clear and addAll
     * rather than replaced.
     */
    private List<FamilyBean> mFamilies = new ArrayList<>();
    private MyAdapter        mAdapter;

    @Override
    protected int provideLayout() {
        return R.layout.activity_family_manage;
    }

    @Override
    protected void initData() {
        mFamilies.clear();
        mFamilies.addAll(StorageHelper.readAllFamilyList());
        // mAdapter is null when initData runs before initView creates it; later calls from
        // onResume refresh the rows.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initView() {
        setTitle(R.string.title_family_manage);
        mRvContent = findViewById(R.id.rv_content);
        mAdapter = new MyAdapter();
        mRvContent.setLayoutManager(new LinearLayoutManager(mActivity));
        // The divider receives the same mFamilies list the adapter uses.
        mRvContent.addItemDecoration(EDividerUtil.getDefault(EAppUtils.getApp(), mFamilies, true, 0,
                EConvertUtils.dip2px(EAppUtils.getApp(), 10), 0, 1, 1));
        mRvContent.setAdapter(mAdapter);
    }

    @Override
    protected void setListener() {
        setRightOnClickListener(R.string.title_create_family, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                EActivityStartHelper.build(mActivity, FamilyEditNameActivity.class).navigation();
            }
        });
        mAdapter.setOnItemClickListener(new EBaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int viewType) {
                FamilyBean family = mAdapter.getItem(position);
                // Tapping the family already current does nothing; otherwise the database is
                // switched and every row is redrawn so isCurrent can move the mark.
                if (!isCurrent(family)) {
                    EDBHelperManger.getInstance().switchDatabase(family);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the list each time the screen returns, since create, rename and delete happen in
        // other activities.
        initData();
    }

    private static boolean isCurrent(FamilyBean family) {
        FamilyBean current = StorageHelper.readCurrentFamilyGlobal();
        // Ids are compared ignoring case; with no current family stored, no row is marked.
        // family.id must not be null.
        return current != null && family.id.equalsIgnoreCase(current.id);
    }

    class MyAdapter extends EBaseRecyclerAdapter<FamilyBean> {
        MyAdapter() {
            super(mFamilies, R.layout.item_family);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            final FamilyBean family = getItem(position);
            holder.setText(R.id.tv_name, family.name);
            // Only the current family's name gets the selected icon; other rows pass 0 in its
            // place.
            holder.setTextViewDrawable(R.id.tv_name, isCurrent(family) ? R.mipmap.icon_selected : 0, 0, 0, 0);
            // The tv_state link opens the detail screen for this row's family, separate from the
            // row tap, which switches family.
            holder.setOnClickListener(R.id.tv_state, new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    EActivityStartHelper.build(mActivity, FamilyDetailActivity.class)
                            .withParcelable(FamilyDetailActivity.FLAG_DATA, family).navigation();
                }
            });
        }
    }
}
