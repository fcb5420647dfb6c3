/*
 * Lets the user set how one relay panel device takes part in a room scene. The choice is sent to
 * the device over BLE and stored per scene and device. On the parameter tab, each row is one relay
 * that can be picked for the scene and switched live; Next packs the picked rows into a command
 * and resends it until a heartbeat from the device arrives. The current-state and exception tabs
 * instead save a fixed marker through Done, after which Next only closes the screen. A delete
 * button removes an existing entry in the same confirmed way, and the set and delete tasks share
 * the isOk flag with the heartbeat callback.
 */
package com.norvidor.ble.fastcon.light.ui.scene;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.BLSBleLight;
import cn.com.broadlink.blelight.interfaces.OnDevHeartBeatCallback;
import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.EBaseApplication;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.VGroupBean;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.DeviceSceneInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.BLERelayPanelHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.ELogUtils;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.BLProgressDialog;
import com.norvidor.ble.fastcon.light.view.ClickTextView;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import java.util.ArrayList;
import java.util.List;

public class SceneContentRelayPanelActivity extends ETitleActivity {

    /**
     * Intent extra keys: FLAG_DATA carries the DeviceInfo and FLAG_SCENE the RoomSceneInfo, both
     * used without null checks; FLAG_PANEL_BTN carries the stored DeviceSceneInfo when editing and
     * is absent for a new entry.
     */
    public static final String FLAG_DATA  = "FLAG_DATA";
    public static final String FLAG_SCENE = "FLAG_SCENE";
    public static final String FLAG_PANEL_BTN = "FLAG_PANEL_BTN";

    private DeviceInfo      mDevInfo;
    private RoomSceneInfo   mRoomSceneInfo;
    /**
     * Null when no entry is stored yet for this device in the scene; then the delete button is
     * hidden and saving writes a new DeviceSceneInfo.
     */
    private DeviceSceneInfo mPanelBtn;
    private TextView        mTvTip;
    private LinearLayout    mLlCurrent;
    private TextView        mTvCurrentTip;
    private TextView        mTvNext;
    private TextView        mTvDelete;
    private RecyclerView    mRvContent;
    private TextView        mTvParam;
    private TextView        mTvCurrent;
    private TextView        mTvExcept;
    private ClickTextView   mBtDone;

    private int mSceneTag = 0;      // 0=参数场景   1=当前场景   2=异常

    private MyAdapter mAdapter;
    /**
     * Set by the heartbeat callback when the device answers; volatile because the background loops
     * of SetSceneTask and DeleteDevSceneTask poll it from a worker thread.
     */
    private volatile boolean isOk = false;

    /**
     * One RelayState per relay in relay index order, so a row's position is also its relay index
     * and its bit in the command. The adapter and the divider decoration are built over this same
     * list object, so it is cleared and refilled rather than replaced.
     */
    private List<BLERelayPanelHelper.RelayState> mCmdList = new ArrayList<>();

    @Override
    protected int provideLayout() {
        return R.layout.activity_scene_content_relay;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.title_dev_state));

        // The callback reads mDevInfo, so the device must be loaded before any heartbeat arrives;
        // only a heartbeat matching both the address and the room counts as confirmation.
        BLSBleLight.setOnHeartBeatCallback(new OnDevHeartBeatCallback() {
            @Override
            public void onCallback(int addr, int roomID, String msg) {
                if (addr == mDevInfo.addr && roomID == mDevInfo.roomId) {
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
        mTvTip = findViewById(R.id.tv_tip);
        mTvNext = findViewById(R.id.tv_next);
        mTvDelete = findViewById(R.id.tv_delete);
        mRvContent = findViewById(R.id.rv_content);
        mTvParam = findViewById(R.id.tv_param);
        mTvCurrent = findViewById(R.id.tv_current);
        mTvExcept = findViewById(R.id.tv_except);
        mLlCurrent = findViewById(R.id.ll_current);
        mTvCurrentTip = findViewById(R.id.tv_current_tip);
        mBtDone = findViewById(R.id.bt_done);

        changeSceneTag(0);
        mTvTip.setText(getString(R.string.tip_scene_select_light_param, mDevInfo.name));
        // The adapter is created before initViewBySceneCommand runs below, so the selection
        // restored there reaches it; with a null adapter that selection would be skipped.
        mAdapter = new MyAdapter();
        mRvContent.setLayoutManager(new LinearLayoutManager(mActivity));
        mRvContent.addItemDecoration(EDividerUtil.getDefault(EAppUtils.getApp(), mCmdList, false, false, getColor(R.color.transparent), 30, 0, 0, 0));
        mRvContent.setAdapter(mAdapter);

        if (mPanelBtn == null) {
            mTvDelete.setVisibility(View.GONE);
            initViewBySceneCommand(null);
        } else {
            // The stored command is "current" or "exception" as written by SaveRoomSceneTask,
            // "default", or a hex relay command. All but a hex command fill the parameter tab with
            // every relay selected; "default" and a missing button also show that tab.
            if ("current".equalsIgnoreCase(mPanelBtn.command)) {
                changeSceneTag(1);
                initViewBySceneCommand(null);
            } else if ("exception".equalsIgnoreCase(mPanelBtn.command)) {
                changeSceneTag(2);
                initViewBySceneCommand(null);
            } else if ("default".equalsIgnoreCase(mPanelBtn.command)) {
                changeSceneTag(0);
                initViewBySceneCommand(null);
            } else {
                initViewBySceneCommand(mPanelBtn.command);
            }
        }
    }

    /**
     * Switches between the three tabs. Tag 0 shows the relay list and enables Next, while tags 1
     * and 2 show the save panel and disable Next until SaveRoomSceneTask ends; any other tag only
     * updates mSceneTag.
     */
    private void changeSceneTag(int tag) {
        mSceneTag = tag;
        if (tag == 0) {
            mTvParam.setSelected(true);
            mTvCurrent.setSelected(false);
            mTvExcept.setSelected(false);

            mRvContent.setVisibility(View.VISIBLE);
            mLlCurrent.setVisibility(View.GONE);
            mTvNext.setEnabled(true);
        } else if (tag == 1) {
            mTvParam.setSelected(false);
            mTvCurrent.setSelected(true);
            mTvExcept.setSelected(false);

            mRvContent.setVisibility(View.GONE);
            mLlCurrent.setVisibility(View.VISIBLE);
            mTvCurrentTip.setText(R.string.tip_scene_current_device_status);
            mBtDone.setText(R.string.btn_scene_save_current_dev_status);
            mTvNext.setEnabled(false);
        } else if (tag == 2) {
            mTvParam.setSelected(false);
            mTvCurrent.setSelected(false);
            mTvExcept.setSelected(true);

            mRvContent.setVisibility(View.GONE);
            mLlCurrent.setVisibility(View.VISIBLE);
            mTvCurrentTip.setText(R.string.scene_exception_type_explain);
            mBtDone.setText(R.string.scene_dev_except);
            mTvNext.setEnabled(false);
        }
    }

    /**
     * Rebuilds mCmdList from the names returned by mDevInfo.parseVGroup(), one row per relay, and
     * restores the selection. A stored command must decode to exactly two bytes: the first is a
     * bitmask of relays picked for the scene, the second their on states. For example, on a
     * three-relay type, 0503 gives 0x05 and 0x03, so relays 0 and 2 are selected and relays 0 and
     * 1 are on. Any other length leaves the list empty. parseVGroup must return at least as many
     * entries as the type has relays.
     */
    private void initViewBySceneCommand(String command) {
        ELogUtils.d("jyq_scene", "initViewBySceneCommand: " + command);
        mCmdList.clear();
        List<VGroupBean> vGroupBeans = mDevInfo.parseVGroup();
        if (!TextUtils.isEmpty(command)) {
            byte[] commandInfo = EConvertUtils.hexStr2Bytes(command);
            if (commandInfo.length == 2) {
                // number of relays by device type
                int offset;
                switch (mDevInfo.type) {
                    case 43462:
                    case 43463:
                        offset = 3;
                        break;
                    case 43474:
                        offset = 2;
                        break;
                    case 43525:
                        offset = 1;
                        break;
                    case 43680:
                        offset = 4;
                        break;
                    // Any unlisted type gets zero relays, so the list stays empty.
                    default:
                        offset = 0;
                        break;
                }
                // Selection is gathered during the loop and applied afterwards, once every row
                // exists in mCmdList.
                boolean[] selected = new boolean[offset];
                for (int i = 0; i < offset; i++) {
                    mCmdList.add(new BLERelayPanelHelper.RelayState(vGroupBeans.get(i).name, (commandInfo[1] & (1 << i)) > 0, i));
                    if ((commandInfo[0] & (1 << i)) > 0) {
                        selected[i] = true;
                    }
                }

                if (mAdapter != null) {
                    for (int i = 0; i < offset; i++) {
                        if (selected[i]) {
                            mAdapter.selectPosition(i);
                        }
                    }
                }
            }
        } else {
            // number of relays by device type
            int offset;
            switch (mDevInfo.type) {
                case 43462:
                case 43463:
                    offset = 3;
                    break;
                case 43474:
                    offset = 2;
                    break;
                case 43525:
                    offset = 1;
                    break;
                case 43680:
                    offset = 4;
                    break;
                default:
                    offset = 0;
                    break;
            }

            // With no stored command every relay starts off, and below every row is selected.
            for (int i = 0; i < offset; i++) {
                mCmdList.add(new BLERelayPanelHelper.RelayState(vGroupBeans.get(i).name, false, i));
            }

            if (mAdapter != null) {
                mAdapter.selectAll(true);
            }
        }
    }

    @Override
    protected void setListener() {
        mTvParam.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                changeSceneTag(0);
            }
        });
        mTvCurrent.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                changeSceneTag(1);
            }
        });
        mTvExcept.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                changeSceneTag(2);
            }
        });
        mBtDone.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Saves the current-state or exception choice; the task re-enables Next when it
                // ends.
                new SaveRoomSceneTask().executeOnExecutor(EBaseApplication.FULL_TASK_EXECUTOR);
            }
        });
        mTvNext.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // On the parameter tab Next sends the picked relays and closes only after
                // confirmation; on the other tabs Done has already saved the choice, so Next just
                // returns RESULT_OK.
                if (mSceneTag == 0) {
                    // getCmd's bytes are turned into a hex string, which SetSceneTask decodes to
                    // send and also stores as the entry's command.
                    new SetSceneTask(EConvertUtils.bytes2HexStr(getCmd())).executeOnExecutor(EBaseApplication.FULL_TASK_EXECUTOR);
                } else {
                    setResult(RESULT_OK, new Intent());
                    back();
                }
            }
        });
        mTvDelete.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                EAlertUtils.showSimpleCancelDialog(getString(R.string.device_tip_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteDevSceneTask().executeOnExecutor(EBaseApplication.FULL_TASK_EXECUTOR);
                    }
                });
            }
        });
    }

    /**
     * Sends one relay's new state to the device at once, apart from the scene command, so toggling
     * a row drives the relay live.
     */
    private void doControl(int pos, boolean state) {
        BLEControlHelper.getInstance().controlDevSingle(mDevInfo.addr, BLERelayPanelHelper.genRelayPanelCommand(pos, state));
    }

    /**
     * Keeps only the selected rows, in list order, and lets BLERelayPanelHelper pack them into the
     * scene command; it needs mAdapter, so it is valid only after initView.
     */
    private byte[] getCmd() {
        List<BLERelayPanelHelper.RelayState> cmdList = new ArrayList<>();
        for (int i = 0; i < mCmdList.size(); i++) {
            if (mAdapter.isSelected(i)) {
                cmdList.add(mCmdList.get(i));
            }
        }
        byte[] cmd = BLERelayPanelHelper.genRelayPanelCommand(cmdList);
        ELogUtils.d("jyq_scene", "saveSceneCommand: " + EConvertUtils.bytes2HexStr(cmd));
        return cmd;
    }

    class MyAdapter extends EBaseRecyclerAdapter<BLERelayPanelHelper.RelayState> {

        public MyAdapter() {
            super(mCmdList, R.layout.item_relay_panel);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // The name shows the selection mark and the state column the switch icon; both reflect
            // the shared RelayState in mCmdList.
            holder.setText(R.id.tv_name, getItem(position).name);
            holder.setTextViewDrawable(R.id.tv_name, 0, 0, isSelected(position) ? R.mipmap.icon_selected : R.mipmap.icon_select_nor, 0);
            holder.setTextViewDrawable(R.id.tv_state, 0, 0, getItem(position).state ? R.mipmap.icon_switch_on : R.mipmap.icon_switch_off, 0);

            holder.setOnClickListener(R.id.tv_name, new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    selectPosition(position);
                    notifyItemChanged(position);
                }
            });

            holder.setOnClickListener(R.id.tv_state, new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    // The new state is kept in the RelayState itself, so a later getCmd includes
                    // it when the row is selected.
                    getItem(position).state = !getItem(position).state;
                    notifyItemChanged(position);
                    doControl(position, getItem(position).state);
                }
            });
        }
    }

    /**
     * Sends the current-state or exception setting to the device and stores the matching marker,
     * without waiting for a heartbeat.
     */
    class SaveRoomSceneTask extends AsyncTask<Void, Void, Boolean> {

        private BLProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(mActivity);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean result = true;
            String command = "";
            if (mSceneTag == 1) {
                // Sends an empty payload through the same create-or-update call used for relay
                // commands; the stored marker current makes initView reopen this tab.
                if (!BLEControlHelper.getInstance().controlCreateOrUpdateScene2DevOrPanel(mDevInfo.addr, mRoomSceneInfo.sceneId, new byte[0])) {
                    result = false;
                    return result;
                } else {
                    command = "current";
                }
            } else if (mSceneTag == 2) {
                if (!BLEControlHelper.getInstance().panelSceneExceptWithShortAddr(mDevInfo.addr, mRoomSceneInfo.sceneId)) {
                    result = false;
                    return result;
                } else {
                    command = "exception";
                }
            }

            // When editing, the stored entry is reused so its row is updated; otherwise a new
            // entry keyed by scene id and device id is written.
            if (mPanelBtn != null) {
                mPanelBtn.command = command;
                StorageHelper.createOrUpdateDevScene(mPanelBtn);
            } else {
                StorageHelper.createOrUpdateDevScene(new DeviceSceneInfo(mRoomSceneInfo.sceneId, mDevInfo.did, command, -1));
            }

            //延迟等待
            for (int j = 0; j < 20; j++) {
                SystemClock.sleep(100);
                if (mActivity == null || mActivity.isDestroyed()) {
                    break;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            mProgressDialog.dismiss();
            if (aBoolean) {
                EToastUtils.showSuccess();
            }
            // Next is enabled whatever the result, which lets the user leave the tab with
            // RESULT_OK.
            mTvNext.setEnabled(true);
        }
    }

    /**
     * Sends the scene command and waits for the device's heartbeat. It makes up to 10 sends, each
     * followed by up to 9 checks 100 ms apart, so the wait is about 9 s at most.
     */
    class SetSceneTask extends AsyncTask<String, Void, Boolean> {

        private BLProgressDialog mProgressDialog;

        private String cmd;

        public SetSceneTask(String cmd) {
            this.cmd = cmd;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(mActivity);
            mProgressDialog.show();
            // Cleared before sending so that a heartbeat from earlier does not count as
            // confirmation of this command.
            isOk = false;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            Boolean result = true;
            // If the receive service cannot start, the task returns false and onPostExecute only
            // closes the dialog, with no message.
            if (!BLSBleLight.startBleReceiveService()) {
                result = false;
                return result;
            }

            byte[] command = EConvertUtils.hexStr2Bytes(cmd);
            for (int i = 0; i < 10; i++) {
                if (!BLEControlHelper.getInstance().controlCreateOrUpdateScene2DevOrPanel(mDevInfo.addr, mRoomSceneInfo.sceneId, command)) {
                    result = false;
                    return result;
                }

                for (int j = 0; j < 9; j++) {
                    SystemClock.sleep(100);
                    if (isOk) {
                        // The entry is stored only after confirmation, with the hex string as its
                        // command.
                        if (mPanelBtn != null) {
                            mPanelBtn.command = cmd;
                            StorageHelper.createOrUpdateDevScene(mPanelBtn);
                        } else {
                            StorageHelper.createOrUpdateDevScene(new DeviceSceneInfo(mRoomSceneInfo.sceneId, mDevInfo.did, cmd, -1));
                        }
                        return true;
                    }
                }
            }

            // Reached after every retry without a heartbeat; the result is still true, so
            // onPostExecute checks isOk and shows the failure alert.
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            mProgressDialog.dismiss();
            if (!aBoolean) {
                return;
            }

            if (isOk) {
                EToastUtils.showSuccess();
                setResult(RESULT_OK, new Intent());
                back();
            } else {
                BLEControlHelper.getInstance().showOprFailAlert(mActivity);
            }
        }
    }

    /**
     * Removes this device's part of the scene on the device, using the same retry and heartbeat
     * wait as SetSceneTask, and then deletes the stored row.
     */
    class DeleteDevSceneTask extends AsyncTask<String, Void, Boolean> {

        private BLProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(mActivity);
            mProgressDialog.show();
            isOk = false;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            Boolean result = true;

            // Unlike SetSceneTask, the return value of startBleReceiveService is not checked here.
            BLSBleLight.startBleReceiveService();

            for (int i = 0; i < 10; i++) {
                // 发送长命令指令  删除场景
                if (!BLEControlHelper.getInstance().controlDeleteScene2DevOrPanel(mDevInfo.addr, mRoomSceneInfo.sceneId)) {
                    result = false;
                    return result;
                }

                for (int j = 0; j < 9; j++) {
                    SystemClock.sleep(100);
                    if (isOk) {
                        // A null mPanelBtn means there is no stored row to delete.
                        if (mPanelBtn != null) {
                            StorageHelper.deleteDevSceneById(mPanelBtn.rowId);
                        }
                        return true;
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            mProgressDialog.dismiss();
            // A failed send shows a failure toast here, while SetSceneTask stays silent in the
            // same case.
            if (!aBoolean) {
                EToastUtils.showFail();
                return;
            }
            if (isOk) {
                EToastUtils.showSuccess();
                setResult(RESULT_OK, new Intent());
                back();
            } else {
                BLEControlHelper.getInstance().showOprFailAlert(mActivity);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the BLE receive service that the set and delete tasks start, through the library's
        // delayed stop.
        BLSBleLight.stopBleReceiveServiceDelay();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the heartbeat callback so it no longer refers to this activity's device.
        BLSBleLight.setOnHeartBeatCallback(null);
    }
}
