package com.norvidor.ble.fastcon.light.db;

import static com.norvidor.ble.fastcon.light.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.helper.FloorManageHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Room ids follow the floor scheme: floor i is id (i+1)*32, its rooms i*32+1 .. i*32+31. */
@RunWith(RobolectricTestRunner.class)
public class RoomIdSchemeTest {

    @Before
    public void setUp() {
        startApp();
    }

    @Test
    public void newRoomIdsStayInTheirFloor() {
        List<RoomInfo> rooms = new ArrayList<>();
        // preset types 1..5: base+t, then base+2t+10, base+2t+11, then full
        int[] expected = {35, 48, 49, -1};
        for (int id : expected) {
            int roomId = FloorManageHelper.genNewRoomId(1, 3, rooms);
            assertEquals(id, roomId);
            rooms.add(new RoomInfo(roomId, "r"));
        }
        // types 6..11: one slot each
        assertEquals(39, FloorManageHelper.genNewRoomId(1, 7, rooms));
        rooms.add(new RoomInfo(39, "r"));
        assertEquals(-1, FloorManageHelper.genNewRoomId(1, 7, rooms));
        // custom rooms: above the largest room, -2 at the next floor's base
        assertEquals(50, FloorManageHelper.genNewRoomId(1, 12, rooms));
        rooms.add(new RoomInfo(63, "r"));
        assertEquals(-2, FloorManageHelper.genNewRoomId(1, 12, rooms));

        assertEquals(3, FloorManageHelper.getRoomTypeByRoomId(48));
        assertEquals(3, FloorManageHelper.getRoomTypeByRoomId(49));
        assertEquals(7, FloorManageHelper.getRoomTypeByRoomId(39));
        assertTrue(FloorManageHelper.isFloor(64));
        assertTrue(FloorManageHelper.isSameFloor(35, 64));
        assertEquals(1, FloorManageHelper.getFloorId(64));
    }

    @Test
    public void aNewFloorGetsItsRoomsScenesAndDevices() {
        FloorManageHelper.createDefaultFamily();
        // floor mode on (RoomManageActivity), then a second floor with its record, rooms and scenes
        FloorManageHelper.createFloor(new RoomInfo(32, "1F"));
        FloorManageHelper.createFloor(new RoomInfo(64, "2F"), true, true);
        assertEquals(2, StorageHelper.floorQueryAll().size());
        assertEquals(32, StorageHelper.readCurrentFloorRoomId());
        StorageHelper.saveCurrentFloorRoomId(64);
        assertEquals(64, StorageHelper.readCurrentFloorRoomId());
        ArrayList<RoomInfo> floorRooms = new ArrayList<>();
        StorageHelper.roomQueryByFloor(null, floorRooms, 64, false);
        assertEquals(6, floorRooms.size());
        for (int i = 1; i <= 5; i++) {
            assertEquals(32 + i, floorRooms.get(i).getId());
        }
        // whole-floor scenes belong to the floor id, room scenes to the room; id = room*65536+item
        ArrayList<RoomSceneInfo> floorScenes = new ArrayList<>();
        StorageHelper.queryRoomSceneByRoomId(64, floorScenes);
        assertEquals(2, floorScenes.size());
        assertEquals(64 * 65536 + 8, floorScenes.get(0).sceneId);
        ArrayList<RoomSceneInfo> living2 = new ArrayList<>();
        StorageHelper.queryRoomSceneByRoomId(33, living2);
        assertEquals(33 * 65536 + 6, living2.get(0).sceneId);

        // a room created as RoomCreateActivity does, on the current floor
        int roomId = FloorManageHelper.genNewRoomId(FloorManageHelper.getFloorId(StorageHelper.readCurrentFloorRoomId()),
                1, StorageHelper.roomQueryAllNorFloor());
        assertEquals(33 + 1 + 10, roomId);
        StorageHelper.roomCreate(1, 0, new RoomInfo(roomId, "Living room2"));

        storeDevice("f2light", "Light", LIGHT, 0, roomId);
        assertEquals(1, StorageHelper.devQueryByRoom(64).size());
        assertTrue(StorageHelper.devQueryByRoom(1).isEmpty());
        assertEquals(1, StorageHelper.devQueryByRoom(0).size());

        // removing the floor removes its rooms and devices, the first floor stays
        FloorManageHelper.clearFloorByRoomId(64);
        assertEquals(1, StorageHelper.floorQueryAll().size());
        assertTrue(StorageHelper.devQueryAll().isEmpty());
        assertEquals(5, StorageHelper.roomQueryAllNorFloor().size());
        assertEquals(32, StorageHelper.readCurrentFloorRoomId());
    }
}
