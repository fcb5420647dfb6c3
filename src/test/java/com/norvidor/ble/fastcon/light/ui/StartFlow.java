package com.norvidor.ble.fastcon.light.ui;

import static com.norvidor.ble.fastcon.light.AppTestSupport.idleFor;
import static com.norvidor.ble.fastcon.light.AppTestSupport.nextStarted;
import static com.norvidor.ble.fastcon.light.AppTestSupport.popupList;
import static com.norvidor.ble.fastcon.light.AppTestSupport.row;
import static com.norvidor.ble.fastcon.light.AppTestSupport.startApp;
import static com.norvidor.ble.fastcon.light.AppTestSupport.waitAppThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.norvidor.ble.fastcon.light.R;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The start as a user goes through it, for the start/home screen tests. As a rule: the app
 * started before each test, the screens it opened closed after it (so that they stop taking events).
 */
public final class StartFlow extends ExternalResource {
    private static final List<ActivityController<?>> sLaunched = new ArrayList<>();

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
        sLaunched.clear();
    }

    /** The app's threads done, then past the click debounce (OnSingleClickListener) for the next tap. */
    static void settle() {
        waitAppThreads();
        idleFor(600);
    }

    public static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        sLaunched.add(c);
        c.setup();
        settle();
        return c;
    }

    /** First start: splash, privacy dialog agreed, the app restarts at the splash, which goes on to Main. */
    public static ActivityController<MainActivity> agreeAndReachMain() {
        launch(SplashActivity.class, null);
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

    /** Main shown again (after stored changes), settled. */
    static void resume(ActivityController<MainActivity> main) {
        main.pause().resume();
        settle();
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

    static void clickMenu(Activity main, String tag) {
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

    /** Taps row i of the latest popup's list. */
    static void clickPopupRow(int i) {
        clickRow(popupList(), i);
    }

    /** Taps row i of a list, then lets the app settle. */
    static void clickRow(RecyclerView list, int i) {
        row(list, i).performClick();
        settle();
    }
}
