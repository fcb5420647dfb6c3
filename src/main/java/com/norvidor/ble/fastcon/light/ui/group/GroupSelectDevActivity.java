/*
 * Lets the user pick devices to create a new fixed group, add devices to an existing one, or
 * remove devices from it. The mode comes from the FLAG_ACTION intent extra and the group from
 * FLAG_DATA. initData reads the room and group, initView builds a multi-select list, and
 * refreshDevList fills mRoomDevList (shared with the adapter) from storage by action, group kind
 * and room. The commit button hands the adapter's selection to SendCmdTask, which edits
 * mGroupInfo.containDidList in the background, asks BLSBleLight to generate or remove the group
 * over the device addresses, then saves or deletes the group in storage and navigates. mGroupInfo
 * is changed in place, so the kind, roomId and member list picked here are what gets saved.
 */
package com.norvidor.ble.fastcon.light.ui.group;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.BLSBleLight;
import cn.com.broadlink.blelight.interfaces.SimpleCallback;
import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.EBaseApplication;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.FixedGroupInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.BLECurtainHelper;
import com.norvidor.ble.fastcon.light.helper.FloorManageHelper;
import com.norvidor.ble.fastcon.light.helper.NewFixedGroupHelper;
import com.norvidor.ble.fastcon.light.helper.RoomCacheHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.MainActivity;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventGroupChange;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.EListUtils;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.BLProgressDialog;
import com.norvidor.ble.fastcon.light.view.ClickTextView;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.TopMiddlePopup;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 房间设备
 */
public class GroupSelectDevActivity extends ETitleActivity{

    /**
     * Intent extra key for the action code; initData uses ACTION_CREATE when the extra is absent.
     */
    public static final String FLAG_ACTION = "FLAG_ACTION";


    /**
     * Intent extra key for the Parcelable FixedGroupInfo; mGroupInfo is dereferenced without null
     * checks in setTitleView, refreshDevList and the commit path, so callers must supply it.
     */
    public static final String FLAG_DATA = "FLAG_DATA";

    /**
     * CREATE and APPEND list candidate devices that are not yet members, while DELETE lists the
     * group's current members.
     */
    public static final int ACTION_CREATE = 1;
    public static final int ACTION_APPEND = 2;
    public static final int ACTION_DELETE = 3;

    private RecyclerView mRvSceneFixed; // 设备列表

    private TextView     mTvRoom;

    private TextView         mTvSelectAll; // 全选
    private ClickTextView    mTvBatchCtrl;

    private TextView mTvStatistics;

    private MyAdapter mAdapter; // 设备列表适配器

    /**
     * The same instance is given to MyAdapter and to the divider decoration, so it is always
     * refilled with clear/addAll instead of being reassigned.
     */
    private ArrayList<DeviceInfo> mRoomDevList = new ArrayList<>(); // 房间设备列表

    /**
     * Starts from RoomCacheHelper and is replaced by the room popup in setListener; an id of 0
     * makes light groups query every room.
     */
    private RoomInfo     mCurRoom;//当前房间

    private FixedGroupInfo mGroupInfo; // 群组信息

    /**
     * Read once from the intent and never changed afterwards; every branch in list loading, button
     * labels and SendCmdTask keys off it.
     */
    private int mAction = ACTION_CREATE;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int provideLayout() {
        return R.layout.activity_dev_batch_select;
    }

    @Override
    protected void initData() {
        mCurRoom = RoomCacheHelper.getRoomInfo();
        mGroupInfo = getIntent().getParcelableExtra(FLAG_DATA);
        // mGroupInfo must be set before setTitleView, because the create branch reads
        // mGroupInfo.kind for the title.
        mAction = getIntent().getIntExtra(FLAG_ACTION, ACTION_CREATE);
        //头部显示逻辑
        setTitleView();
    }

    private void setTitleView(){
        // The edit modes get a fixed title; only create mode shows the kind name with a dropdown
        // arrow that switches between light and curtain.
        if (mAction != ACTION_CREATE){
            setTitle(R.string.common_edit_group_device);
        }else{
            // Popup position 0 sets kind 1 (light) and position 1 sets kind 2 (curtain); any other
            // position leaves kind unchanged but still refreshes the list.
            setTitle(NewFixedGroupHelper.getGroupKindName(mGroupInfo.kind), R.mipmap.icon_arrow_down, new OnSingleClickListener(){
                @Override
                public void doOnClick(View v){
                    ArrayList<TopMiddlePopup.Bean> beans = new ArrayList<>();
                    beans.add(new TopMiddlePopup.Bean(getString(R.string.dev_type_light)));
                    beans.add(new TopMiddlePopup.Bean(getString(R.string.device_type_name_curtain)));

                    new TopMiddlePopup(mActivity, beans, new EBaseRecyclerAdapter.OnClickListener(){
                        @Override
                        public void onClick(final int position, final int viewId){
                            switch (position){
                                case 0:
                                    // 灯
                                    mGroupInfo.kind = 1;
                                    break;

                                case 1:
                                    // 窗帘
                                    mGroupInfo.kind = 2;
                                    break;
                            }
                            //刷新数据
                            refreshDevList();
                            // Re-run so the title shows the new kind name and the popup listener
                            // is registered again.
                            setTitleView();
                        }
                    }).show(mTvTitle);
                }
            });
        }
    }

    /**
     * 刷新设备列表以及选择状态
     */
    private void refreshDevList(){
        // Create mode empties the member list first, so membership filters nothing out; append
        // mode keeps it, so existing members are hidden from the candidates.
        if (mAction == ACTION_APPEND || mAction == ACTION_CREATE){
            //创建新的群组需要清空设备列表
            if (mAction == ACTION_CREATE){
                mGroupInfo.containDidList.clear();
            }
            getDevInSelectedRoom();
        }else if (mAction == ACTION_DELETE){
            mRoomDevList.clear();
            mRoomDevList.addAll(NewFixedGroupHelper.getContainDevList(mGroupInfo));
        }
        // The adapter is null until initView runs; the selection is cleared because its positions
        // referred to the old list contents.
        if (mAdapter != null){
            mAdapter.selectAll(false);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 获取当前房间设备
     */
    private void getDevInSelectedRoom(){
        // Kind 1 uses light queries, and kind 2 uses a room-and-type query; any other kind leaves
        // the list empty.
        mRoomDevList.clear();
        if (mGroupInfo.kind == 1){
            // Room id 0 queries lights across all rooms; the curtain branch has no such case and
            // always passes the room id.
            if (mCurRoom.getId() == 0){
                //查询全部支持灯设备
                StorageHelper.devQueryLightAll(mRoomDevList);
            }else{
                //查询房间下全部支持灯光设备
                StorageHelper.devLightQueryByRoom(mCurRoom.getId(), mRoomDevList);
            }
        }else if (mGroupInfo.kind == 2){
            // 房间下的窗帘设备
            StorageHelper.devQueryForRoomAndType(mCurRoom.getId(), 43499, mRoomDevList);
        }
        //过滤当前设备
        filterGroupAbility(mRoomDevList);
        //设备排序
        if (mAction == ACTION_APPEND || mAction == ACTION_CREATE){
            // Stable partition over all stored groups: devices in no group come first, then
            // grouped ones, each part keeping storage order. For example, [A(grouped), B,
            // C(grouped)] becomes [B, A, C].
            List<FixedGroupInfo> groups = StorageHelper.groupQueryAll();
            List<DeviceInfo> noFixDevList = new ArrayList<>();
            List<DeviceInfo> fixDevList = new ArrayList<>();
            for (DeviceInfo dev : mRoomDevList){
                if (!isContain(groups, dev.did)){
                    //没有加入群组的
                    noFixDevList.add(dev);
                }else{
                    //加入群组的
                    fixDevList.add(dev);
                }
            }
            mRoomDevList.clear();
            mRoomDevList.addAll(noFixDevList);
            mRoomDevList.addAll(fixDevList);
        }
    }

    /**
     * Linear scan that returns true at the first group whose member list holds did; an empty group
     * list returns false.
     */
    private boolean isContain(List<FixedGroupInfo> group, String did){
        for (FixedGroupInfo fixedGroupInfo : group){
            if (fixedGroupInfo.containDidList.contains(did)){
                return true;
            }
        }
        return false;
    }

    /**
     * 设备过滤
     * 只处理支持多机控制且目前不在该群组中的设备
     *
     * @param devices 过滤前设备列表
     */
    private void filterGroupAbility(List<DeviceInfo> devices){
        // Keeps only devices that support fixed groups and are not already in this group. The
        // result is written back into the same list so the caller's reference stays valid.
        List<DeviceInfo> tempDev = new ArrayList<>();
        for (DeviceInfo dev : devices){
            if (dev.supportFixedGroup() && !(mGroupInfo.containDidList.contains(dev.did)))
            {
                tempDev.add(dev);
            }
        }
        devices.clear();
        devices.addAll(tempDev);
    }

    @Override
    protected void initView(){
        mTvRoom = findViewById(R.id.tv_room);

        mRvSceneFixed = findViewById(R.id.rv_scene_fixed);
        mTvSelectAll = findViewById(R.id.tv_select_all);
        mTvBatchCtrl = findViewById(R.id.tv_batch_ctrl);
        mTvStatistics = findViewById(R.id.tv_statistics);

        mAdapter = new MyAdapter(mRoomDevList);
        mRvSceneFixed.setLayoutManager(new LinearLayoutManager(mActivity));
        mRvSceneFixed.addItemDecoration(EDividerUtil.getDefault(EAppUtils.getApp(), mRoomDevList, true, 0, EConvertUtils.dip2px(EAppUtils.getApp(), 3), 0, 1, 1));
        mRvSceneFixed.setAdapter(mAdapter);

        // Taps toggle selection directly, and several rows can be selected at once.
        mAdapter.setAutoSelect(true);
        mAdapter.setSingleSelectMode(false);
        mAdapter.setOnSelectionChangeListener(new EBaseRecyclerAdapter.OnSelectionChangeListener(){
            @Override
            public boolean onChange(){
                // Shows the label followed by selected/total, for example "… 2/5"; this runs
                // whenever the selection changes.
                mTvStatistics.setText(String.format("%s %d/%d", getString(R.string.common_added_devices), mAdapter.getSelection().size(), mAdapter.getItemCount()));
                return false;
            }
        });
        // The button label follows the action; in delete mode the counter is hidden.
        if (mAction == ACTION_CREATE){
            mTvBatchCtrl.setText(R.string.common_create_group);
            mTvStatistics.setVisibility(View.VISIBLE);
        }else if (mAction == ACTION_APPEND){
            mTvBatchCtrl.setText(R.string.common_save);
            mTvStatistics.setVisibility(View.VISIBLE);
        }else if (mAction == ACTION_DELETE){
            mTvBatchCtrl.setText(R.string.device_delete_device);
            mTvStatistics.setVisibility(View.GONE);
        }
        mTvSelectAll.setOnClickListener(new OnSingleClickListener(){
            @Override
            public void doOnClick(View v){
                // Toggles: if every row is selected, all are cleared, otherwise all are selected.
                // With zero rows, 0 equals 0, so it clears.
                if (mAdapter.getSelection().size() == mAdapter.getItemCount()){
                    mAdapter.selectAll(false);
                }else{
                    mAdapter.selectAll(true);
                }
            }
        });
        mTvBatchCtrl.setOnClickListener(new OnSingleClickListener(){
            @Override
            public void doOnClick(View v){
                // The selection goes unchanged to SendCmdTask; an empty selection stops here with
                // a toast.
                final ArrayList<DeviceInfo> selected = (ArrayList<DeviceInfo>) mAdapter.getSelection();
                if (EListUtils.isEmpty(selected)){
                    EToastUtils.show(getString(R.string.toast_device_batch_select_null));
                    return;
                }
                if (mAction == ACTION_DELETE){
                    // Removing at least as many devices as the group holds leaves it empty, so a
                    // confirmation dialog runs first; partial removals commit directly.
                    if (selected.size() >= mGroupInfo.containDidList.size()){
                        // 全选或删除所有
                        EAlertUtils.showSimpleCancelDialog(getString(R.string.common_sure_to_delete_group), getString(R.string.alert_group_remove_all_device), new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                doCommit(selected);
                            }
                        });
                    }else{
                        doCommit(selected);
                    }
                }else{
                    doCommit(selected);
                }


            }
        });
        refreshDevList();
    }

    private void doCommit(final ArrayList<DeviceInfo> selected){
        // Each click starts a new task on the application's shared executor.
        new SendCmdTask(selected).executeOnExecutor(EBaseApplication.FULL_TASK_EXECUTOR);
    }

    @Override
    protected void setListener(){
        // The delete list comes from the group rather than a room, so the room label becomes
        // static text with no drawables and no click listener.
        if (mAction == ACTION_DELETE){
            mTvRoom.setText(R.string.common_device_in_group);
            mTvRoom.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }else{
            mTvRoom.setText(mCurRoom.getName());
            mTvRoom.setOnClickListener(new OnSingleClickListener(){
                @Override
                public void doOnClick(final View v){
                    // Beans are built in roomList order, so the popup position indexes roomList
                    // directly.
                    final List<RoomInfo> roomList = BLEControlHelper.getInstance().getRoomList();
                    ArrayList<TopMiddlePopup.Bean> beans = new ArrayList<>();
                    for (RoomInfo room : roomList){
                        beans.add(new TopMiddlePopup.Bean(room.getName(), room.getId(), 2));
                    }
                    TopMiddlePopup topMiddlePopup = new TopMiddlePopup(mActivity, beans, new EBaseRecyclerAdapter.OnClickListener(){
                        @Override
                        public void onClick(final int position, final int viewId){
                            mCurRoom = roomList.get(position);
                            mTvRoom.setText(mCurRoom.getName());
                            // The chosen room is written into the group so it is saved with it,
                            // then the candidate list is reloaded for that room.
                            mGroupInfo.roomId = mCurRoom.getId();
                            refreshDevList();
                        }
                    });
                    topMiddlePopup.show(mTvRoom);
                }
            });
        }
    }

    /**
     * Binds each device row with its icon, selection mark, location text and quick-control
     * buttons; selection state comes from the base adapter.
     */
    class MyAdapter extends EBaseRecyclerAdapter<DeviceInfo>{

        public MyAdapter(final List<DeviceInfo> beans){
            super(beans, R.layout.item_dev_group);
        }

        @Override
        public void onBindViewHolder(final EBaseViewHolder holder, final int position){
            super.onBindViewHolder(holder, position);
            final DeviceInfo dev = mBeans.get(position);
            holder.setText(R.id.tv_name, dev.name);
            holder.setImageResource(R.id.iv_type, dev.parseIcon());
            holder.setImageResource(R.id.iv_chose_right, isSelected(position) ? R.mipmap.icon_selected
                : R.mipmap.icon_select_nor);
            // Delete mode hides both quick-control rows; otherwise the light or curtain row is
            // shown by device type.
            if (mAction == ACTION_DELETE){
                holder.setVisible(R.id.rl_light, false);
                holder.setVisible(R.id.rl_curtain, false);
            }else{
                holder.setVisible(R.id.rl_light, BLEControlHelper.isLight(dev.type));
                holder.setVisible(R.id.rl_curtain, BLEControlHelper.isCurtain(dev.type));
            }
            //显示楼层与房间
            RoomInfo floorInfo = FloorManageHelper.getFloorByRoomId(dev.roomId);
            // The location text has three cases: "floor | room" when both are found, the floor
            // alone, or the room alone.
            RoomInfo roomInfo = BLEControlHelper.getInstance().getRoomById(dev.roomId);
            if (floorInfo != null){
                if (roomInfo != null){
                    holder.setText(R.id.tv_room, String.format("%s | %s", floorInfo.getName(), roomInfo.getName()));
                }else{
                    holder.setText(R.id.tv_room, floorInfo.getName());
                }
            }else{
                if (roomInfo != null){
                    holder.setText(R.id.tv_room, roomInfo.getName());
                }
            }

            //控制灯单灯
            holder.setOnClickListener(R.id.tv_on, new OnSingleClickListener(){
                @Override
                public void doOnClick(final View v){
                    BLEControlHelper.getInstance().controlLightSingle(dev, true);
                }
            });
            // tv_on and tv_off switch just this light on or off through controlLightSingle.
            holder.setOnClickListener(R.id.tv_off, new OnSingleClickListener(){
                @Override
                public void doOnClick(final View v){
                    BLEControlHelper.getInstance().controlLightSingle(dev, false);
                }
            });
            //窗帘
            holder.setOnClickListener(R.id.tv_close, new OnSingleClickListener(){
                @Override
                public void doOnClick(final View v){
                    // Motor command codes follow the buttons: 2 for close, 1 for open, 3 for
                    // pause. Each is sent to this device's address only.
                    BLEControlHelper.getInstance().controlDevSingle(dev.addr, BLECurtainHelper.genMotorCommand(2));
                }
            });
            holder.setOnClickListener(R.id.tv_open, new OnSingleClickListener(){
                @Override
                public void doOnClick(final View v){
                    BLEControlHelper.getInstance().controlDevSingle(dev.addr, BLECurtainHelper.genMotorCommand(1));
                }
            });
            holder.setOnClickListener(R.id.tv_pause, new OnSingleClickListener(){
                @Override
                public void doOnClick(final View v){
                    BLEControlHelper.getInstance().controlDevSingle(dev.addr, BLECurtainHelper.genMotorCommand(3));
                }
            });
        }
    }

    /**
     * Runs the group change off the main thread behind a progress dialog, then applies the storage
     * and navigation outcome on the main thread.
     */
    class SendCmdTask extends AsyncTask<Void, Void, Boolean>{
        private ArrayList<DeviceInfo> selected;
        private BLProgressDialog      mProgressDialog;
        /**
         * Stays 0 unless a branch assigns it; a result of -1 from BLSBleLight triggers the
         * data-too-big dialog in onPostExecute.
         */
        private int groupId = 0;

        public SendCmdTask(final ArrayList<DeviceInfo> selected){
            this.selected = selected;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(mActivity);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(final Void... params){
            // Create rebuilds the member list from the selection alone, with addresses in
            // selection order.
            if (mAction == ACTION_CREATE){
                mGroupInfo.containDidList.clear();
                int[] addrArr = new int[selected.size()];
                for (int i = 0; i < selected.size(); i++){
                    addrArr[i] = selected.get(i).addr;
                    mGroupInfo.containDidList.add(selected.get(i).did);
                }
                groupId = BLSBleLight.generateFixedGroupWithGroupId(mGroupInfo.fixedId, addrArr);
            }else if (mAction == ACTION_APPEND){
                // Append adds the selected dids, then sizes the address array by the new member
                // count and fills it from the resolved devices. For example, members {a, b} plus
                // selected {c} give three addresses.
                for (int i = 0; i < selected.size(); i++){
                    mGroupInfo.containDidList.add(selected.get(i).did);
                }

                int[] addrArr = new int[mGroupInfo.containDidList.size()];
                ArrayList<DeviceInfo> devInfoList = NewFixedGroupHelper.getContainDevList(mGroupInfo);
                for (int i = 0; i < devInfoList.size(); i++){
                    addrArr[i] = devInfoList.get(i).addr;
                }
                groupId = BLSBleLight.generateFixedGroupWithGroupId(mGroupInfo.fixedId, addrArr);
            }else if (mAction == ACTION_DELETE){
                //删除
                if (selected.size() >= mGroupInfo.containDidList.size()){
                    // 全选或删除所有
                    int[] addrArr = new int[mGroupInfo.containDidList.size()];
                    // Removing all: member addresses are collected before the list is cleared, and
                    // removeFixGroupWithGroupId is used instead of regenerating the group.
                    ArrayList<DeviceInfo> devInfoList = NewFixedGroupHelper.getContainDevList(mGroupInfo);
                    for (int i = 0; i < devInfoList.size(); i++){
                        addrArr[i] = devInfoList.get(i).addr;
                    }
                    mGroupInfo.containDidList.clear();
                    groupId = BLSBleLight.removeFixGroupWithGroupId(mGroupInfo.fixedId, addrArr);
                }else{
                    // Partial removal drops the selected dids and regenerates the group over the
                    // remaining members. For example, {a, b, c} minus {b} regenerates with a and
                    // c.
                    for (int i = 0; i < selected.size(); i++){
                        mGroupInfo.containDidList.remove(selected.get(i).did);
                    }
                    int[] addrArr = new int[mGroupInfo.containDidList.size()];
                    ArrayList<DeviceInfo> devInfoList = NewFixedGroupHelper.getContainDevList(mGroupInfo);
                    for (int i = 0; i < devInfoList.size(); i++){
                        addrArr[i] = devInfoList.get(i).addr;
                    }
                    groupId = BLSBleLight.generateFixedGroupWithGroupId(mGroupInfo.fixedId, addrArr);
                }
            }
            //睡眠1s
            SystemClock.sleep(1000);
            // Always true; onPostExecute decides success from groupId, not from this value.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean aBoolean){
            super.onPostExecute(aBoolean);
            // On -1, only the dialog is shown and storage is not written, although containDidList
            // has already been edited in memory.
            if (groupId == -1){
                EAlertUtils.showSimpleDialog(getString(R.string.me_share_qr_code_data_too_big), null);
                mProgressDialog.dismiss();
            }else{
                // Storage writes and navigation run only in the callback after the success toast.
                mProgressDialog.toastShow(getString(R.string.common_exe_success), R.mipmap.icon_success, new SimpleCallback<Boolean>(){
                    @Override
                    public void onCallback(final Boolean result){
                        // Create saves the group and returns to MainActivity with CLEAR_TOP, but
                        // only if the save reports success.
                        if (mAction == ACTION_CREATE){
                            if (StorageHelper.groupCreateOrUpdate(mGroupInfo)){
                                EActivityStartHelper.build(mActivity, MainActivity.class).addFlag(Intent.FLAG_ACTIVITY_CLEAR_TOP).navigation();
                            }
                        }else if (mAction == ACTION_DELETE){
                            // A delete that empties the group removes it from storage and opens
                            // MainActivity. Otherwise the group is saved, EventGroupChange is
                            // posted for listeners, and the screen closes.
                            if (mGroupInfo.containDidList.size() == 0){
                                if (StorageHelper.groupDelete(mGroupInfo.fixedId)){
                                    EActivityStartHelper.build(mActivity, MainActivity.class).navigation();
                                }
                            }else{
                                if (StorageHelper.groupCreateOrUpdate(mGroupInfo)){
                                    EventBus.getDefault().post(new EventGroupChange(mGroupInfo));
                                    back();
                                }
                            }

                        }else{
                            // Append saves, posts EventGroupChange with the updated group and goes
                            // back, each only if the save reports success.
                            if (StorageHelper.groupCreateOrUpdate(mGroupInfo)){
                                EventBus.getDefault().post(new EventGroupChange(mGroupInfo));
                                back();
                            }
                        }
                    }
                });

            }
        }
    }
}
