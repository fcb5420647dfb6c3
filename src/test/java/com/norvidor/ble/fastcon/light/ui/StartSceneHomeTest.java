/*
 * Tests the whole-home scene grid on the scene tab. Its two default scenes switch the simulated
 * light on and off. Its more icon opens the scene detail for scene 2. The room pages leave the bus
 * once the scene tab is removed. wholeHomeGrid reaches Main, stores a light so that TAB_SCENE
 * exists, opens that tab, and returns the grid of the child page whose roomId argument is 0.
 */
package com.norvidor.ble.fastcon.light.ui;

import static com.norvidor.ble.fastcon.light.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.ui.fragment.SceneRoomFragment;
import com.norvidor.ble.fastcon.light.ui.scene.SceneDetailActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.com.broadlink.blelight.BLESimulator;

import java.util.List;

/** The scene home. */
@RunWith(RobolectricTestRunner.class)
public class StartSceneHomeTest {

    @Rule
    public final TestRule mStarted = startedApp();

    /** Main reached with one light stored, the scene tab opened: its grid of the whole home (first page). */
    private static RecyclerView wholeHomeGrid() {
        ActivityController<MainActivity> main = agreeAndReachMain();
        storeDevice("b4e842000001", "Lamp", LIGHT, 1, 1);
        // Main rebuilds its tabs from storage on resume; without this, TAB_SCENE would not be
        // there to click.
        resume(main);
        clickMenu(main.get(), "TAB_SCENE");
        Fragment scenes = main.get().getSupportFragmentManager().findFragmentByTag("TAB_SCENE");
        // Child pages are searched rather than indexed, because only the roomId argument marks the
        // whole-home page.
        for (Fragment f : scenes.getChildFragmentManager().getFragments()) {
            // The AssertionError below is thrown only when no child page has roomId 0.
            if (f instanceof SceneRoomFragment && f.getArguments().getInt("roomId") == 0) {
                return f.getView().findViewById(R.id.rv_scene);
            }
        }
        throw new AssertionError("no whole-home scene page");
    }

    @Test
    public void tappingAllOnAndAllOffSendsThemToTheLight() {
        // The simulated light shares the stored device's did, so commands sent for that device
        // change this object.
        BLESimulator.Light light = BLESimulator.add("b4e842000001", LIGHT, 1, 0);
        RecyclerView grid = wholeHomeGrid();
        // Two scenes on the whole-home page: row 0 switches everything on and row 1 switches it
        // off.
        assertEquals(2, grid.getAdapter().getItemCount());
        clickRow(grid, 0);
        // At least one frame must have been sent for the click.
        assertFalse(BLESimulator.sentLog().isEmpty());
        assertTrue(light.pwr);
        clickRow(grid, 1);
        assertFalse(light.pwr);
    }

    @Test
    public void moreOpensTheSceneDetail() {
        RecyclerView grid = wholeHomeGrid();
        // Row 1's more icon must carry scene 2, one of the two scene ids, 1 and 2, created for
        // room 0.
        row(grid, 1).findViewById(R.id.iv_more).performClick();
        Intent detail = nextStarted();
        assertEquals(SceneDetailActivity.class.getName(), detail.getComponent().getClassName());
        RoomSceneInfo scene = detail.getParcelableExtra(SceneDetailActivity.TAG_SCENE_INFO);
        assertEquals(2, scene.sceneId);
    }

    @Test
    public void closedRoomPagesStopTakingEvents() {
        // FragmentManager.findFragment climbs from the grid view to its SceneRoomFragment, and the
        // parent of that page is the scene tab.
        Fragment scenes = FragmentManager.findFragment(wholeHomeGrid()).getParentFragment();
        List<Fragment> pages = scenes.getChildFragmentManager().getFragments();
        // Page 1 must be a room page (non-zero roomId), so the loop covers the whole-home page and
        // at least one room page.
        assertNotEquals(0, pages.get(1).getArguments().getInt("roomId"));
        // commitNow removes the tab at once, so the check below sees the pages already destroyed.
        scenes.getParentFragmentManager().beginTransaction().remove(scenes).commitNow();
        for (Fragment page : pages) {
            assertFalse(EventBus.getDefault().isRegistered(page));
        }
    }
}
