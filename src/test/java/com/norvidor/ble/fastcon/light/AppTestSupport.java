package com.norvidor.ble.fastcon.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.norvidor.ble.fastcon.light.bean.FamilyBean;
import com.norvidor.ble.fastcon.light.db.DBDeviceHelper;
import com.norvidor.ble.fastcon.light.db.base.EDBHelperManger;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.FloorManageHelper;
import com.norvidor.ble.fastcon.light.helper.GatewayOnlineStateHelper;
import com.norvidor.ble.fastcon.light.helper.RoomCacheHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.share.UdpShareHelper;
import com.norvidor.ble.fastcon.light.ui.MainActivity;
import com.norvidor.ble.fastcon.light.ui.SplashActivity;
import com.norvidor.ble.fastcon.light.util.EAppUtils;

import cn.com.broadlink.blelight.BLESimulator;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the app's own threads waited for, process-wide state reset, the default
 * home, devices stored and in range (BLESimulator), screens started and tapped, waits.
 */
public final class AppTestSupport {
    public static final int LIGHT = 43956;
    /** A light without colour. */
    public static final int WHITE_LIGHT = 43049;
    public static final int GATEWAY = 43530;
    public static final int CURTAIN = 43499;
    public static final int RELAY_2 = 43474;
    public static final int PANEL_3 = 43462;
    private static final List<ActivityController<?>> sLaunched = new ArrayList<>();

    private AppTestSupport() {
    }

    /** Start of a test: the app's own start-up done, nothing of an earlier test held. */
    public static Application startApp() {
        waitAppThreads();
        resetAppState();
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A rule for the tests that go through the start as a user does: the app started before each
     * test, the screens it launched closed after it (so that they stop taking events).
     */
    public static TestRule startedApp() {
        return new ExternalResource() {
            @Override
            protected void before() {
                startApp();
            }

            @Override
            protected void after() {
                for (int i = sLaunched.size() - 1; i >= 0; i--) {
                    try {
                        sLaunched.get(i).pause().stop().destroy();
                    } catch (Throwable ignored) {
                        // already closed
                    }
                }
            }
        };
    }

    /** The app started with an empty home: the default floor with its five rooms and scenes. */
    public static void newHome() {
        Application app = startApp();
        FloorManageHelper.createDefaultFamily();
        BLEControlHelper.getInstance().init();
        BLEControlHelper.getInstance().initPhoneKey();
        RoomCacheHelper.setRoomInfoTemp(StorageHelper.roomQueryById(app, 1), 0);
    }

    /** Waits for the threads EBaseApplication starts (start-up, default family, default scenes). */
    public static void waitAppThreads() {
        final Application app = RuntimeEnvironment.getApplication();
        waitFor("the app's threads", () -> EAppUtils.getApp() == app && EBaseApplication.FULL_TASK_EXECUTOR != null
                && !appThreadRunning());
    }

    private static boolean appThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // a thread the app just started may not run its code yet: its class tells it too
            if (thread.getKey().getClass().getName().startsWith(EBaseApplication.class.getName())) {
                return true;
            }
            for (StackTraceElement e : thread.getValue()) {
                if (e.getClassName().startsWith(EBaseApplication.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The app keeps its database helper, event bus, database name, LAN share and gateway polling
     * across the tests of a class (one class loader): each test starts from its own files.
     */
    public static void resetAppState() {
        GatewayOnlineStateHelper.getInstance().stop();
        EDBHelperManger.getInstance().releaseDBHelper();
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
        DBDeviceHelper.DATABASE_NAME = FamilyBean.DEFAULT_NAME + ".db";
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        EventBus.getDefault().register(RuntimeEnvironment.getApplication());
        UdpShareHelper.getInstance().stopShareListen();
        UdpShareHelper.getInstance().stopReceiveThread();
        UdpShareHelper.getInstance().stopSendTimer();
        BLESimulator.clear();
        sLaunched.clear();
    }

    // ---- devices and rooms ----

    /** A device stored in the current family, as the adding screens store it. */
    public static DeviceInfo storeDevice(String did, String name, int type, int addr, int roomId) {
        DeviceInfo dev = device(did, name, type, addr, roomId);
        StorageHelper.devCreateOrUpdate(dev);
        return dev;
    }

    /** A device stored in the home (on, half bright) and in range with the same address and room. */
    public static DeviceInfo addDevice(String name, int type, int addr, int roomId) {
        DeviceInfo dev = device(String.format("00000000000000000000a0b0c0d0%04x", addr), name, type, addr, roomId);
        dev.pwr = 1;
        dev.lightness = 127;
        StorageHelper.devCreateOrUpdate(dev);
        BLESimulator.add(dev.did, type, addr, roomId);
        return dev;
    }

    private static DeviceInfo device(String did, String name, int type, int addr, int roomId) {
        DeviceInfo dev = new DeviceInfo();
        dev.did = did;
        dev.name = name;
        dev.type = type;
        dev.addr = addr;
        dev.roomId = roomId;
        dev.mac = "a4:c1:38:00:" + did.substring(did.length() - 4, did.length() - 2) + ":" + did.substring(did.length() - 2);
        dev.token = "00112233445566778899aabbccddeeff";
        return dev;
    }

    public static RoomInfo room(int id) {
        return StorageHelper.roomQueryById(RuntimeEnvironment.getApplication(), id);
    }

    // ---- screens ----

    public static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        sLaunched.add(c);
        c.setup();
        idle();
        return c;
    }

    /** First start: splash, privacy dialog agreed, the app restarts at the splash, which goes on to Main. */
    public static ActivityController<MainActivity> agreeAndReachMain() {
        launch(SplashActivity.class, null);
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("privacy dialog", dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent restart = nextStarted();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        launch(SplashActivity.class, restart);
        settle();
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        ActivityController<MainActivity> c = launch(MainActivity.class, main);
        settle();
        return c;
    }

    /** Main shown again (after stored changes), settled. */
    public static void resume(ActivityController<MainActivity> main) {
        main.pause().resume();
        settle();
    }

    /** Tags of Main's bottom menu items, in order. */
    public static List<String> menuTags(Activity main) {
        ViewGroup menu = main.findViewById(R.id.ll_menu);
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            tags.add(String.valueOf(menu.getChildAt(i).getTag()));
        }
        return tags;
    }

    public static void clickMenu(Activity main, String tag) {
        int i = menuTags(main).indexOf(tag);
        assertTrue("no menu item " + tag, i >= 0);
        ((ViewGroup) main.findViewById(R.id.ll_menu)).getChildAt(i).performClick();
        settle();
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return launch(cls, intent).get();
    }

    /** The activity the app asked for last (which must be this one), started. */
    public static <T extends Activity> T startNext(Class<T> expected) {
        Intent next = nextStarted();
        assertNotNull("no activity started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return start(expected, next);
    }

    /** The next activity the app started (null if none). */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The app's threads done, then past the click debounce (OnSingleClickListener) for the next tap. */
    public static void settle() {
        waitAppThreads();
        idleFor(600);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run for the given time (delayed posts, the click debounce). */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Real time passing (the app's own threads and timers run on it). */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void waitFor(BooleanSupplier condition) {
        waitFor("the condition", condition);
    }

    public static void waitWithTimers(BooleanSupplier condition) {
        waitWithTimers("the condition", condition);
    }

    /** Runs the main looper until the condition holds (background work posts back to it); 20 s at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        await(what, condition, 0);
    }

    /** As waitFor, the looper's clock going along with the real time waited: delayed posts (dialog timers) run. */
    public static void waitWithTimers(String what, BooleanSupplier condition) {
        await(what, condition, 20);
    }

    private static void await(String what, BooleanSupplier condition, long tickMs) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (dialog: " + dialogMessage()
                        + ", toast: " + ShadowToast.getTextOfLatestToast() + ")");
            }
            sleep(20);
            idleFor(tickMs);
        }
    }

    /** A tap past the debounce (OnSingleClickListener drops taps within 500 ms of the last). */
    public static void click(View view) {
        idleFor(600);
        assertTrue(view.performClick());
        idle();
    }

    /** Taps a button of the latest dialog (android.R.id.button1: positive, button2: negative). */
    public static void clickDialog(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue(dialog.findViewById(buttonId).performClick());
        idle();
    }

    public static void confirm() {
        clickDialog(android.R.id.button1);
    }

    /** The latest dialog's message, or null when none is showing. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Lays a view out at phone size (rows of a list exist after a layout pass). */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /** Row position of a list, laid out. */
    public static View row(RecyclerView list, int position) {
        idle();
        layout(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    public static void clickRow(RecyclerView list, int position) {
        click(row(list, position));
    }

    /** Taps row i of the latest popup's list. */
    public static void clickPopupRow(int i) {
        clickRow(popupList(), i);
    }

    public static void clickRow(Activity activity, int listId, int position) {
        clickRow(activity.findViewById(listId), position);
    }

    public static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The list of the popup showing, laid out. */
    public static RecyclerView popupList() {
        PopupWindow popup = latestPopup();
        assertNotNull("no popup", popup);
        assertTrue(popup.isShowing());
        layout(popup.getContentView());
        RecyclerView list = popup.getContentView().findViewById(R.id.rv_content);
        layout(list);
        return list;
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    public static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    public static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }
}
