/*
 * Holds one DeviceInfo reference given at construction, in a public mutable field.
 */
package com.norvidor.ble.fastcon.light.ui.eventbus;

import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;

public class EventDevChange {

    public DeviceInfo mDevInfo;

    public EventDevChange(DeviceInfo devInfo) {
        mDevInfo = devInfo;
    }
}
