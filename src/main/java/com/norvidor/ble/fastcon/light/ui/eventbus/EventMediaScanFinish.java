/*
 * Empty event object with no fields; its type alone is the message.
 */
package com.norvidor.ble.fastcon.light.ui.eventbus;

public class EventMediaScanFinish {
    public EventMediaScanFinish() {
    }
}
