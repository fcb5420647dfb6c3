/*
 * Drives the scene screens end to end under Robolectric. Each test works a screen's views, hands
 * each activity result back to its caller by hand, and then checks both the stored scene rows and
 * the state of the simulated devices. Every test starts from newHome() with two lights at 0x11 and
 * 0x12 in room 1. The helpers at the bottom chain the screens in the order the app starts them:
 * detail, then device picker, then part editor, and then results back up that chain. Stored parts
 * are read back through StorageHelper, and a scene run is checked by calling
 * BLEControlHelper.exeScene and reading the simulator.
 */
package com.norvidor.ble.fastcon.light.ui.scene;

import static com.norvidor.ble.fastcon.light.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.BLESimulator;
import cn.com.broadlink.blelight.BLSBleLight;
import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.DevExtendInfoBean;
import com.norvidor.ble.fastcon.light.bean.PanelBtnBean;
import com.norvidor.ble.fastcon.light.bean.VGroupBean;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.DeviceSceneInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.NewSceneHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.fragment.SceneCustomFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Scenes through their screens, with simulated lights, a curtain, a relay panel and a key panel in
 * room 1 ("Living room" of the default floor).
 */
@RunWith(RobolectricTestRunner.class)
public class SceneJobsTest {
    /**
     * Room 1 also sits in the upper 16 bits of its scene ids, so MOVIE below is 1 * 65536 + 6 =
     * 65542, with 6 in the low half.
     */
    private static final int ROOM = 1;
    /** The default "movie" scene of room 1 (type 3, from default_room_scene.xml). */
    private static final int MOVIE = ROOM * 65536 + 6;

    /**
     * The two simulated lights of room 1, at simulator addresses 0x11 and 0x12; most tests give a
     * part to the first one only.
     */
    private DeviceInfo mLight;
    private DeviceInfo mLight2;

    @Before
    public void setUp() {
        // Granted before any screen is built, so every screen the tests start runs with fine
        // location allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The home is set up first, so the two lights added next land in room 1 of it.
        newHome();
        mLight = addDevice("Ceiling", LIGHT, 0x11, ROOM);
        mLight2 = addDevice("Lamp", LIGHT, 0x12, ROOM);
    }

    @Test
    public void newLightSceneNamedGivenIconSavedThenExecuted() {
        // A bare Activity is enough as the starting context; createSceneAndGoNext starts the scene
        // detail from it, and startNext builds that started screen.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        NewSceneHelper.createSceneAndGoNext(home);
        SceneDetailActivity detail = startNext(SceneDetailActivity.class);

        // name
        click(detail.findViewById(R.id.rl_name));
        // The request is peeked before startNext takes the editor, so that returnResult can later
        // hand the editor's result back to the detail as the answer to this exact request.
        Intent req = shadowOf(detail).peekNextStartedActivityForResult().intent;
        SceneEditNameActivity edit = startNext(SceneEditNameActivity.class);
        ((EditText) edit.findViewById(R.id.tv_name)).setText("Evening");
        // tv_reset acts as the save button here; with a non-blank name the editor finishes.
        click(edit.findViewById(R.id.tv_reset));
        assertTrue(edit.isFinishing());
        returnResult(edit, detail, req);
        assertEquals("Evening", text(detail, R.id.tv_name));

        // icon: the 7th of the grid
        click(detail.findViewById(R.id.rl_icon));
        Dialog iconDialog = ShadowDialog.getLatestDialog();
        RecyclerView grid = iconDialog.findViewById(R.id.rv_groove);
        // The icon grid holds 15 icons; index 6 is the seventh, which is stored below as
        // icon_scene_party.
        assertEquals(15, grid.getAdapter().getItemCount());
        row(grid, 6).performClick();
        idle();
        assertFalse(iconDialog.isShowing());

        // the light state of the scene: on, 50 %, colour temperature 200
        SeekBar lightness = detail.findViewById(R.id.sk_lightness);
        SeekBar cw = detail.findViewById(R.id.sk_cw);
        // Progress is a percentage of the 0..127 brightness range: 50 % of 127 is 63.5, which
        // comes out as 64 on the light and in the command.
        lightness.setProgress(50);
        cw.setProgress(200);
        // setProgress does not fire the listener's stop callback, so it is called by hand; this
        // sends the current state of both bars to the room's lights.
        shadowOf(cw).getOnSeekBarChangeListener().onStopTrackingTouch(cw);
        // Expected command: on, brightness 64, colour temperature 200, and 55, which is 255 - 200.
        String cmd = BLSBleLight.generateLightCommandWithState(true, 64, 200, 55);
        // shown on the room's lights while it is set
        assertEquals(64, BLESimulator.get(0x11).lightness);

        // done: on to the panels, where "done" saves the scene
        click(detail.findViewById(R.id.tv_done));
        SceneSelectDevActivity panels = startNext(SceneSelectDevActivity.class);
        // With no panel picked, tv_next alone finishes the picker; the saved scene is then looked
        // up by its name.
        click(panels.findViewById(R.id.tv_next));
        assertTrue(panels.isFinishing());

        RoomSceneInfo saved = scene(s -> "Evening".equals(s.name));
        assertNotNull(saved);
        // Type 0 marks this scene made from a light state, against 1 for a scene made in the
        // custom tab and 3 for the default ones.
        assertEquals(0, saved.type);
        assertEquals("icon_scene_party", saved.image);
        assertEquals(cmd, saved.command);

        // executed: the room's lights take the state
        for (int addr : new int[]{0x11, 0x12}) {
            // Both lights are first set off and to brightness 127, so every value asserted below
            // can only come from running the scene.
            BLESimulator.get(addr).pwr = false;
            BLESimulator.get(addr).lightness = 127;
        }
        BLEControlHelper.exeScene(saved);
        for (int addr : new int[]{0x11, 0x12}) {
            assertTrue(BLESimulator.get(addr).pwr);
            assertEquals(64, BLESimulator.get(addr).lightness);
            assertEquals(200, BLESimulator.get(addr).w);
        }
    }

    @Test
    public void lightPartSetConfirmedByHeartbeatStoredAndExecuted() {
        SceneDetailActivity detail = openMovie();
        // custom tab: add a device
        click(detail.findViewById(R.id.tv_add));
        Intent req = shadowOf(detail).peekNextStartedActivityForResult().intent;
        SceneSelectDevActivity select = startNext(SceneSelectDevActivity.class);
        // The picker lists the two lights; the first one, Ceiling at 0x11, gets the part.
        Intent req2 = pickFirst(select, 2);
        final SceneContentLightActivity light = startNext(SceneContentLightActivity.class);

        // off would be kept as "off": set on, 30 %, colour temperature 10
        SeekBar lightness = light.findViewById(R.id.sk_lightness);
        SeekBar cw = light.findViewById(R.id.sk_cw);
        // 30 % of 127 is 38.1, kept as 38; the stop callback on the lightness bar sends that value
        // to the light at once.
        lightness.setProgress(30);
        cw.setProgress(10);
        shadowOf(lightness).getOnSeekBarChangeListener().onStopTrackingTouch(lightness);
        assertEquals(38, BLESimulator.get(0x11).lightness);
        click(light.findViewById(R.id.tv_next));
        // The editor finishes only after timers run, so the test advances them until it closes
        // before it reads the stored part.
        waitWithTimers(light::isFinishing);

        // Expected part: on, brightness 38, colour temperature 10, and 245, which is 255 - 10.
        String cmd = BLSBleLight.generateLightCommandWithState(true, 38, 10, 245);
        List<DeviceSceneInfo> parts = parts(MOVIE);
        assertEquals(1, parts.size());
        assertEquals(mLight.did, parts.get(0).did);
        assertEquals(cmd, parts.get(0).command);
        // The same bytes are also stored on the simulated light under scene id 65542, not only in
        // the database.
        assertEquals(cmd, EConvertUtils.bytes2HexStr(BLESimulator.get(0x11).scenes.get(MOVIE)));

        // results travel back: the picker closes, the custom tab lists the light
        returnResult(light, select, req2);
        assertTrue(select.isFinishing());
        returnResult(select, detail, req);
        RecyclerView devs = detail.findViewById(R.id.rv_content);
        assertEquals(1, devs.getAdapter().getItemCount());
        assertEquals("Ceiling", text(row(devs, 0), R.id.tv_name));

        click(detail.findViewById(R.id.tv_done));
        assertTrue(detail.isFinishing());

        // executed: the light takes its stored part, the other light is not in the scene
        BLESimulator.get(0x11).pwr = false;
        BLESimulator.get(0x11).lightness = 127;
        BLEControlHelper.exeScene(movie());
        assertTrue(BLESimulator.get(0x11).pwr);
        assertEquals(38, BLESimulator.get(0x11).lightness);
        assertEquals(10, BLESimulator.get(0x11).w);
        // lastSceneExecuted stays -1 on the lamp at 0x12, which has no part in the scene.
        assertEquals(-1, BLESimulator.get(0x12).lastSceneExecuted);

        // the stored part opens again with its state
        Intent again = new Intent(RuntimeEnvironment.getApplication(), SceneContentLightActivity.class)
                .putExtra("FLAG_DATA", mLight).putExtra("FLAG_SCENE", movie())
                .putExtra("FLAG_PANEL_BTN", parts.get(0));
        // Reopened with the stored part as FLAG_PANEL_BTN, the editor maps brightness 38 back to
        // 30 % on the bar and keeps colour temperature 10.
        SceneContentLightActivity reopened = start(SceneContentLightActivity.class, again);
        assertEquals(30, ((SeekBar) reopened.findViewById(R.id.sk_lightness)).getProgress());
        assertEquals(10, ((SeekBar) reopened.findViewById(R.id.sk_cw)).getProgress());
    }

    @Test
    public void newSceneMadeInTheCustomTabSavedOnBackRunsByItsIdAndOneCancelledLeavesNoPart() {
        // The helper leaves the detail showing its custom tab with one light part in it.
        SceneDetailActivity detail = newSceneWithLightPart();
        // the tab's row tells the part: brightness 38 of 127 is 30 %
        View part = row(customTab(detail), 0);
        assertTrue(text(part, R.id.tv_state).startsWith(detail.getString(R.string.ble_desc_lightness, 30)));
        // left with Back, name and icon untouched: saved with no dialog
        detail.onBackPressed();
        assertTrue(detail.isFinishing());

        // stored as a custom scene (the scene home's "Custom" text); run, the light takes its part
        RoomSceneInfo saved = scene(s -> s.type != 3);
        assertEquals(1, saved.type);
        BLESimulator.get(0x11).lightness = 127;
        BLEControlHelper.exeScene(saved);
        assertEquals(38, BLESimulator.get(0x11).lightness);

        // the next one gets a part and an icon, then Back and Cancel: not saved, and the new scene
        // after it (the same id) opens with an empty Custom tab
        detail = newSceneWithLightPart();
        click(detail.findViewById(R.id.rl_icon));
        // Because the icon dialog was opened this time, Back below shows a dialog, unlike the
        // untouched scene above.
        ShadowDialog.getLatestDialog().dismiss();
        detail.onBackPressed();
        // button2 is the dialog's negative button, Cancel here, so the scene is dropped.
        clickDialog(android.R.id.button2);
        assertTrue(detail.isFinishing());
        // The only scene besides the default ones must still be the first one saved.
        assertNull(scene(s -> s.type != 3 && s.sceneId != saved.sceneId));
        NewSceneHelper.createSceneAndGoNext(Robolectric.buildActivity(Activity.class).setup().get());
        detail = startNext(SceneDetailActivity.class);
        click(detail.findViewById(R.id.tv_custom));
        // Zero rows shows that the cancelled part went with its scene and was not left under the
        // id the new scene reuses.
        assertEquals(0, customTab(detail).getAdapter().getItemCount());
    }

    @Test
    public void curtainAndRelayPanelPartsStored() {
        // Both curtain limits are set on its extended info, and the device is written back with
        // devCreateOrUpdate before any editor opens.
        DeviceInfo curtain = addDevice("Curtain", CURTAIN, 0x21, ROOM);
        DevExtendInfoBean ext = new DevExtendInfoBean();
        ext.curtainLimit.up = true;
        ext.curtainLimit.down = true;
        curtain.modifyExtend(ext);
        StorageHelper.devCreateOrUpdate(curtain);
        DeviceInfo relay = addDevice("Relay", RELAY_2, 0x22, ROOM);
        // Two VGroupBean entries give the relay panel its two named relays, which the editor lists
        // as two rows.
        relay.modifyExtend(new DevExtendInfoBean(new ArrayList<>(Arrays.asList(new VGroupBean("Fan"), new VGroupBean("Pump")))));
        StorageHelper.devCreateOrUpdate(relay);
        RoomSceneInfo movie = movie();

        // curtain: open 40 %
        SceneContentCurtainActivity c = start(SceneContentCurtainActivity.class, part(SceneContentCurtainActivity.class, curtain, movie));
        SeekBar open = c.findViewById(R.id.sk_lightness);
        open.setProgress(40);
        click(c.findViewById(R.id.tv_next));
        waitWithTimers(c::isFinishing);
        DeviceSceneInfo curtainPart = partOf(MOVIE, curtain.did);
        // Byte 1 of the stored command holds the open percentage, 40 here.
        assertEquals(40, EConvertUtils.hexStr2Bytes(curtainPart.command)[1]);
        assertNotNull(BLESimulator.get(0x21).scenes.get(MOVIE));

        // relay panel: both relays in the scene, the first one on
        SceneContentRelayPanelActivity r = start(SceneContentRelayPanelActivity.class, part(SceneContentRelayPanelActivity.class, relay, movie));
        RecyclerView relays = r.findViewById(R.id.rv_content);
        assertEquals(2, relays.getAdapter().getItemCount());
        click(row(relays, 0).findViewById(R.id.tv_state));
        click(r.findViewById(R.id.tv_next));
        waitWithTimers(r::isFinishing);
        // The database part and the bytes on the simulated relay at 0x22 carry the same command;
        // both sides are upper-cased so letter case does not matter.
        assertEquals("0301", partOf(MOVIE, relay.did).command.toUpperCase());
        assertEquals("0301", EConvertUtils.bytes2HexStr(BLESimulator.get(0x22).scenes.get(MOVIE)).toUpperCase());

        // a part stored as "current" still lists both relays on the parameter tab
        DeviceSceneInfo current = partOf(MOVIE, relay.did);
        // The command is changed only on the in-memory copy handed in as FLAG_PANEL_BTN, not in
        // storage.
        current.command = "current";
        r = start(SceneContentRelayPanelActivity.class, part(SceneContentRelayPanelActivity.class, relay, movie).putExtra("FLAG_PANEL_BTN", current));
        // tv_param switches to the parameter tab, which must still list both relays for a part
        // whose command is the word current.
        click(r.findViewById(R.id.tv_param));
        assertEquals(2, ((RecyclerView) r.findViewById(R.id.rv_content)).getAdapter().getItemCount());
    }

    @Test
    public void panelKeyBoundAndUnbound() {
        // A three-key panel at 0x31 whose keys are named Left, Middle and Right.
        DeviceInfo panel = addDevice("Wall panel", PANEL_3, 0x31, ROOM);
        panel.modifyExtend(new DevExtendInfoBean(new ArrayList<>(Arrays.asList(
                new VGroupBean("Left"), new VGroupBean("Middle"), new VGroupBean("Right")))));
        StorageHelper.devCreateOrUpdate(panel);
        SceneDetailActivity detail = openMovie();
        // the light tab hides the panel block, the custom tab shows it again
        click(detail.findViewById(R.id.tv_light));
        click(detail.findViewById(R.id.tv_custom));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_panel).getVisibility());

        // bind: panel picker, then the middle key
        click(detail.findViewById(R.id.ll_add));
        Intent req = shadowOf(detail).peekNextStartedActivityForResult().intent;
        SceneSelectDevActivity select = startNext(SceneSelectDevActivity.class);
        // The picker started from ll_add lists only the panel and not the two lights, so the count
        // is 1.
        Intent req2 = pickFirst(select, 1);
        SceneTogglePanelActivity bind = startNext(SceneTogglePanelActivity.class);
        RecyclerView keys = bind.findViewById(R.id.rv_scene_fixed);
        assertEquals(3, keys.getAdapter().getItemCount());
        // a key handed on in an intent keeps its panel button id
        Parcel parcel = Parcel.obtain();
        new PanelBtnBean(1, "Middle", MOVIE, 2).writeToParcel(parcel, 0);
        // Rewinding to position 0 lets createFromParcel read from the start of what was written.
        parcel.setDataPosition(0);
        assertEquals(2, PanelBtnBean.CREATOR.createFromParcel(parcel).panelBtnId);
        // Row 1 is the middle key; it is stored under key number 1, counting from 0.
        row(keys, 1).performClick();
        click(bind.findViewById(R.id.tv_next));
        waitWithTimers(bind::isFinishing);

        DeviceSceneInfo binding = StorageHelper.queryForDidAndNum(panel.did, 1);
        assertNotNull(binding);
        assertEquals(MOVIE, binding.sceneId);
        // a room scene is stored on the panel with the key that runs it
        assertTrue(Arrays.equals(new byte[]{1}, BLESimulator.get(0x31).scenes.get(MOVIE)));
        returnResult(bind, select, req2);
        returnResult(select, detail, req);
        RecyclerView bound = detail.findViewById(R.id.rv_panel);
        assertEquals(1, bound.getAdapter().getItemCount());
        assertEquals("Middle", text(row(bound, 0), R.id.tv_state));

        // unbind from the bound row
        row(bound, 0).performClick();
        idle();
        SceneTogglePanelActivity unbind = startNext(SceneTogglePanelActivity.class);
        assertEquals(detail.getString(R.string.scene_unbind_key), text(unbind, R.id.tv_next));
        click(unbind.findViewById(R.id.tv_next));
        waitWithTimers(unbind::isFinishing);
        assertNull(StorageHelper.queryForDidAndNum(panel.did, 1));
        // Concatenating the int writes 0x31 in decimal, so the expected log prefix is dev 49
        // keyUnbind 1 scene 65542.
        assertTrue(sent("dev " + 0x31 + " keyUnbind 1 scene " + MOVIE));
    }

    @Test
    public void defaultSceneResetKeepsTheSceneAndDropsItsParts() {
        RoomSceneInfo movie = movie();
        // A stored part with command current, plus a one-byte scene on the light at 0x11, give the
        // reset something to remove.
        StorageHelper.createOrUpdateDevScene(new DeviceSceneInfo(MOVIE, mLight.did, "current", -1));
        BLESimulator.get(0x11).scenes.put(MOVIE, new byte[]{(byte) 0x80});
        SceneDetailActivity detail = openMovie();
        // For a default scene, tv_delete reads as reset.
        assertEquals(detail.getString(R.string.scene_reset), text(detail, R.id.tv_delete));

        click(detail.findViewById(R.id.tv_delete));
        // confirm() accepts the dialog, and the detail finishes only after timers run.
        confirm();
        waitWithTimers(detail::isFinishing);

        assertNotNull(movie());
        // Compared with the name read before the reset, so the scene row is shown to be unchanged.
        assertEquals(movie.name, movie().name);
        assertTrue(parts(MOVIE).isEmpty());
        assertNull(BLESimulator.get(0x11).scenes.get(MOVIE));
    }

    @Test
    public void emptySceneNameRefused() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SceneEditNameActivity.class)
                .putExtra("FLAG_DATA", movie());
        // Opened with the movie scene as FLAG_DATA, the editor shows that scene's current name.
        SceneEditNameActivity edit = start(SceneEditNameActivity.class, intent);
        assertEquals(movie().name, text(edit, R.id.tv_name));

        ((EditText) edit.findViewById(R.id.tv_name)).setText("   ");
        click(edit.findViewById(R.id.tv_reset));
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.toast_name_null), ShadowToast.getTextOfLatestToast());

        ((EditText) edit.findViewById(R.id.tv_name)).setText(" Cinema ");
        click(edit.findViewById(R.id.tv_reset));
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Cinema", shadowOf(edit).getResultIntent().getStringExtra("FLAG_DATA"));
    }

    // ---- helpers ----

    /** A new scene from "+", with the first light's part (brightness 30 %) made in its Custom tab. */
    private static SceneDetailActivity newSceneWithLightPart() {
        // Follows the same steps as the light part test, but opens the custom tab first and moves
        // only brightness, to 30 %, which is 38.
        NewSceneHelper.createSceneAndGoNext(Robolectric.buildActivity(Activity.class).setup().get());
        SceneDetailActivity detail = startNext(SceneDetailActivity.class);
        click(detail.findViewById(R.id.tv_custom));
        click(detail.findViewById(R.id.tv_add));
        Intent req = shadowOf(detail).peekNextStartedActivityForResult().intent;
        SceneSelectDevActivity select = startNext(SceneSelectDevActivity.class);
        Intent req2 = pickFirst(select, 2);
        SceneContentLightActivity light = startNext(SceneContentLightActivity.class);
        SeekBar lightness = light.findViewById(R.id.sk_lightness);
        lightness.setProgress(30);
        shadowOf(lightness).getOnSeekBarChangeListener().onStopTrackingTouch(lightness);
        click(light.findViewById(R.id.tv_next));
        waitWithTimers(light::isFinishing);
        returnResult(light, select, req2);
        returnResult(select, detail, req);
        return detail;
    }

    /** The device list of the detail's Custom tab. */
    private static RecyclerView customTab(SceneDetailActivity detail) {
        for (Fragment tab : detail.getSupportFragmentManager().getFragments()) {
            // isVisible skips a SceneCustomFragment that is added but not shown; if none is
            // visible, the test fails.
            if (tab instanceof SceneCustomFragment && tab.isVisible()) {
                return tab.getView().findViewById(R.id.rv_content);
            }
        }
        throw new AssertionError("no Custom tab");
    }

    private static SceneDetailActivity openMovie() {
        // The stored movie row goes in under TAG_SCENE_INFO, so the detail edits the existing
        // scene.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SceneDetailActivity.class)
                .putExtra(SceneDetailActivity.TAG_SCENE_INFO, movie());
        return start(SceneDetailActivity.class, intent);
    }

    private static Intent part(Class<?> editor, DeviceInfo dev, RoomSceneInfo scene) {
        return new Intent(RuntimeEnvironment.getApplication(), editor)
                .putExtra("FLAG_DATA", dev).putExtra("FLAG_SCENE", scene);
    }

    /** The scene of room 1 that matches. */
    private static RoomSceneInfo scene(Predicate<RoomSceneInfo> match) {
        // Reads room 1's scenes from storage on each call and returns the first match, or null
        // when none matches; the tests use the null result to show a scene was not saved.
        ArrayList<RoomSceneInfo> list = new ArrayList<>();
        StorageHelper.queryRoomSceneByRoomId(ROOM, list);
        for (RoomSceneInfo s : list) {
            if (match.test(s)) {
                return s;
            }
        }
        return null;
    }

    private static RoomSceneInfo movie() {
        // Re-read on each call, so values after an edit come from storage and not from an earlier
        // copy.
        return scene(s -> s.sceneId == MOVIE);
    }

    /** Picks the first device of the picker (which lists count) and returns the request it made for the next screen. */
    private static Intent pickFirst(SceneSelectDevActivity select, int count) {
        RecyclerView list = select.findViewById(R.id.rv_scene_fixed);
        assertEquals(count, list.getAdapter().getItemCount());
        row(list, 0).performClick();
        idle();
        // The tap starts the next screen for a result; the peeked intent is what returnResult
        // answers later.
        return shadowOf(select).peekNextStartedActivityForResult().intent;
    }

    /** The result the finished screen gave goes back to the one that asked with req. */
    private static void returnResult(Activity from, Activity to, Intent req) {
        // Passes the finished screen's result code and intent to the caller's result handling for
        // that request, as the framework would after finish().
        shadowOf(to).receiveResult(req, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static List<DeviceSceneInfo> parts(int sceneId) {
        List<DeviceSceneInfo> list = new ArrayList<>();
        StorageHelper.queryDevScene(sceneId, list, false);
        return list;
    }

    private static DeviceSceneInfo partOf(int sceneId, String did) {
        for (DeviceSceneInfo p : parts(sceneId)) {
            if (did.equals(p.did)) {
                return p;
            }
        }
        // Fails the test instead of returning null, so callers can read fields directly.
        throw new AssertionError("no part of " + did);
    }

    private static boolean sent(String prefix) {
        // Returns true at the first logged line that starts with the prefix; the whole line does
        // not have to match.
        for (String line : BLESimulator.sentLog()) {
            if (line.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
