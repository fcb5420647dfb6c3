/*
 * Lets the user pick a panel key or sensor state and binds a room scene to it over BLE, or unbinds
 * an existing binding. initData reads the device, scene and optional existing binding from the
 * intent, and initView builds the key list from the device type and its parsed groups. Pressing
 * save runs KeyBindingTask, which resends the command up to 10 times. After each send it polls the
 * volatile isOk flag, which the heartbeat callback set in onCreate raises. On confirmation the
 * task updates local storage and the activity returns RESULT_OK.
 */
package com.norvidor.ble.fastcon.light.ui.scene;

import android.app.Dialog;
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
import com.norvidor.ble.fastcon.light.bean.VGroupBean;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.DeviceSceneInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.BLProgressDialog;
import com.norvidor.ble.fastcon.light.view.ClickTextView;
import com.norvidor.ble.fastcon.light.view.ESaveProgressDialog;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import java.util.ArrayList;
import java.util.List;

public class SceneTogglePanelActivity extends ETitleActivity {

    /**
     * Intent extra keys: the device to configure, the room scene to bind, and an optional existing
     * key binding whose presence switches the screen into unbind mode.
     */
    public static final String  FLAG_DATA      = "FLAG_DATA";
    public static final String  FLAG_SCENE     = "FLAG_SCENE";
    public static final String  FLAG_PANEL_BTN = "FLAG_PANEL_BTN";

    private DeviceInfo          mDevInfo;
    private RoomSceneInfo       mRoomSceneInfo;
    private DeviceSceneInfo mPanelBtn;
    private RecyclerView        mRvContent;
    private MyAdapter           mAdapter;
    private ClickTextView       mTvNext;
    private TextView            mTvTip;
    private TextView            mTvRoom;

    private List<PanelBtnBean>  mButtonList    = new ArrayList<>();
    /**
     * Written by the heartbeat callback and read by the background task's polling loop, so it must
     * stay volatile; onPreExecute clears it before every attempt.
     */
    private volatile boolean    isOk           = false;

    @Override
    protected int provideLayout() {
        return R.layout.activity_scene_select_dev;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counts as a confirmation only when the heartbeat's address matches the device address
        // and its hash matches the device's roomId; any other device's heartbeat is ignored.
        BLSBleLight.setOnHeartBeatCallback(new OnDevHeartBeatCallback() {
            @Override
            public void onCallback(int addr, int didHashCode, String uuid) {
                if (addr == mDevInfo.addr && didHashCode == mDevInfo.roomId) {
                    isOk = true;
                }
            }
        });
    }

    @Override
    protected void initData() {
        mDevInfo = getIntent().getParcelableExtra(FLAG_DATA);
        mRoomSceneInfo = getIntent().getParcelableExtra(FLAG_SCENE);
        mPanelBtn = getIntent().getParcelableExtra(FLAG_PANEL_BTN);
    }

    @Override
    protected void initView() {
        mRvContent = findViewById(R.id.rv_scene_fixed);
        mTvNext = findViewById(R.id.tv_next);
        mTvTip = findViewById(R.id.tv_tip);
        mTvRoom = findViewById(R.id.tv_room);
        setTitle(mDevInfo.name);
        mTvNext.setText(getString(R.string.common_save));
        mTvRoom.setVisibility(View.GONE);
        mAdapter = new MyAdapter();
        mRvContent.setLayoutManager(new LinearLayoutManager(mActivity));
        // The divider receives the same list the adapter shows, so clearing and refilling
        // mButtonList below updates both.
        mRvContent.addItemDecoration(EDividerUtil.getDefault(EAppUtils.getApp(), mButtonList, false, false, getColor(R.color.color_divide_line), 2, 0, 0, 0));
        mRvContent.setAdapter(mAdapter);

        //构建按钮列表
        List<VGroupBean> vGroups = mDevInfo.parseVGroup();
        mButtonList.clear();
        if (BLEControlHelper.isPanel(mDevInfo.type)) {
            mTvTip.setText(R.string.scene_select_key);
            int count = 0;
            if (mDevInfo.type == 43463 || mDevInfo.type == 43462) {//三键面板
                count = 3;
            } else if (mDevInfo.type == 43473 || mDevInfo.type == 43472) {//四键面板
                count = 4;
            } else if (mDevInfo.type == 43461 || mDevInfo.type == 43459) {//六键面板
                count = 6;
            } else if (mDevInfo.type == DeviceInfo.TYPE_SUPER_PANEL) {
                // For the super panel the key count comes from the device metadata, not a fixed
                // number.
                count = mDevInfo.metaPadSupportSceneCnt();
                if (vGroups.isEmpty()) {  //如果没有返回组，则构建一个数量的组，只适用于SUPPER_PANEL
                    for (int i = 0; i < count; i++) {
                        // Names are built from a format string with a 1-based number, so with 3
                        // keys the names use 1, 2 and 3.
                        vGroups.add(new VGroupBean(EAppUtils.getString(R.string.pannel_key_name, i + 1)));
                    }
                }
            }
            // Reads vGroups by index, so the parsed groups must hold at least count entries for
            // fixed-size panels.
            for (int i = 0; i < count; i++) {
                mButtonList.add(new PanelBtnBean(i, vGroups.get(i).name, 0));
            }
        } else if (mDevInfo.type == 43505) {
            mTvTip.setText(R.string.choose_sensor_state);
            // These two sensor types always get exactly two states, taken from the first two
            // parsed groups.
            mButtonList.add(new PanelBtnBean(0, vGroups.get(0).name, 0));
            mButtonList.add(new PanelBtnBean(1, vGroups.get(1).name, 0));
        }else if (mDevInfo.type == 43516) {
            mTvTip.setText(R.string.choose_sensor_state);
            mButtonList.add(new PanelBtnBean(0, vGroups.get(0).name, 0));
            mButtonList.add(new PanelBtnBean(1, vGroups.get(1).name, 0));
        }

        // In unbind mode the stored key is preselected and the save button becomes an unbind
        // button.
        if (mPanelBtn != null) {
            mAdapter.selectPosition(mPanelBtn.key);
            mTvNext.setText(getString(R.string.scene_unbind_key));
        } else {
            // In bind mode only one item can be selected, and the first one is preselected when
            // the list is not empty.
            mAdapter.setAutoSelect(true);
            mAdapter.setSingleSelectMode(true);
            if (mAdapter.getItemCount() > 0) {
                mAdapter.selectPosition(0);
            }
        }

    }

    @Override
    protected void setListener() {
        mTvNext.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Passes the id of the first selected item; in bind mode it becomes the key byte
                // sent to the device.
                new KeyBindingTask().executeOnExecutor(EBaseApplication.FULL_TASK_EXECUTOR, mAdapter.getSelection().get(0).id);
            }
        });
    }

    class MyAdapter extends EBaseRecyclerAdapter<PanelBtnBean> {
        public MyAdapter() {
            // Shares mButtonList by reference, so items added after construction appear without
            // rebuilding the adapter.
            super(mButtonList, R.layout.item_single_text_simple);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.setText(R.id.tv_name, getItem(position).btnName);


            // Only the selected row gets a right-hand check icon; passing 0 clears the drawable on
            // reused rows.
            holder.setTextViewDrawable(R.id.tv_state, 0, 0, isSelected(position) ? R.mipmap.icon_selected : 0, 0);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the startBleReceiveService call made in each task run.
        BLSBleLight.stopBleReceiveServiceDelay();
    }

    /**
     * Sends the bind or unbind command and waits for the heartbeat confirmation. It returns false
     * on send failure, and otherwise returns true, leaving onPostExecute to decide from isOk.
     */
    class KeyBindingTask extends AsyncTask<Integer, Void, Boolean> {
        private Dialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (BLEControlHelper.isNeedWakeUp(mDevInfo.type)) {
                // Devices that need a wake-up get a dialog built for their type, and all others
                // get a plain progress dialog.
                mProgressDialog = ESaveProgressDialog.createDialog(mActivity, mDevInfo.type);
            } else {
                mProgressDialog = BLProgressDialog.createDialog(mActivity);
            }
            mProgressDialog.show();
            isOk = false;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Without the receive service no heartbeat can arrive, so the task aborts at once.
            if (!BLSBleLight.startBleReceiveService()) {
                return false;
            }
            // Keeps only the low byte: an id of 2 stays 2, and 258 also becomes 2.
            final int finalSelected = params[0] & 0xff;

            if (mPanelBtn != null) {
                //解绑操作
                for (int i = 0; i < 10; i++) {
                    // A scene of type 0 is a raw-command scene cleared by key; other scenes are
                    // deleted from the key by sceneId.
                    if (mRoomSceneInfo.type == 0) {
                        if (!BLEControlHelper.getInstance().resetSceneCmd2Panel(mDevInfo.addr, mPanelBtn.key)) {
                            return false;
                        }
                    } else {
                        if (!BLEControlHelper.getInstance().controlDeleteScene2PanelBtn(mDevInfo.addr, mRoomSceneInfo.sceneId, mPanelBtn.key)) {
                            return false;
                        }
                    }
                    // Each send is followed by 9 polls of 100 ms. That gives about 0.9 s per
                    // attempt and about 9 s over all 10 attempts before giving up.
                    for (int j = 0; j < 9; j++) {
                        SystemClock.sleep(100L);
                        if (isOk) {
                            // The local record is removed only after the device confirms.
                            StorageHelper.deleteDevSceneById(mPanelBtn.rowId);
                            return true;
                        }
                    }
                }
            } else {
                byte cmd[] = new byte[1];
                if (mRoomSceneInfo.type == 0) {
                    // Raw-command scenes send their stored hex string as bytes, and other scenes
                    // send the single selected key byte.
                    cmd = EConvertUtils.hexStr2Bytes(mRoomSceneInfo.command);
                } else {
                    cmd[0] = (byte) finalSelected;
                }
                //更新保存场景到面板
                for (int i = 0; i < 10; i++) {
                    if (mRoomSceneInfo.type == 0) {
                        if (!BLEControlHelper.getInstance().controlUpdateSceneCmd2Panel(mDevInfo.addr, finalSelected, cmd)) {
                            return false;
                        }
                    } else {
                        // The super panel binds by key index and sceneId directly; other panels
                        // receive the sceneId with the command bytes.
                        if (mDevInfo.type == DeviceInfo.TYPE_SUPER_PANEL) {
                            if (!BLSBleLight.supperPanelBindWithAddr(mDevInfo.addr, finalSelected, mRoomSceneInfo.sceneId)) {
                                return false;
                            }
                        } else {
                            if (!BLEControlHelper.getInstance().controlCreateOrUpdateScene2DevOrPanel(mDevInfo.addr, mRoomSceneInfo.sceneId, cmd)) {
                                return false;
                            }
                        }

                    }
                    for (int j = 0; j < 9; j++) {
                        SystemClock.sleep(100L);
                        if (isOk) {
                            // Reuses any existing record for this device and key, pointing it at
                            // the new scene and clearing its raw command, so each key keeps one
                            // stored binding.
                            DeviceSceneInfo panelBtnInfo = StorageHelper.queryForDidAndNum(mDevInfo.did, finalSelected);
                            if (panelBtnInfo != null) {
                                panelBtnInfo.sceneId = mRoomSceneInfo.sceneId;
                                panelBtnInfo.command = null;
                            } else {
                                panelBtnInfo = new DeviceSceneInfo(mRoomSceneInfo.sceneId, mDevInfo.did, null, finalSelected);
                            }
                            StorageHelper.createOrUpdateDevScene(panelBtnInfo);
                            return true;
                        }
                    }
                }
            }
            // Reached when all attempts pass without confirmation; isOk is still false here, so
            // onPostExecute shows the failure alert.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            super.onPostExecute(sent);
            mProgressDialog.dismiss();
            if (!sent) {
                BLEControlHelper.getInstance().showOprFailAlert(mActivity);
                return;
            }
            // A successful send alone is not enough; the heartbeat must have set isOk.
            if (isOk) {
                EToastUtils.showSuccess();
                Intent intent = new Intent();
                if (mPanelBtn != null) {
                    // When unbinding, returns the row id of the removed binding so the caller can
                    // drop it.
                    intent.putExtra(FLAG_PANEL_BTN, mPanelBtn.rowId);
                }
                setResult(RESULT_OK, intent);
                back();
            } else {
                BLEControlHelper.getInstance().showOprFailAlert(mActivity);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the callback so heartbeats no longer reach this finished activity.
        BLSBleLight.setOnHeartBeatCallback(null);
    }
}
