/*
 * Constructing an instance overwrites one static flag shared by every instance.
 */
package com.norvidor.ble.fastcon.light.ui.eventbus;

public class EventADShow {

    public static boolean isShow = false;

    public EventADShow(boolean isShow){
        EventADShow.isShow = isShow;
    }

}
