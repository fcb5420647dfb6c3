/*
 * Lets the user pick a room for either a device (mDevInfo) or a fixed group (mGroup), whichever
 * the intent carries, listing the rooms of the current floor and marking the chosen one. For a
 * group, saving writes the group to storage directly. For a device, saving runs SetGroupAddrTask,
 * which starts the BLE receive service and sends the room as a group address to the device. It
 * then waits for a heartbeat reporting the device's addr with its roomId. The heartbeat callback
 * set up in onCreate flips the shared flag mIsRoomConfirmed that the task polls, and only after
 * that confirmation is the device updated in storage and the screen closed.
 */
package com.norvidor.ble.fastcon.light.ui.dev;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.BLSBleLight;
import cn.com.broadlink.blelight.interfaces.OnDevHeartBeatCallback;

import com.norvidor.ble.fastcon.light.EBaseApplication;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.FixedGroupInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.FloorManageHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.view.ELightProgressDialog;
import com.norvidor.ble.fastcon.light.view.ESaveProgressDialog;
import com.norvidor.ble.fastcon.light.view.FloorPopup;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import java.util.ArrayList;
import java.util.List;

public class DevLocationActivity extends ETitleActivity {
    public static final String FLAG_DATA  = "FLAG_DATA";
    public static final String FLAG_GROUP = "FLAG_GROUP";

    //    全局变量
    private List<RoomInfo> mRoomList = new ArrayList<>();

    //    控件
    private RecyclerView mRvContent;
    private TextView     mTvTip;
    private TextView     mTvFloor;
    private Dialog mProgressDialog;
    private MyAdapter mAdapter;

    //    基本参数
    private DeviceInfo mDevInfo;
    private String     mFromClassName;
    /**
     * Volatile because the heartbeat callback writes it while the AsyncTask's worker thread polls
     * it; onPreExecute resets it before every attempt.
     */
    private volatile boolean mIsRoomConfirmed = false;
    private int          mCurrentFloor;
    private FixedGroupInfo mGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.device_location);

        // A heartbeat counts only when its did equals the device addr and its runMode equals the
        // roomId currently selected, which the row click handler may have changed since the screen
        // opened.
        BLSBleLight.setOnHeartBeatCallback(new OnDevHeartBeatCallback() {
            @Override
            public void onCallback(final int did, final int runMode, final String phoneMac) {
                if(mDevInfo != null && did == mDevInfo.addr && runMode == mDevInfo.roomId){
                    mIsRoomConfirmed = true;
                }
            }
        });
    }

    @Override
    protected void initData() {
//        get data
        mDevInfo = getIntent().getParcelableExtra(FLAG_DATA);
        // Read again in onPause to decide whether the BLE receive service is stopped when leaving.
        mFromClassName = getIntent().getStringExtra("FLAG_FROM");
        mCurrentFloor = StorageHelper.readCurrentFloorRoomId();
        // Exactly one of mDevInfo and mGroup is expected; the click, save and bind code
        // dereference mGroup whenever mDevInfo is null.
        mGroup = getIntent().getParcelableExtra(FLAG_GROUP);
    }

    private void reloadData(){
        // Refills mRoomList in place for mCurrentFloor, passing whether a group is being edited.
        StorageHelper.roomQueryByFloor(mActivity, mRoomList, mCurrentFloor,mGroup!=null);
        if(FloorManageHelper.isFloorModeOpen()){
            // The floor label is filled only in floor mode, matching the visibility chosen in
            // initView.
            mTvFloor.setText(StorageHelper.roomQueryById(mActivity, mCurrentFloor).getName());
        }
        // The adapter and divider decoration hold this same list instance, so a notify is enough
        // to redraw.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initView() {
        mRvContent = findViewById(R.id.rv_content);
        mTvTip = findViewById(R.id.tv_tip);
        mTvFloor = findViewById(R.id.tv_floor);

        mTvTip.setText(R.string.device_select_room);

//        init data

        mAdapter = new MyAdapter();
        mRvContent.setLayoutManager(new LinearLayoutManager(mActivity));
        mRvContent.addItemDecoration(EDividerUtil.getDefault(EAppUtils.getApp(), mRoomList, true, true, getColor(R.color.color_divide_line), 2, 0, 0, 0));
        mRvContent.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new EBaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int viewType) {
                if(mDevInfo != null){
                    // Selection only changes the in-memory object; nothing is persisted until
                    // save.
                    mDevInfo.roomId = mAdapter.getItem(position).getId();
                }else{
                    mGroup.roomId = mAdapter.getItem(position).getId();
                }
                mAdapter.notifyDataSetChanged();
            }
        });

        // The progress dialog exists only in device mode; the group save path never shows it.
        if (mDevInfo != null) {
            if (!BLEControlHelper.isLight(mDevInfo.type)) {
//            panel
                mProgressDialog = ESaveProgressDialog.createDialog(mActivity, mDevInfo.type);

            } else {
//            light
                mProgressDialog = ELightProgressDialog.createDialog(mActivity, new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        // This listener stores the room locally without device confirmation,
                        // clears the device's scenes and closes only if the update succeeds.
                        mProgressDialog.dismiss();
                        if (StorageHelper.devUpdate(mDevInfo)) {
//                        clear dev scene
                            StorageHelper.deleteDevSceneByDidAndRoom(mDevInfo);
                            back();
                        }
                    }
                }, new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        // This listener retries the whole send-and-confirm sequence.
                        mProgressDialog.dismiss();
                        new SetGroupAddrTask().executeOnExecutor(EBaseApplication.FULL_TASK_EXECUTOR);
                    }
                });
            }
        }

        boolean floorModeOpen = FloorManageHelper.isFloorModeOpen();
        mTvFloor.setVisibility(floorModeOpen ? View.VISIBLE : View.GONE);
        mTvFloor.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                final List<RoomInfo> floorList = new ArrayList<>();
                StorageHelper.floorQueryAll(floorList);
                new FloorPopup(mActivity, floorList, true, new EBaseRecyclerAdapter.OnClickListener() {
                    @Override
                    public void onClick(int position, int viewType) {
                        RoomInfo item = floorList.get(position);
                        // The chosen floor is persisted as current, then reloadData requeries
                        // rooms for it.
                        StorageHelper.saveCurrentFloorRoomId(item.getId());
                        mCurrentFloor = item.getId();
                        reloadData();
                    }
                }).show(mTvFloor);
            }
        });
    }

    @Override
    protected void setListener() {
//        save
        setRightOnClickListener(R.string.common_save, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if(mDevInfo != null){
                    new SetGroupAddrTask().executeOnExecutor(EBaseApplication.FULL_TASK_EXECUTOR);
                }else {
                    // Groups are saved straight to storage with no BLE round trip; the screen
                    // stays open if saving fails.
                    if (StorageHelper.groupCreateOrUpdate(mGroup)) {
                        back();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Requerying on every resume keeps the list current; it relies on initView having created
        // the adapter and floor label first.
        reloadData();
    }
    @Override
    protected void onPause() {
        super.onPause();

        // When opened from DevAddActivity the receive service is left running, otherwise it is
        // stopped with a delay.
        if(!DevAddActivity.class.getSimpleName().equals(mFromClassName)){
            BLSBleLight.stopBleReceiveServiceDelay();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops later heartbeats from reaching this destroyed activity.
        BLSBleLight.setOnHeartBeatCallback(null);
    }

    @Override
    protected int provideLayout() {
        return R.layout.activity_dev_loc;
    }

    class SetGroupAddrTask extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread; clearing the flag here keeps a confirmation from an earlier
            // attempt from counting.
            mProgressDialog.show();
            mIsRoomConfirmed = false;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // If the receive service cannot start, no heartbeat could arrive, so the task fails at
            // once.
            if(!BLSBleLight.startBleReceiveService()){
                return false;
            }
            // Up to 3 sends, each followed by 9 polls of 100 ms, so roughly 0.9 s per send and
            // about 2.7 s in all before giving up.
            for(int i = 0; i< 3 ;++i) {
                if (!BLEControlHelper.getInstance().controlSetGroupAddr(mDevInfo.addr, mDevInfo.roomId)) {
                    return false;
                }
                for(int j = 0;j<9;++j){
                    SystemClock.sleep(100);
                    if(mIsRoomConfirmed){
//                        clear dev scene
                        StorageHelper.deleteDevSceneByDidAndRoom(mDevInfo);
                        return true;
                    }
                }
            }
            // Reached without confirmation, so mIsRoomConfirmed is still false and onPostExecute
            // shows the failure instead of saving.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            // False means the service or a send failed; the dialog is dismissed without saving or
            // showing a failure view.
            if (!status) {
                mProgressDialog.dismiss();
                return;
            }
            // Storage is written only after confirmation; a failed devUpdate falls into the same
            // failure branch as no confirmation.
            if (mIsRoomConfirmed && StorageHelper.devUpdate(mDevInfo)) {
                mProgressDialog.dismiss();
                back();
            } else {
                // The light dialog switches to its fail view, whose two buttons save without
                // confirmation or retry; other dialogs just close.
                if (mProgressDialog instanceof ELightProgressDialog) {
                    ((ELightProgressDialog) mProgressDialog).showFailView(true);
                } else {
                    mProgressDialog.dismiss();
                }
            }
        }
    }

    class MyAdapter extends EBaseRecyclerAdapter<RoomInfo>{

        public MyAdapter() {
            super(mRoomList, R.layout.item_location);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.setText(R.id.tv_name, getItem(position).getName());
            if(mDevInfo != null){
                // The tv_state marker shows only on rows whose id equals the selected roomId of
                // the device or group.
                holder.setVisible(R.id.tv_state,getItem(position).getId() == mDevInfo.roomId);
            }else{
                holder.setVisible(R.id.tv_state,getItem(position).getId() == mGroup.roomId);
            }
        }
    }
}
