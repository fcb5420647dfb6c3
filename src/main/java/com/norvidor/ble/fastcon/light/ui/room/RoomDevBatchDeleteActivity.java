/*
 * Shows one room's devices, or every device when the room id is 0, as a multi-select list. The
 * user can select or clear all rows and delete the selected devices from storage after confirming.
 * initData reads the room from the intent, and initView wires the adapter to mRoomDevList and then
 * calls refreshDevList, which reads mRoomInfo, so initData must have run first. After each delete
 * the list is reloaded from storage and the selection is cleared.
 */
package com.norvidor.ble.fastcon.light.ui.room;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.EListUtils;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.ClickTextView;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import java.util.ArrayList;
import java.util.List;

public class RoomDevBatchDeleteActivity extends ETitleActivity {

    public static final String FLAG_DATA  = "FLAG_DATA";
    private             TextView mTvRoom;
    private             RoomInfo                     mRoomInfo;
    /**
     * The one list instance the adapter is built on; refreshDevList clears and refills it in place
     * instead of replacing it, so the adapter keeps pointing at current data.
     */
    private ArrayList<DeviceInfo> mRoomDevList = new ArrayList<>();
    private             RecyclerView                 mRvSceneFixed;
    private             MyAdapter                    mAdapter;
    private             TextView                     mTvSelectAll;
    private             ClickTextView                mTvBatchDelete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initData() {
        // Requires a RoomInfo parcelable under FLAG_DATA; both the title line below and
        // refreshDevList dereference it.
        mRoomInfo = getIntent().getParcelableExtra(FLAG_DATA);
        // The title is the room name with the edit label appended directly, with no separator.
        setTitle(mRoomInfo.getName()+getString(R.string.common_edit));
    }

    private void refreshDevList() {
        mRoomDevList.clear();
        // Id 0 stands for the whole-home entry, so every device is loaded instead of one room's.
        if (mRoomInfo.getId() == 0) {
            StorageHelper.devQueryAll(mRoomDevList);
        } else {
            StorageHelper.devQueryByRoom(mRoomInfo.getId(), mRoomDevList);
        }
        if (mAdapter != null) {
            // The selection is cleared before notifying so positions chosen in the old list don't
            // stay selected after a delete shrinks it.
            mAdapter.selectAll(false);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initView() {
        mTvRoom = findViewById(R.id.tv_room);
        mRvSceneFixed = findViewById(R.id.rv_scene_fixed);
        mTvSelectAll = findViewById(R.id.tv_select_all);
        mTvBatchDelete = findViewById(R.id.tv_batch_ctrl);
        mAdapter = new MyAdapter(mRoomDevList);
        mRvSceneFixed.setLayoutManager(new LinearLayoutManager(mActivity));
        mRvSceneFixed.addItemDecoration(
                EDividerUtil.getDefault(EAppUtils.getApp(), mRoomDevList, true, 0, EConvertUtils.dip2px(EAppUtils.getApp(), 3), 0, 1, 1));
        mRvSceneFixed.setAdapter(mAdapter);
        mTvSelectAll.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // When every row is already selected, a tap clears them all; any partial selection
                // selects all. With 3 rows, 2 selected gives select-all and 3 selected gives
                // clear; an empty list compares 0 == 0 and clears.
                if (mAdapter.getSelection().size() == mAdapter.getItemCount()) {
                    mAdapter.selectAll(false);
                } else {
                    mAdapter.selectAll(true);
                }
            }
        });
        mTvBatchDelete.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The confirmation appears first, and the empty-selection check runs only after
                // the user accepts it.
                EAlertUtils.showSimpleCancelDialog(getString(R.string.device_tip_delete_batch), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast requires getSelection to hand back an ArrayList instance.
                        ArrayList<DeviceInfo> deletes = (ArrayList<DeviceInfo>) mAdapter.getSelection();
                        if (EListUtils.isEmpty(deletes)) {
                            EToastUtils.show(getString(R.string.toast_device_batch_select_null));
                            return;
                        }
                        StorageHelper.devDelete(deletes);
                        // Reloading from storage, rather than removing rows locally, also resets
                        // the selection through refreshDevList.
                        refreshDevList();
                    }
                });
            }
        });

        refreshDevList();
    }


    @Override
    protected int provideLayout() {
        return R.layout.activity_room_dev_batch_delete;
    }

    @Override
    protected void setListener() {
    }

    /**
     * Rows whose did is null are drawn as plain title rows with item_text, and device rows use
     * item_single_text with an icon and a selection mark; selection is automatic and allows many
     * rows.
     */
    class MyAdapter extends EBaseRecyclerAdapter<DeviceInfo> {

        public static final int TYPE_DEV   = 1;
        public static final int TYPE_TITLE = 2;

        public MyAdapter(List<DeviceInfo> devices) {
            super(devices, R.layout.item_single_text);
            setAutoSelect(true);
            setSingleSelectMode(false);
        }

        @Override
        public int getItemViewType(int position) {
            DeviceInfo bean = getItem(position);
            if (bean.did == null) {
                return TYPE_TITLE;
            }
            return TYPE_DEV;
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            int viewType = getItemViewType(position);
            if (viewType == TYPE_DEV) {
                holder.setText(R.id.tv_name, mBeans.get(position).name);
                holder.setTextViewDrawable(R.id.tv_name, mBeans.get(position).parseIcon(), 0, 0, 0);
                // The check icon is redrawn on every bind from isSelected, so notifyDataSetChanged
                // is what refreshes the marks.
                holder.setTextViewDrawable(R.id.tv_state, 0, 0, isSelected(position) ? R.mipmap.icon_selected : R.mipmap.icon_select_nor, 0);
            } else {
                holder.setText(R.id.tv_name, mBeans.get(position).name);
            }
        }

        @Override
        protected int layoutId(int viewCode) {
            switch (viewCode) {
                case TYPE_DEV:
                    return R.layout.item_single_text;
                case TYPE_TITLE:
                    return R.layout.item_text;
            }
            // Any view code other than the two types above gets layout id 0.
            return 0;
        }
    }
}
