package com.norvidor.ble.fastcon.light.ui.room;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import cn.com.broadlink.blelight.BLESimulator;

import com.norvidor.ble.fastcon.light.EBaseApplication;
import com.norvidor.ble.fastcon.light.db.base.EDBHelperManger;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.FloorManageHelper;
import com.norvidor.ble.fastcon.light.helper.RoomCacheHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.util.EAppUtils;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * A fresh home for the scene/room/group tests: the default floor with its five rooms and scenes,
 * simulated devices in range, and small helpers to drive the screens.
 */
public final class HomeFixture {
    public static final int LIGHT = 43956;
    public static final int CURTAIN = 43499;
    public static final int RELAY_2 = 43474;
    public static final int PANEL_3 = 43462;

    private HomeFixture() {
    }

    /**
     * On a phone SystemClock.sleep blocks; the app's wait-for-heartbeat loops rely on it, so the
     * tests give it back its real time.
     */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealSleepClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** Waits for the app's own start-up, then opens an empty home with the default rooms. */
    public static void newHome() {
        final Application app = RuntimeEnvironment.getApplication();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return EAppUtils.getApp() == app && EBaseApplication.FULL_TASK_EXECUTOR != null;
            }
        });
        EDBHelperManger.getInstance().releaseDBHelper();
        BLESimulator.clear();
        FloorManageHelper.createDefaultFamily();
        BLEControlHelper.getInstance().init();
        RoomCacheHelper.setRoomInfoTemp(StorageHelper.roomQueryById(app, 1), 0);
    }

    /** A device stored in the home and in range (groupAddr = its room). */
    public static DeviceInfo addDevice(String name, int type, int addr, int roomId) {
        DeviceInfo dev = new DeviceInfo();
        dev.did = String.format("00000000000000000000a0b0c0d0%04x", addr);
        dev.name = name;
        dev.type = type;
        dev.addr = addr;
        dev.roomId = roomId;
        dev.pwr = 1;
        dev.lightness = 127;
        StorageHelper.devCreateOrUpdate(dev);
        BLESimulator.add(dev.did, type, addr, roomId);
        return dev;
    }

    public static RoomInfo room(int id) {
        return StorageHelper.roomQueryById(RuntimeEnvironment.getApplication(), id);
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        }
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity the given one asked for (and checks which one it is). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
        if (!expected.getName().equals(next.getComponent().getClassName())) {
            fail("started " + next.getComponent().getClassName() + ", expected " + expected.getName());
        }
        return start(expected, next);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run for the given time (dialogs shown for a while, click debounce). */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (background tasks, heartbeats). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                // posted and delayed work (dialog timers) runs too
                idleFor(50);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    public static void click(View view) {
        // Past the OnSingleClickListener debounce of an earlier click.
        idleFor(600);
        view.performClick();
        idle();
    }

    public static void clickDialog(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        dialog.getButton(which).performClick();
        idle();
    }

    public static void confirm() {
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }
}
