/*
 * Lets the user choose the state one curtain device should take in a room scene, and writes that
 * choice to the device over BLE and to local storage. The device, the room scene and any existing
 * per-device scene record arrive as intent extras, and the record's command picks the starting
 * mode: a stored percentage, "current" or "exception". In percentage mode, Next runs SetSceneTask,
 * which resends the scene command and polls the shared isOk flag until the heartbeat callback sets
 * it for this device. Only then does it save the hex command locally. In the other two modes, Done
 * runs SaveRoomSceneTask to send and save, and that has to succeed before Next, which only returns
 * RESULT_OK, is enabled.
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
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.broadlink.blelight.BLSBleLight;
import cn.com.broadlink.blelight.interfaces.OnDevHeartBeatCallback;
import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.EBaseApplication;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.VCurtainBean;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.DeviceSceneInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.BLECurtainHelper;
import com.norvidor.ble.fastcon.light.helper.FlutterHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.ELogUtils;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.BLProgressDialog;
import com.norvidor.ble.fastcon.light.view.ClickTextView;
import com.norvidor.ble.fastcon.light.view.ELightProgressDialog;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;

public class SceneContentCurtainActivity extends ETitleActivity {


    private TextView                mTvTip;
    private TextView                mTvNext;
    private TextView                mTvDelete;
    private TextView                mTvLightness;
    private SeekBar                 mSkLightness;
    private TextView                mTvParam;
    private TextView                mTvCurrent;
    private TextView                mTvExcept;
    private LinearLayout            mLlLight;
    private LinearLayout            mLlCurrent;
    private TextView                mTvCurrentTip;
    private ClickTextView           mBtDone;

    public static final String FLAG_DATA = "FLAG_DATA";
    public static final String FLAG_SCENE = "FLAG_SCENE";
    public static final String FLAG_PANEL_BTN = "FLAG_PANEL_BTN";

    /**
     * Filled from the intent in initData, then replaced in onResume with the stored copy looked up
     * by did, so the limit check sees current data.
     */
    private DeviceInfo              mDevInfo;
    private RoomSceneInfo mRoomSceneInfo;
    /**
     * The existing scene record for this device, or null for a new one. When present, saves update
     * this object's command and write it back, so the same row is reused rather than a new one
     * added.
     */
    private DeviceSceneInfo mPanelBtn;

    // 当前参数类型0:参数 1:当前 2:异常
    private int mSceneTag = 0;
    /**
     * Written by the heartbeat callback and read by the background loops and onPostExecute on
     * other threads, so it is volatile. Each BLE task resets it in onPreExecute before sending, so
     * a heartbeat from an earlier attempt cannot count as success.
     */
    private volatile boolean isOk = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.title_dev_state));
        initView();

        // A heartbeat counts as a confirmation only when its addr matches the device address and
        // its subAddr matches the device's roomId.
        BLSBleLight.setOnHeartBeatCallback(new OnDevHeartBeatCallback() {
            @Override
            public void onCallback(int addr, int subAddr, String mac) {
                if(addr == mDevInfo.addr && subAddr == mDevInfo.roomId){
                    isOk = true;
                }

            }
        });
    }

    @Override
    protected void initData() {
        // initView reads mDevInfo.name and mPanelBtn, so these extras must be in place before it
        // runs.
        mDevInfo =    getIntent().getParcelableExtra(FLAG_DATA);
        mRoomSceneInfo = getIntent().getParcelableExtra(FLAG_SCENE);
        mPanelBtn = getIntent().getParcelableExtra(FLAG_PANEL_BTN);
    }

    @Override
    protected void initView() {
        mTvTip = findViewById(R.id.tv_tip);
        mTvNext = findViewById(R.id.tv_next);
        mTvDelete = findViewById(R.id.tv_delete);
        mTvLightness = findViewById(R.id.tv_lightness);
        mSkLightness = findViewById(R.id.sk_lightness);
        mTvParam = findViewById(R.id.tv_param);
        mTvCurrent = findViewById(R.id.tv_current);
        mTvExcept = findViewById(R.id.tv_except);
        mLlLight = findViewById(R.id.ll_light);
        mLlCurrent = findViewById(R.id.ll_current);
        mTvCurrentTip = findViewById(R.id.tv_current_tip);
        mBtDone = findViewById(R.id.bt_done);


        // 界面初始化
        // 默认使用参数模式
        changeSceneTag(0);

        // 提示
        mTvTip.setText(getString(R.string.tip_scene_select_light_param, mDevInfo.name));

        // With no existing record there is nothing to delete, and the slider keeps its default
        // position. initViewBySceneCommand(null) only sets the percentage label.
        if(mPanelBtn == null) {
            mTvDelete.setVisibility(View.GONE);
            initViewBySceneCommand(null);
        }else {
            // command 为 current  default exception  如果是空则表示为默认值
            if ("current".equalsIgnoreCase(mPanelBtn.command)) {
                // The current and exception branches skip initViewBySceneCommand, and
                // changeSceneTag disables Next. An edited record in these modes therefore needs
                // Done pressed again before Next works.
                changeSceneTag(1);
            } else if ("exception".equalsIgnoreCase(mPanelBtn.command)) {
                changeSceneTag(2);
            } else if ("default".equalsIgnoreCase(mPanelBtn.command)) {
                changeSceneTag(0);
                initViewBySceneCommand(null);
            } else {
                // 如果command非空则表示使用自定义的状态进行设置
                initViewBySceneCommand(mPanelBtn.command);
            }
        }
    }

    // 切换tag
    private void changeSceneTag(int sceneTag){
        // Mode 0 shows the slider and enables Next at once, because the save happens on Next.
        // Modes 1 and 2 show the Done panel with mode-specific texts instead.
        mSceneTag = sceneTag;
        switch (mSceneTag){
            case 0:
                mTvParam.setSelected(true);
                mTvCurrent.setSelected(false);
                mTvExcept.setSelected(false);
                mLlLight.setVisibility(View.VISIBLE);
                mLlCurrent.setVisibility(View.GONE);
                mTvNext.setEnabled(true);


                break;
            case 1:
                mTvParam.setSelected(false);
                mTvCurrent.setSelected(true);
                mTvExcept.setSelected(false);
                mLlLight.setVisibility(View.GONE);
                mLlCurrent.setVisibility(View.VISIBLE);

                mTvCurrentTip.setText(R.string.tip_scene_current_device_status);
                mBtDone.setText(R.string.btn_scene_save_current_dev_status);
                // 保存完成前禁用下一步
                mTvNext.setEnabled(false);
                break;
            case 2:
                mTvParam.setSelected(false);
                mTvCurrent.setSelected(false);
                mTvExcept.setSelected(true);
                mLlLight.setVisibility(View.GONE);
                mLlCurrent.setVisibility(View.VISIBLE);

                mTvCurrentTip.setText(R.string.scene_exception_type_explain);
                mBtDone.setText(R.string.scene_dev_except);
                // 保存完成前禁用下一步
                mTvNext.setEnabled(false);
                break;
        }
    }

    /**
     * Restores the slider from a stored hex command and refreshes the label. A null or empty
     * command, or one that decodes to a single byte, leaves the progress unchanged.
     */
    private void initViewBySceneCommand(String command){
        ELogUtils.d("jyq_scene","initViewBySceneCommand: "+command);
        if(!TextUtils.isEmpty(command)){
            byte[] temp = EConvertUtils.hexStr2Bytes(command);
            if(temp.length > 1) {
                // The second decoded byte becomes the progress. For example, if the command
                // decodes to two bytes with 40 as the second, the slider moves to 40.
                mSkLightness.setProgress(temp[1]);
            }
        }
        // Formats as label, number and a percent sign, such as the open-percentage text followed
        // by "40%". This is needed because programmatic progress changes do not update the label
        // through the listener.
        mTvLightness.setText(String.format("%s%d%%", getString(R.string.device_open_percentage), mSkLightness.getProgress()));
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
        // Only used in modes 1 and 2. The task sends the mode's command, saves the record and then
        // enables Next.
        mBtDone.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // 写给设备
                new SaveRoomSceneTask().executeOnExecutor(EBaseApplication.FULL_TASK_EXECUTOR);
            }
        });
        mTvNext.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Mode 0 sends the scene on Next. Modes 1 and 2 were already saved by Done, so
                // Next only reports RESULT_OK and closes.
                switch (mSceneTag){
                    case 0:
                        // 参数模式
                        // The scene command is stored as a hex string and parsed back by
                        // initViewBySceneCommand.
                        new SetSceneTask(EConvertUtils.bytes2HexStr(getCmd()))
                                .executeOnExecutor(EBaseApplication.FULL_TASK_EXECUTOR);
                        break;
                    case 1:
                    case 2:
                        setResult(RESULT_OK, new Intent());
                        back();
                        break;
                }
            }
        });
        mTvDelete.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                EAlertUtils.showSimpleCancelDialog(getString(R.string.device_tip_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only after the user confirms the delete prompt.
                        new DeleteDevSceneTask().executeOnExecutor(EBaseApplication.FULL_TASK_EXECUTOR);
                    }
                });
            }
        });

        mSkLightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags refresh the label here. initViewBySceneCommand refreshes it
                // after programmatic changes.
                if(fromUser){
                    mTvLightness.setText(String.format("%s%d%%", getString(R.string.device_open_percentage), mSkLightness.getProgress()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, the curtain is driven to the chosen percentage immediately as a live
                // preview. This does not save the scene.
                doControl();
            }
        });
    }


    private void doControl(){
        // Sends the same bytes that getCmd produces for the scene, so the preview matches what
        // SetSceneTask will store.
        BLEControlHelper.getInstance().controlDevSingle(mDevInfo.addr,
                getCmd());

    }

    private byte[] getCmd(){
        // The slider progress is the only input. The live preview and the scene save both go
        // through here, so the two use one encoding.
        byte[] temp = BLECurtainHelper.genPercentCommand(mSkLightness.getProgress());
        ELogUtils.d("jyq_scene", "saveSceneCommand: "+EConvertUtils.bytes2HexStr(temp));
        return temp;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The intent copy is replaced each time the screen resumes, so coming back from the
        // settings screen re-checks the limits with stored data.
        mDevInfo = StorageHelper.devQueryById(mDevInfo.did);
        VCurtainBean curtainBean = mDevInfo.parseExtendInfo().curtainLimit;
        // The dialog appears unless both the up and down limits are set. Its positive action opens
        // the Flutter settings screen for this device.
        if(!(curtainBean.up && curtainBean.down)){
            EAlertUtils.showSimpleDialog(getString(R.string.alert_curtail_limit_msg),
                    R.string.common_go_setting, R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FlutterHelper.gotoSceneFlutterActivity(mActivity, mDevInfo);
                        }
                    }, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the receive service that the BLE tasks start in doInBackground.
        BLSBleLight.stopBleReceiveServiceDelay();
    }




    /**
     * Removes this scene from the device, then deletes the local record once a heartbeat confirms
     * it.
     */
    class DeleteDevSceneTask extends AsyncTask<String , Void , Boolean>{

        private ELightProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The first listener deletes only the local record and closes without device
            // confirmation, and does nothing if mPanelBtn is null. The second listener starts a
            // fresh attempt.
            mProgressDialog = ELightProgressDialog.createDialog(mActivity, R.string.dialog_is_curtain_flashed, new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    mProgressDialog.dismiss();
                    // 直接删除本地场景记录
                    if(mPanelBtn != null){
                        StorageHelper.deleteDevSceneById(mPanelBtn.rowId);

                        setResult(RESULT_OK, new Intent());
                        back();
                    }
                }
            }, new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    mProgressDialog.dismiss();
                    new DeleteDevSceneTask().executeOnExecutor(EBaseApplication.FULL_TASK_EXECUTOR);
                }
            });
            mProgressDialog.show();
            isOk = false;
        }

        @Override
        protected Boolean doInBackground(String... object) {
            // The return value is ignored here, so the send loop runs even if the service did not
            // start.
            BLSBleLight.startBleReceiveService();
            // Same retry pattern as SetSceneTask: 10 sends, each followed by 9 polls of 100
            // ms. Unlike that task, this one ignores the result of startBleReceiveService.
            for(int j = 0 ; j < 10 ; j ++) {
               // A false from the send call ends all retries at once and shows the fail view.
               if(!BLEControlHelper.getInstance().controlDeleteScene2DevOrPanel(mDevInfo.addr, mRoomSceneInfo.sceneId)){
                   return false;
               }

                // Up to 10 sends, each followed by 9 polls 100 ms apart, which waits about 9 s in
                // total before giving up.
                for(int i = 0 ; i < 9 ; i ++) {
                    SystemClock.sleep(100);
                    if(isOk){
                        // Without an existing record there is no local row to delete, yet the
                        // device deletion still counts as a success.
                        if(mPanelBtn != null){
                            StorageHelper.deleteDevSceneById(mPanelBtn.rowId);
                        }
                        return true;
                    }
                }
            }
            // Running out of retries still returns true. onPostExecute then decides by isOk and
            // shows the fail view when no heartbeat arrived.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // false means a send call failed. true with isOk unset means every retry went
            // unanswered, and both cases show the fail view.
            if(!aBoolean){
                mProgressDialog.showFailView(true);
                return ;
            }

            if(isOk){
                mProgressDialog.dismiss();
                EToastUtils.showSuccess();

                setResult(RESULT_OK, new Intent());
                back();
            }else {
                mProgressDialog.showFailView(true);
            }
        }
    }







    @Override
    protected int provideLayout() {
        return R.layout.activity_scene_content_curtain;
    }

    /**
     * Writes a percentage scene to the device and, once it is confirmed, stores the command
     * locally.
     */
    class SetSceneTask extends AsyncTask<String , Void , Boolean> {

        private ELightProgressDialog               mProgressDialog;

        /**
         * The hex form of the scene bytes. It is stored as the record's command and decoded again
         * before each send.
         */
        private String cmd;

        public SetSceneTask(String cmd){
            this.cmd = cmd;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = ELightProgressDialog.createDialog(mActivity, R.string.dialog_is_curtain_flashed, new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    mProgressDialog.dismiss();

                    // Save-locally path from the dialog: the record is written without a heartbeat
                    // confirmation, the same way the confirmed path writes it.
                    if(mPanelBtn != null){
                        mPanelBtn.command = cmd;
                        StorageHelper.createOrUpdateDevScene(mPanelBtn);
                    }else {
                        StorageHelper.createOrUpdateDevScene(new DeviceSceneInfo(mRoomSceneInfo.sceneId, mDevInfo.did, cmd, -1));
                    }

                    setResult(RESULT_OK, new Intent());
                    back();
                }
            }, new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    mProgressDialog.dismiss();
                    // The retry reuses the same command, not the slider's current value.
                    new SetSceneTask(cmd).executeOnExecutor(EBaseApplication.FULL_TASK_EXECUTOR);
                }
            });
            mProgressDialog.show();

            isOk = false;
        }

        @Override
        protected Boolean doInBackground(String... object) {

            // Unlike DeleteDevSceneTask, a failure to start the receive service ends the task
            // before any send.
            if(!BLSBleLight.startBleReceiveService()) {

                return false;
            }


            byte[] temp = EConvertUtils.hexStr2Bytes(cmd);
            // Same schedule as the delete task: 10 sends, each with up to 9 polls 100 ms apart.
            for(int j = 0 ; j < 10 ; j ++) {
                // 将场景参数写入窗帘
               // False only when the send call itself reports failure. That stops all further
               // retries at once, before any local record is written.
               if(!BLEControlHelper.getInstance().controlCreateOrUpdateScene2DevOrPanel(mDevInfo.addr, mRoomSceneInfo.sceneId, temp)){
                   return false;
               }

                // Each 100 ms poll checks isOk, which the heartbeat callback sets from another
                // thread.
                for (int i = 0; i < 9; i++) {
                    SystemClock.sleep(100);

                    if (isOk) {
                        if(mPanelBtn != null) {
                            mPanelBtn.command = cmd;
                            StorageHelper.createOrUpdateDevScene(mPanelBtn);
                        }else {
                            StorageHelper.createOrUpdateDevScene(new DeviceSceneInfo(mRoomSceneInfo.sceneId, mDevInfo.did, cmd, -1));
                        }

                        // 写入成功后向窗帘发送电机命令 3
                        BLEControlHelper.getInstance().controlDevSingle(mDevInfo.addr, BLECurtainHelper.genMotorCommand(BLECurtainHelper.CurtainMotorStatus.pause));
                        // Waits 200 ms after the motor pause command before returning, and so
                        // before onPostExecute closes the screen.
                        SystemClock.sleep(200);
                        return true;
                    }
                }
            }

            // Retries exhausted with no heartbeat: nothing is stored, and onPostExecute shows the
            // fail view because isOk is still false.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if(!aBoolean){
                mProgressDialog.showFailView(true);
                return;
            }
            // Success needs both a true result and a heartbeat. Only then has the record been
            // stored and the motor pause sent.
            if (isOk) {
                mProgressDialog.dismiss();
                EToastUtils.showSuccess();

                setResult(RESULT_OK, new Intent());
                back();
            } else {
                mProgressDialog.showFailView(true);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes this screen's heartbeat callback, so later heartbeats no longer reach this
        // instance's isOk.
        BLSBleLight.setOnHeartBeatCallback(null);
    }

    /**
     * Saves the "current" or "exception" choice in one pass with no heartbeat wait. The record is
     * written as soon as the send call reports success.
     */
    class SaveRoomSceneTask extends AsyncTask<Void , Void , Boolean>{

        private BLProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(mActivity);
            mProgressDialog.show();

        }

        @Override
        protected Boolean doInBackground(Void... objects) {
            // If mSceneTag is neither 1 nor 2, nothing is sent and an empty command is stored,
            // which initView later treats like a custom command that leaves the slider unchanged.
            String command = "";
            if(mSceneTag == 1) {
                // Current mode sends a scene update with an empty payload, and the stored marker
                // "current" is what initView checks when the screen reopens.
                if(!BLEControlHelper.getInstance().controlCreateOrUpdateScene2DevOrPanel(mDevInfo.addr, mRoomSceneInfo.sceneId, new byte[0])){
                    return false;
                }
                command = "current";
            }else if(mSceneTag == 2){
                // Exception mode uses a separate panel call. A false return from either call skips
                // the save and leaves Next disabled.
                if(!BLEControlHelper.getInstance().panelSceneExceptWithShortAddr(mDevInfo.addr, mRoomSceneInfo.sceneId)){
                    return false;
                }
                command = "exception";
            }
            // 保存场景信息
            if(mPanelBtn != null) {
                // The stored command is the literal marker, not hex, and initView matches it
                // case-insensitively.
                mPanelBtn.command = command;
                StorageHelper.createOrUpdateDevScene(mPanelBtn);
            }else {
                StorageHelper.createOrUpdateDevScene(new DeviceSceneInfo(mRoomSceneInfo.sceneId, mDevInfo.did, command, -1));
            }
            // Holds the progress dialog for up to 2 s (20 polls of 100 ms), stopping early if the
            // screen has been destroyed.
            for (int i = 0; i < 20; i++) {
                SystemClock.sleep(100);
                if (mActivity == null || mActivity.isDestroyed()) {
                    break;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean s) {
            super.onPostExecute(s);
            mProgressDialog.dismiss();
            if (s) {
                EToastUtils.showSuccess();
            }
            // Enabled only once the save succeeded; changeSceneTag disabled it for modes 1 and 2.
            mTvNext.setEnabled(s);
        }
    }

}
