/*
 * Shows one room's devices and lets the user move devices into or out of it, reorder them by
 * dragging, rename the room or delete it. Each resume calls reloadData, which fills two lists from
 * storage; MyListAdapter shows the in-room list in a drag-sort list and MyAdapter shows the
 * not-in-room list in a RecyclerView. Tapping a device starts SetGroupAddrTask, which stores a
 * target copy of the device in mCurEditDev, sends a BLE group-address command, and polls isOk
 * until the heartbeat callback set in initData sees the device report the new group. The activity
 * fields isOk, mCurEditDev, mAsyncTaskFlag and mProgressDialog are shared by the task, the
 * callback and the adapters, so only one task is meant to run at a time.
 */
package com.norvidor.ble.fastcon.light.ui.room;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.BLSBleLight;
import cn.com.broadlink.blelight.interfaces.OnDevHeartBeatCallback;
import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.EBaseApplication;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.FloorManageHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomChange;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomListLoaded;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.view.BLProgressDialog;
import com.norvidor.ble.fastcon.light.view.ELightProgressDialog;
import com.norvidor.ble.fastcon.light.view.ESaveProgressDialog;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.dragsortlistview.DragSortListView;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 房间详情
 */
public class RoomDetailActivity extends ETitleActivity {

    /**
     * Intent extra key for the RoomInfo this screen opens with; the same key passes the room on to
     * RoomEditNameActivity and RoomDevBatchDeleteActivity.
     */
    public static final String FLAG_DATA = "FLAG_DATA";
    /**
     * 等待完成对话框
     */
    private Dialog mProgressDialog;

    /**
     * Read from the intent in initData and replaced by onEvent after a rename. An id of 0 hides
     * the add list and turns off renaming, deleting and per-row removal, and drag reordering then
     * writes orderInAll instead of order.
     */
    private RoomInfo mRoomInfo;
    private LinearLayout mRlContent;
    private TextView mTvName;
    private TextView mTvState;
    private RecyclerView mRvContent;
    private TextView mTvHintInRoom;
    private DragSortListView mLvRoom;
    private TextView mTvHintInAll;
    private TextView mTvDelete;
    private TextView mTvEdit;

    private MyAdapter mAdapter;
    private MyListAdapter mRoomAdapter;

    /**
     * Final because MyAdapter and the divider decoration both get this list object at setup, so
     * reloadData refills it in place with clear and add instead of assigning a new list.
     */
    private final List<DeviceInfo> mDevListNotInRoom = new ArrayList<>();

    /**
     * Passed to StorageHelper.devQueryByRoom to be filled, and read by MyListAdapter and the drop
     * listener, which reorders it in place.
     */
    private List<DeviceInfo> mDevListInRoom = new ArrayList<>();

    /**
     * Volatile because the heartbeat callback sets it, doInBackground polls it on a worker thread,
     * and onPostExecute reads it on the main thread.
     */
    private volatile boolean isOk = false;
    /**
     * Copy of the device being moved, with roomId already set to the target room; the heartbeat
     * callback compares addr and gid against it.
     */
    private DeviceInfo mCurEditDev;

    /**
     * AsyncTask标记
     */
    private volatile boolean mAsyncTaskFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.device_title_room_details);
    }

    @Override
    protected void initData() {
        mRoomInfo = getIntent().getParcelableExtra(FLAG_DATA);
        EventBus.getDefault().register(this);
        // set callback
        BLSBleLight.setOnHeartBeatCallback(new OnDevHeartBeatCallback() {
            @Override
            public void onCallback(int addr, int gid, String errStr) {
                // 修改设备分组地址，控制设备同步
                if (mCurEditDev != null && addr == mCurEditDev.addr && gid == mCurEditDev.roomId) {
                    // A heartbeat from the edited device that reports the target group id is taken
                    // as confirmation that the move took effect.
                    isOk = true;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadData();
    }

    /**
     * Called on the main thread from onResume and after a move, as the lists back the adapters.
     */
    private void reloadData() {
        // The in-room list is reloaded on every call, but the not-in-room list only for a real
        // room that is not a floor and only when not isPhoneB; otherwise it keeps its earlier
        // contents, which are empty unless filled before.
        StorageHelper.devQueryByRoom(mRoomInfo.getId(), mDevListInRoom);
        // 不在房间列表
        if (mRoomInfo.getId() != 0 && !FloorManageHelper.isFloor(mRoomInfo.getId()) && !StorageHelper.isPhoneB()) {
            mDevListNotInRoom.clear();
            List<DeviceInfo> deviceInfoList = new ArrayList<>();
            StorageHelper.devQueryAllNorGateway(deviceInfoList);
            for (DeviceInfo info : deviceInfoList) {
                if (info.roomId != mRoomInfo.getId()) {
                    mDevListNotInRoom.add(info);
                }
            }
        }
        EventBus.getDefault().post(new EventRoomListLoaded());
        // Called on the main thread, so runOnUiThread runs this block at once, after both lists
        // are filled.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null checks cover a call before initView has set the views and adapters.
                if (mLvRoom != null) {
                    mLvRoom.deferNotifyDataSetChanged();
                    mLvRoom.setHeightByChildrenCnt();
                }
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                // 列表是空的则隐藏描述
                mTvHintInRoom.setVisibility(mDevListInRoom.isEmpty() ? View.GONE : View.VISIBLE);
                mTvHintInAll.setVisibility(mDevListNotInRoom.isEmpty() ? View.GONE : View.VISIBLE);
                // The batch edit entry shows only when not isPhoneB and the room has devices;
                // isPhoneB or an empty room hides it.
                if (!StorageHelper.isPhoneB() && !mDevListInRoom.isEmpty() && mTvEdit != null) {
                    mTvEdit.setVisibility(View.VISIBLE);
                } else if (StorageHelper.isPhoneB() || (mDevListInRoom.isEmpty() && mTvEdit != null)) {
                    mTvEdit.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void initView() {
        mRlContent = findViewById(R.id.rl_content);
        mTvName = findViewById(R.id.tv_name);
        mTvState = findViewById(R.id.tv_state);
        mRvContent = findViewById(R.id.rv_content);
        mTvHintInRoom = findViewById(R.id.tv_hint_in_room);
        mLvRoom = findViewById(R.id.lv_room);
        mTvHintInAll = findViewById(R.id.tv_hint_in_all);
        mTvDelete = findViewById(R.id.tv_delete);
        mTvEdit = findViewById(R.id.tv_edit);

        mAdapter = new MyAdapter();
        mRvContent.setLayoutManager(new LinearLayoutManager(mActivity));
        // The divider decoration gets the same not-in-room list as the adapter, so it sees the
        // current item count.
        mRvContent.addItemDecoration(EDividerUtil.getDefault(EAppUtils.getApp(), mDevListNotInRoom, true, 0,
                EConvertUtils.dip2px(EAppUtils.getApp(), 5), 0, 1, 1));
        mRvContent.setAdapter(mAdapter);

        mRoomAdapter = new MyListAdapter();
        mLvRoom.setAdapter(mRoomAdapter);
        mLvRoom.setHeightByChildrenCnt();

        mTvName.setText(R.string.device_room_name);
        mTvState.setText(mRoomInfo.getName());
        // With room id 0 or isPhoneB there is nothing to add, so the edit arrow, the hint and the
        // add list are hidden.
        if (mRoomInfo.getId() == 0 || StorageHelper.isPhoneB()) {
            mTvState.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            mTvHintInAll.setVisibility(View.GONE);
            mRvContent.setVisibility(View.GONE);
        }
        mAdapter.setOnItemClickListener(new EBaseRecyclerAdapter.OnClickListener() {

            @Override
            public void onClick(int position, int itemViewType) {
                // The flag is set here before the task starts, so a second tap cannot start
                // another task before the first one reaches onPreExecute.
                if (!mAsyncTaskFlag) {
                    mAsyncTaskFlag = true;
                    // The target is this room's id, so the tapped device moves from the
                    // not-in-room list into this room.
                    new SetGroupAddrTask(mAdapter.getItem(position), mRoomInfo.getId())
                            .executeOnExecutor(EBaseApplication.FULL_TASK_EXECUTOR);
                }
            }
        });
    }

    @Override
    protected void setListener() {
        // Renaming and deleting are offered only when not isPhoneB and for a room with a nonzero
        // id; the delete button stays hidden otherwise.
        if (!StorageHelper.isPhoneB()) {
            if (mRoomInfo.getId() != 0) {
                mRlContent.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        EActivityStartHelper.build(mActivity, RoomEditNameActivity.class)
                                .withParcelable(FLAG_DATA, mRoomInfo).navigation();
                    }
                });
                mTvDelete.setVisibility(View.VISIBLE);
                mTvDelete.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        EAlertUtils.showSimpleDialog(getString(R.string.room_delete_tips), R.string.common_sure, R.string.common_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The room is deleted from storage, and then the screen
                                        // closes because the room no longer exists.
                                        StorageHelper.roomDelete(mRoomInfo);
                                        back();
                                    }
                                }, null);
                    }
                });
            }
        }
        mTvEdit.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                EActivityStartHelper.build(mActivity, RoomDevBatchDeleteActivity.class)
                        .withParcelable(FLAG_DATA, mRoomInfo).navigation();
            }
        });
        mLvRoom.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Example: with [A, B, C], dragging from 0 to 2 removes A to get [B, C], then
                // inserts at 2 to get [B, C, A], so the loop below writes B=1, C=2, A=3.
                if (from != to) {
                    DeviceInfo item = mDevListInRoom.get(from);
                    mDevListInRoom.remove(item);
                    mDevListInRoom.add(to, item);
                    mRoomAdapter.notifyDataSetChanged();
                    // Moves the list's check state along with the item so it stays on the same
                    // row.
                    mLvRoom.moveCheckState(from, to);

                    // 更新排序
                    for (int i = 0; i < mDevListInRoom.size(); i++) {
                        // 在所有分组里
                        if (mRoomInfo.getId() == 0) {
                            mDevListInRoom.get(i).orderInAll = i + 1;
                        } else {// 在其它分组里
                            mDevListInRoom.get(i).order = i + 1;
                        }
                    }
                    // Every item in the room is written back, because moving one item can change
                    // the order number of each one between from and to.
                    StorageHelper.devUpdateList(mDevListInRoom);
                }
            }
        });
    }

    @Override
    protected int provideLayout() {
        return R.layout.activity_room_detail;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the callback stops later heartbeats from writing to this activity's isOk and
        // reading its mCurEditDev.
        BLSBleLight.stopBleReceiveServiceDelay();
        // remove callback
        BLSBleLight.setOnHeartBeatCallback(null);
    }

    /**
     * Runs on the main thread after the rename screen posts EventRoomChange, so the title row
     * shows the new name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventRoomChange event) {
        mRoomInfo = event.mRoomInfo;
        mTvState.setText(mRoomInfo.getName());
    }


    /**
     * 修改设备分组地址
     */
    class SetGroupAddrTask extends AsyncTask<Integer, Void, Boolean> {

        private DeviceInfo mDevInfo;
        private int mRoomId;

        /**
         * mCurEditDev is set here, before the task runs, so the heartbeat callback matches the
         * target room. If clone throws, mCurEditDev keeps whatever value it had before.
         */
        public SetGroupAddrTask(DeviceInfo devInfo, int id) {
            mDevInfo = devInfo;
            mRoomId = id;
            try {
                mCurEditDev = devInfo.clone();
                mCurEditDev.roomId = mRoomId;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog depends on device type: devices that need a wake-up get a save dialog;
            // lights get a dialog with two actions for when no confirmation arrives; all other
            // devices get a plain progress dialog.
            if (BLEControlHelper.isNeedWakeUp(mDevInfo.type)) {
                // 需要提示唤醒的Dialog
                mProgressDialog = ESaveProgressDialog.createDialog(mActivity, mDevInfo.type);
            } else if (BLEControlHelper.isLight(mDevInfo.type)) {
                // 灯需要增加错误提示
                mProgressDialog = ELightProgressDialog.createDialog(mActivity, new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        mProgressDialog.dismiss();
                        // This action applies the move locally without confirmation from the
                        // device: it saves the new roomId, deletes the device's scene records and
                        // reloads both lists.
                        mDevInfo.roomId = mRoomId;
                        StorageHelper.devUpdate(mDevInfo);
                        //删除设备相关的情景记录
                        StorageHelper.deleteDevSceneByDidAndRoom(mDevInfo);
                        // 修改UI
                        reloadData();
                    }
                }, new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        mProgressDialog.dismiss();
                        // Retrying builds a new task, which clones mCurEditDev again and replaces
                        // mProgressDialog in its own onPreExecute.
                        new SetGroupAddrTask(mDevInfo, mRoomId).executeOnExecutor(EBaseApplication.FULL_TASK_EXECUTOR);
                    }
                });
            } else {
                mProgressDialog = BLProgressDialog.createDialog(mActivity);
            }
            mProgressDialog.show();
            // Reset before the background work so a confirmation from an earlier task does not
            // count for this one.
            isOk = false;
            mAsyncTaskFlag = true;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // 开启服务
            if (!BLSBleLight.startBleReceiveService()) {
                return false;
            }
            // Lights get 3 send rounds and other devices 10. Each round waits 9 times 100 ms, so a
            // light waits about 2.7 s and other devices about 9 s, plus the send time.
            int retryCnt = 10;
            if (BLEControlHelper.isLight(mDevInfo.type)) {
                retryCnt = 3;
            }
            // 发送修改分组指令，重试retryCnt次
            for (int i = 0; i < retryCnt; i++) {
                // A failed send ends the task with false, and onPostExecute then just closes the
                // dialog without a message.
                if (!BLEControlHelper.getInstance().controlSetGroupAddr(mDevInfo.addr, mRoomId)) {
                    return false;
                }
                // 等待结果
                for (int j = 0; j < 9; j++) {
                    SystemClock.sleep(100);
                    // 设置成功
                    if (isOk) {
                        //删除设备相关的情景记录
                        StorageHelper.deleteDevSceneByDidAndRoom(mDevInfo);
                        mDevInfo.roomId = mRoomId;
                        StorageHelper.devUpdate(mDevInfo);
                        return true;
                    }
                }
            }
            // Running out of retries still returns true; onPostExecute tells the two cases apart
            // by reading isOk.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mAsyncTaskFlag = false;
            // False means the receive service could not start or a send failed.
            if (!result) {
                // 关闭对话框
                mProgressDialog.dismiss();
            } else {
                if (isOk) {
                    // 设置成功，关闭对话框
                    mProgressDialog.dismiss();
                    reloadData();
                } else {
                    // 灯需要增加错误提示
                    if (mProgressDialog instanceof ELightProgressDialog) {
                        ((ELightProgressDialog) mProgressDialog).showFailView(true);
                    } else {
                        // 未收到设备回复，提示操作失败
                        BLEControlHelper.getInstance().showOprFailAlert(mActivity);
                        mProgressDialog.dismiss();
                    }
                }
            }
        }

    }

    /**
     * Backs the RecyclerView with mDevListNotInRoom; tapping a row moves that device into this
     * room. Each row shows the device's current room, as "floor | room" when that room belongs to
     * a separate floor, or the unassigned text when the room id is 0.
     */
    class MyAdapter extends EBaseRecyclerAdapter<DeviceInfo> {

        public MyAdapter() {
            super(mDevListNotInRoom, R.layout.item_dev_room_detail);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.setText(R.id.tv_name, getItem(position).name);
            RoomInfo room = BLEControlHelper.getInstance().getRoomById(getItem(position).roomId);
            if (room != null) {
                RoomInfo floor = FloorManageHelper.getFloorByRoomId(getItem(position).roomId);
                // When no floor is found, or the device's room is itself the floor, only the room
                // name is shown.
                if (floor == null || room.getId() == floor.getId()) {
                    holder.setText(R.id.tv_state, room.getId() == 0 ? getString(R.string.device_unassigned_room) : room.getName());
                } else {
                    holder.setText(R.id.tv_state, room.getId() == 0 ? getString(R.string.device_unassigned_room) : String.format("%s | %s ", floor.getName(), room.getName()));
                }
            }
            // Drag handles are hidden because this list cannot be reordered.
            holder.setVisible(R.id.iv_drag, false);

            holder.setVisible(R.id.tv_state, true);
            holder.setVisible(R.id.tv_room, mRoomInfo.getId() == 0);

            holder.setImageResource(R.id.iv_select, R.mipmap.icon_dev_add_green);
        }
    }

    /**
     * Backs the drag-sort ListView with mDevListInRoom. In an editable room, each row's icon
     * removes the device to group 0. Otherwise rows are read-only and show the room each device
     * belongs to.
     */
    class MyListAdapter extends BaseAdapter {

        public MyListAdapter() {
        }

        @Override
        public int getCount() {
            return mDevListInRoom.size();
        }

        @Override
        public DeviceInfo getItem(int position) {
            return mDevListInRoom.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when rows are dragged to a new place.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row view is inflated and its child views are cached in the tag; recycled rows
            // reuse the cached holder.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_dev_room_detail, parent, false);
                viewHolder.mTvName = convertView.findViewById(R.id.tv_name);
                viewHolder.mTvRoom = convertView.findViewById(R.id.tv_room);
                viewHolder.mIvDrag = convertView.findViewById(R.id.iv_drag);
                viewHolder.mIvSelect = convertView.findViewById(R.id.iv_select);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.mTvName.setText(getItem(position).name);
            // Uses the same editable-room test as reloadData: a nonzero id that is not a floor,
            // and not isPhoneB.
            if (mRoomInfo.getId() != 0 && !FloorManageHelper.isFloor(mRoomInfo.getId()) && !StorageHelper.isPhoneB()) {
                viewHolder.mIvSelect.setImageResource(R.mipmap.icon_dev_del);
                viewHolder.mTvRoom.setVisibility(View.GONE);
                viewHolder.mIvSelect.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        // No flag is set here: onPreExecute sets it, and it runs at once on the
                        // main thread during executeOnExecutor.
                        if (!mAsyncTaskFlag) {
                            // Group 0 is the target, which takes the device out of this room.
                            new SetGroupAddrTask(getItem(position), 0)
                                    .executeOnExecutor(EBaseApplication.FULL_TASK_EXECUTOR);
                        }
                    }
                });
            } else {
                viewHolder.mIvSelect.setImageResource(R.mipmap.icon_light);
                // The listener is cleared because a recycled row view may still carry a remove
                // listener from an earlier bind.
                viewHolder.mIvSelect.setOnClickListener(null);
                RoomInfo room = BLEControlHelper.getInstance().getRoomById(getItem(position).roomId);
                // Devices with no known room, or with room id 0, get no room label.
                if (room != null && room.getId() != 0) {
                    viewHolder.mTvRoom.setVisibility(View.VISIBLE);
                    // When the screen shows a floor, the floor is already known, so only the
                    // device's room name is shown.
                    if (FloorManageHelper.isFloor(mRoomInfo.getId())) {
                        viewHolder.mTvRoom.setText(room.getName());
                    } else {
                        RoomInfo floor = FloorManageHelper.getFloorByRoomId(getItem(position).roomId);
                        if (floor == null || room.getId() == floor.getId()) {
                            viewHolder.mTvRoom.setText(room.getName());
                        } else {
                            viewHolder.mTvRoom.setText(String.format("%s | %s ", floor.getName(), room.getName()));
                        }
                    }
                } else {
                    viewHolder.mTvRoom.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        /**
         * Holds a row's child views so recycled rows skip findViewById; mIvDrag is filled but not
         * used in getView.
         */
        class ViewHolder {
            TextView mTvName;
            TextView mTvRoom;
            ImageView mIvDrag;
            ImageView mIvSelect;
        }
    }
}
