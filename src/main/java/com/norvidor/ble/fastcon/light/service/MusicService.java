/*
 * Bound service that wraps one MediaPlayer over the song list from MusicHelper. Clients drive it
 * through MyBinder and hear about play state and song changes through EPlayCallback. play()
 * reloads the list, wraps the index, prepares synchronously, resets the send parameters and
 * attaches a new Visualizer to the player's session. Each FFT capture passes through sendMusicCmd,
 * which throttles by style, asks the callback for the target id, and sends a music payload or, on
 * every mColorChangeCnt-th send, a colour command. A style-change event resets the parameters, and
 * song completion replays or advances depending on the mode.
 */
package com.norvidor.ble.fastcon.light.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import cn.com.broadlink.blelight.helper.BLEFastconHelper;

import com.norvidor.ble.fastcon.light.bean.Mp3Bean;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.MusicHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventMusicStyleChange;
import com.norvidor.ble.fastcon.light.util.ELogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Plays the local songs. While a song plays, a Visualizer on the player gives FFT frames that are
 * turned into music commands for the lights of the target the callback names (room or group), at
 * the pace of the music style, with a colour change every few sends as in the groove tab.
 */
public class MusicService extends Service {
    private static final String TAG = "MusicService";

    public static final int MODE_REPEAT_ALL = 0;
    public static final int MODE_REPEAT_ONE = 1;
    public static final int MODE_RANDOM     = 2;

    private final MyBinder mBinder = new MyBinder();
    private final Random mRandom = new Random();
    private MediaPlayer mPlayer;
    private Visualizer mVisualizer;
    private List<Mp3Bean> mSongs = new ArrayList<>();
    /**
     * Index into mSongs, kept in range by play().
     */
    private int mCursor = 0;
    private int mMode = MODE_REPEAT_ALL;
    /**
     * True only between a successful prepare and the next reset. The binder methods check it
     * before calling player methods.
     */
    private boolean mLoaded = false;
    private EPlayCallback mCallback;

    private int mThrottleTime = 200;
    private int mColorChangeCnt = 10;
    private byte mSlowChangeSpeed = 0;
    /**
     * -1 means nothing has been sent yet, so the first frame is never throttled. initSendParam
     * leaves it unchanged.
     */
    private long mLastSendTime = -1;
    private int mSendCnt = 0;
    /** Target the music payloads were last made for; -1 makes the next frame set it again. */
    private int mFftTargetId = -1;

    public interface EPlayCallback {
        void onPlayStateChange(boolean isPlaying);

        int getRoomId();

        void onPlay(Mp3Bean mp3Bean, int index);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer = new MediaPlayer();
        // Switches the visualizer off first. Repeat-one then replays the same index; the other
        // modes go through nextMusic, which picks a random song in random mode.
        mPlayer.setOnCompletionListener(mp -> {
            notifyState(false);
            if (mMode == MODE_REPEAT_ONE) {
                play(mCursor);
            } else {
                mBinder.nextMusic();
            }
        });
        // Registered for EventMusicStyleChange and unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // The visualizer is released before the player whose session it captures.
        releaseVisualizer();
        mPlayer.release();
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(EventMusicStyleChange event) {
        initSendParam();
    }

    private void play(int index) {
        // The list is read again on every play, so added or removed songs are picked up. An empty
        // list returns without any callback.
        mSongs = MusicHelper.getMp3InfoList(this);
        if (mSongs.isEmpty()) {
            return;
        }
        // Wraps in both directions. With 5 songs, index -1 gives (-1 % 5 + 5) % 5 = 4, and index 5
        // gives 0.
        mCursor = (index % mSongs.size() + mSongs.size()) % mSongs.size();
        Mp3Bean song = mSongs.get(mCursor);
        try {
            // Each song gets a new Visualizer, so the old one is released first.
            releaseVisualizer();
            mPlayer.reset();
            // Cleared before preparing, so a failure leaves the binder getters returning 0.
            mLoaded = false;
            mPlayer.setDataSource(song.url);
            mPlayer.prepare();
            mLoaded = true;
            mPlayer.start();
        } catch (Exception e) {
            ELogUtils.w(TAG, "play failed: " + song.url + ": " + e);
            // On failure, neither the visualizer nor onPlay is started, and mCursor still points
            // at the failed song.
            notifyState(false);
            return;
        }
        // Resets the send counter and the target, so the first frame of the new song initialises
        // the FFT parameters again.
        initSendParam();
        startVisualizer();
        if (mCallback != null) {
            mCallback.onPlay(song, mCursor);
        }
        notifyState(true);
    }

    /** Pace and fft parameters from the stored styles; the same table as the groove tab. */
    private void initSendParam() {
        int style = StorageHelper.readMusicStyleFromSdcard();
        // Style 0 gives 200 ms and a colour change every 10 sends; style 1 gives 300 ms and 7;
        // style 2 gives 300 ms, 17 and speed 2. Any other value falls through to 300 ms, 17 and
        // speed 0.
        mSlowChangeSpeed = (byte) (style == 2 ? 2 : 0);
        mThrottleTime = style == 0 ? 200 : 300;
        mColorChangeCnt = style == 0 ? 10 : style == 1 ? 7 : 17;
        mSendCnt = 0;
        mFftTargetId = -1;
    }

    private void startVisualizer() {
        try {
            mVisualizer = new Visualizer(mPlayer.getAudioSessionId());
            // Asks for 1024-byte FFT frames, the same size and layout that RecordHelper.fft
            // produces; captures come at half the maximum rate, FFT only.
            mVisualizer.setCaptureSize(1024);
            mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                    sendMusicCmd(fft);
                }
            }, Visualizer.getMaxCaptureRate() / 2, false, true);
            mVisualizer.setEnabled(true);
        } catch (RuntimeException e) {
            // no audio capture (e.g. the microphone permission is missing): music plays unlit
            ELogUtils.w(TAG, "visualizer unavailable: " + e);
            mVisualizer = null;
        }
    }

    private void releaseVisualizer() {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }
    }

    private void sendMusicCmd(byte[] fft) {
        // Frames are dropped while paused or when no callback is set.
        if (mCallback == null || !mPlayer.isPlaying()) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Example: with a 200 ms throttle and the last send at 1000, a frame at 1150 is dropped
        // and one at 1200 is sent.
        if (mLastSendTime >= 0 && now - mLastSendTime < mThrottleTime) {
            return;
        }
        mLastSendTime = now;
        int id = mCallback.getRoomId();
        // The title popup can change the target mid-song, as the groove tab's startSendEngine does.
        if (id != mFftTargetId) {
            mFftTargetId = id;
            BLEFastconHelper.getInstance().initFftParam(id, StorageHelper.readGrooveStyle());
        }
        // With a count of 10, sends 1 to 9 carry music payloads and send 10 is a colour command,
        // after which the counter restarts.
        if (++mSendCnt >= mColorChangeCnt) {
            mSendCnt = 0;
            BLEControlHelper.getInstance().controlLightGroup(id, BLEControlHelper.getInstance().getMusicColorCmd(0, true), 0);
            return;
        }
        byte[] cmd = new byte[9];
        // The nine-byte payload is filled from the frame, then its last byte is replaced with the
        // style's speed.
        BLEFastconHelper.getInstance().parseDataFromFft(fft, cmd);
        cmd[cmd.length - 1] = mSlowChangeSpeed;
        BLEControlHelper.getInstance().controlLightMusic(id, cmd, 0);
    }

    private void notifyState(boolean isPlaying) {
        // The capture flag follows the play state, so no frames arrive while paused.
        if (mVisualizer != null) {
            mVisualizer.setEnabled(isPlaying);
        }
        if (mCallback != null) {
            mCallback.onPlayStateChange(isPlaying);
        }
    }

    private int nextIndex(int step) {
        // Random mode with more than one song may pick the current index again. Otherwise the
        // cursor plus the step is returned, and play() wraps it.
        return mMode == MODE_RANDOM && mSongs.size() > 1 ? mRandom.nextInt(mSongs.size()) : mCursor + step;
    }

    public class MyBinder extends Binder {
        public void playMusic(int index) {
            play(index);
        }

        /** Resumes the paused song, or starts the current one. */
        public void playMusic() {
            // A loaded, paused song resumes without reloading. A song that is already playing is
            // left alone.
            if (mLoaded && !mPlayer.isPlaying()) {
                mPlayer.start();
                notifyState(true);
            } else if (!mLoaded) {
                play(mCursor);
            }
        }

        public void pauseMusic() {
            if (mLoaded && mPlayer.isPlaying()) {
                mPlayer.pause();
                notifyState(false);
            }
        }

        public void nextMusic() {
            play(nextIndex(1));
        }

        public void previousMusic() {
            play(nextIndex(-1));
        }

        public boolean isPlaying() {
            return mLoaded && mPlayer.isPlaying();
        }

        /** Cycles repeat-all, repeat-one, random; returns the new mode. */
        public int changeMode() {
            // Cycles 0, 1, 2, 0, matching the MODE constants.
            mMode = (mMode + 1) % 3;
            return mMode;
        }

        public int getPlayPosition() {
            return mLoaded ? mPlayer.getCurrentPosition() : 0;
        }

        /** Length of the current song in ms. */
        public int getDuration() {
            return mLoaded ? mPlayer.getDuration() : 0;
        }

        public void seekToPosition(int ms) {
            if (mLoaded) {
                mPlayer.seekTo(ms);
            }
        }

        public void closeMusic() {
            // After the reset, mLoaded is false, so the next playMusic() reloads the song at
            // mCursor. The callback is called directly because the visualizer is already gone.
            releaseVisualizer();
            mPlayer.reset();
            mLoaded = false;
            if (mCallback != null) {
                mCallback.onPlayStateChange(false);
            }
        }

        public void setPlayCallback(EPlayCallback callback) {
            mCallback = callback;
        }
    }
}
