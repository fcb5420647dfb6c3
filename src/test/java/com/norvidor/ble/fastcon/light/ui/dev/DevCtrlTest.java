/*
 * Tests DevCtrlActivity on one simulated light (power, brightness steps, a classic swatch and a
 * mode), the ring colour picker both inside the activity and on its own, and batch control of two
 * lights out of three in one room. The number given to addDevice is the one BLESimulator.get reads
 * back, tying each stored device to its simulated light. The ring tests check which colours reach
 * the listener, and which of them are marked final, for set angles, single-degree steps, and a
 * drag with slow change on and off.
 */
package com.norvidor.ble.fastcon.light.ui.dev;

import static com.norvidor.ble.fastcon.light.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.RoomCacheHelper;
import com.norvidor.ble.fastcon.light.view.ringcolorview.RingColorView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.com.broadlink.blelight.BLESimulator;

/** Controlling one light (power, brightness, colour, mode) and a batch of lights. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-mdpi")
public class DevCtrlTest {

    @Before
    public void setUp() {
        newHome();
    }

    @Test
    public void lightSwitchedDimmedColouredAndSetToMode() {
        // Stored in room 0 and paired with simulated light 1.
        DeviceInfo dev = addDevice("Ceiling", LIGHT, 1, 0);
        BLESimulator.Light light = BLESimulator.get(1);
        DevCtrlActivity ctrl = start(DevCtrlActivity.class,
                new Intent().putExtra(DevCtrlActivity.FLAG_DEVICE, dev));

        click(ctrl.findViewById(R.id.iv_pwr_on));
        assertTrue(light.pwr);
        // Each power button sets the simulated light's state directly.
        click(ctrl.findViewById(R.id.iv_pwr_off));
        assertFalse(light.pwr);

        // "-" lowers the brightness one percent step and turns the light on.
        click(ctrl.findViewById(R.id.iv_plus));
        // Plus runs first so that "-" has room to lower; the base is read after it.
        int before = light.lightness;
        click(ctrl.findViewById(R.id.iv_min));
        assertTrue(light.pwr);
        assertTrue(light.lightness < before);

        // Classic swatch 1 is the panel blue: blue leads, then green, then red.
        clickRow(ctrl, R.id.rv_classic, 1);
        // Only the channel order is checked, not exact values.
        assertTrue(light.b > light.g && light.g > light.r);

        // Mode "Party" (magenta) from the mode screen.
        click(ctrl.findViewById(R.id.rl_mode));
        DevModeActivity mode = startNext(DevModeActivity.class);
        // Row 4 of the mode list is expected to be Party.
        clickRow(mode, R.id.rv_content, 4);
        assertTrue(light.pwr);
        // The mode sets brightness 127 together with power and colour.
        assertEquals(127, light.lightness);
        assertTrue(light.r > 100 && light.b > 100 && light.g == 0);
    }

    @Test
    public void ringTurnedStepByStepSendsItsColoursInTurn() {
        DeviceInfo dev = addDevice("Ceiling", LIGHT, 1, 0);
        DevCtrlActivity ctrl = start(DevCtrlActivity.class,
                new Intent().putExtra(DevCtrlActivity.FLAG_DEVICE, dev));
        // cp_panel is the ring inside the control screen.
        RingColorView ring = ctrl.findViewById(R.id.cp_panel);
        // With false no colour is reported, so the log count taken next starts from red without a
        // frame for it.
        ring.setAngle(0f, false);
        int from = BLESimulator.sentLog().size();
        // from red towards magenta: each degree adds blue (the payload's second byte), each sent once
        for (int i = 0; i < 60; i++) {
            // Each one-degree step is expected to send exactly one frame.
            ring.rotateOneDegree(true);
        }
        // Sending may lag the steps, so waitFor polls until at least 60 more frames are logged.
        waitFor("the colours sent", () -> BLESimulator.sentLog().size() >= from + 60);
        // Starting at -1 lets a first blue of 0 pass the strict check.
        int last = -1;
        for (String line : BLESimulator.sentLog().subList(from, from + 60)) {
            // Takes the two characters that start three places after the colon and parses them as
            // hex; "3c", for example, gives 60.
            int blue = Integer.parseInt(line.substring(line.indexOf(':') + 3, line.indexOf(':') + 5), 16);
            // Blue must rise strictly from frame to frame, so repeated or out-of-order sends fail.
            assertTrue(line + " after blue " + last, blue > last);
            last = blue;
        }
    }

    @Test
    public void batchOfTwoLightsControlledTogether() {
        // room(1) is the room the three lights are stored in.
        RoomInfo room = room(1);
        addDevice("Lamp A", LIGHT, 1, room.getId());
        addDevice("Lamp B", LIGHT, 2, room.getId());
        addDevice("Lamp C", LIGHT, 3, room.getId());
        // Sets this room as current before the select screen reads it.
        RoomCacheHelper.setRoomInfo(room, 0);
        DevBatchCtrlSelectActivity select = start(DevBatchCtrlSelectActivity.class, new Intent());

        // Nothing ticked: the toast, and the screen stays.
        click(select.findViewById(R.id.tv_batch_ctrl));
        // The screen stays open after this toast.
        assertEquals(select.getString(R.string.toast_device_batch_select_null), ShadowToast.getTextOfLatestToast());
        assertFalse(select.isFinishing());

        // Two of the three lights become a temporary group, controlled as one.
        clickRow(select, R.id.rv_scene_fixed, 0);
        // Rows 0 and 1 are lights 1 and 2; light 3 stays unticked.
        clickRow(select, R.id.rv_scene_fixed, 1);
        click(select.findViewById(R.id.tv_batch_ctrl));
        // The control screen opens after a delay, so the clock is moved forward 1500 before
        // startNext.
        idleFor(1500);
        DevCtrlActivity ctrl = startNext(DevCtrlActivity.class);
        // The title switches to the batch-control string.
        assertEquals(ctrl.getString(R.string.device_batch_ctrl), text(ctrl, R.id.tv_title));

        click(ctrl.findViewById(R.id.iv_pwr_on));
        assertTrue(BLESimulator.get(1).pwr);
        assertTrue(BLESimulator.get(2).pwr);
        // The unticked third light is untouched.
        assertFalse(BLESimulator.get(3).pwr);
        click(ctrl.findViewById(R.id.iv_pwr_off));
        assertFalse(BLESimulator.get(1).pwr);
        assertFalse(BLESimulator.get(2).pwr);
    }

    @Test
    public void ringGivesHueOfAngleAndMarksFinalColours() {
        // A bare ring with no activity; layout is set up only later for the drag.
        RingColorView ring = new RingColorView(RuntimeEnvironment.getApplication());
        List<String> got = new ArrayList<>();
        ring.setOnMultiChangeListener(new RingColorView.OnMultiChangeListener() {
            @Override
            public void colorChanged(int color, boolean marking) {
                // Records each colour as ARGB hex, with " final" added when marking is set.
                got.add(Integer.toHexString(color) + (marking ? " final" : ""));
            }

            @Override
            public void onAngle(float angle) {
            }
        });
        ring.setAngle(240f, false);
        // setAngle with false reports nothing.
        assertTrue(got.isEmpty());
        ring.setAngle(0f, true);
        ring.rotateOneDegree(true);
        // setAngle with true reports the exact red as final, and a single degree step is also
        // final, adding 4 to blue.
        assertEquals(Arrays.asList("ffff0000 final", "ffff0004 final"), got);

        // Dragging along the ring: live colours only for slow-change lights, the last one final.
        ring.layout(0, 0, 200, 200);
        got.clear();
        drag(ring);
        // With slow change on, the move gives one live colour and the release gives the final one.
        assertEquals(Arrays.asList("ff80ff00", "ff00ffff final"), got);
        ring.setSlowChange(false);
        got.clear();
        drag(ring);
        // With slow change off, only the final colour from the release arrives.
        assertEquals(Arrays.asList("ff00ffff final"), got);
    }

    /** Down at 0° (right), move to 90° (bottom), up at 180° (left) on the ring band. */
    private static void drag(RingColorView ring) {
        // Down at 0°, on the right, with the ring laid out at 200 by 200.
        ring.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 187, 100, 0));
        ring.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 187, 0));
        ring.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 13, 100, 0));
    }
}
