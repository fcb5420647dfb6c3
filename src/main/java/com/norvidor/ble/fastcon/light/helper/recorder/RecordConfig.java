/*
 * Holds the settings RecordHelper reads for one recording: AudioRecord's sample rate, channel and
 * encoding constants, the output format, and the directory that RecordManager fills in during
 * init.
 */
package com.norvidor.ble.fastcon.light.helper.recorder;

import android.media.AudioFormat;

/**
 * Recording format: 16 kHz, mono, 16-bit PCM, saved as WAV under recordDir.
 */
public class RecordConfig {
    public RecordFormat format = RecordFormat.WAV;
    public int sampleRate = 16000;
    public int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    public int encodingConfig = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Stays null until RecordManager.init sets it to an absolute path.
     */
    public String recordDir;

    public enum RecordFormat {
        /**
         * RecordManager.start appends this extension to each file name.
         */
        WAV(".wav");

        private final String mExtension;

        RecordFormat(String extension) {
            mExtension = extension;
        }

        public String getExtension() {
            return mExtension;
        }
    }
}
