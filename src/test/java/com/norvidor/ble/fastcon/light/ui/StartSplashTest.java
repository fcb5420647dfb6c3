/*
 * Tests the first and later starts through SplashActivity. Agreeing to the privacy dialog leads to
 * Main with one family, five rooms and default scenes. Refusing finishes the splash without
 * starting anything. A later start shows no new dialog and goes straight to Main.
 * agreeAndReachMain runs the first-start path, which the other tests either follow or start fresh
 * without.
 */
package com.norvidor.ble.fastcon.light.ui;

import static com.norvidor.ble.fastcon.light.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start (splash, privacy consent, default family, then Main). */
@RunWith(RobolectricTestRunner.class)
public class StartSplashTest {

    @Rule
    public final TestRule mStarted = startedApp();

    @Test
    public void firstStartAgreeCreatesDefaultFamilyAndOpensMainTabs() {
        ActivityController<MainActivity> main = agreeAndReachMain();

        // Exactly one family exists after the first agree.
        assertEquals(1, StorageHelper.readAllFamilyList().size());
        List<?> rooms = StorageHelper.roomQueryAllNorFloor();
        assertEquals(5, rooms.size());
        ArrayList<RoomSceneInfo> scenes = new ArrayList<>();
        // The call fills the given list; roomId 0 is the whole home, holding scenes 1 and 2 in
        // that order.
        StorageHelper.queryRoomSceneByRoomId(0, scenes);
        assertEquals(Arrays.asList(1, 2), Arrays.asList(scenes.get(0).sceneId, scenes.get(1).sceneId));
        int room1 = ((RoomInfo) rooms.get(0)).getId();
        // The list is reused, so the check of get(0) below holds only if this call replaces the
        // earlier contents.
        StorageHelper.queryRoomSceneByRoomId(room1, scenes);
        assertFalse("default scenes of the first room", scenes.isEmpty());
        // Room scene ids are packed as roomId * 65536 + backColor; for example, room 3 with
        // backColor 2 gives 196608 + 2 = 196610.
        assertEquals(room1 * 65536 + scenes.get(0).backColor, scenes.get(0).sceneId);

        // no devices yet: no scene tab, the device tab shows the empty page
        assertEquals(Arrays.asList("TAB_CTRL", "TAB_MUSIC", "TAB_GROOVE", "TAB_ME"), menuTags(main.get()));
        // With no devices, Main shows the empty page under the control tab.
        Fragment empty = main.get().getSupportFragmentManager().findFragmentByTag("TAB_EMPTY");
        assertTrue(empty != null && empty.isVisible());
    }

    @Test
    public void firstStartDisagreeExits() {
        ActivityController<SplashActivity> splash = launch(SplashActivity.class, null);
        // Fresh storage from the rule means the consent dialog shows on this launch.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button is the refusal.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();

        assertTrue(splash.get().isFinishing());
        // No intent is started at all: the app exits without reaching Main.
        assertNull(nextStarted());
    }

    @Test
    public void laterStartGoesToMainWithoutDialogOrAd() {
        agreeAndReachMain();
        // The last dialog is kept so that any new dialog would show up as a different instance.
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();

        ActivityController<SplashActivity> splash = launch(SplashActivity.class, null);
        // The same instance means the splash showed no consent dialog this time.
        assertTrue(ShadowDialog.getLatestDialog() == before);
        Intent next = nextStarted();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("back from Main does not return to the splash", splash.get().isFinishing());
        // the ad stand-in has no ad: the local splash stays, the ad container stays hidden
        assertEquals(View.GONE, splash.get().findViewById(com.norvidor.ble.fastcon.light.R.id.splashAdContainer).getVisibility());
    }
}
