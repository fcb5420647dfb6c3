/*
 * Animates seven vertically centred bars by reposting mTick every 80 ms while mAnimating is set;
 * each tick advances mFrame and redraws, and onDraw derives each bar's height from mFrame and the
 * bar index. stopAnim clears the flag and pending ticks and redraws the bars at a flat resting
 * height.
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
 * A row of bars that bounce while music plays (startAnim) and rest flat when stopped.
 */
public class AudioWaveView extends View {
    private static final int BAR_COUNT = 7;
    private static final long FRAME_MS = 80;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mAnimating = false;
    private long mFrame = 0;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mFrame++;
            invalidate();
            // The tick reschedules itself only while animating, so a tick already running when
            // stopAnim is called ends the chain.
            if (mAnimating) {
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public AudioWaveView(Context context) {
        this(context, null);
    }

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(ContextCompat.getColor(context, R.color.music_wave));
    }

    public void startAnim() {
        // The guard prevents a second posted mTick, which would double the frame rate.
        if (!mAnimating) {
            mAnimating = true;
            post(mTick);
        }
    }

    public void stopAnim() {
        mAnimating = false;
        removeCallbacks(mTick);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops queued ticks so the runnable stops posting once the view leaves the window.
        removeCallbacks(mTick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The width is split into 14 slots: bar n starts at slot 2n + 0.5 and spans one slot,
        // leaving one-slot gaps and half a slot after the last bar.
        float barWidth = getWidth() / (float) (BAR_COUNT * 2);
        for (int bar = 0; bar < BAR_COUNT; bar++) {
            // Animated levels range from 0.2 to 1.0 of the height, and the 0.9 phase step per bar
            // makes neighbours peak on different frames; frame 0, bar 0 gives sin 0 = 0, so 0.2.
            // Stopped bars sit at 0.1.
            float level = mAnimating ? 0.2f + 0.8f * (float) Math.abs(Math.sin(mFrame * 0.35 + bar * 0.9)) : 0.1f;
            float height = level * getHeight();
            float left = bar * 2 * barWidth + barWidth / 2;
            // Top and bottom are placed symmetrically about the vertical centre.
            canvas.drawRect(left, (getHeight() - height) / 2, left + barWidth, (getHeight() + height) / 2, mPaint);
        }
    }
}
