package com.norvidor.ble.fastcon.light.ui.eventbus;

/**
 * Posted once a received share (QR, cloud or LAN) has been written to the shared family.
 */
public class EventShareApplied {
    public EventShareApplied() {
    }
}
