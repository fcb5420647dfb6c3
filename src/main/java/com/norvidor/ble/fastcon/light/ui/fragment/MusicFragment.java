/*
 * Shows a music player panel and a song list, drives playback in MusicService through its bound
 * binder, and ties that playback to the lights of the chosen room or fixed group. The binder
 * arrives asynchronously in onServiceConnected; from then on the service reports play state and
 * the current song back through a callback, which highlights the row and starts a one-second UI
 * refresh on the main-thread Handler. mCurRoom is shared state: the title popup and
 * EventRoomSelected set it, the service reads its id through getRoomId, and doOnPause uses it to
 * switch that group's power off. Every player control first passes checkSongList, which can launch
 * microphone or storage permission requests, and a Timer copies bundled mp3 assets until a media
 * scan event fills the list. EventBus subscriptions keep the rooms, the title, the ad label and
 * the song list in step with the rest of the app.
 */
package com.norvidor.ble.fastcon.light.ui.fragment;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.EBaseApplication;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.Mp3Bean;
import com.norvidor.ble.fastcon.light.db.data.FixedGroupInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.MusicHelper;
import com.norvidor.ble.fastcon.light.helper.NewFixedGroupHelper;
import com.norvidor.ble.fastcon.light.helper.RoomCacheHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.service.MusicService;
import com.norvidor.ble.fastcon.light.ui.dev.DevGrooveEditActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventADShow;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventMediaScanFinish;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventMusicStyleChange;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomListLoaded;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomSelected;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.ELogUtils;
import com.norvidor.ble.fastcon.light.util.EPermissionUtils;
import com.norvidor.ble.fastcon.light.util.FnBannerAdUtil;
import com.norvidor.ble.fastcon.light.view.AudioWaveView;
import com.norvidor.ble.fastcon.light.view.BLListAlert;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.TopMiddlePopup;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @desc : 音律
 */
public class MusicFragment extends BaseFragment {
    /**
     * Log tag used by doOnPause.
     */
    private static final String TAG = "MusicFragment";

    /**
     * Bundle keys under which newInstance stores its two strings; onCreate reads them back under
     * the same keys.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private RelativeLayout mRlPlayPanel; // 播放面板容器
    private AudioWaveView mIvGroove;
    private TextView mTvSongName; // 歌名
    private TextView mTvSongArt; // 歌手
    private SeekBar mSkSong;
    private TextView mTvSongProgress; // 播放进度
    private TextView mTvSongTime; // 播放时间
    private ImageView mIvSongPre; // 上一首
    private ImageView mIvPlay; // 播放/暂停
    private ImageView mIvSongNext; // 下一首
    private TextView mTvStyle; // 风格
    private ImageView mIvSongMode; // 播放模式
    private RecyclerView mRvContent;
    private ImageView mIvSetting;
    private TextView mTvTitle;

    /**
     * mSongList is the adapter's backing list and also the list given to the divider decoration,
     * so refreshSongList mutates it in place rather than replacing it.
     */
    private MyAdapter mAdapter;
    private List<MySongWrapperBean> mSongList = new ArrayList<>();
    /**
     * Filled from storage on view creation and on each title tap, and replaced by loadRoom when
     * the room list finishes loading.
     */
    private List<RoomInfo> mRoomList = new ArrayList<>();
    /**
     * Target whose id is sent to the service and to controlLightGroupPwr; it is either a stored
     * room or a RoomInfo built from a fixed group's id and name.
     */
    private RoomInfo mCurRoom = null;
    /**
     * Last pick from the title popup; null until the user picks, and type 2 marks a room entry.
     */
    private TopMiddlePopup.Bean mSelectedRoomOrGroup = null;

    /**
     * Index in this array equals the stored music style index, so stored styles must be 0 to 2.
     */
    private String[] mStyleArray;

    /**
     * Packs both strings into the arguments Bundle so they survive fragment re-creation.
     */
    public static MusicFragment newInstance(String param1, String param2) {
        MusicFragment fragment = new MusicFragment();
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
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_music, container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handler = new Handler();
        mServiceIntent = new Intent(getContext(), MusicService.class);
        // BIND_AUTO_CREATE starts the service if needed; myBinder stays null until
        // onServiceConnected runs.
        getActivity().bindService(mServiceIntent, connection, Context.BIND_AUTO_CREATE);
        StorageHelper.roomQueryByFloor(getActivity(), mRoomList);
        // Title starts from the cached room, and mCurRoom is set even when that cache is null.
        RoomInfo roomInfo = RoomCacheHelper.getRoomInfo();
        mCurRoom = roomInfo;
        if (roomInfo != null) {
            mTvTitle.setText(roomInfo.getName());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventADShow show) {
        if (tv_will_like == null) {
            return;
        }
        if (EventADShow.isShow) {
            tv_will_like.setVisibility(View.VISIBLE);
        } else {
            tv_will_like.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Runs on each onResume and loads a new banner into adpContainer each time.
     */
    private void showBannerAd() {
        new FnBannerAdUtil(requireActivity(), adpContainer, "").showBannerAd();
    }

    /**
     * Looks up every view, builds the song list, and wires all click handlers; runs from
     * onCreateView before onViewCreated binds the service.
     */
    private void initView(View view) {
        tv_will_like = view.findViewById(R.id.tv_will_like);
        mRlPlayPanel = view.findViewById(R.id.rl_play_panel);
        mTvSongName = view.findViewById(R.id.tv_song_name);
        mTvSongArt = view.findViewById(R.id.tv_song_art);
        mSkSong = view.findViewById(R.id.sk_song);
        mTvSongProgress = view.findViewById(R.id.tv_song_progress);
        mTvSongTime = view.findViewById(R.id.tv_song_time);
        mIvGroove = view.findViewById(R.id.iv_groove);
        mIvSongPre = view.findViewById(R.id.iv_song_pre);
        mIvPlay = view.findViewById(R.id.iv_play);
        mIvSongNext = view.findViewById(R.id.iv_song_next);
        mTvStyle = view.findViewById(R.id.tv_style);
        mIvSongMode = view.findViewById(R.id.iv_song_mode);
        mRvContent = view.findViewById(R.id.rv_content);
        mTvTitle = view.findViewById(R.id.tv_title);
        mIvSetting = view.findViewById(R.id.iv_setting);
        adpContainer = view.findViewById(R.id.adpContainer);

        mStyleArray =
                new String[] { getString(R.string.music_type_rock),
                        getString(R.string.music_type_jazz),
                        getString(R.string.music_type_classical) };

        // The stored style index is used directly, so a value outside 0 to 2 would throw
        // ArrayIndexOutOfBoundsException.
        mTvStyle.setText(mStyleArray[StorageHelper.readMusicStyleFromSdcard()]);

        mAdapter = new MyAdapter();
        mRvContent.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The decoration gets the same list reference so it sees the current rows: a 1 dp line in
        // the divider colour, with the 15, 0 and 0 passed as further layout arguments.
        mRvContent.addItemDecoration(EDividerUtil.getDefault(
                EAppUtils.getApp(),
                mSongList,
                true,
                getActivity().getResources().getColor(R.color.color_divide_line),
                EConvertUtils.dip2px(EAppUtils.getApp(), 1.0F), 15, 0, 0));
        mRvContent.setAdapter(mAdapter);

        // The adapter is attached first so the notifyDataSetChanged inside refreshSongList reaches
        // it.
        refreshSongList();

        mIvSetting.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Opens the groove editor only when the location permission check passes.
                if (BLEControlHelper.getInstance().checkLocationPerm()) {
                    // Nothing picked yet, or a type 1 pick, counts as a fixed group; a room pick
                    // (type 2) yields false.
                    boolean isFlagFixedGroup =
                            mSelectedRoomOrGroup == null || mSelectedRoomOrGroup.type == 1;
                    EActivityStartHelper.build(getActivity(), DevGrooveEditActivity.class)
                            .withBoolean(DevGrooveEditActivity.FLAG_IS_FIXED_GROUP, isFlagFixedGroup)
                            .navigation();
                    // Launching the editor also pauses playback and, if music was playing, powers
                    // off the current room's group.
                    doOnPause();
                }
            }
        });

        mAdapter.setOnItemClickListener(new EBaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int viewId) {
                // Stops here when a permission request was just launched or the list is empty.
                if (!checkSongList()) return;
                // The adapter position is passed straight to the binder as the song index.
                myBinder.playMusic(position);

            }
        });

        mIvSongNext.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (!checkSongList()) return;
                myBinder.nextMusic();

            }
        });
        mIvSongPre.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (!checkSongList()) return;
                myBinder.previousMusic();

            }
        });
        mIvPlay.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (!checkSongList()) return;
                // The icon shows what the next tap will do, so pausing shows the play icon and
                // playing shows the pause icon.
                if (myBinder.isPlaying()) {
                    mIvPlay.setImageResource(R.mipmap.icon_music_play);
                    myBinder.pauseMusic();

                } else {
                    mIvPlay.setImageResource(R.mipmap.icon_music_pause);
                    myBinder.playMusic();

                }
            }
        });
        mIvSongMode.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (!checkSongList()) return;
                // changeMode returns the new mode: 0 list loop, 1 single loop, 2 random; any other
                // value leaves the icon unchanged.
                int mode = myBinder.changeMode();
                switch (mode) {
                    case 0:
                        mIvSongMode.setImageResource(R.mipmap.icon_music_recycle);
                        break;
                    case 1:
                        mIvSongMode.setImageResource(R.mipmap.icon_music_recycle_one);
                        break;
                    case 2:
                        mIvSongMode.setImageResource(R.mipmap.icon_music_radom);
                        break;
                }
            }
        });
        mTvTitle.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Rooms and groups are queried again on each tap, so the popup reflects current
                // storage.
                StorageHelper.roomQueryByFloor(getActivity(), mRoomList);
                List<FixedGroupInfo> fixedGroupInfos = StorageHelper.groupQueryAll();
                List<TopMiddlePopup.Bean> roomGroupList = new ArrayList<>();
                // Builds a flat list with each room (type 2) followed by its groups; for example
                // room A with groups g1 and g2, then room B, gives [A, g1, g2, B].
                for (RoomInfo roomInfo : mRoomList) {
                    roomGroupList.add(new TopMiddlePopup.Bean(roomInfo.getName(), roomInfo.getId(), 2));
                    roomGroupList.addAll(NewFixedGroupHelper.getGroupInRoom(fixedGroupInfos, roomInfo.getId()));
                }
                new TopMiddlePopup(getActivity(), roomGroupList, new EBaseRecyclerAdapter.OnClickListener() {
                    @Override
                    public void onClick(int position, int viewId) {
                        mSelectedRoomOrGroup = roomGroupList.get(position);
                        // For a room pick, mCurRoom becomes the matching room; if no id matches,
                        // it keeps its previous value.
                        if (mSelectedRoomOrGroup.type == 2) {
                            for (RoomInfo roomInfo : mRoomList) {
                                if (roomInfo.getId() == mSelectedRoomOrGroup.id) {
                                    mCurRoom = roomInfo;
                                    break;
                                }
                            }
                            // Caches the chosen room together with this fragment's hashCode, which
                            // is passed as the second argument.
                            RoomCacheHelper.setRoomInfo(mCurRoom, MusicFragment.this.hashCode());
                        } else {
                            // A group pick becomes a RoomInfo carrying the group's id, so
                            // getRoomId and the power-off call target that group; it is not
                            // written to the room cache.
                            mCurRoom = new RoomInfo(mSelectedRoomOrGroup.id, mSelectedRoomOrGroup.name);
                            if (mTvTitle != null) {
                                mTvTitle.setText(mCurRoom.getName());
                            }
                        }
                    }
                }).show(mTvTitle);
            }
        });
        mTvStyle.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLListAlert.showAlert(getActivity(), getString(R.string.music_type_change_tips), mStyleArray, EAppUtils.getTopActivity().getString(R.string.common_cancel), new BLListAlert.OnItemClickLister() {
                            @Override
                            public void onClick(int index) {
                                // Persists the index, updates the label, and broadcasts
                                // EventMusicStyleChange so other subscribers can apply the new
                                // style.
                                StorageHelper.saveMusicStyle(index);
                                mTvStyle.setText(mStyleArray[index]);
                                EventBus.getDefault().post(new EventMusicStyleChange());
                            }
                        }
                        , null);
            }
        });
        ad_root = view.findViewById(R.id.ad_root);
        if (tv_will_like != null) {
            tv_will_like.setOnClickListener(v -> {
                // Choosing either option hides ad_root for this view; only option 0 also calls
                // doAdIsShow with true.
                final String[] items = { "长期关闭", "本次关闭" };
                dialog = new AlertDialog.Builder(getActivity()).setTitle("请选择").setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        ad_root.setVisibility(View.GONE);
                        if (which == 0) {
                            FnBannerAdUtil.doAdIsShow(getActivity(), true);
                        }
                        // The dialog field is read inside its own listener, which works because it
                        // is assigned by create() before any click can happen.
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog.dismiss();
                    }
                }).create();
                dialog.show();
            });
        }
    }

    /**
     * Rebuilds the rows from MusicHelper's mp3 list, clearing first so repeated scans don't add
     * duplicates.
     */
    private void refreshSongList() {
        mSongList.clear();
        Iterator<Mp3Bean> iterator = MusicHelper.getMp3InfoList(EAppUtils.getApp()).iterator();
        while (iterator.hasNext()) {
            Mp3Bean mp3Bean = iterator.next();
            // A song counts as built in when its url lies in the built-in music folder, so the row
            // shows the built-in tag.
            mSongList.add(new MySongWrapperBean(mp3Bean, mp3Bean.url.contains(MusicHelper.BUILD_IN_DIR)));
        }
        mAdapter.notifyDataSetChanged();
        // Preloads the panel with the first song's title, artist and duration; on an empty list
        // the labels keep their old text.
        if (!mSongList.isEmpty()) {
            mTvSongName.setText(mSongList.get(0).mp3Bean.title);
            mTvSongArt.setText(mSongList.get(0).mp3Bean.artist);
            mTvSongTime.setText(MusicHelper.formatTime(mSongList.get(0).mp3Bean.duration));
        }
    }

    /**
     * Row model: checked marks the song currently playing, and isBuildIn controls the built-in
     * tag.
     */
    static class MySongWrapperBean {
        public boolean checked = false;
        public Mp3Bean mp3Bean;
        public boolean isBuildIn = false;

        public MySongWrapperBean(Mp3Bean mp3Bean, boolean isBuildIn) {
            this.mp3Bean = mp3Bean;
            this.isBuildIn = isBuildIn;
        }
    }

    /**
     * Binds song rows from mBeans, which is mSongList.
     */
    class MyAdapter extends EBaseRecyclerAdapter<MySongWrapperBean> {

        int mCurPos = 0;

        public MyAdapter() {
            super(mSongList, R.layout.item_song);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.setText(R.id.tv_song_name, mBeans.get(position).mp3Bean.title);
            holder.setText(R.id.tv_song_art, mBeans.get(position).mp3Bean.artist);
            holder.setText(R.id.tv_state,
                    MusicHelper.formatTime(mBeans.get(position).mp3Bean.duration));
            holder.setTextColorRes(R.id.tv_song_name,
                    getItem(position).checked ? R.color.theme_normal : R.color.text_music_black);
            holder.setTextColorRes(R.id.tv_song_art,
                    getItem(position).checked ? R.color.theme_normal : R.color.text_music_gray);
            holder.setTextColorRes(R.id.tv_state,
                    getItem(position).checked ? R.color.theme_normal : R.color.text_music_black);
            holder.setBackgroundRes(R.id.rl_content,
                    getItem(position).checked ?
                            R.drawable.selector_music_yellow :
                            R.drawable.selector_white);
            holder.setVisible(R.id.tv_build_in, getItem(position).isBuildIn);
        }

        /**
         * Clears every flag and sets only the given row, so at most one row is highlighted, then
         * rebinds the whole list.
         */
        public void setChecked(int position) {
            mCurPos = position;
            for (MySongWrapperBean mp3Bean : mBeans) {
                mp3Bean.checked = false;
            }
            getItem(position).checked = true;
            notifyDataSetChanged();
        }
    }

    private Intent mServiceIntent;

    private MusicService.MyBinder myBinder;

    private Handler handler;

    /**
     * Each tick sets the seek bar to the play position, shows elapsed time, and shows remaining
     * time as duration minus position. For example, position 65000 and duration 200000 show "1:05"
     * and "2:15". It then reposts itself after 1000 ms.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Stops the loop when no binder is available.
            if (myBinder == null) return;
            mSkSong.setProgress(myBinder.getPlayPosition());
            mTvSongProgress.setText(
                    String.format("%s", mTimeFmt.format(myBinder.getPlayPosition())));
            mTvSongTime.setText(String.format("%s",
                    mTimeFmt.format(myBinder.getDuration() - myBinder.getPlayPosition())));
            handler.postDelayed(runnable, 1000);
        }
    };
    /**
     * Stores the binder on connect and installs the callback through which the service drives this
     * UI.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            myBinder = (MusicService.MyBinder) service;
            myBinder.setPlayCallback(new MusicService.EPlayCallback() {
                @Override
                public void onPlayStateChange(boolean isPlaying) {
                    if (isPlaying) {
                        // The wave animation follows the service's play state.
                        mIvGroove.startAnim();
                    } else {
                        mIvGroove.stopAnim();
                    }
                }

                @Override
                public int getRoomId() {
                    // The service reads the target room or group id through this, from mCurRoom.
                    return  mCurRoom.getId();
                }


                @Override
                public void onPlay(Mp3Bean mp3Bean, int mCursor) {
                    mTvSongName.setText(mp3Bean.title);
                    mTvSongArt.setText(mp3Bean.artist);
                    // mCursor is the list index of the new song, and it selects the highlighted
                    // row.
                    mAdapter.setChecked(mCursor);

                    mIvPlay.setImageResource(R.mipmap.icon_music_pause);
                    // Posting here starts the one-second refresh loop for the new song.
                    handler.post(runnable);

                    // The maximum is set again for each song from getDuration(), in the same unit
                    // as getPlayPosition(), so that the runnable's setProgress values fit the bar.
                    mSkSong.setMax(myBinder.getDuration());
                    // A fresh listener is set for each song.
                    mSkSong.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            if (!checkSongList()) return;
                            // Only user drags (fromUser true) seek; the runnable's setProgress
                            // calls report false, so they cause no seek.
                            if (b) {
                                myBinder.seekToPosition(seekBar.getProgress());
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    /**
     * A single Timer at a time: startTimer cancels the previous one before creating another.
     */
    private Timer mTimer;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myBinder != null) myBinder.closeMusic();
        getActivity().unbindService(connection);
        handler.removeCallbacks(runnable);
        stopTimer();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Returns false when checkStorage had to launch a permission request, so a tap that triggers a
     * prompt does nothing else; otherwise it returns true only for a non-empty list.
     */
    private boolean checkSongList() {
        if (checkStorage()) return false;
        return mSongList != null && !mSongList.isEmpty();
    }



    /**
     * After 100 ms and then every second, asks the application to copy the bundled mp3 assets
     * while the list is empty. The first tick that finds songs cancels the Timer; songs arrive
     * through refreshSongList on EventMediaScanFinish.
     */
    private void startTimer() {
        stopTimer();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d("jyq_music", "startTimer: ");
                // This runs on the Timer thread, not the main thread, and only reads mSongList
                // here.
                if (mSongList == null || mSongList.isEmpty()) {
                    ((EBaseApplication) EAppUtils.getApp()).copyMp3Assets();
                } else {
                    stopTimer();
                }
            }
        }, 100, 1000);
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Formats the int as milliseconds and keeps only minutes and seconds, so 65000 becomes "1:05".
     */
    private SimpleDateFormat mTimeFmt = new SimpleDateFormat("m:ss");

    private void showPermAlert() {
        BLEControlHelper.getInstance().showPermAlertAudio(true);
    }

    /**
     * Returns true when it launches a permission request; on API 23 and above the microphone is
     * checked before storage, so at most one request is made per call.
     */
    private boolean checkStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //音频相关的权限
            if (!EPermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO)) {
                EPermissionUtils.permission(Manifest.permission_group.MICROPHONE).callback(new EPermissionUtils.SimpleCallback() {

                    @Override
                    public void onGranted() {
                        // Hides the audio permission alert and starts asset copying once the
                        // microphone is granted.
                        BLEControlHelper.getInstance().showPermAlertAudio(false);
                        startTimer();
                    }

                    @Override
                    public void onDenied() {
                        BLEControlHelper.getInstance().showPermAlertAudio(true);
                    }
                }).request();
                return true;
            }

            //读写相关的权限
            if (!EPermissionUtils.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                EPermissionUtils.permission(Manifest.permission_group.STORAGE).callback(new EPermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        // Storage grant and denial both show the storage alert with the settings
                        // intent, passing false on grant and true on denial.
                        BLEControlHelper.getInstance().showPermAlert(R.string.alert_perm_storage, BLEControlHelper.getInstance().getPermSettingIntent(), false);
                    }

                    @Override
                    public void onDenied() {
                        BLEControlHelper.getInstance().showPermAlert(R.string.alert_perm_storage, BLEControlHelper.getInstance().getPermSettingIntent(), true);
                    }
                }).request();
                // The Timer starts right after the storage request is launched, without waiting
                // for the user's answer.
                startTimer();
                return true;
            }
        }
        // Below API 23 no runtime check is made.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        showBannerAd();

        if (isVisible()) {
            doOnResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses here only when the fragment is no longer visible at pause time.
        if (!isVisible()) doOnPause();

    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            doOnResume();
        } else {
            doOnPause();
        }
    }

    /**
     * Acts only while music plays: it switches the icon, pauses, and turns off power for
     * mCurRoom's id.
     */
    private void doOnPause() {
        if (myBinder == null) return;
        if (myBinder.isPlaying()) {
            mIvPlay.setImageResource(R.mipmap.icon_music_play);
            myBinder.pauseMusic();
            Log.d(TAG, "doOnPause: " + myBinder.getDuration());
            BLEControlHelper.getInstance().controlLightGroupPwr(mCurRoom.getId(), false);
        }
    }

    /**
     * Resuming only re-runs the permission check, which may start asset copying.
     */
    private void doOnResume() {
        checkStorage();
    }

    @Subscribe
    public void onEvent(EventRoomListLoaded event) {
        loadRoom();
    }

    private void loadRoom() {
        // Replaces the contents in place, since mRoomList is the same list that the title popup
        // iterates.
        mRoomList.clear();
        mRoomList.addAll(BLEControlHelper.getInstance().getRoomList());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventRoomSelected event) {
        // Null events or rooms are ignored; otherwise the selection replaces mCurRoom and the
        // title.
        if (event == null || event.roomInfo == null) return;
        mCurRoom = event.roomInfo;
        if (mTvTitle != null) {
            mTvTitle.setText(mCurRoom.getName());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMediaScanFinish event) {
        ELogUtils.d("jyq_mp3", "MusicFragment.onEvent");
        refreshSongList();
    }
}
