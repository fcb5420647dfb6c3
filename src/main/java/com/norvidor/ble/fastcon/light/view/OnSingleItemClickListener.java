/*
 * Applies the same debounce to list item clicks, always with the 500 ms default and one timer per
 * listener, so quick taps on different items also count as repeats.
 */
package com.norvidor.ble.fastcon.light.view;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * List item click that ignores a repeat click within the debounce time.
 */
public abstract class OnSingleItemClickListener implements AdapterView.OnItemClickListener {
    private long mLastClickTime = -1;

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long now = SystemClock.elapsedRealtime();
        if (mLastClickTime >= 0 && now - mLastClickTime < OnSingleClickListener.DEFAULT_DELAY) {
            return;
        }
        mLastClickTime = now;
        doOnClick(parent, view, position, id);
    }

    public abstract void doOnClick(AdapterView<?> parent, View view, int position, long id);
}
