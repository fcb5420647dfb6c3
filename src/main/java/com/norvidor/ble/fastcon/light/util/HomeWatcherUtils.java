/*
 * Turns the system's close-system-dialogs broadcast into home and recent-apps callbacks.
 * setOnHomePressedListener creates the receiver, startWatch registers it on the stored context,
 * and stopWatch unregisters it. The listener must therefore be set before startWatch, or nothing
 * is registered.
 */
package com.norvidor.ble.fastcon.light.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.youth.banner.util.LogUtils;

public class HomeWatcherUtils {

    private static final String TAG = "HomeWatcher";
    private Context mContext;
    private IntentFilter mFilter;
    private HomeWatcherUtils.OnHomePressedListener mListener;
    private HomeWatcherUtils.InnerRecevier mRecevier;

    public HomeWatcherUtils(Context context) {
        this.mContext = context;
        this.mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setOnHomePressedListener(HomeWatcherUtils.OnHomePressedListener listener) {
        this.mListener = listener;
        // Each call makes a new receiver, and stopWatch unregisters only the current one, so
        // replace the listener only while not watching.
        this.mRecevier = new HomeWatcherUtils.InnerRecevier();
    }

    public void startWatch() {
        if(this.mRecevier != null) {
            this.mContext.registerReceiver(this.mRecevier, this.mFilter);
        }

    }

    public void stopWatch() {
        if(this.mRecevier != null) {
            // Calling this without a prior startWatch makes Android throw
            // IllegalArgumentException.
            this.mContext.unregisterReceiver(this.mRecevier);
        }

    }

    class InnerRecevier extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        InnerRecevier() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // Broadcasts with no reason extra are ignored; reasons other than the two below
                // are only logged.
                if(reason != null) {
                    LogUtils.i("action:" + action + ",reason:" + reason);
                    // A null listener still receives the broadcast but triggers no callback.
                    if(HomeWatcherUtils.this.mListener != null) {
                        if(reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                            HomeWatcherUtils.this.mListener.onHomePressed();
                        } else if(reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                            // The recent-apps reason is reported as a long press of home.
                            HomeWatcherUtils.this.mListener.onHomeLongPressed();
                        }
                    }
                }
            }

        }
    }

    public interface OnHomePressedListener {
        void onHomePressed();

        void onHomeLongPressed();
    }
}
