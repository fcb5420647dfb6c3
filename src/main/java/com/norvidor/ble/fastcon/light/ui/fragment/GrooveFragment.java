/*
 * Turns microphone FFT frames into BLE music commands for the chosen room or fixed group.
 * RecordManager calls the FFT listener on its own thread, which builds a 9-byte command per frame,
 * pushes it onto mCmdStack and redraws the waveform on the UI thread. A Timer started by
 * startSendEngine pops the newest command every throttleTime ms and sends it. After a
 * style-dependent number of ticks it sends a group colour command instead. Resume and unhide start
 * recording after a 500 ms delay; pause and hide stop it and clear pending commands. EventBus
 * events change the room, the style or the room list.
 */
package com.norvidor.ble.fastcon.light.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.com.broadlink.blelight.helper.BLEFastconHelper;
import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.FixedGroupInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.NewFixedGroupHelper;
import com.norvidor.ble.fastcon.light.helper.RoomCacheHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.helper.recorder.RecordConfig;
import com.norvidor.ble.fastcon.light.helper.recorder.RecordHelper;
import com.norvidor.ble.fastcon.light.helper.recorder.RecordManager;
import com.norvidor.ble.fastcon.light.helper.recorder.listener.RecordFftDataListener;
import com.norvidor.ble.fastcon.light.helper.recorder.listener.RecordResultListener;
import com.norvidor.ble.fastcon.light.helper.recorder.listener.RecordStateListener;
import com.norvidor.ble.fastcon.light.helper.recorder.utils.Logger;
import com.norvidor.ble.fastcon.light.ui.dev.DevGrooveEditActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventADShow;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventMusicStyleChange;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventPauseAudioRecord;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomListLoaded;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomSelected;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.ELogUtils;
import com.norvidor.ble.fastcon.light.util.EPermissionUtils;
import com.norvidor.ble.fastcon.light.util.FnBannerAdUtil;
import com.norvidor.ble.fastcon.light.view.AudioView;
import com.norvidor.ble.fastcon.light.view.BLListAlert;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.TopMiddlePopup;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GrooveFragment extends BaseFragment {

    private static final String  ARG_PARAM1 = "param1";
    private static final String  ARG_PARAM2 = "param2";
    private static final String  TAG        = "GrooveFragment";
    private static final int     SEND_GAP   = 300;
    /**
     * Singleton shared with any other user of RecordManager, so listeners set here replace earlier
     * ones.
     */
    private final RecordManager  recordManager;

    private String              mParam1;
    private String              mParam2;
    private AudioView          mVAudio;

    private byte[] mMusicData   = new byte[8];
    private long   mTimeStamp   = 0;

    private TextView    mTvTitle;
    private ImageView  mIvSetting;
    private TextView    mTvStyle;
    /**
     * Kept in a field so doOnPause can cancel a start that has not yet run.
     */
    private Runnable    mStartRecodingRunnable;

    private List<RoomInfo>  mRoomList = new ArrayList<>();
    private RoomInfo        mCurRoom  = null;

    /**
     * Timer ticks since the last reset; every tick increments it, even ticks with no pending
     * command.
     */
    private int     mSendCnt;
    /**
     * Filled by the FFT thread and drained by the timer thread; as a stack, pop returns the most
     * recent frame first.
     */
    private Stack<byte[]>   mCmdStack = new Stack();
    private Timer   mSendTimer = null;
    /**
     * Null until the user picks from the title popup; type 2 marks a room entry, other types are
     * groups.
     */
    private TopMiddlePopup.Bean  mSelectedRoomOrGroup = null;
    /**
     * Copy of the last command actually sent, used to skip identical consecutive commands.
     */
    private byte[] mLastCommand = null;
    private String[]  mStyleArray;
    private Handler mHandler;
    /**
     * Timer period and gap unit in ms; startSendEngine replaces it according to the stored music
     * style.
     */
    private int throttleTime = 100;
    /**
     * Number of throttleTime gaps after which a colour command is sent instead of a music command.
     */
    private int colorChangeCnt = 5;

    public GrooveFragment() {
        recordManager = RecordManager.getInstance();
    }

    public static GrooveFragment newInstance(String param1, String param2) {
        GrooveFragment fragment = new GrooveFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Registered for the fragment's whole life; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        // Created in onCreate, so it posts to the main thread's looper.
        mHandler = new Handler();
        initRecord();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.fragment_groove, container, false);
        initView(view);
        StorageHelper.roomQueryByFloor(getActivity(), mRoomList);

        // The engine starts only when a cached room exists, because startSendEngine and the timer
        // dereference mCurRoom.
        mCurRoom = RoomCacheHelper.getRoomInfo();
        if (mCurRoom != null) {
            mTvTitle.setText(mCurRoom.getName());
            startSendEngine();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        checkPerm();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventADShow event){
        // The event can arrive before initView has assigned tv_will_like.
        if (tv_will_like == null) {
            return;
        }
        if (EventADShow.isShow){
            tv_will_like.setVisibility(View.VISIBLE);
        }else {
            tv_will_like.setVisibility(View.INVISIBLE);
        }
    }
    private void showBannerAd(){
        new FnBannerAdUtil(requireActivity(),adpContainer,"").showBannerAd();
    }
    private void initView(View view) {
        tv_will_like=  view.findViewById(R.id.tv_will_like);
        mVAudio     = view.findViewById(R.id.v_audio);
        mTvTitle    = view.findViewById(R.id.tv_title);
        mIvSetting  = view.findViewById(R.id.iv_setting);
        mTvStyle    = view.findViewById(R.id.tv_style);
        adpContainer = view.findViewById(R.id.adpContainer);

        mIvSetting.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Opens the editor in fixed-group mode when nothing was picked or a type 1 entry
                // was picked, and pauses recording so the microphone is released.
                if (BLEControlHelper.getInstance().checkLocationPerm()) {
                    boolean isFixedGroup = mSelectedRoomOrGroup == null || mSelectedRoomOrGroup.type == 1;
                    EActivityStartHelper.build(getActivity(), DevGrooveEditActivity.class)
                            .withBoolean(DevGrooveEditActivity.FLAG_IS_FIXED_GROUP, isFixedGroup)
                            .navigation();
                    doOnPause();
                }
            }
        });
        mTvTitle.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Re-queried on every open so the popup reflects current storage; each room entry
                // is followed by that room's groups.
                StorageHelper.roomQueryByFloor(getActivity(), mRoomList);
                List<FixedGroupInfo> groupList = StorageHelper.groupQueryAll();
                ArrayList<TopMiddlePopup.Bean> roomGroupList = new ArrayList<>();
                for (RoomInfo roomInfo : mRoomList) {
                    roomGroupList.add(new TopMiddlePopup.Bean(roomInfo.getName(), roomInfo.getId(), 2));
                    roomGroupList.addAll(NewFixedGroupHelper.getGroupInRoom(groupList, roomInfo.getId()));
                }

                new TopMiddlePopup(getActivity(), roomGroupList, new EBaseRecyclerAdapter.OnClickListener() {
                    @Override
                    public void onClick(int position, int type) {
                        mSelectedRoomOrGroup = roomGroupList.get(position);
                        // Room entry: mCurRoom becomes the RoomInfo with the same id. If no id
                        // matches, the previous room stays. This branch caches the room but
                        // neither sets the title nor restarts the engine.
                        if (mSelectedRoomOrGroup.type == 2) {
                            for (RoomInfo room : mRoomList) {
                                if (room.getId() == mSelectedRoomOrGroup.id) {
                                    mCurRoom = room;
                                    break;
                                }
                            }
                            RoomCacheHelper.setRoomInfo(mCurRoom, GrooveFragment.this.hashCode());
                        } else {
                            // Group entry: the group's id and name are wrapped in a RoomInfo, so
                            // the send engine addresses the group id through mCurRoom.getId().
                            mCurRoom = new RoomInfo(mSelectedRoomOrGroup.id, mSelectedRoomOrGroup.name);
                            if (mTvTitle != null) {
                                mTvTitle.setText(mCurRoom.getName());
                            }
                            startSendEngine();
                        }
                    }
                }).show(mTvTitle);
            }
        });

        // Array order must match the stored style index used here and in startSendEngine's switch
        // (0, 1, 2).
        mStyleArray = new String[]{getString(R.string.music_type_rock), getString(R.string.music_type_jazz), getString(R.string.music_type_classical)};
        int selectedStyleIndex = StorageHelper.readMusicStyleFromSdcard();
        mTvStyle.setText(mStyleArray[selectedStyleIndex]);
        mTvStyle.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLListAlert.showAlert(getActivity(), getString(R.string.music_type_change_tips), mStyleArray, EAppUtils.getTopActivity().getString(R.string.common_cancel),
                        new BLListAlert.OnItemClickLister() {
                            @Override
                            public void onClick(int posion) {
                                // The posted event also reaches this fragment, which restarts the
                                // engine with the new timing.
                                StorageHelper.saveMusicStyle(posion);
                                mTvStyle.setText(mStyleArray[posion]);
                                EventBus.getDefault().post(new EventMusicStyleChange());
                            }
                        },
                        null);
            }
        });
        ad_root = view.findViewById(R.id.ad_root);

        if (tv_will_like != null) {
            tv_will_like.setOnClickListener(v -> {
                String[] items = {"长期关闭", "本次关闭"};
                // The dialog is kept in a field so both click listeners can dismiss it.
                dialog = new AlertDialog.Builder(getActivity()).setTitle("请选择")
                        .setSingleChoiceItems(items, 0, new AdChoiceClickListener(this))
                        .setNegativeButton("取消", new CancelClickListener(this))
                        .create();
                dialog.show();
            });
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // Hidden fragments are skipped here; their visibility changes go through onHiddenChanged
        // instead.
        if (isVisible()) {
            doOnResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isVisible()) {
            doOnPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Cancels the send timer so its thread does not outlive the fragment.
        stopSendEngine();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.w(TAG, "onHiddenChanged %s", hidden);
        super.onHiddenChanged(hidden);
        if (!hidden) {
            doOnResume();
        } else {
            doOnPause();
        }
    }

    private void doOnPause() {
        // A pause within 500 ms of a resume stops the delayed start from running.
        mHandler.removeCallbacks(mStartRecodingRunnable);
        // Only the FFT listener is removed; the state and result listeners stay installed.
        initRecordEvent(false);
        // Clears queued frames so none are sent after recording resumes.
        mCmdStack.clear();
        recordManager.stop();
        Logger.w(TAG, "doOnPause %s", recordManager.getState());
        // The power-off is sent only if the manager still reports RECORDING after stop(). It uses
        // mCurRoom, which must be set by then.
        if (recordManager.getState() == RecordHelper.RecordState.RECORDING) {
            BLEControlHelper.getInstance().controlLightGroupPwr(mCurRoom.getId(), false);
        }
    }

    private void doOnResume() {
        showBannerAd();
        // Re-installs listeners, starts recording and resets the tick count, so the colour cycle
        // restarts from zero.
        mStartRecodingRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.w(TAG, "doOnResume %s", recordManager.getState());
                initRecordEvent(true);
                recordManager.start();
                mSendCnt = 0;
                checkPerm();
            }
        };
        mHandler.postDelayed(mStartRecodingRunnable, 500);
    }

    private void initRecord() {
        recordManager.init(EAppUtils.getApp(), false);
        // The WAV format is set once here; later starts reuse this configuration.
        recordManager.changeFormat(RecordConfig.RecordFormat.WAV);
        initRecordEvent(true);
    }

    private void initRecordEvent(boolean isInit) {
        // With false only the FFT listener is cleared, which stops updateVisualizer and command
        // pushes.
        if (!isInit) {
            recordManager.setRecordFftDataListener(null);
            return;
        }
        recordManager.setRecordStateListener(new RecordStateListener() {
            @Override
            public void onStateChange(RecordHelper.RecordState state) {
                Logger.i(TAG, "onStateChange %s", state.name());
            }

            @Override
            public void onError(String error) {
                Logger.i(TAG, "onError %s", error);
                // Any recorder error stops recording; nothing restarts it until the next resume.
                recordManager.stop();
            }
        });

        recordManager.setRecordResultListener(new RecordResultListener() {
            @Override
            public void onResult(File result) {

            }
        });

        recordManager.setRecordFftDataListener(new RecordFftDataListener() {
            @Override
            public void onFftData(byte[] data) {
                // Bytes are signed, so an all-zero frame is dropped, and so is any frame whose
                // values cancel out to zero.
                int sum = 0;
                for (byte b : data) {
                    sum = sum + b;
                }

                if (sum == 0) {
                    return;
                }
                updateVisualizer(data);
            }
        });
    }

    private void checkPerm() {
        // Runtime permission exists from API 23. The alert is shown with false when granted and
        // true when denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && !EPermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO)) {
            EPermissionUtils.permission(Manifest.permission_group.MICROPHONE)
                    .callback(new EPermissionUtils.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            BLEControlHelper.getInstance().showPermAlertAudio(false);
                        }

                        @Override
                        public void onDenied() {
                            BLEControlHelper.getInstance().showPermAlertAudio(true);
                        }
                    }).request();
        }
    }
    /**
     * No thread mode is given, so this runs on the posting thread and replaces mRoomList in place.
     */
    @Subscribe
    public void onEvent(EventRoomListLoaded event) {
        loadRoom();
    }

    @Subscribe
    public void onEvent(EventPauseAudioRecord event) {
        doOnPause();
    }

    private void loadRoom() {
        mRoomList.clear();
        mRoomList.addAll(BLEControlHelper.getInstance().getRoomList());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventRoomSelected event) {
        // Events without a room are ignored, leaving the current room and engine unchanged.
        if (event == null || event.roomInfo == null) {
            return;
        }
        mCurRoom = event.roomInfo;
        if (mTvTitle != null) {
            mTvTitle.setText(mCurRoom.getName());
        }
        startSendEngine();
    }

    @Subscribe
    public void onEvent(EventMusicStyleChange event) {
        ELogUtils.d("jyq_style", "EventMusicStyleChange");
        // No room before onCreateView, which starts the engine with the style then saved.
        if (mCurRoom != null) {
            startSendEngine();
        }
    }

    private void startSendEngine() {
        // Stopping first ensures only one timer sends at a time.
        stopSendEngine();
        boolean isFixedGroup = StorageHelper.readGrooveStyle();
        BLEFastconHelper.getInstance().initFftParam(mCurRoom.getId(), isFixedGroup);
        // Timing parameters depend on the selected music style
        switch (StorageHelper.readMusicStyleFromSdcard()) {
            case 0:
                slowChangeSpeed = 0;
                throttleTime = 200;
                colorChangeCnt = 10;
                break;
            case 1:
                slowChangeSpeed = 0;
                throttleTime = 300;
                colorChangeCnt = 7;
                break;
            case 2:
                slowChangeSpeed = 2;
                throttleTime = 300;
                colorChangeCnt = 17;
                break;
        }
        Log.w("jyq_music", String.format("startSendEngine---> slowChangeSpeed[%d], throttleTime[%d], colorChangeCnt[%d]", slowChangeSpeed, throttleTime, colorChangeCnt));
        mSendCnt = 0;
        mSendTimer = new Timer();
        // The period is fixed when scheduling, so a later throttleTime change takes effect only
        // after a restart. The task runs on the Timer's own thread.
        mSendTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!mCmdStack.isEmpty()) {
                    try {
                        // timeGap < throttleTime * colorChangeCnt reduces to mSendCnt <
                        // colorChangeCnt. For style 0 (200 ms, 10), mSendCnt 0 to 9 gives gaps 0
                        // to 1800 and sends music commands. At 10 the gap is 2000, not below 2000,
                        // so the colour command goes out.
                        int timeGap = mSendCnt * throttleTime;
                        Log.w("jyq_music", String.format("[%s]---------->timeGap[%d], mSendCnt[%d], throttleTime[%d]", hashCode(), timeGap, mSendCnt, throttleTime));
                        if (timeGap < throttleTime * colorChangeCnt) {
                            // Pops from newest to oldest and sends only the first command that
                            // differs from the last one sent; equal ones are skipped.
                            while (!mCmdStack.isEmpty()) {
                                byte[] cmd = mCmdStack.pop();
                                if (isCommandTheSame(cmd)) {
                                    continue;
                                }
                                BLEControlHelper.getInstance().controlLightMusic(mCurRoom.getId(), cmd, 0);
                                mLastCommand = Arrays.copyOf(cmd, cmd.length);
                                ELogUtils.w("jyq_music", String.format("controlLightMusic ->%s", EConvertUtils.bytes2HexStr(cmd)));
                                break;
                            }

                        } else {
                            BLEControlHelper.getInstance().controlLightGroup(mCurRoom.getId(), BLEControlHelper.getInstance().getMusicColorCmd(0, true), 0);
                            mSendCnt = 0;
                        }
                    } catch (EmptyStackException e) {
                        e.printStackTrace();
                    }
                    // Frames left after the one sent are discarded, so each tick sends at most one
                    // command.
                    mCmdStack.clear();
                }
                mSendCnt ++;
            }
        }, 0, throttleTime);
    }

    private void stopSendEngine() {
        Log.w("jyq_music", "stopSendEngine " + mSendCnt);
        if (mSendTimer != null) {
            // A cancelled Timer cannot be rescheduled, so it is dropped and startSendEngine
            // creates a new one.
            mSendTimer.cancel();
            mSendTimer = null;
        }
    }

    /**
     * Compares only the first cmd.length bytes of mLastCommand. All commands come from
     * updateVisualizer at 9 bytes, so the lengths match. Returns false before the first send.
     */
    private boolean isCommandTheSame(byte[] cmd) {
        if (mLastCommand == null) {
            return false;
        }
        for (int i = 0; i < cmd.length; i++) {
            if (cmd[i] != mLastCommand[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Written into each command's last byte: 0 for style indexes 0 and 1, 2 for index 2.
     */
    private byte slowChangeSpeed = 0;
    private void updateVisualizer(byte[] fft) {
        Activity activity = getActivity();
        // After detach there is no activity for UI updates, so the frame is dropped without
        // queuing a command.
        if (activity == null) {
            return;
        }

        byte[] cmd = new byte[9];
        BLEFastconHelper.getInstance().parseDataFromFft(fft, cmd);
        // The last byte is set after parseDataFromFft, so this value overrides anything the parser
        // wrote there.
        cmd[cmd.length-1] = slowChangeSpeed;
        // Runs on the recorder's callback thread; the timer thread consumes the command.
        mCmdStack.push(cmd);
        try {
            // The AudioView may only be touched on the UI thread, so the waveform update is posted
            // there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mVAudio.setWaveData(fft);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
