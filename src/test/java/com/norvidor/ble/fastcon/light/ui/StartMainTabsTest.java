package com.norvidor.ble.fastcon.light.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventAlert;
import com.norvidor.ble.fastcon.light.ui.fragment.DevFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** Issue 5, job 2: the rules of the main tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartMainTabsTest {

    @Before
    public void setUp() throws InterruptedException {
        StartFlow.begin();
    }

    @After
    public void tearDown() {
        StartFlow.tearDown();
    }

    private static Fragment visible(ActivityController<MainActivity> main, String tag) {
        Fragment f = main.get().getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isVisible() ? f : null;
    }

    @Test
    public void sceneTabOnlyWithNonGatewayDevicesAndEmptyPageOnlyWithoutDevices() throws Exception {
        ActivityController<MainActivity> main = StartFlow.agreeAndReachMain();

        StartFlow.addDevice("b4e842000002", StartFlow.TYPE_GATEWAY, 2, 1);
        main.pause().resume();
        StartFlow.settle();
        assertEquals(Arrays.asList("TAB_CTRL", "TAB_MUSIC", "TAB_GROOVE", "TAB_ME"), StartFlow.menuTags(main.get()));
        assertTrue(visible(main, "TAB_CTRL") instanceof DevFragment);

        StartFlow.addDevice("b4e842000001", StartFlow.TYPE_LIGHT, 1, 1);
        main.pause().resume();
        StartFlow.settle();
        assertEquals(Arrays.asList("TAB_CTRL", "TAB_SCENE", "TAB_MUSIC", "TAB_GROOVE", "TAB_ME"), StartFlow.menuTags(main.get()));

        StartFlow.clickMenu(main.get(), "TAB_ME");
        assertTrue(visible(main, "TAB_ME") != null);
        assertTrue(main.get().findViewById(R.id.ll_menu).findViewWithTag("TAB_ME").findViewById(R.id.iv_me).isSelected());
        StartFlow.clickMenu(main.get(), "TAB_SCENE");
        assertTrue(visible(main, "TAB_SCENE") != null);
    }

    @Test
    public void alertShownInTopBarAndClearedWhenResolved() throws Exception {
        ActivityController<MainActivity> main = StartFlow.agreeAndReachMain();
        View page = visible(main, "TAB_EMPTY").getView();
        TextView bar = page.findViewById(R.id.tv_top_pop);

        EventBus.getDefault().post(new EventAlert(R.string.alert_perm_location, null, true));
        StartFlow.settle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(main.get().getString(R.string.alert_perm_location), bar.getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        for (int i = 0; i < 80 && bar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void homeKeyBringsTheSplashBackOnReturn() throws Exception {
        ActivityController<MainActivity> main = StartFlow.agreeAndReachMain();
        main.get().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        StartFlow.settle();
        main.pause().stop().restart().start().resume();
        StartFlow.settle();

        assertEquals(SplashActivity.class.getName(), StartFlow.nextStarted().getComponent().getClassName());
        assertTrue(main.get().isFinishing());
    }
}
