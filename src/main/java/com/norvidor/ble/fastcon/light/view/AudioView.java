/*
 * Draws 32 bars from FFT bytes passed to setWaveData, which reduces the frame to one 0..1 level
 * per bar and invalidates; onDraw scales those levels to the view height. mLevels is the only
 * state the two share and holds the last frame until a new one arrives.
 */
package com.norvidor.ble.fastcon.light.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.norvidor.ble.fastcon.light.R;

/**
 * Spectrum bars of the last FFT frame (Visualizer#getFft layout), drawn from the bottom.
 */
public class AudioView extends View {
    private static final int BAR_COUNT = 32;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] mLevels = new float[BAR_COUNT];

    public AudioView(Context context) {
        this(context, null);
    }

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(ContextCompat.getColor(context, R.color.music_wave));
    }

    /**
     * Each bar shows the loudest bin of its slice of the lower half of the spectrum, 0..1.
     */
    public void setWaveData(byte[] fft) {
        if (fft == null || fft.length < 4) {
            return;
        }
        // FFT bytes come as real/imaginary pairs, so length/4 is the number of bins in the lower
        // half: 1024 bytes give 256 bins, 8 per bar, bar 0 covering k = 1..8 and bar 1 k = 9..16.
        int bins = fft.length / 4;
        int perBar = Math.max(1, bins / BAR_COUNT);
        for (int bar = 0; bar < BAR_COUNT; bar++) {
            float max = 0;
            // k starts at 1 to skip the pair at indices 0 and 1; the k < length/2 limit keeps
            // 2*k+1 inside the array when perBar is clamped to 1 for short frames.
            for (int k = 1 + bar * perBar; k <= (bar + 1) * perBar && k < fft.length / 2; k++) {
                max = Math.max(max, (float) Math.hypot(fft[2 * k], fft[2 * k + 1]));
            }
            // A byte pair's magnitude reaches about 181 (hypot of 128 and 128), so dividing by 128
            // and clamping at 1 maps it to 0..1.
            mLevels[bar] = Math.min(1f, max / 128f);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barWidth = getWidth() / (float) BAR_COUNT;
        for (int bar = 0; bar < BAR_COUNT; bar++) {
            // A 2px minimum keeps silent bars visible; a quarter of each slot is left empty on
            // each side, so the drawn bar is half the slot wide.
            float height = Math.max(2, mLevels[bar] * getHeight());
            canvas.drawRect(bar * barWidth + barWidth / 4, getHeight() - height,
                    (bar + 1) * barWidth - barWidth / 4, getHeight(), mPaint);
        }
    }
}
