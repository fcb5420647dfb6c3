/*
 * Field-less signal; FamilyDetailActivity reruns initData whenever it receives one.
 */
package com.norvidor.ble.fastcon.light.ui.eventbus;

public class EventRoomListChange {
    public EventRoomListChange() {
    }
}
