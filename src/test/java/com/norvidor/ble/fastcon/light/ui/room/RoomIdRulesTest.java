package com.norvidor.ble.fastcon.light.ui.room;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.FloorManageHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules rooms and floors rest on: the 32-id blocks of floors and rooms. */
public class RoomIdRulesTest {

    private static List<RoomInfo> rooms(int... ids) {
        List<RoomInfo> list = new ArrayList<>();
        for (int id : ids) {
            list.add(new RoomInfo(id, "r" + id));
        }
        return list;
    }

    @Test
    public void presetRoomsTakeUpToThreeSlotsPerFloor() {
        // type 3 on floor index 0: 3, then 16, 17, then none
        assertEquals(3, FloorManageHelper.genNewRoomId(0, 3, rooms(1, 2)));
        assertEquals(16, FloorManageHelper.genNewRoomId(0, 3, rooms(3)));
        assertEquals(17, FloorManageHelper.genNewRoomId(0, 3, rooms(3, 16)));
        assertEquals(-1, FloorManageHelper.genNewRoomId(0, 3, rooms(3, 16, 17)));
        // one slot for types 6..11; floor index 1 starts at 32
        assertEquals(39, FloorManageHelper.genNewRoomId(1, 7, rooms(33)));
        assertEquals(-1, FloorManageHelper.genNewRoomId(1, 7, rooms(39)));
        // and back: 16 and 17 are both type 3
        assertEquals(3, FloorManageHelper.getRoomTypeByRoomId(16));
        assertEquals(3, FloorManageHelper.getRoomTypeByRoomId(32 + 17));
        assertEquals(7, FloorManageHelper.getRoomTypeByRoomId(39));
    }

    @Test
    public void customRoomsFollowTheHighestRoomUntilTheBlockEnds() {
        assertEquals(6, FloorManageHelper.genNewRoomId(0, 12, rooms(0, 1, 2, 3, 4, 5)));
        // floor records do not count
        assertEquals(6, FloorManageHelper.genNewRoomId(0, 12, rooms(5, 32)));
        assertEquals(-2, FloorManageHelper.genNewRoomId(0, 12, rooms(31)));
        // a floor above the first with no rooms yet starts its own block ("all" and its record aside)
        assertEquals(33, FloorManageHelper.genNewRoomId(1, 12, rooms(0, 64)));
    }

    @Test
    public void floorsAreMultiplesOf32OwningTheRoomsBelow() {
        assertEquals(0, FloorManageHelper.getFloorIndex(32));
        assertEquals(1, FloorManageHelper.getFloorIndex(64));
        assertTrue(FloorManageHelper.isFloor(64));
        assertFalse(FloorManageHelper.isFloor(0));
        assertTrue(FloorManageHelper.isSameFloor(5, 32));
        assertTrue(FloorManageHelper.isSameFloor(33, 64));
        assertFalse(FloorManageHelper.isSameFloor(33, 32));
        assertArrayEquals(new int[]{33, 64}, FloorManageHelper.getRoomIdRangeByFloor(1));
    }
}
