/*
 * Runs at most one microphone capture at a time on a background thread. start() launches record(),
 * which reads 1024-sample buffers, appends them to the file as little-endian 16-bit PCM after a
 * 44-byte placeholder, passes the FFT of each full buffer to the FFT listener, and on stop writes
 * the WAV header over the placeholder. start() sets the state to RECORDING, and it returns to IDLE
 * only in record()'s finally block. State, result and error callbacks are posted to the main
 * thread, while the FFT callback runs on the recording thread.
 */
package com.norvidor.ble.fastcon.light.helper.recorder;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.norvidor.ble.fastcon.light.helper.recorder.listener.RecordFftDataListener;
import com.norvidor.ble.fastcon.light.helper.recorder.listener.RecordResultListener;
import com.norvidor.ble.fastcon.light.helper.recorder.listener.RecordStateListener;
import com.norvidor.ble.fastcon.light.helper.recorder.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone on its own thread: each buffer goes to the FFT listener and to a WAV file.
 * stop() only asks the thread to end, so the state stays RECORDING until the file is written.
 */
public class RecordHelper {
    private static final String TAG = "RecordHelper";
    /** Samples per buffer, and so the FFT size. */
    static final int FFT_SIZE = 1024;

    public enum RecordState {
        IDLE, RECORDING
    }

    /**
     * Delivers the state, result and error callbacks on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the recording thread writes it and callers on other threads read it.
     */
    private volatile RecordState mState = RecordState.IDLE;
    /**
     * The recording loop reads this on each pass; stop() sets it from another thread.
     */
    private volatile boolean mStopRequested;
    /**
     * The last recording thread, kept so that the next start() can join it.
     */
    private Thread mThread;

    RecordStateListener mStateListener;
    RecordResultListener mResultListener;
    /**
     * Volatile because the recording thread reads it while another thread may replace it. record()
     * copies it into a local so that the null check and the call see the same listener.
     */
    volatile RecordFftDataListener mFftListener;

    public RecordState getState() {
        return mState;
    }

    synchronized void start(final File file, final RecordConfig config) {
        // A start during an active recording is ignored. Once stop has been requested, start goes
        // ahead and waits below for the old thread to finish.
        if (mState == RecordState.RECORDING && !mStopRequested) {
            return;
        }
        // A stopped recording still finishing its file is waited for first.
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException ignored) {
            }
        }
        // Must be cleared before the new thread runs, or its loop would exit at once.
        mStopRequested = false;
        // Set here, on the caller's thread, so that getState() reports RECORDING before the thread
        // starts.
        setState(RecordState.RECORDING);
        mThread = new Thread(() -> record(file, config), TAG);
        mThread.start();
    }

    /**
     * Only raises the flag. The loop ends after its current read, then the header is written and
     * the state goes to IDLE. When the state is IDLE, nothing happens.
     */
    void stop() {
        if (mState == RecordState.RECORDING) {
            mStopRequested = true;
        }
    }

    private void record(File file, RecordConfig config) {
        int minSize = AudioRecord.getMinBufferSize(config.sampleRate, config.channelConfig, config.encodingConfig);
        AudioRecord audioRecord = null;
        RandomAccessFile out = null;
        long dataSize = 0;
        try {
            // The buffer holds at least FFT_SIZE * 2 bytes, which is one full 1024-sample read of
            // 16-bit audio.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, config.sampleRate,
                    config.channelConfig, config.encodingConfig, Math.max(minSize, FFT_SIZE * 2));
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }
            out = new RandomAccessFile(file, "rw");
            // Truncates any earlier content, then reserves 44 bytes for the header, which can only
            // be filled once the data size is known.
            out.setLength(0);
            out.write(new byte[44]);
            audioRecord.startRecording();
            short[] buffer = new short[FFT_SIZE];
            byte[] bytes = new byte[FFT_SIZE * 2];
            long startMs = System.currentTimeMillis();
            while (!mStopRequested) {
                // Keeps to real time when the source does not block (1 sample = 1/sampleRate s).
                long aheadMs = dataSize / 2 * 1000 / config.sampleRate - (System.currentTimeMillis() - startMs);
                // Example: after 32768 bytes at 16000 Hz, 16384 samples equal 1024 ms of audio. If
                // only 900 ms have passed, the thread sleeps 124 ms.
                if (aheadMs > 0) {
                    Thread.sleep(aheadMs);
                }
                // Returns the number of samples read, or a negative error code, which ends the
                // recording through the catch block.
                int read = audioRecord.read(buffer, 0, FFT_SIZE);
                if (read < 0) {
                    throw new IllegalStateException("read error " + read);
                }
                for (int i = 0; i < read; i++) {
                    // Low byte first, because WAV PCM data is little-endian.
                    bytes[2 * i] = (byte) buffer[i];
                    bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
                }
                out.write(bytes, 0, read * 2);
                dataSize += read * 2;
                RecordFftDataListener listener = mFftListener;
                // A partial read would leave samples from the previous read in the tail of buffer,
                // so only full buffers go to the FFT.
                if (read == FFT_SIZE && listener != null) {
                    listener.onFftData(fft(buffer));
                }
            }
            // Seeks back and overwrites the zero placeholder with the real header.
            out.seek(0);
            out.write(wavHeader(dataSize, config.sampleRate));
            out.close();
            // Cleared so that the finally block does not close the file a second time.
            out = null;
            mMainHandler.post(() -> {
                if (mResultListener != null) {
                    mResultListener.onResult(file);
                }
            });
        } catch (Exception e) {
            Logger.e(TAG, "record failed: %s", e.getMessage());
            // String.valueOf turns a null message into the text "null", so the posted lambda
            // always gets a string.
            final String msg = String.valueOf(e.getMessage());
            mMainHandler.post(() -> {
                if (mStateListener != null) {
                    mStateListener.onError(msg);
                }
            });
        } finally {
            if (audioRecord != null) {
                try {
                    // stop() throws IllegalStateException if startRecording was never reached, for
                    // example when construction or the file open failed.
                    audioRecord.stop();
                } catch (IllegalStateException ignored) {
                }
                audioRecord.release();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            // The state returns to IDLE only after the file is closed, so RECORDING covers the
            // whole write.
            setState(RecordState.IDLE);
        }
    }

    private void setState(RecordState state) {
        mState = state;
        // Reads mStateListener when the runnable runs on the main thread, not when it is posted.
        mMainHandler.post(() -> {
            if (mStateListener != null) {
                mStateListener.onStateChange(state);
            }
        });
    }

    /**
     * Radix-2 FFT of one buffer (samples taken as 8-bit), scaled so a full-scale sine gives about
     * 127 in its bin, packed as Visualizer#getFft: [Re0, Re(n/2), Re1, Im1, ...].
     */
    static byte[] fft(short[] samples) {
        // The bit-reversal and butterfly steps need n to be a power of two; callers here pass
        // FFT_SIZE samples.
        int n = samples.length;
        double[] re = new double[n];
        double[] im = new double[n];
        for (int i = 0, j = 0; i < n; i++) {
            re[j] = samples[i] / 256.0;
            // bit-reversed position of the next index
            int bit = n >> 1;
            // Example with n = 8: j runs 0, 4, 2, 6, 1, 5, 3, 7, so sample 1 (001) lands at 4
            // (100) and sample 3 (011) at 6 (110).
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j |= bit;
        }
        // Each stage merges blocks of size len / 2 into blocks of size len; the negative angle
        // gives the forward transform.
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            // Each twiddle factor is computed once per k and then applied to every block of the
            // stage.
            for (int k = 0; k < len / 2; k++) {
                double c = Math.cos(angle * k), s = Math.sin(angle * k);
                for (int i = 0; i < n; i += len) {
                    int a = i + k, b = i + k + len / 2;
                    double tr = re[b] * c - im[b] * s, ti = re[b] * s + im[b] * c;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }
        byte[] out = new byte[n];
        // Example: a full-scale sine gives samples near 32767 / 256 ≈ 128, its bin reaches about
        // 128 * 512 = 65536, and multiplying by 2 / 1024 gives 128, which clamp lowers to 127.
        double scale = 2.0 / n;
        out[0] = clamp(re[0] * scale);
        // For real input, bins 0 and n / 2 are purely real, so dropping their imaginary parts fits
        // n values into n bytes.
        out[1] = clamp(re[n / 2] * scale);
        for (int k = 1; k < n / 2; k++) {
            out[2 * k] = clamp(re[k] * scale);
            out[2 * k + 1] = clamp(im[k] * scale);
        }
        return out;
    }

    private static byte clamp(double v) {
        // Rounds, then limits the value to the byte range before the cast, so large values
        // saturate instead of wrapping.
        return (byte) Math.max(-128, Math.min(127, Math.round(v)));
    }

    private static byte[] wavHeader(long dataSize, int sampleRate) {
        // Example: 16000 Hz gives 32000 bytes per second. The header writes the channel count as
        // 1, block align as 2 and bits as 16, matching RecordConfig's mono 16-bit defaults.
        int byteRate = sampleRate * 2;
        return new byte[]{'R', 'I', 'F', 'F',
                (byte) (dataSize + 36), (byte) ((dataSize + 36) >> 8), (byte) ((dataSize + 36) >> 16), (byte) ((dataSize + 36) >> 24),
                'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0,
                (byte) sampleRate, (byte) (sampleRate >> 8), (byte) (sampleRate >> 16), (byte) (sampleRate >> 24),
                (byte) byteRate, (byte) (byteRate >> 8), (byte) (byteRate >> 16), (byte) (byteRate >> 24),
                2, 0, 16, 0, 'd', 'a', 't', 'a',
                (byte) dataSize, (byte) (dataSize >> 8), (byte) (dataSize >> 16), (byte) (dataSize >> 24)};
    }
}
