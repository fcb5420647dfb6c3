/*
 * Drives the device-control tab of MainActivity after the first-run agreement. The tests store
 * devices in rooms, resume Main so the tab reloads, then move its ViewPager to a room's page and
 * tap rows or buttons. Each tap is checked by the Intent it starts, read with nextStarted, or by
 * helper state such as FlutterHelper's current device. Floor switching goes through the floor
 * label's popup and is checked by the stored current floor and the room tabs left on the pager.
 */
package com.norvidor.ble.fastcon.light.ui;

import static com.norvidor.ble.fastcon.light.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.FloorManageHelper;
import com.norvidor.ble.fastcon.light.helper.FlutterHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.ui.dev.DevBatchCtrlSelectActivity;
import com.norvidor.ble.fastcon.light.ui.dev.DevCtrlActivity;
import com.norvidor.ble.fastcon.light.ui.fragment.RoomDevFragment;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The device home (room pages, taps, floor switch). */
@RunWith(RobolectricTestRunner.class)
public class StartDevHomeTest {

    @Rule
    public final TestRule mStarted = startedApp();

    private static Fragment devHome(ActivityController<MainActivity> main) {
        // The control tab is found by its fragment tag and must be both attached and visible, so
        // the checks that follow run against what is on screen.
        Fragment f = main.get().getSupportFragmentManager().findFragmentByTag("TAB_CTRL");
        assertTrue(f != null && f.isVisible());
        return f;
    }

    /** Shows the page of roomId and returns its device list. */
    private static RecyclerView roomPage(Fragment home, int roomId) {
        ViewPager pager = home.getView().findViewById(R.id.vp_device);
        int index = -1;
        // Tabs are matched by title against the room's name. If several match, the last one wins.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (pager.getAdapter().getPageTitle(i).equals(StorageHelper.roomQueryById(home.getActivity(), roomId).getName())) {
                index = i;
            }
        }
        pager.setCurrentItem(index);
        // Lets the pager create and attach the page it moved to before its fragments are searched.
        settle();
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            // the page shown is the pager's primary item, the one with its menu visible
            if (f instanceof RoomDevFragment && f.isMenuVisible() && f.getView() != null) {
                return f.getView().findViewById(R.id.rv_dev);
            }
        }
        throw new AssertionError("no page for room " + roomId);
    }

    @Test
    public void roomPagesListTheirDevicesAndTapsOpenControl() {
        ActivityController<MainActivity> main = agreeAndReachMain();
        // Relies on the home reached through agreeAndReachMain already having at least two rooms.
        // The query returns untyped items, hence the casts.
        RoomInfo room1 = (RoomInfo) StorageHelper.roomQueryAllNorFloor().get(0);
        RoomInfo room2 = (RoomInfo) StorageHelper.roomQueryAllNorFloor().get(1);
        storeDevice("b4e842000001", "Lamp", LIGHT, 1, room1.getId());
        DeviceInfo gateway = storeDevice("b4e842000002", "Gateway", GATEWAY, 2, room2.getId());
        // Resuming Main makes the control tab reload, so the devices stored after it was created
        // appear.
        resume(main);
        Fragment home = devHome(main);

        // one tab for the whole home, then one per room
        ViewPager pager = home.getView().findViewById(R.id.vp_device);
        // Tab 0 is the whole home, so the count is one more than the number of rooms.
        assertEquals(1 + StorageHelper.roomQueryAllNorFloor().size(), pager.getAdapter().getCount());

        RecyclerView list = roomPage(home, room1.getId());
        assertEquals(1, list.getAdapter().getItemCount());
        clickRow(list, 0);
        Intent ctrl = nextStarted();
        assertEquals(DevCtrlActivity.class.getName(), ctrl.getComponent().getClassName());
        // The control screen receives the tapped device as a parcelable extra, and its did must be
        // the lamp's.
        DeviceInfo sent = ctrl.getParcelableExtra(DevCtrlActivity.FLAG_DEVICE);
        assertEquals("b4e842000001", sent.did);

        // the page's batch control picks lights of this room
        ((View) list.getParent().getParent()).findViewById(R.id.tv_batch_ctrl).performClick();
        Intent batch = nextStarted();
        assertEquals(DevBatchCtrlSelectActivity.class.getName(), batch.getComponent().getClassName());
        // The batch selection is asked for devices of type LIGHT.
        assertEquals(LIGHT, batch.getIntExtra(DevBatchCtrlSelectActivity.FLAG_DATA, 0));
        DevBatchCtrlSelectActivity select = launch(DevBatchCtrlSelectActivity.class, batch).get();
        // a screen may leave the title bar's background colour unset (null)
        ReflectionHelpers.callInstanceMethod(ETitleActivity.class, select, "setStyle",
                ClassParameter.from(int.class, 0), ClassParameter.from(Integer.class, null));
        assertEquals(room1.getName(), text(select, R.id.tv_room));
        // room1 holds only the lamp, so the selection lists a single entry.
        assertEquals(1, ((RecyclerView) select.findViewById(R.id.rv_scene_fixed)).getAdapter().getItemCount());

        list = roomPage(home, room2.getId());
        clickRow(list, 0);
        Intent other = nextStarted();
        // A gateway row does not open DevCtrlActivity. It opens another screen and leaves the
        // gateway as FlutterHelper's current device.
        assertNotEquals(DevCtrlActivity.class.getName(), other.getComponent().getClassName());
        assertEquals(gateway.did, FlutterHelper.getCurrentDev().did);
    }

    @Test
    public void floorLabelSwitchesFloorAndReloadsRooms() {
        ActivityController<MainActivity> main = agreeAndReachMain();
        // Floors are rooms with ids 32 and 64. The room tabs of floor 64 are the ones whose ids
        // lie strictly between 32 and 64, as checked below.
        FloorManageHelper.createFloor(new RoomInfo(32, "1F"), false, true);
        FloorManageHelper.createFloor(new RoomInfo(64, "2F"), false, true);
        StorageHelper.saveCurrentFloorRoomId(32);
        storeDevice("b4e842000001", "Lamp", LIGHT, 1, 1);
        resume(main);
        Fragment home = devHome(main);
        View floor = home.getView().findViewById(R.id.tv_floor);
        assertEquals(View.VISIBLE, floor.getVisibility());
        assertTrue(text(home.getView(), R.id.tv_floor).endsWith("1F"));

        floor.performClick();
        settle();
        // Row 1 of the floor popup is the second floor created, "2F" (id 64).
        clickPopupRow(1);

        assertEquals(64, StorageHelper.readCurrentFloorRoomId());
        assertTrue(text(home.getView(), R.id.tv_floor).endsWith("2F"));
        ViewPager pager = home.getView().findViewById(R.id.vp_device);
        // Starts at 1 to skip the whole-home tab. Every room tab that remains must belong to floor
        // 2.
        for (int i = 1; i < pager.getAdapter().getCount(); i++) {
            String title = String.valueOf(pager.getAdapter().getPageTitle(i));
            boolean onFloor2 = false;
            for (Object r : StorageHelper.roomQueryAllNorFloor()) {
                RoomInfo room = (RoomInfo) r;
                // Accumulates across all rooms, so a title matching any room with an id between 32
                // and 64 passes.
                onFloor2 |= room.getId() > 32 && room.getId() < 64 && room.getName().equals(title);
            }
            assertTrue("room tab of floor 2: " + title, onFloor2);
        }
    }
}
