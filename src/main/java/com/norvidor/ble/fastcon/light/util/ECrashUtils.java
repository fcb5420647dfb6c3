/*
 * Installs a process-wide handler for uncaught exceptions that writes the thread name and stack
 * trace to a timestamped file in crashDir, then passes the exception on to the handler that was
 * installed before. Each call to init wraps whatever handler is current, so calling it twice
 * writes each crash twice.
 */
package com.norvidor.ble.fastcon.light.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Writes each uncaught exception to a file in the crash directory, then passes it on. */
public class ECrashUtils {

    private ECrashUtils() {
    }

    public static void init(File crashDir) {
        // Captured before replacing it so the crash still reaches the earlier handler.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // Any failure while writing the file is swallowed so the exception is still forwarded
            // below.
            try {
                crashDir.mkdirs();
                // The name has one-second resolution, so two crashes in the same second share a
                // file and the later one replaces the earlier.
                String name = "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".txt";
                try (PrintWriter pw = new PrintWriter(new FileWriter(new File(crashDir, name)))) {
                    pw.println("thread: " + thread.getName());
                    e.printStackTrace(pw);
                }
            } catch (Exception ignored) {
            }
            if (previous != null) {
                previous.uncaughtException(thread, e);
            } else {
                e.printStackTrace();
            }
        });
    }
}
