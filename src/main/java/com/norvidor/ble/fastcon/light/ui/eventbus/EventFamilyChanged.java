/*
 * Holds a FamilyBean and a needRestart flag. needRestart stays true unless the two-argument
 * constructor sets it, and the no-argument constructor leaves familyBean null.
 */
package com.norvidor.ble.fastcon.light.ui.eventbus;

import com.norvidor.ble.fastcon.light.bean.FamilyBean;

public class EventFamilyChanged {

    public FamilyBean familyBean;
    public boolean    needRestart = true;

    public EventFamilyChanged() {
    }

    public EventFamilyChanged(FamilyBean familyBean) {
        this.familyBean = familyBean;
    }

    public EventFamilyChanged(FamilyBean familyBean, boolean needRestart) {
        this.familyBean = familyBean;
        this.needRestart = needRestart;
    }
}
