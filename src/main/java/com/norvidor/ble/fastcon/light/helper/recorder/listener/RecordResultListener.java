package com.norvidor.ble.fastcon.light.helper.recorder.listener;

import java.io.File;

/**
 * The finished recording file, called on the main thread.
 */
public interface RecordResultListener {
    void onResult(File result);
}
