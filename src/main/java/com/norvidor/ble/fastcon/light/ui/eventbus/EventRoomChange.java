/*
 * Carries a RoomInfo, stored exactly as given to the constructor, to subscribers.
 */
package com.norvidor.ble.fastcon.light.ui.eventbus;

import com.norvidor.ble.fastcon.light.db.data.RoomInfo;

public class EventRoomChange {
    public RoomInfo mRoomInfo;

    public EventRoomChange(RoomInfo roomInfo) {
        mRoomInfo = roomInfo;
    }
}
