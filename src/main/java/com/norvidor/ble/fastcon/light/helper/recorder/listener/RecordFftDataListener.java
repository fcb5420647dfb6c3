package com.norvidor.ble.fastcon.light.helper.recorder.listener;

/**
 * One FFT frame per recorded buffer, called on the recording thread. The layout is that of
 * android.media.audiofx.Visualizer#getFft: [Re0, Re(n/2), Re1, Im1, Re2, Im2, ...], 8-bit values.
 */
public interface RecordFftDataListener {
    void onFftData(byte[] data);
}
