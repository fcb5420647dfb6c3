package com.norvidor.ble.fastcon.light.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.dev.DevAddPreActivity;
import com.norvidor.ble.fastcon.light.ui.scan.activity.CaptureBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Issue 5, job 4: the empty home. */
@RunWith(RobolectricTestRunner.class)
public class StartEmptyHomeTest {

    @Before
    public void setUp() throws InterruptedException {
        StartFlow.begin();
    }

    @After
    public void tearDown() {
        StartFlow.tearDown();
    }

    @Test
    public void buttonsOpenAddAndScanAndTheCarouselCanBeClosedForGood() throws Exception {
        ActivityController<MainActivity> main = StartFlow.agreeAndReachMain();
        View page = main.get().getSupportFragmentManager().findFragmentByTag("TAB_EMPTY").getView();
        assertEquals(StorageHelper.readCurrentFamilyGlobal().name, StartFlow.text(page, R.id.tv_smile));

        page.findViewById(R.id.bt_add_dev).performClick();
        assertEquals(DevAddPreActivity.class.getName(), StartFlow.nextStarted().getComponent().getClassName());
        page.findViewById(R.id.bt_qr).performClick();
        assertEquals(CaptureBaseActivity.class.getName(), StartFlow.nextStarted().getComponent().getClassName());

        // the carousel shows while ads are on; "close long-term" hides it and turns ads off
        View bannerRoot = page.findViewById(R.id.banner_root);
        assertEquals(View.VISIBLE, bannerRoot.getVisibility());
        page.findViewById(R.id.iv_close).performClick();
        AlertDialog choice = (AlertDialog) StartFlow.latestDialog();
        ListView items = choice.getListView();
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        StartFlow.settle();
        assertEquals(View.GONE, bannerRoot.getVisibility());
        assertFalse(StorageHelper.loadAdShow());
        assertTrue(StorageHelper.loadIsUserSetAd());
    }

    @Test
    public void phoneBHidesAddDevice() throws Exception {
        StartFlow.agreeAndReachMain();
        StorageHelper.savePhoneB(true);
        ActivityController<MainActivity> main = StartFlow.launch(MainActivity.class, null);
        View page = main.get().getSupportFragmentManager().findFragmentByTag("TAB_EMPTY").getView();
        assertEquals(View.GONE, page.findViewById(R.id.bt_add_dev).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.bt_qr).getVisibility());
    }
}
