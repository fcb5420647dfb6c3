package com.norvidor.ble.fastcon.light.helper.recorder.listener;

import com.norvidor.ble.fastcon.light.helper.recorder.RecordHelper;

/**
 * Recording state changes and errors, called on the main thread.
 */
public interface RecordStateListener {
    void onStateChange(RecordHelper.RecordState state);

    void onError(String error);
}
