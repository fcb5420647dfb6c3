/*
 * Lets the user pick one room scene for a panel button, writes it to that panel over BLE, and
 * waits for the panel's heartbeat as confirmation. initData reads the device and button from the
 * intent and fills mSceneList from the cached scene room. initView then preselects the first
 * scene, and the room popup reloads the list for another room. Saving runs SetSceneTask, which
 * polls isOk; the heartbeat callback registered in onCreate sets isOk, and onDestroy clears that
 * callback. After confirmation the device scene is stored and the screen closes.
 */
package com.norvidor.ble.fastcon.light.ui.scene;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.BLSBleLight;
import cn.com.broadlink.blelight.interfaces.OnDevHeartBeatCallback;
import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.EBaseApplication;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.PanelBtnBean;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.DeviceSceneInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.RoomCacheHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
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

public class ScenePanelCtrlSelectToggleActivity extends ETitleActivity {

    /**
     * Intent key for the DeviceInfo parcelable of the panel being configured.
     */
    public static final String FLAG_DATA = "FLAG_DATA";
    /**
     * Intent key for the PanelBtnBean parcelable of the button receiving the scene.
     */
    public static final String FLAG_PANEL_BTN = "FLAG_PANEL_BTN";

    private MyAdapter mAdapter;

    /**
     * The adapter and the divider decoration are both given this same list object, so it is
     * refilled in place rather than replaced.
     */
    private List<RoomSceneInfo> mSceneList = new ArrayList<>();

    private DeviceInfo        mDevInfo;
    private RoomInfo          mCurRoom;
    private PanelBtnBean      mPanelBtnInfo;

    private ClickTextView     mTvNext;
    private RecyclerView      mRvContent;
    private TextView          mTvRoom;
    private TextView          mTvTip;

    /**
     * Written by the heartbeat callback and polled by the background loop in SetSceneTask, so
     * it is volatile to keep the write visible across threads.
     */
    private volatile boolean isOk = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        BLSBleLight.setOnHeartBeatCallback(new OnDevHeartBeatCallback() {
            @Override
            public void onCallback(int devAddr, int groupAddr, String command) {
                // A heartbeat counts as confirmation only when its address is this panel's addr
                // and its group is the panel's roomId; heartbeats from other devices are ignored.
                if (devAddr == mDevInfo.addr && groupAddr == mDevInfo.roomId) {
                    isOk = true;
                }
            }
        });
    }

    @Override
    protected void initData() {
        // Starts as the cached scene room and is replaced when another room is picked from the
        // room popup.
        mCurRoom = RoomCacheHelper.getSceneRoomInfo();
        mDevInfo = getIntent().getParcelableExtra(FLAG_DATA);
        mPanelBtnInfo = getIntent().getParcelableExtra(FLAG_PANEL_BTN);

        getSceneList();
    }

    private void getSceneList() {
        // Results are written into mSceneList itself, which keeps the references held by the
        // adapter and the divider valid.
        StorageHelper.queryRoomSceneByRoomId(mCurRoom.getId(), mSceneList);
    }

    @Override
    protected void initView() {
        mRvContent = findViewById(R.id.rv_scene_fixed);
        mTvRoom = findViewById(R.id.tv_room);
        mTvNext = findViewById(R.id.tv_next);
        mTvTip = findViewById(R.id.tv_tip);

        // The screen title is the name of the button being assigned.
        setTitle(mPanelBtnInfo.btnName);
        mTvNext.setText(R.string.common_save);
        mTvTip.setText(R.string.tip_panel_select_btn_scene);

        mAdapter = new MyAdapter();
        mRvContent.setLayoutManager(new LinearLayoutManager(mActivity));
        mRvContent.addItemDecoration(
                EDividerUtil.getDefault(EAppUtils.getApp(), mSceneList, false, false, getColor(R.color.color_divide_line), 2, 0,
                        0, 0));
        mRvContent.setAdapter(mAdapter);
        mAdapter.setAutoSelect(true);
        // In single-select mode the save handler only needs element 0 of getSelection().
        mAdapter.setSingleSelectMode(true);
        // Preselecting row 0 lets save work without a tap. An empty room leaves nothing selected,
        // and save then returns early.
        if (mAdapter.getItemCount() > 0) {
            mAdapter.selectPosition(0);
        }
    }

    @Override
    protected void setListener() {
        mTvNext.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mAdapter.getSelection().isEmpty()) {
                    return;
                }
                RoomSceneInfo roomSceneInfo = mAdapter.getSelection().get(0);

                // Runs on the application's shared executor, so the BLE exchange stays off the
                // main thread.
                new SetSceneTask(roomSceneInfo).executeOnExecutor(EBaseApplication.FULL_TASK_EXECUTOR);
            }
        });

        mTvRoom.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                final List<RoomInfo> roomList = BLEControlHelper.getInstance().getRoomList();
                ArrayList<TopMiddlePopup.Bean> listBeans = new ArrayList<>();
                for (RoomInfo roomInfo : roomList) {
                    // Each popup entry carries the room's name and id, in the same order as
                    // roomList, so the clicked position indexes roomList directly.
                    listBeans.add(new TopMiddlePopup.Bean(roomInfo.getName(), roomInfo.getId(), 2));
                }

                TopMiddlePopup pop = new TopMiddlePopup(mActivity, listBeans, new EBaseRecyclerAdapter.OnClickListener() {
                    @Override
                    public void onClick(int position, int actionId) {
                        // getSceneList refills mSceneList, which the adapter and divider share, so
                        // notifyDataSetChanged must follow.
                        mCurRoom = roomList.get(position);
                        mTvRoom.setText(mCurRoom.getName());
                        getSceneList();
                        mAdapter.notifyDataSetChanged();

                        if (mAdapter.getItemCount() > 0) {
                            mAdapter.selectPosition(0);
                        }
                    }
                });
                pop.show(mTvRoom);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the request code or result code, this screen reports RESULT_OK with the
        // returned data and closes.
        setResult(Activity.RESULT_OK, data);
        back();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BLSBleLight.stopBleReceiveServiceDelay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the heartbeat callback so later heartbeats no longer reach this finished
        // activity.
        BLSBleLight.setOnHeartBeatCallback(null);
    }

    @Override
    protected int provideLayout() {
        return R.layout.activity_scene_select_dev;
    }

    /**
     * Returns false when the receive service cannot start or a send fails. It returns true either
     * after confirmation or after all attempts were sent with no heartbeat; onPostExecute tells
     * these two apart through isOk.
     */
    class SetSceneTask extends AsyncTask<Integer, Void, Boolean> {

        private RoomSceneInfo roomSceneInfo;

        private BLProgressDialog mProgressDialog;

        public SetSceneTask(RoomSceneInfo roomSceneInfo) {
            this.roomSceneInfo = roomSceneInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = BLProgressDialog.createDialog(mActivity);
            mProgressDialog.show();
            // Resetting isOk before any send keeps a heartbeat from an earlier attempt from being
            // taken as confirmation.
            isOk = false;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean ret = true;

            if (!BLSBleLight.startBleReceiveService()) {
                return false;
            }

            byte[] data = EConvertUtils.hexStr2Bytes(roomSceneInfo.command);

            // The payload is the button id byte followed by the scene command bytes. For example,
            // button 3 with command bytes 0A 0B gives 03 0A 0B. Masking with 0xff keeps only the
            // low 8 bits of the id, so id 259 also becomes 03.
            byte[] newData = new byte[data.length + 1];
            newData[0] = (byte) (0xff & mPanelBtnInfo.id);
            for (int i = 0; i < data.length; i++) {
                newData[i + 1] = data[i];
            }

            // Up to 10 sends, each followed by up to 9 checks 100 ms apart. That is about 0.9 s of
            // waiting per attempt and about 9 s in total.
            int repeatCount = 10;
            while (repeatCount-- > 0) {
                ret = BLEControlHelper.getInstance().controlCreateOrUpdateScene2DevOrPanel(mDevInfo.addr, roomSceneInfo.sceneId, newData);

                // A failed send ends the retries at once, and false is returned.
                if (!ret) {
                    break;
                }

                int timeOutCount = 9;
                while (timeOutCount-- > 0) {
                    SystemClock.sleep(100);
                    if (isOk) {
                        // The device scene is persisted only after the heartbeat confirms the
                        // write.
                        StorageHelper.createOrUpdateDevScene(new DeviceSceneInfo(roomSceneInfo.sceneId, mDevInfo.did, roomSceneInfo.command, mPanelBtnInfo.id));
                        ret = true;
                        return ret;
                    }
                }
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            mProgressDialog.dismiss();
            // A false result only dismisses the dialog and shows no message.
            if (!aBoolean) {
                return;
            }

            // A true result without a heartbeat means every attempt timed out, so the failure
            // alert is shown.
            if (isOk) {
                EToastUtils.showSuccess();
                back();
            } else {
                BLEControlHelper.getInstance().showOprFailAlert(mActivity);
            }
        }
    }

    /**
     * Each row shows the scene name, with a check icon on the selected row.
     */
    class MyAdapter extends EBaseRecyclerAdapter<RoomSceneInfo> {

        public MyAdapter() {
            super(mSceneList, R.layout.item_single_text_simple);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            RoomSceneInfo info = getItem(position);
            holder.setText(R.id.tv_name, info.name);
            holder.setTextViewDrawable(R.id.tv_state, 0, 0, isSelected(position) ? R.mipmap.icon_selected : 0, 0);
        }
    }
}
