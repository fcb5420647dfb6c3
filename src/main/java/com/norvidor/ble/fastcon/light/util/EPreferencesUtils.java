package com.norvidor.ble.fastcon.light.util;

import android.content.Context;

/** The app's default preferences file. */
public class EPreferencesUtils {

    private EPreferencesUtils() {
    }

    /** Removes every value of the default preferences file (<package>_preferences). */
    public static void clearAll(Context context) {
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().clear().commit();
    }
}
