/*
 * Process-wide entry point that owns one RecordConfig and one RecordHelper. init() must run first:
 * it sets the cache-based directory and creates the helper, which the listener setters and
 * start/stop then use. start() names each file by the current local time plus the format's
 * extension and hands the shared config to the helper.
 */
package com.norvidor.ble.fastcon.light.helper.recorder;

import android.app.Application;

import com.norvidor.ble.fastcon.light.helper.recorder.listener.RecordFftDataListener;
import com.norvidor.ble.fastcon.light.helper.recorder.listener.RecordResultListener;
import com.norvidor.ble.fastcon.light.helper.recorder.listener.RecordStateListener;
import com.norvidor.ble.fastcon.light.helper.recorder.utils.FileUtils;
import com.norvidor.ble.fastcon.light.helper.recorder.utils.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Entry point of the microphone recorder (see RecordHelper).
 */
public class RecordManager {
    private static final String TAG = "RecordManager";
    private static final RecordManager sInstance = new RecordManager();

    private final RecordConfig mConfig = new RecordConfig();
    /**
     * Null until init(). The setters and start/stop use it without a check; only getState()
     * handles null.
     */
    private RecordHelper mHelper;

    public static RecordManager getInstance() {
        return sInstance;
    }

    /**
     * Recordings go to the app's cache folder "record".
     */
    public void init(Application application, boolean showLog) {
        Logger.sShowLog = showLog;
        mConfig.recordDir = new File(application.getCacheDir(), "record").getAbsolutePath();
        // A repeated init keeps the existing helper and its listeners, but still updates the
        // directory and the log flag.
        if (mHelper == null) {
            mHelper = new RecordHelper();
        }
    }

    public void changeFormat(RecordConfig.RecordFormat format) {
        mConfig.format = format;
    }

    public void setRecordStateListener(RecordStateListener listener) {
        mHelper.mStateListener = listener;
    }

    public void setRecordResultListener(RecordResultListener listener) {
        mHelper.mResultListener = listener;
    }

    public void setRecordFftDataListener(RecordFftDataListener listener) {
        mHelper.mFftListener = listener;
    }

    public void start() {
        // Creates the directory if it is missing. On failure the call only logs and returns,
        // without notifying any listener.
        if (!FileUtils.createOrExistsDir(mConfig.recordDir)) {
            Logger.e(TAG, "no record dir: %s", mConfig.recordDir);
            return;
        }
        // Names have one-second resolution, so two starts within the same second get the same
        // path.
        String name = String.format(Locale.US, "record_%s%s",
                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()), mConfig.format.getExtension());
        mHelper.start(new File(mConfig.recordDir, name), mConfig);
    }

    public void stop() {
        mHelper.stop();
    }

    public RecordHelper.RecordState getState() {
        return mHelper == null ? RecordHelper.RecordState.IDLE : mHelper.getState();
    }
}
