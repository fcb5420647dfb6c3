package com.norvidor.ble.fastcon.light.ui.eventbus;

import com.norvidor.ble.fastcon.light.db.data.RoomInfo;

/**
 * The current room changed; fromHashCode names the sender so it can skip its own event.
 */
public class EventRoomSelected {
    public RoomInfo roomInfo;
    public int      fromHashCode;

    public EventRoomSelected(RoomInfo roomInfo, int fromHashCode) {
        this.roomInfo = roomInfo;
        this.fromHashCode = fromHashCode;
    }
}
