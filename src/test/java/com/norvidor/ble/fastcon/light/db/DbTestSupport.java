package com.norvidor.ble.fastcon.light.db;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.norvidor.ble.fastcon.light.db.base.EDBHelperManger;
import com.norvidor.ble.fastcon.light.helper.GatewayOnlineStateHelper;
import com.norvidor.ble.fastcon.light.util.EAppUtils;

import org.robolectric.RuntimeEnvironment;

/** Start and end of a data-layer test: the app's own start thread done, no database held. */
final class DbTestSupport {

    private DbTestSupport() {
    }

    static Application start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        EAppUtils.init(app);
        waitAppThreads();
        // the manager is a process-wide singleton: drop a helper of an earlier test's files
        EDBHelperManger.getInstance().releaseDBHelper();
        return app;
    }

    static void end() {
        GatewayOnlineStateHelper.getInstance().stop();
        EDBHelperManger.getInstance().releaseDBHelper();
    }

    /** Waits for the threads EBaseApplication starts (start-up, default family, default scenes). */
    static void waitAppThreads() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!appThreadRunning()) {
                return;
            }
            Thread.sleep(20);
        }
    }

    private static boolean appThreadRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().startsWith("com.norvidor.ble.fastcon.light.EBaseApplication")) {
                    return true;
                }
            }
        }
        return false;
    }
}
