package com.norvidor.ble.fastcon.light.helper;

import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomSelected;

import org.greenrobot.eventbus.EventBus;

/**
 * The room the tabs (devices, scenes, music, rhythm) currently show. Without one, the whole home
 * (room 0) stands in.
 */
public class RoomCacheHelper {

    private static volatile RoomInfo sRoomInfo;

    /**
     * Caches the room and posts EventRoomSelected tagged with the sender (null just clears).
     */
    public static void setRoomInfo(RoomInfo roomInfo, int fromHashCode) {
        sRoomInfo = roomInfo;
        if (roomInfo != null) {
            EventBus.getDefault().post(new EventRoomSelected(roomInfo, fromHashCode));
        }
    }

    /** Caches the room without telling the screens. */
    public static void setRoomInfoTemp(RoomInfo roomInfo, int fromHashCode) {
        sRoomInfo = roomInfo;
    }

    public static RoomInfo getRoomInfo() {
        RoomInfo roomInfo = sRoomInfo;
        return roomInfo != null ? roomInfo : StorageHelper.roomQueryById(null, 0);
    }

    /** The scene tab sets the same cache as the device tab. */
    public static RoomInfo getSceneRoomInfo() {
        return getRoomInfo();
    }

    public static int getRoomId() {
        return getRoomInfo().getId();
    }
}
