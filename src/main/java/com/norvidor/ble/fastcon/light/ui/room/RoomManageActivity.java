/*
 * Manages the rooms of the current floor. The first room the query returns is shown in a fixed
 * header row, and the rest, minus id 0 and floor entries, go in a drag-sortable list. reloadData
 * re-reads the rooms from storage and refills mRoomList in place; it runs on every resume, after a
 * floor is picked and after a delete. Tapping a row opens its details, a long press deletes it
 * after confirmation, and a drop reorders the rooms and saves the new order of the whole list.
 * EventRoomChange events rename matching rows. When isPhoneB is true, the floor controls and room
 * creation are hidden.
 */
package com.norvidor.ble.fastcon.light.ui.room;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.FloorManageHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomChange;
import com.norvidor.ble.fastcon.light.ui.floor.FloorManageActivity;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.view.FloorPopup;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.OnSingleItemClickListener;
import com.norvidor.ble.fastcon.light.view.dragsortlistview.DragSortListView;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RoomManageActivity extends ETitleActivity {

    private DragSortListView mLvRoom;
    private MyListAdapter mRoomAdapter;
    private TextView mTvFloorMode;
    private TextView mTvFloor;
    private TextView mTvDev;
    private TextView mTvFloorDevCnt;
    private RelativeLayout mRlContent;
    private TextView mTvName;
    private TextView mTvAddRoom;
    /**
     * Room id of the selected floor: loaded from storage in initData and on every resume, and
     * changed by the floor picker.
     */
    private int mCurrentFloor;
    /**
     * Clone of the first room returned by the floor query; it fills the header row and is what the
     * header opens.
     */
    private RoomInfo mAllRoom;
    /**
     * Backs MyListAdapter, so list positions index straight into it; filled in place by
     * reloadData.
     */
    private List<RoomInfo> mRoomList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.device_title_room_manage);
        // Registration is what lets onEvent below receive EventRoomChange.
        EventBus.getDefault().register(this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The floor id is re-read on each resume so a floor saved while another screen was in
        // front is picked up before reloading.
        mCurrentFloor = StorageHelper.readCurrentFloorRoomId();
        reloadData();
    }

    @Override
    protected void initData() {
        mCurrentFloor = StorageHelper.readCurrentFloorRoomId();
    }

    private void reloadData() {
        ArrayList<RoomInfo> list = new ArrayList<>();
        StorageHelper.roomQueryByFloor(mActivity, list, mCurrentFloor, false);
        BLEControlHelper.getInstance().init();

        try {
            // Requires the query to return at least one room, since its first entry is taken as
            // the header row.
            mAllRoom = list.get(0).clone();
            mRoomList.clear();
            for (RoomInfo roomInfo : list) {
                // Id 0 and ids that FloorManageHelper reports as floors are kept out of the
                // draggable list; a result with ids 0, a floor id and 5 leaves only room 5.
                if (roomInfo.getId() != 0 && !FloorManageHelper.isFloor(roomInfo.getId())) {
                    mRoomList.add(roomInfo);
                }
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        if (mRoomAdapter != null) {
            mRoomAdapter.notifyDataSetChanged();
            // The list is resized to its row count after notifying, so the height matches the new
            // data.
            mLvRoom.setHeightByChildrenCnt();
        }
        if (mTvFloorMode != null) {
            // The entry for turning on floor mode shows only when isPhoneB is false, floor mode is
            // off and every device supports floors.
            mTvFloorMode.setVisibility(!StorageHelper.isPhoneB() && !FloorManageHelper.isFloorModeOpen() && FloorManageHelper.isAllDevSupportFloor() ? View.VISIBLE: View.GONE);
        }
        mTvName.setText(mAllRoom.getName());
        mTvDev.setText(getString(R.string.device_fmt_count, getDevCntInRoom(mAllRoom.getId())));
        // Floor labels are filled only when floor mode is on; roomQueryById must find the current
        // floor for getName to succeed.
        if (FloorManageHelper.isFloorModeOpen()) {
            mTvFloorDevCnt.setText(getString(R.string.device_fmt_count, getDevCntInRoom(mCurrentFloor)));
            mTvFloor.setText(StorageHelper.roomQueryById(mActivity, mCurrentFloor).getName());
        }
    }

    @Override
    protected void initView() {
        mLvRoom = findViewById(R.id.lv_room);
        mRlContent = findViewById(R.id.rl_content);
        mTvName = findViewById(R.id.tv_name);
        mTvDev = findViewById(R.id.tv_dev);
        mTvFloorMode = findViewById(R.id.tv_floor_mode);
        mTvFloorDevCnt = findViewById(R.id.tv_floor_dev_cnt);
        mTvAddRoom = findViewById(R.id.tv_add_room);
        mTvFloor = findViewById(R.id.tv_floor);
        mRoomAdapter = new MyListAdapter();
        mLvRoom.setAdapter(mRoomAdapter);
        mLvRoom.setHeightByChildrenCnt();
        if (StorageHelper.isPhoneB()) {
            mTvFloorMode.setVisibility(View.GONE);
            mTvFloorDevCnt.setVisibility(View.GONE);
            mTvFloor.setVisibility(View.GONE);
            mTvAddRoom.setVisibility(View.GONE);
        } else {
            boolean isOpenFloor = FloorManageHelper.isFloorModeOpen();
            mTvFloorMode.setVisibility(isOpenFloor ? View.GONE : View.VISIBLE);
            mTvFloorDevCnt.setVisibility(isOpenFloor ? View.VISIBLE : View.GONE);
            mTvFloor.setVisibility(isOpenFloor ? View.VISIBLE : View.GONE);
            mTvFloor.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    ArrayList<RoomInfo> floorList = new ArrayList<>();
                    StorageHelper.floorQueryAll(floorList);
                    FloorPopup popup = new FloorPopup(mActivity, floorList, false, new EBaseRecyclerAdapter.OnClickListener() {
                        @Override
                        public void onClick(int position, int id) {
                            RoomInfo roomInfo = floorList.get(position);
                            StorageHelper.saveCurrentFloorRoomId(roomInfo.getId());
                            mCurrentFloor = roomInfo.getId();
                            reloadData();
                        }
                    });
                    popup.show(mTvFloor);
                }
            });

            mTvAddRoom.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    EActivityStartHelper.build(mActivity, RoomCreateActivity.class).navigation();
                }
            });
        }
    }

    @Override
    protected void setListener() {
        mTvFloorMode.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The message is the floor-mode explanation followed by the first-floor name.
                EAlertUtils.showSimpleCancelDialog(getString(R.string.alert_open_floor_title), getString(R.string.alert_open_floor_msg) + getString(R.string.floor_name_1f), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On confirm, a first floor with id 32 is created, floor management opens
                        // and this screen closes.
                        FloorManageHelper.createFloor(new RoomInfo(32, EAppUtils.getString(R.string.floor_name_1f)));
                        EActivityStartHelper.build(mActivity, FloorManageActivity.class).navigation();
                        back();
                    }
                });
            }
        });

        mRlContent.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                EActivityStartHelper.build(mActivity, RoomDetailActivity.class)
                        .withParcelable(RoomDetailActivity.FLAG_DATA, mAllRoom).navigation();
            }
        });

        mLvRoom.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map straight onto mRoomList because the adapter is backed by it.
                EActivityStartHelper.build(mActivity, RoomDetailActivity.class)
                        .withParcelable(RoomDetailActivity.FLAG_DATA, mRoomList.get(position)).navigation();
            }
        });
        mLvRoom.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
                EAlertUtils.showSimpleDialog(getString(R.string.room_delete_tips),
                        R.string.common_sure, R.string.common_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Uses the position captured when the long press happened, then
                                // reloads so the list and counts come from storage.
                                StorageHelper.roomDelete(mRoomList.get(position));
                                reloadData();
                            }
                        }, null);
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });
        mLvRoom.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                if (mRoomList.get(from).getId() == 0 || mRoomList.get(to).getId() == 0) {
                    mLvRoom.cancelDrag();
                    return;
                }
                // Moving from 0 to 2 in [A, B, C] removes A and inserts it at index 2, giving [B,
                // C, A].
                if (from != to) {
                    RoomInfo obj = mRoomList.get(from);
                    mRoomList.remove(obj);
                    mRoomList.add(to, obj);

                    mRoomAdapter.notifyDataSetChanged();
                    // Keeps the list's checked positions in line with the row that moved.
                    mLvRoom.moveCheckState(from, to);
                    // Orders are renumbered from 1 in list order, so [B, C, A] becomes 1, 2, 3,
                    // and the whole list is stored in one call.
                    int n = 0;
                    for (RoomInfo roomInfo : mRoomList) {
                        roomInfo.setOrder(++n);
                    }
                    StorageHelper.roomUpdateList(mRoomList);
                }
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventRoomChange event) {
        // Only names in mRoomList are updated in place by matching id; the header's mAllRoom is
        // not touched here.
        for (RoomInfo roomInfo : mRoomList) {
            if (roomInfo.getId() == event.mRoomInfo.getId()) {
                roomInfo.setName(event.mRoomInfo.getName());
            }
        }
        mRoomAdapter.notifyDataSetChanged();
    }

    private int getDevCntInRoom(int roomId) {
        // Queries storage on every call, and getView calls it once for each row it binds.
        return StorageHelper.devQueryByRoom(roomId).size();
    }

    @Override
    protected int provideLayout() {
        return R.layout.activity_room_manage;
    }

    class MyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mRoomList.size();
        }

        @Override
        public RoomInfo getItem(int position) {
            return mRoomList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, so they change when rows are reordered.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are inflated only when no recycled view is passed in; otherwise the holder
            // stored in the tag is reused.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_room_dev, parent, false);
                holder = new ViewHolder();
                holder.mTvName = convertView.findViewById(R.id.tv_name);
                holder.mTvDev = convertView.findViewById(R.id.tv_dev);
                holder.mIvDrag = convertView.findViewById(R.id.iv_drag);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.mTvName.setText(getItem(position).getName());
            holder.mTvDev.setText(getString(R.string.device_fmt_count, getDevCntInRoom(getItem(position).getId())));
            return convertView;

        }

        class ViewHolder {
            TextView mTvName;
            TextView mTvDev;
            ImageView mIvDrag;
        }

    }

}
