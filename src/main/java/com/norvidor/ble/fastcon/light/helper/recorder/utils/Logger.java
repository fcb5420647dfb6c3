package com.norvidor.ble.fastcon.light.helper.recorder.utils;

import android.util.Log;

/**
 * Log with String.format arguments. Errors are always logged; info and warnings only when
 * showLog is on (see RecordManager.init).
 */
public class Logger {
    public static boolean sShowLog = true;

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, String.format(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        if (sShowLog) {
            Log.w(tag, String.format(format, args));
        }
    }

    public static void i(String tag, String format, Object... args) {
        if (sShowLog) {
            Log.i(tag, String.format(format, args));
        }
    }
}
