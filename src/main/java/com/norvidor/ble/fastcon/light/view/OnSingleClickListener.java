/*
 * Passes a click on to doOnClick only when it comes at least the delay after the last accepted
 * click, timed on the elapsed-realtime clock, which wall-clock changes do not move.
 */
package com.norvidor.ble.fastcon.light.view;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores a repeat click on the same listener within the debounce time.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
    public static final long DEFAULT_DELAY = 500;

    private final long mDelay;
    private       long mLastClickTime = -1;

    public OnSingleClickListener() {
        this(DEFAULT_DELAY);
    }

    protected OnSingleClickListener(long delay) {
        mDelay = delay;
    }

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // -1 means no click has been accepted yet, so the first click always passes, and rejected
        // clicks do not restart the window; with 500, clicks at 1000, 1300 and 1500 run at 1000
        // and 1500.
        if (mLastClickTime >= 0 && now - mLastClickTime < mDelay) {
            return;
        }
        mLastClickTime = now;
        doOnClick(v);
    }

    public abstract void doOnClick(View v);
}
