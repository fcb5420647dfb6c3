/*
 * Carries a FixedGroupInfo, stored exactly as given to the constructor, to subscribers.
 */
package com.norvidor.ble.fastcon.light.ui.eventbus;

import com.norvidor.ble.fastcon.light.db.data.FixedGroupInfo;

public class EventGroupChange {
    public FixedGroupInfo mGroupInfo;

    public EventGroupChange(FixedGroupInfo groupInfo) {
        mGroupInfo = groupInfo;
    }
}
