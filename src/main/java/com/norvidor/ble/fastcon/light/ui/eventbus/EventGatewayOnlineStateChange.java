/*
 * Bundles a DeviceInfo with an int state; the class puts no range on state.
 */
package com.norvidor.ble.fastcon.light.ui.eventbus;

import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;

public class EventGatewayOnlineStateChange {
    public DeviceInfo mDevInfo;
    public int        state;

    public EventGatewayOnlineStateChange(DeviceInfo devInfo, int state) {
        mDevInfo = devInfo;
        this.state = state;
    }
}
