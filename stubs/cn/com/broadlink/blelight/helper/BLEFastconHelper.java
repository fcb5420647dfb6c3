package cn.com.broadlink.blelight.helper;

import android.util.Log;

/**
 * Stand-in for the vendor BLE SDK (cn.com.broadlink, not served): music rhythm and app-level
 * broadcasts. parseDataFromFft turns an FFT frame into a 9-byte music payload for the target set
 * by initFftParam: [on<<7 | lightness, B, R, G, W, C, target, fixedGroup, speed].
 */
public class BLEFastconHelper {
    private static final String TAG = "BLEFastconHelper";
    private static volatile BLEFastconHelper sInstance;

    private int mTargetId;
    private boolean mIsFixedGroup;

    public static BLEFastconHelper getInstance() {
        if (sInstance == null) {
            synchronized (BLEFastconHelper.class) {
                if (sInstance == null) {
                    sInstance = new BLEFastconHelper();
                }
            }
        }
        return sInstance;
    }

    public void broadcastAppTimeSync() {
        Log.d(TAG, "time sync " + System.currentTimeMillis() / 1000);
    }

    public void dismissPermDialog() {
    }

    public void stopSending() {
    }

    /** Sets the room or group the music payloads are made for. */
    public void initFftParam(int targetId, boolean isFixedGroup) {
        mTargetId = targetId;
        mIsFixedGroup = isFixedGroup;
    }

    /**
     * FFT frame (re/im byte pairs, as the recorder gives) -> 9-byte payload. Lightness follows the
     * overall magnitude; the low, middle and high thirds of the spectrum give red, green, blue.
     */
    public void parseDataFromFft(byte[] fft, byte[] out) {
        if (out == null || out.length < 9) {
            return;
        }
        long[] band = new long[3];
        long total = 0;
        int bins = fft == null ? 0 : fft.length / 2;
        for (int i = 1; i < bins; i++) {
            int re = fft[2 * i];
            int im = fft[2 * i + 1];
            int mag = (int) Math.sqrt(re * re + im * im);
            band[Math.min(2, i * 3 / bins)] += mag;
            total += mag;
        }
        int lightness = bins <= 1 ? 0 : (int) Math.min(127, total * 4 / (bins - 1));
        long sum = band[0] + band[1] + band[2];
        int r = sum == 0 ? 0 : (int) (band[0] * 255 / sum);
        int g = sum == 0 ? 0 : (int) (band[1] * 255 / sum);
        int b = sum == 0 ? 0 : (int) (band[2] * 255 / sum);
        out[0] = (byte) (0x80 | Math.max(1, lightness));
        out[1] = (byte) b;
        out[2] = (byte) r;
        out[3] = (byte) g;
        out[4] = 0;
        out[5] = 0;
        out[6] = (byte) mTargetId;
        out[7] = (byte) (mIsFixedGroup ? 1 : 0);
        out[8] = 0;
    }
}
