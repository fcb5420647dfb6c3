/*
 * Lets the user choose what one light does in a room scene and writes that choice to the light and
 * the local store. The screen starts from the light's live state, or from the stored entry passed
 * in as FLAG_PANEL_BTN. Moving the controls sends live control commands that are not stored. A
 * state is written only by SetSceneTask when next is pressed, and deletion goes through
 * DeleteDevSceneTask. Both extend HeartbeatTask, which resends until the heartbeat callback sets
 * isOk, so the callback and the tasks share that flag. "current" and "exception" are stored by
 * SaveRoomSceneTask from bt_done, and next only closes the screen for them.
 */
package com.norvidor.ble.fastcon.light.ui.scene;

import android.content.DialogInterface;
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
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.DeviceSceneInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.BLProgressDialog;
import com.norvidor.ble.fastcon.light.view.ClickTextView;
import com.norvidor.ble.fastcon.light.view.ELightProgressDialog;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;

/**
 * Sets a light's part in a room scene: a state (power, brightness, colour temperature), the state
 * the light has when the scene is saved ("current"), or no change ("exception"). A state is
 * written to the light and stored only after the light's heartbeat confirms it.
 */
public class SceneContentLightActivity extends ETitleActivity {

    /**
     * Intent extras: the DeviceInfo of the light, the RoomSceneInfo of the scene, and the stored
     * DeviceSceneInfo, which is absent when the light has no part in the scene yet.
     */
    public static final String FLAG_DATA      = "FLAG_DATA";
    public static final String FLAG_SCENE     = "FLAG_SCENE";
    public static final String FLAG_PANEL_BTN = "FLAG_PANEL_BTN";

    /**
     * Top of the 7-bit brightness, which sits in the low seven bits of a state command's first
     * byte, below the power bit.
     */
    private static final int MAX_LIGHTNESS = 127;

    private TextView      mTvTip;
    private TextView      mTvParam;
    private TextView      mTvCurrent;
    private TextView      mTvExcept;
    private LinearLayout  mLlLight;
    private TextView      mTvPwr;
    private TextView      mTvLightness;
    private SeekBar       mSkLightness;
    private TextView      mTvCw;
    private SeekBar       mSkCw;
    private LinearLayout  mLlCurrent;
    private TextView      mTvCurrentTip;
    private ClickTextView mBtDone;
    private TextView      mTvDelete;
    private ClickTextView mTvNext;

    private DeviceInfo      mDevInfo;
    private RoomSceneInfo   mRoomSceneInfo;
    /**
     * Null means a new part: storeCommand then creates an entry instead of updating this one, and
     * the delete button is hidden.
     */
    private DeviceSceneInfo mPanelBtn;

    // 0 state, 1 current, 2 exception
    private int     mSceneTag = 0;
    /**
     * Power held by the state controls; it has no view of its own, so refreshStateView draws it as
     * the switch icon of tv_pwr.
     */
    private boolean mPwr      = true;

    /**
     * Set by the heartbeat callback, polled by the write tasks.
     */
    private volatile boolean isOk = false;

    @Override
    protected int provideLayout() {
        return R.layout.activity_scene_content_light;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.title_dev_state));
        // Only heartbeats from this light's address and room count, and any such heartbeat is
        // taken as confirmation of the last send.
        BLSBleLight.setOnHeartBeatCallback(new OnDevHeartBeatCallback() {
            @Override
            public void onCallback(int addr, int roomId, String mac) {
                if (addr == mDevInfo.addr && roomId == mDevInfo.roomId) {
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
        mTvParam = findViewById(R.id.tv_param);
        mTvCurrent = findViewById(R.id.tv_current);
        mTvExcept = findViewById(R.id.tv_except);
        mLlLight = findViewById(R.id.ll_light);
        mTvPwr = findViewById(R.id.tv_pwr);
        mTvLightness = findViewById(R.id.tv_lightness);
        mSkLightness = findViewById(R.id.sk_lightness);
        mTvCw = findViewById(R.id.tv_cw);
        mSkCw = findViewById(R.id.sk_cw);
        mLlCurrent = findViewById(R.id.ll_current);
        mTvCurrentTip = findViewById(R.id.tv_current_tip);
        mBtDone = findViewById(R.id.bt_done);
        mTvDelete = findViewById(R.id.tv_delete);
        mTvNext = findViewById(R.id.tv_next);

        mTvTip.setText(getString(R.string.tip_scene_select_light_param, mDevInfo.name));

        // The light's own state is the starting point of a new part.
        setStateControls(mDevInfo.pwr != 0, mDevInfo.lightness, mDevInfo.w);
        // Puts the views in state mode first; a stored "current" or "exception" entry then
        // switches the mode below.
        changeSceneTag(0);

        // "current" and "exception" are matched ignoring case; an empty or "default" command keeps
        // the light's own state, and any other command is parsed into the controls.
        if (mPanelBtn == null) {
            mTvDelete.setVisibility(View.GONE);
        } else if ("current".equalsIgnoreCase(mPanelBtn.command)) {
            changeSceneTag(1);
        } else if ("exception".equalsIgnoreCase(mPanelBtn.command)) {
            changeSceneTag(2);
        } else if (!TextUtils.isEmpty(mPanelBtn.command) && !"default".equalsIgnoreCase(mPanelBtn.command)) {
            initViewBySceneCommand(mPanelBtn.command);
        }
        // Runs after all setProgress calls so the labels and switch icon match the final control
        // values.
        refreshStateView();
    }

    private void changeSceneTag(int tag) {
        mSceneTag = tag;
        mTvParam.setSelected(tag == 0);
        mTvCurrent.setSelected(tag == 1);
        mTvExcept.setSelected(tag == 2);
        // State controls are shown only in state mode; the other two modes show a tip and the done
        // button instead.
        mLlLight.setVisibility(tag == 0 ? View.VISIBLE : View.GONE);
        mLlCurrent.setVisibility(tag == 0 ? View.GONE : View.VISIBLE);
        if (tag == 1) {
            mTvCurrentTip.setText(R.string.tip_scene_current_device_status);
            mBtDone.setText(R.string.btn_scene_save_current_dev_status);
        } else if (tag == 2) {
            mTvCurrentTip.setText(R.string.scene_exception_type_explain);
            mBtDone.setText(R.string.scene_dev_except);
        }
        // Current and exception are stored by bt_done; next waits for it.
        mTvNext.setEnabled(tag == 0);
    }

    /**
     * Reads a stored state command back into the controls.
     */
    private void initViewBySceneCommand(String command) {
        int[] state = parseLightCommand(command);
        if (state != null) {
            // An unparsable command (under six bytes) leaves the controls at the light's live
            // state.
            setStateControls(state[0] != 0, state[1], state[2]);
        }
    }

    /**
     * Puts a state into the controls: power, lightness 0..127 (shown as 1..100 %), cold white.
     */
    private void setStateControls(boolean pwr, int lightness, int cw) {
        mPwr = pwr;
        // The brightness seek bar holds a percentage, not the raw 0..127 value; lightnessPercent
        // converts it.
        mSkLightness.setProgress(lightnessPercent(lightness));
        mSkCw.setProgress(cw);
    }

    /**
     * {power 0/1, lightness 0..127, cold-white 0..255} of a stored state command
     * ([pwr<<7 | lightness, B, R, G, W, C]); null when it holds no such state.
     */
    public static int[] parseLightCommand(String command) {
        byte[] cmd = EConvertUtils.hexStr2Bytes(command);
        if (cmd.length < 6) {
            return null;
        }
        // For example, a first byte of 0xC0 gives power 1 and brightness 0x40 = 64; the fifth byte
        // is cold white.
        return new int[]{(cmd[0] & 0x80) >> 7, cmd[0] & 0x7F, cmd[4] & 0xFF};
    }

    /**
     * A brightness 0..127 as the percentage (1..100) the controls show.
     */
    public static int lightnessPercent(int lightness) {
        // For example, 127 gives 100, 64 gives round(50.39) = 50, and 0 gives 0, which is raised
        // to 1, so the bar never reads 0 %.
        return Math.max(1, Math.round(lightness * 100f / MAX_LIGHTNESS));
    }

    /**
     * The hex state command: power, brightness from its percentage (sent as 1..127), cold white
     * and warm white (the rest of 255).
     */
    public static String lightCommand(boolean pwr, int lightnessPercent, int cw) {
        // For example, 50 % gives round(63.5) = 64, 100 % gives 127, and 1 % gives 1. A 64 read
        // back becomes 50 % and then 64 again.
        int lightness = Math.max(1, Math.round(lightnessPercent * MAX_LIGHTNESS / 100f));
        // Warm white is the complement of cold white, so cw 55 sends w 200.
        return BLSBleLight.generateLightCommandWithState(pwr, lightness, cw, 255 - cw);
    }

    private void refreshStateView() {
        mTvPwr.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, mPwr ? R.mipmap.icon_switch_on : R.mipmap.icon_switch_off, 0);
        mTvLightness.setText(getString(R.string.scene_light_lightness, mSkLightness.getProgress()));
        mTvCw.setText(getString(R.string.scene_light_cw, mSkCw.getProgress()));
    }

    /**
     * The state command: power, brightness (1..127), cold and warm white.
     */
    private byte[] getCmd() {
        // Built from what the controls show now, so what is sent and stored always matches the
        // screen.
        return EConvertUtils.hexStr2Bytes(lightCommand(mPwr, mSkLightness.getProgress(), mSkCw.getProgress()));
    }

    private void doControl() {
        // Live preview only: there is no heartbeat wait and nothing is stored.
        BLEControlHelper.getInstance().controlDevSingle(mDevInfo.addr, getCmd());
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
        mTvPwr.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The new power value is shown and sent at once.
                mPwr = !mPwr;
                refreshStateView();
                doControl();
            }
        });
        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Labels follow the thumb while it is dragged; nothing is sent until release.
                refreshStateView();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends once per drag, on release, rather than once per progress step.
                doControl();
            }
        };
        mSkLightness.setOnSeekBarChangeListener(seekListener);
        mSkCw.setOnSeekBarChangeListener(seekListener);
        mBtDone.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                new SaveRoomSceneTask().executeOnExecutor(EBaseApplication.FULL_TASK_EXECUTOR);
            }
        });
        mTvNext.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // In state mode the state is written and stored now. The other modes were already
                // stored by bt_done, which also enabled next.
                if (mSceneTag == 0) {
                    new SetSceneTask(EConvertUtils.bytes2HexStr(getCmd())).executeOnExecutor(EBaseApplication.FULL_TASK_EXECUTOR);
                } else {
                    finishOk();
                }
            }
        });
        mTvDelete.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Deletion runs only after the user confirms it in the dialog.
                EAlertUtils.showSimpleCancelDialog(getString(R.string.device_tip_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteDevSceneTask().executeOnExecutor(EBaseApplication.FULL_TASK_EXECUTOR);
                    }
                });
            }
        });
    }

    private void storeCommand(String command) {
        // Updates the entry being edited, or creates one keyed by scene and device id for a new
        // part.
        if (mPanelBtn != null) {
            mPanelBtn.command = command;
            StorageHelper.createOrUpdateDevScene(mPanelBtn);
        } else {
            StorageHelper.createOrUpdateDevScene(new DeviceSceneInfo(mRoomSceneInfo.sceneId, mDevInfo.did, command, -1));
        }
    }

    private void finishOk() {
        setResult(RESULT_OK);
        back();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the receive service that doInBackground starts for the heartbeat wait.
        BLSBleLight.stopBleReceiveServiceDelay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the callback registered in onCreate so heartbeats no longer reach this activity.
        BLSBleLight.setOnHeartBeatCallback(null);
    }

    /**
     * Sends to the light up to 10 times, each send followed by 9 x 100 ms waits for the heartbeat;
     * stores the change once confirmed. Without a reply the user may keep it anyway or retry.
     */
    abstract class HeartbeatTask extends AsyncTask<Void, Void, Boolean> {
        private ELightProgressDialog mProgressDialog;

        /** One send to the light; false when it could not be sent. */
        abstract boolean send();

        /** Stores the change: once the light confirms it, or when the user keeps it anyway. */
        abstract void store();

        /** A fresh task doing the same, for a retry. */
        abstract HeartbeatTask newTask();

        @Override
        protected void onPreExecute() {
            // "Keep anyway": stores the change without a confirming heartbeat and closes the
            // screen.
            mProgressDialog = ELightProgressDialog.createDialog(mActivity, new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    mProgressDialog.dismiss();
                    store();
                    finishOk();
                }
            }, new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    // Retry runs a new task because an AsyncTask instance can execute only once.
                    mProgressDialog.dismiss();
                    newTask().executeOnExecutor(EBaseApplication.FULL_TASK_EXECUTOR);
                }
            });
            mProgressDialog.show();
            // Reset before the background work starts, so a heartbeat from an earlier run does not
            // confirm this one.
            isOk = false;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Heartbeats arrive only while the receive service runs; if it cannot start, the fail
            // view is shown.
            if (!BLSBleLight.startBleReceiveService()) {
                return false;
            }
            for (int j = 0; j < 10; j++) {
                // A failed send stops the retries at once and shows the fail view.
                if (!send()) {
                    return false;
                }
                // Each send is followed by about 900 ms of polling, so 10 sends wait about 9 s in
                // all.
                for (int i = 0; i < 9; i++) {
                    SystemClock.sleep(100);
                    if (isOk) {
                        // On confirmation the change is stored here on the background thread,
                        // before onPostExecute runs.
                        store();
                        return true;
                    }
                }
            }
            // True only means every send went out; without isOk, onPostExecute still shows the
            // fail view.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            if (sent && isOk) {
                mProgressDialog.dismiss();
                EToastUtils.showSuccess();
                finishOk();
            } else {
                mProgressDialog.showFailView(true);
            }
        }
    }

    /**
     * Writes the state command to the light and stores it.
     */
    class SetSceneTask extends HeartbeatTask {
        private final String mCmd;

        SetSceneTask(String cmd) {
            mCmd = cmd;
        }

        @Override
        boolean send() {
            // Sends the state bytes as this light's part of the scene.
            return BLEControlHelper.getInstance().controlCreateOrUpdateScene2DevOrPanel(mDevInfo.addr, mRoomSceneInfo.sceneId,
                    EConvertUtils.hexStr2Bytes(mCmd));
        }

        @Override
        void store() {
            storeCommand(mCmd);
        }

        @Override
        HeartbeatTask newTask() {
            return new SetSceneTask(mCmd);
        }
    }

    /**
     * Stores "current" (the light keeps the state it has now) or "exception" (left out).
     */
    class SaveRoomSceneTask extends AsyncTask<Void, Void, Boolean> {
        private BLProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = BLProgressDialog.createDialog(mActivity);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            String command;
            if (mSceneTag == 1) {
                // An empty command tells the light to keep the state it has when the scene is
                // saved.
                if (!BLEControlHelper.getInstance().controlCreateOrUpdateScene2DevOrPanel(mDevInfo.addr, mRoomSceneInfo.sceneId, new byte[0])) {
                    return false;
                }
                command = "current";
            } else if (mSceneTag == 2) {
                // Marks the light as left out of the scene.
                if (!BLEControlHelper.getInstance().panelSceneExceptWithShortAddr(mDevInfo.addr, mRoomSceneInfo.sceneId)) {
                    return false;
                }
                command = "exception";
            } else {
                // State mode is written by SetSceneTask, so here it counts as a failure.
                return false;
            }
            // Stored only after the light accepted the command.
            storeCommand(command);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            mProgressDialog.dismiss();
            if (ok) {
                EToastUtils.showSuccess();
            } else {
                EToastUtils.showFail();
            }
            // Next is enabled after either result, so the user can leave the screen even after a
            // failed save.
            mTvNext.setEnabled(true);
        }
    }

    /**
     * Removes the light's part: deletes the scene on the light, then the stored entry.
     */
    class DeleteDevSceneTask extends HeartbeatTask {

        @Override
        boolean send() {
            // Removes the scene from the light.
            return BLEControlHelper.getInstance().controlDeleteScene2DevOrPanel(mDevInfo.addr, mRoomSceneInfo.sceneId);
        }

        @Override
        void store() {
            // mPanelBtn is set here, because the delete button is hidden when it is null.
            StorageHelper.deleteDevSceneById(mPanelBtn.rowId);
        }

        @Override
        HeartbeatTask newTask() {
            return new DeleteDevSceneTask();
        }
    }
}
