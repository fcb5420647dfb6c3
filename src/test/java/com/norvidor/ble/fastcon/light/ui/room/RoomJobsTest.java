/*
 * Robolectric tests of the room and floor screens on a fresh home whose first floor (id 32) holds
 * rooms 1 to 5. They cover creating a custom room and refusing its name in another case, repeating
 * a preset room, reordering rooms by a real drag and deleting one, moving a device into a room,
 * and turning on floor mode to add and then delete a second floor. Results are checked in
 * StorageHelper, in the simulated lights and in the screens' list adapters. roomNamed and
 * storedRoomIds read storage back for the assertions, and touch builds the motion events for the
 * drag.
 */
package com.norvidor.ble.fastcon.light.ui.room;

import static com.norvidor.ble.fastcon.light.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.BLESimulator;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.floor.FloorManageActivity;
import com.norvidor.ble.fastcon.light.view.dragsortlistview.DragSortListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Rooms and floors through their screens: the default floor holds rooms 1..5.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest {

    @Before
    public void setUp() {
        newHome();
    }

    @Test
    public void customRoomCreatedAndDuplicateNameRefused() {
        // launch keeps the controller so the management screen can be paused and resumed later to
        // reload its list.
        ActivityController<RoomManageActivity> manage = launch(RoomManageActivity.class, null);
        click(manage.get().findViewById(R.id.tv_add_room));
        RoomCreateActivity create = startNext(RoomCreateActivity.class);
        // "Custom" is preselected and shows the name field
        assertEquals(View.VISIBLE, create.findViewById(R.id.ll_edit_name).getVisibility());
        ((EditText) create.findViewById(R.id.ll_edit_name).findViewById(R.id.tv_name)).setText("Office");
        // tv_reset with a typed name creates the custom room and finishes the screen.
        click(create.findViewById(R.id.tv_reset));
        assertTrue(create.isFinishing());

        RoomInfo office = roomNamed("Office");
        assertNotNull(office);
        // A custom room takes one above the highest room: with rooms 1 to 5 that is 6, as in
        // genNewRoomId.
        assertEquals(6, office.getId());
        // back on room management the new room is listed
        manage.pause().resume();
        idle();
        assertEquals(6, ((DragSortListView) manage.get().findViewById(R.id.lv_room)).getAdapter().getCount());

        // the same name in other case is refused
        click(manage.get().findViewById(R.id.tv_add_room));
        RoomCreateActivity again = startNext(RoomCreateActivity.class);
        ((EditText) again.findViewById(R.id.ll_edit_name).findViewById(R.id.tv_name)).setText("office");
        // "office" against the stored "Office" is refused: the screen stays open, the conflict
        // alert shows, and the room count stays at six.
        click(again.findViewById(R.id.tv_reset));
        assertFalse(again.isFinishing());
        assertEquals(again.getString(R.string.alert_room_name_conflict), dialogMessage());
        assertEquals(6, StorageHelper.roomQueryAllNorFloor().size());
    }

    @Test
    public void presetRoomRepeatedGetsItsNextIdAndANumber() {
        RoomCreateActivity create = start(RoomCreateActivity.class, null);
        // "Living room" again: room 1 exists, so it takes id 12 and the name gets "2"
        row((RecyclerView) create.findViewById(R.id.rv_content), 0).performClick();
        idle();
        assertEquals(View.GONE, create.findViewById(R.id.ll_edit_name).getVisibility());
        click(create.findViewById(R.id.tv_reset));
        assertTrue(create.isFinishing());
        // The repeated preset is stored as room 12 with room 1's name followed by "2".
        assertEquals(room(1).getName() + "2", room(12).getName());
    }

    @Test
    public void roomsReorderedByDragAndOneDeleted() {
        RoomManageActivity manage = start(RoomManageActivity.class, null);
        DragSortListView list = manage.findViewById(R.id.lv_room);
        // The list is laid out so its five rows exist as child views before being read or touched.
        layout(list);
        assertEquals(5, list.getChildCount());
        assertEquals(room(1).getName(), text(list.getChildAt(0), R.id.tv_name));

        // drag the last room by its handle to the top
        View last = list.getChildAt(4);
        View handle = last.findViewById(R.id.iv_drag);
        // The handle's centre in list coordinates is the row's offset plus the handle's offset
        // within the row plus half its size.
        float x = last.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = last.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // DOWN on the handle, MOVE to 2 px below the first row's top, and UP there drags room 5 to
        // the top.
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x, list.getChildAt(0).getTop() + 2);
        touch(list, MotionEvent.ACTION_UP, x, list.getChildAt(0).getTop() + 2);
        idle();

        List<Integer> ids = storedRoomIds();
        // The stored order becomes 5, 1, 2, 3, 4: room 5 first, room 1 pushed to second, room 4
        // last.
        assertEquals(5, (int) ids.get(0));
        assertEquals(1, (int) ids.get(1));
        assertEquals(4, (int) ids.get(4));
        // The list is laid out again so row 0 shows the new order before its name is read.
        layout(list);
        assertEquals(room(5).getName(), text(list.getChildAt(0), R.id.tv_name));

        // long press the second row (room 1) and confirm
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        idle();
        confirm();
        assertNull(room(1));
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(4, storedRoomIds().size());
    }

    @Test
    public void deviceMovedIntoRoomAfterItsHeartbeat() {
        // The light starts in room 1 at address 0x11.
        final DeviceInfo light = addDevice("Ceiling", LIGHT, 0x11, 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomDetailActivity.class)
                .putExtra(RoomDetailActivity.FLAG_DATA, room(2));
        // On room 2's detail screen, rv_content lists devices from other rooms (the one light) and
        // lv_room the room's own (none).
        RoomDetailActivity detail = start(RoomDetailActivity.class, intent);
        RecyclerView elsewhere = detail.findViewById(R.id.rv_content);
        assertEquals(1, elsewhere.getAdapter().getItemCount());
        assertEquals(0, ((DragSortListView) detail.findViewById(R.id.lv_room)).getAdapter().getCount());

        // Clicking the light moves it to room 2; the wait needs both the stored roomId and the
        // refreshed list, since storage and list refresh happen on different threads.
        row(elsewhere, 0).performClick();
        final DragSortListView inRoom = detail.findViewById(R.id.lv_room);
        // stored on the task's thread, the lists refresh after it on the main thread
        waitWithTimers(() -> StorageHelper.devQueryById(light.did).roomId == 2 && inRoom.getAdapter().getCount() > 0);
        // The simulated light's groupAddr becomes the room id, 2.
        assertEquals(2, BLESimulator.get(0x11).groupAddr);
        assertEquals(1, ((DragSortListView) detail.findViewById(R.id.lv_room)).getAdapter().getCount());
        assertEquals(0, elsewhere.getAdapter().getItemCount());
    }

    @Test
    public void floorModeTurnedOnAndSecondFloorAddedWithItsRoomsThenDeleted() {
        // A light on the first floor, which must survive the second floor's deletion.
        addDevice("Ceiling", LIGHT, 0x11, 1);
        RoomManageActivity manage = start(RoomManageActivity.class, null);
        View floorMode = manage.findViewById(R.id.tv_floor_mode);
        assertEquals(View.VISIBLE, floorMode.getVisibility());
        // Confirming floor mode finishes room management and opens floor management, with one
        // floor stored as id 32.
        click(floorMode);
        confirm();
        assertTrue(manage.isFinishing());
        FloorManageActivity floors = startNext(FloorManageActivity.class);

        assertEquals(1, StorageHelper.floorQueryAll().size());
        assertEquals(32, StorageHelper.floorQueryAll().get(0).getId());
        RecyclerView list = floors.findViewById(R.id.rv_content);
        assertEquals(1, list.getAdapter().getItemCount());

        // tv_add stores floor 64 with five default rooms 33 to 37 and shows it as row 1.
        click(floors.findViewById(R.id.tv_add));
        List<RoomInfo> stored = StorageHelper.floorQueryAll();
        assertEquals(2, stored.size());
        assertEquals(64, stored.get(1).getId());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(stored.get(1).getName(), text(row(list, 1), R.id.tv_name));
        // its five default rooms 33..37 and their default scenes
        List<Integer> rooms = new ArrayList<>();
        for (RoomInfo room : StorageHelper.roomQueryAllNorFloor()) {
            rooms.add(room.getId());
        }
        for (int id = 33; id <= 37; id++) {
            assertTrue("room " + id, rooms.contains(id));
        }
        ArrayList<RoomSceneInfo> scenes = new ArrayList<>();
        StorageHelper.queryRoomSceneByRoomId(33, scenes);
        assertFalse(scenes.isEmpty());
        // A room scene keeps its room id in the bits above the low 16: masking them off scene ids
        // of room 33 leaves 33 × 65536 = 2162688.
        assertEquals(33 * 65536, scenes.get(0).sceneId & ~0xFFFF);
        // whole-floor scenes belong to the floor id
        scenes.clear();
        StorageHelper.queryRoomSceneByRoomId(64, scenes);
        // A whole-floor scene is keyed by the floor id: 64 × 65536 + 8.
        assertEquals(64 * 65536 + 8, scenes.get(0).sceneId);

        // deleted from its row: its rooms and their devices go, the first floor stays
        storeDevice("f2light", "Light", LIGHT, 0, 33);
        click(row(list, 1).findViewById(R.id.tv_delete));
        confirm();
        // After the delete only floor 32 is left, the room-33 device is gone, the first-floor
        // light remains, and five rooms remain.
        assertEquals(1, StorageHelper.floorQueryAll().size());
        assertEquals(1, list.getAdapter().getItemCount());
        assertNull(StorageHelper.devQueryById("f2light"));
        assertEquals(1, StorageHelper.devQueryAll().size());
        assertEquals(5, StorageHelper.roomQueryAllNorFloor().size());
    }

    // ---- helpers ----

    private static RoomInfo roomNamed(String name) {
        // Returns the first room whose name matches exactly, case included, or null if none does.
        for (RoomInfo room : StorageHelper.roomQueryAllNorFloor()) {
            if (name.equals(room.getName())) {
                return room;
            }
        }
        return null;
    }

    /** Room ids of the current floor in their stored order. */
    private static List<Integer> storedRoomIds() {
        // Reads floor 32's rooms in stored order and drops id 0, so only real rooms are counted.
        ArrayList<RoomInfo> list = new ArrayList<>();
        StorageHelper.roomQueryByFloor(RuntimeEnvironment.getApplication(), list, 32, false);
        List<Integer> ids = new ArrayList<>();
        for (RoomInfo room : list) {
            if (room.getId() != 0) {
                ids.add(room.getId());
            }
        }
        return ids;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0; the event is recycled after
        // dispatch to return it to the pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
