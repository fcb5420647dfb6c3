/*
 * Switches an activity window between immersive full screen and normal system bars, setting both
 * the window FULLSCREEN flag and the decor view's system UI flags.
 */
package com.norvidor.ble.fastcon.light.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/** Window modes. */
public class WindowsUtil {

    /** hide: full screen without status and navigation bars (immersive); else the normal bars. */
    public void NavigationBarStatusBar(Activity activity, boolean hide) {
        View decor = activity.getWindow().getDecorView();
        if (hide) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again; the
            // LAYOUT flags lay content out as if the bars were absent, so it does not jump when
            // they appear.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // SYSTEM_UI_FLAG_VISIBLE is 0, clearing every flag set in the hide branch.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }
}
