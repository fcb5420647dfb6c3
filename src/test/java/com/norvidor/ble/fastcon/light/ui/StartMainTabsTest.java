/*
 * Tests how MainActivity builds and switches its bottom tabs, shows and clears top-bar alerts, and
 * reacts to the home key. It also checks how the tab pages handle bus events. The tab list follows
 * stored devices: a gateway alone gives no scene tab, and a non-gateway device adds one. After
 * each storeDevice, resume is called so Main rebuilds its tabs from storage. Other tests cover the
 * self-closing toast dialog from EAlertUtils and pages that receive events while capped at
 * CREATED, with the bus set to rethrow subscriber exceptions.
 */
package com.norvidor.ble.fastcon.light.ui;

import static com.norvidor.ble.fastcon.light.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventADShow;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventAlert;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventFloorChanged;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventMusicStyleChange;
import com.norvidor.ble.fastcon.light.ui.fragment.DevFragment;
import com.norvidor.ble.fastcon.light.ui.fragment.EmptyFragment;
import com.norvidor.ble.fastcon.light.ui.fragment.GrooveFragment;
import com.norvidor.ble.fastcon.light.ui.fragment.SceneFragment;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rules of the main tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartMainTabsTest {

    @Rule
    public final TestRule mStarted = startedApp();

    /**
     * Returns the tagged fragment only while it is showing, and null when it is absent or hidden,
     * so a test can tell which page is on screen and not only which pages were added.
     */
    private static Fragment visible(ActivityController<MainActivity> main, String tag) {
        Fragment f = main.get().getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isVisible() ? f : null;
    }

    @Test
    public void sceneTabOnlyWithNonGatewayDevicesAndEmptyPageOnlyWithoutDevices() {
        ActivityController<MainActivity> main = agreeAndReachMain();

        // With only a gateway stored, four tabs appear without TAB_SCENE, and the control tab
        // shows DevFragment instead of the empty page.
        storeDevice("b4e842000002", "Gateway", GATEWAY, 2, 1);
        resume(main);
        // menuTags reads tags in menu order, so this also fixes where each tab sits.
        assertEquals(Arrays.asList("TAB_CTRL", "TAB_MUSIC", "TAB_GROOVE", "TAB_ME"), menuTags(main.get()));
        assertTrue(visible(main, "TAB_CTRL") instanceof DevFragment);

        storeDevice("b4e842000001", "Lamp", LIGHT, 1, 1);
        resume(main);
        // A light, which is not a gateway, inserts TAB_SCENE right after TAB_CTRL.
        assertEquals(Arrays.asList("TAB_CTRL", "TAB_SCENE", "TAB_MUSIC", "TAB_GROOVE", "TAB_ME"), menuTags(main.get()));

        clickMenu(main.get(), "TAB_ME");
        assertTrue(visible(main, "TAB_ME") != null);
        // Selecting a tab marks the icon inside its menu item as selected.
        assertTrue(main.get().findViewById(R.id.ll_menu).findViewWithTag("TAB_ME").findViewById(R.id.iv_me).isSelected());
        clickMenu(main.get(), "TAB_SCENE");
        assertTrue(visible(main, "TAB_SCENE") != null);
    }

    @Test
    public void alertShownInTopBarAndClearedWhenResolved() {
        ActivityController<MainActivity> main = agreeAndReachMain();
        View page = visible(main, "TAB_EMPTY").getView();
        TextView bar = page.findViewById(R.id.tv_top_pop);

        // Posting the location-permission alert shows it in the empty page's top bar once settle
        // has delivered it.
        EventBus.getDefault().post(new EventAlert(R.string.alert_perm_location, null, true));
        settle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(main.get().getString(R.string.alert_perm_location), bar.getText().toString());

        // Granting the permission is the only change made; waitFor keeps polling until the page
        // notices and hides the bar, so the check does not run only once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        waitFor("the alert cleared", () -> bar.getVisibility() == View.GONE);
    }

    @Test
    public void toastDialogClosesItselfAndAnswersOnTheMainThread() {
        // showToastDialog is given no activity, so one is started first for the dialog to show on.
        start(FragmentActivity.class, null);
        // A thread-safe list, because the callback may run on another thread; each entry records
        // whether it ran on the main looper.
        List<Boolean> onMain = new CopyOnWriteArrayList<>();
        AlertDialog dialog = EAlertUtils.showToastDialog("Saved", (d, which) -> onMain.add(Looper.myLooper() == Looper.getMainLooper()));
        // waitWithTimers advances timers until the dialog's timeout has called back; exactly one
        // entry, true, is then required.
        waitWithTimers("the timeout", () -> !onMain.isEmpty());
        assertEquals(Collections.singletonList(true), onMain);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void homeKeyBringsTheSplashBackOnReturn() {
        ActivityController<MainActivity> main = agreeAndReachMain();
        // The broadcast carries the reason "homekey"; settle lets Main's receiver handle it before
        // the activity is taken through stop and restart.
        main.get().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        settle();
        main.pause().stop().restart().start().resume();
        settle();

        // On return, Main must start SplashActivity and finish itself.
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void pagesTakeEventsBeforeTheirViewsExist() {
        // newHome prepares storage without going through Main, so these pages are built with no
        // MainActivity running.
        newHome();
        // a subscriber that fails makes the post fail (the bus would only log it)
        ReflectionHelpers.setField(EventBus.getDefault(), "throwSubscriberException", true);
        FragmentActivity host = start(FragmentActivity.class, null);
        Fragment[] pages = {DevFragment.newInstance(null, null), EmptyFragment.newInstance(null, null),
                SceneFragment.newInstance(), GrooveFragment.newInstance(null, null)};
        FragmentTransaction ft = host.getSupportFragmentManager().beginTransaction();
        for (Fragment page : pages) {
            // setMaxLifecycle caps each page at CREATED, so onCreate runs but onCreateView does
            // not, and the events below reach subscribers whose views do not exist yet.
            ft.add(android.R.id.content, page).setMaxLifecycle(page, Lifecycle.State.CREATED);
        }
        ft.commitNow();

        // Nothing is asserted after these posts: the test passes only if no subscriber throws,
        // since the bus now rethrows.
        EventBus.getDefault().post(new EventAlert(R.string.alert_perm_location, null, false));
        EventBus.getDefault().post(new EventFloorChanged());
        EventBus.getDefault().post(new EventADShow(false));
        EventBus.getDefault().post(new EventMusicStyleChange());
    }
}
