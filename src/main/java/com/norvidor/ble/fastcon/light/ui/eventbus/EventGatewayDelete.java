package com.norvidor.ble.fastcon.light.ui.eventbus;

import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;

/**
 * A gateway was removed; null when the gateway manager is gone.
 */
public class EventGatewayDelete {
    public DeviceInfo mDevInfo;

    public EventGatewayDelete(DeviceInfo devInfo) {
        mDevInfo = devInfo;
    }
}
