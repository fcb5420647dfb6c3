/*
 * Lists the family's floors with a room count on each row, and adds, renames or deletes floors
 * through FloorManageHelper. onResume reloads mFloorList, which the adapter and divider share, and
 * mRoomList, from which each row's room count is worked out. When StorageHelper.isPhoneB() is
 * true, the add button and the rename and delete links are hidden, so the screen only displays.
 * Adding and deleting reload at once; a rename, done in RoomEditNameActivity, shows on the next
 * onResume.
 */
package com.norvidor.ble.fastcon.light.ui.floor;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.FloorManageHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.ui.room.RoomEditNameActivity;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The family's floors: add one (with its default rooms and scenes), rename or delete one.
 */
public class FloorManageActivity extends ETitleActivity {

    /**
     * Final because the adapter and divider hold this instance; reloadData refills it and never
     * replaces it.
     */
    private final ArrayList<RoomInfo> mFloorList = new ArrayList<>();
    /**
     * Replaced on each reload; only roomCntOfFloor reads it, through the field, so it always sees
     * the newest list.
     */
    private List<RoomInfo> mRoomList = new ArrayList<>();
    private RecyclerView mRvContent;
    private TextView     mTvAdd;
    private MyAdapter    mAdapter;

    @Override
    protected int provideLayout() {
        return R.layout.activity_floor_manage;
    }

    /**
     * Loading happens in onResume instead, after initView has created the adapter that reloadData
     * notifies.
     */
    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        setTitle(R.string.floor_manage_title);
        mRvContent = findViewById(R.id.rv_content);
        mTvAdd = findViewById(R.id.tv_add);
        mAdapter = new MyAdapter();
        mRvContent.setLayoutManager(new LinearLayoutManager(mActivity));
        mRvContent.addItemDecoration(EDividerUtil.getDefault(EAppUtils.getApp(), mFloorList, false, false,
                getColor(R.color.color_divide_line), 2, 0, 0, 0));
        mRvContent.setAdapter(mAdapter);
        if (StorageHelper.isPhoneB()) {
            mTvAdd.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setListener() {
        mTvAdd.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                addFloor();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadData();
    }

    private void reloadData() {
        mFloorList.clear();
        // floorQueryAll fills the list it is given.
        StorageHelper.floorQueryAll(mFloorList);
        mRoomList = StorageHelper.roomQueryAllNorFloor();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The new floor takes the first free floor id (32, 64, ... 192) and is named by its number.
     */
    private void addFloor() {
        // A full house is stopped here with a toast before any free id is searched for.
        if (mFloorList.size() >= FloorManageHelper.FLOOR_MAX_CNT) {
            EToastUtils.show(R.string.floor_max_cnt_reached);
            return;
        }
        // Slot 0 of GROUP_ID_ARRAY is skipped, so floor numbers start at 1. Example: with the
        // floors at slots 1 and 3 present, slot 2 is free, so the new floor takes
        // GROUP_ID_ARRAY[2] and is named with number 2.
        for (int index = 0; index < FloorManageHelper.FLOOR_MAX_CNT; index++) {
            int floorId = FloorManageHelper.GROUP_ID_ARRAY[index + 1];
            if (!FloorManageHelper.isRoomIdUsed(floorId, mFloorList)) {
                RoomInfo floor = new RoomInfo(floorId, getString(R.string.floor_name_fmt, index + 1));
                FloorManageHelper.createFloor(floor, false, true);
                // Stops after the first free slot, so one tap creates at most one floor.
                break;
            }
        }
        reloadData();
    }

    /**
     * Removes the floor with its rooms; the current floor moves to the first one left.
     */
    private void deleteFloor(RoomInfo floor) {
        // The reload must come before the check below, so mFloorList.get(0) is a floor that still
        // exists.
        FloorManageHelper.clearFloorByRoomId(floor.getId());
        reloadData();
        // If no floor were left, the saved current floor id would stay unchanged.
        if (StorageHelper.readCurrentFloorRoomId() == floor.getId() && !mFloorList.isEmpty()) {
            StorageHelper.saveCurrentFloorRoomId(mFloorList.get(0).getId());
        }
    }

    private int roomCntOfFloor(int floorId) {
        int cnt = 0;
        for (RoomInfo room : mRoomList) {
            // Rooms with id 0 are never counted; isSameFloor decides whether a room belongs to the
            // floor.
            if (room.getId() != 0 && FloorManageHelper.isSameFloor(room.getId(), floorId)) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Backed by mFloorList itself, so reloadData only needs to notify it.
     */
    class MyAdapter extends EBaseRecyclerAdapter<RoomInfo> {
        MyAdapter() {
            super(mFloorList, R.layout.item_floor);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            final RoomInfo floor = getItem(position);
            holder.setText(R.id.tv_name, floor.getName());
            holder.setText(R.id.tv_dev, getString(R.string.floor_room_count, roomCntOfFloor(floor.getId())));
            // Read on every bind, so a change of the phone's role shows on the next redraw.
            boolean editable = !StorageHelper.isPhoneB();
            holder.setVisible(R.id.tv_rename, editable);
            // The last floor stays; without floors the rooms would have none.
            holder.setVisible(R.id.tv_delete, editable && mFloorList.size() > 1);
            holder.setOnClickListener(R.id.tv_rename, new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    // A floor is a RoomInfo, so the room rename screen edits it; the new name
                    // appears when onResume reloads.
                    EActivityStartHelper.build(mActivity, RoomEditNameActivity.class)
                            .withParcelable(RoomEditNameActivity.FLAG_DATA, floor).navigation();
                }
            });
            holder.setOnClickListener(R.id.tv_delete, new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    // The floor is deleted only after the user confirms in the dialog.
                    EAlertUtils.showSimpleCancelDialog(getString(R.string.floor_delete_tips, floor.getName()), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteFloor(floor);
                        }
                    });
                }
            });
        }
    }
}
