/*
 * Carries a RoomSceneInfo, stored exactly as given to the constructor, to subscribers through a
 * public field.
 */
package com.norvidor.ble.fastcon.light.ui.eventbus;

import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;

public class EventRoomSceneChange {
    public RoomSceneInfo roomSceneInfo;

    public EventRoomSceneChange(RoomSceneInfo roomSceneInfo) {
        this.roomSceneInfo = roomSceneInfo;
    }
}
