package com.norvidor.ble.fastcon.light.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.base.EDBHelperManger;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.helper.GatewayOnlineStateHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;

import cn.com.broadlink.blelight.BLESimulator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The start as a user goes through it, for the start/home screen tests. */
final class StartFlow {

    static final int TYPE_LIGHT = 43956;
    static final int TYPE_GATEWAY = 43530;

    private StartFlow() {
    }

    /**
     * Waits until the app's own start-up and family threads (EBaseApplication) are done, running
     * the main looper meanwhile.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!appThreadRunning()) {
                break;
            }
            Thread.sleep(20);
        }
        // lets the click debounce (OnSingleClickListener) pass before the next tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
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

    /** The next activity the app started (null if none). */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static final List<ActivityController<?>> sLaunched = new ArrayList<>();

    static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) throws InterruptedException {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        sLaunched.add(c);
        c.setup();
        settle();
        return c;
    }

    /**
     * Start of a test: the app's start-up thread done, no database of an earlier test held (the
     * manager is a process-wide singleton), no simulated lights.
     */
    static void begin() throws InterruptedException {
        settle();
        EDBHelperManger.getInstance().releaseDBHelper();
        BLESimulator.clear();
    }

    /** Closes what a test opened, so that its screens stop taking events. */
    static void tearDown() {
        GatewayOnlineStateHelper.getInstance().stop();
        for (int i = sLaunched.size() - 1; i >= 0; i--) {
            try {
                sLaunched.get(i).pause().stop().destroy();
            } catch (Throwable ignored) {
                // already closed
            }
        }
        sLaunched.clear();
        EDBHelperManger.getInstance().releaseDBHelper();
    }

    /** First start: splash, privacy dialog agreed, the app restarts at the splash, which goes on to Main. */
    static ActivityController<MainActivity> agreeAndReachMain() throws InterruptedException {
        ActivityController<SplashActivity> splash = launch(SplashActivity.class, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("privacy dialog", dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent restart = nextStarted();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        launch(SplashActivity.class, restart);
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return launch(MainActivity.class, main);
    }

    /** Stores a device in a room of the current family. */
    static DeviceInfo addDevice(String did, int type, int addr, int roomId) {
        DeviceInfo dev = new DeviceInfo();
        dev.did = did;
        dev.mac = did;
        dev.name = "Dev " + did;
        dev.type = type;
        dev.addr = addr;
        dev.roomId = roomId;
        StorageHelper.devCreateOrUpdate(dev);
        return dev;
    }

    /** Tags of the bottom menu items, in order. */
    static List<String> menuTags(Activity main) {
        ViewGroup menu = main.findViewById(R.id.ll_menu);
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            tags.add(String.valueOf(menu.getChildAt(i).getTag()));
        }
        return tags;
    }

    static void clickMenu(Activity main, String tag) throws InterruptedException {
        ViewGroup menu = main.findViewById(R.id.ll_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (tag.equals(menu.getChildAt(i).getTag())) {
                menu.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + tag);
    }

    /** Lays a detached/popup view out at phone size so its list rows exist. */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /** Taps row i of the latest popup's list. */
    static void clickPopupRow(int i) throws InterruptedException {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("popup", popup);
        View content = popup.getContentView();
        layout(content);
        RecyclerView rv = content.findViewById(R.id.rv_content);
        layout(rv);
        rv.findViewHolderForAdapterPosition(i).itemView.performClick();
        settle();
    }

    /** Taps row i of a RecyclerView on screen. */
    static void clickRow(RecyclerView rv, int i) throws InterruptedException {
        layout(rv);
        rv.findViewHolderForAdapterPosition(i).itemView.performClick();
        settle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
