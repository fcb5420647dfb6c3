/*
 * Empty event; DevGrooveEditActivity posts it after saving the music style or sync switch.
 */
package com.norvidor.ble.fastcon.light.ui.eventbus;

public class EventMusicStyleChange {
    public EventMusicStyleChange() {
    }
}
