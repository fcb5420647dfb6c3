/*
 * Robolectric tests for the page shown under the "TAB_EMPTY" tag after Main is reached with no
 * devices. Its two buttons start the add and scan screens. Its carousel can be dismissed for good,
 * which turns the stored ad flags off. A stored phoneB flag removes only the add button. The
 * fragment leaves the default EventBus once the activity is destroyed. Every test begins with
 * agreeAndReachMain, run under the shared startedApp rule.
 */
package com.norvidor.ble.fastcon.light.ui;

import static com.norvidor.ble.fastcon.light.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.dev.DevAddPreActivity;
import com.norvidor.ble.fastcon.light.ui.scan.activity.CaptureBaseActivity;
import com.norvidor.ble.fastcon.light.util.BannerCommon;
import com.youth.banner.Banner;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The empty home. */
@RunWith(RobolectricTestRunner.class)
public class StartEmptyHomeTest {

    /**
     * Shared start-up rule from the support class, applied around every test here.
     */
    @Rule
    public final TestRule mStarted = startedApp();

    @Test
    public void buttonsOpenAddAndScanAndTheCarouselCanBeClosedForGood() {
        ActivityController<MainActivity> main = agreeAndReachMain();
        View page = main.get().getSupportFragmentManager().findFragmentByTag("TAB_EMPTY").getView();
        // The greeting view must show the name of the family that storage holds as current, so
        // changing which family is current changes this expectation.
        assertEquals(StorageHelper.readCurrentFamilyGlobal().name, text(page, R.id.tv_smile));

        page.findViewById(R.id.bt_add_dev).performClick();
        // Started intents are taken in order, each right after its click, so swapping the two
        // clicks means swapping the expected classes.
        assertEquals(DevAddPreActivity.class.getName(), nextStarted().getComponent().getClassName());
        page.findViewById(R.id.bt_qr).performClick();
        assertEquals(CaptureBaseActivity.class.getName(), nextStarted().getComponent().getClassName());

        // the carousel shows while ads are on; "close long-term" hides it and turns ads off
        View bannerRoot = page.findViewById(R.id.banner_root);
        assertEquals(View.VISIBLE, bannerRoot.getVisibility());
        // without an activity only the banner itself can be hidden
        Banner banner = page.findViewById(R.id.banner);
        // With a null activity only the banner view is hidden; bannerRoot is not checked at this
        // point.
        BannerCommon.useBanner(banner, null);
        assertEquals(View.GONE, banner.getVisibility());
        // The banner is bound again with the activity before the close icon is clicked, and the
        // dialog flow is expected from here on.
        BannerCommon.useBanner(banner, main.get());
        page.findViewById(R.id.iv_close).performClick();
        // The close click must leave an AlertDialog as the latest dialog, and item 0 of its list
        // is taken as the long-term close.
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = choice.getListView();
        // performItemClick needs a row view, so one is built from the adapter at position 0
        // instead of waiting for layout.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        // Lets posted work run before the root visibility and the stored flags are read.
        settle();
        assertEquals(View.GONE, bannerRoot.getVisibility());
        assertFalse(StorageHelper.loadAdShow());
        // Both flags change together: ads off, and marked as set by the user.
        assertTrue(StorageHelper.loadIsUserSetAd());
    }

    @Test
    public void phoneBHidesAddDevice() {
        agreeAndReachMain();
        // The flag is saved after Main already exists, so a fresh MainActivity is launched to read
        // it; the first instance is not checked.
        StorageHelper.savePhoneB(true);
        ActivityController<MainActivity> main = launch(MainActivity.class, null);
        View page = main.get().getSupportFragmentManager().findFragmentByTag("TAB_EMPTY").getView();
        // Only the add button is hidden; the scan button stays visible.
        assertEquals(View.GONE, page.findViewById(R.id.bt_add_dev).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.bt_qr).getVisibility());
    }

    @Test
    public void theClosedPageTakesNoMoreEvents() {
        ActivityController<MainActivity> main = agreeAndReachMain();
        Fragment empty = main.get().getSupportFragmentManager().findFragmentByTag("TAB_EMPTY");
        // The fragment reference is kept from before the teardown, so registration can still be
        // checked once its manager is gone.
        main.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(empty));
    }
}
