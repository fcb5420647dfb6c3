/*
 * Value holder for an id, a tip text and an enable flag, which stays true under the two-argument
 * constructor.
 */
package com.norvidor.ble.fastcon.light.ui.eventbus;

public class EventAlert {

    public int          id;
    public String       tip;
    public boolean      enable = true;

    public EventAlert(int id, String tip){
        this.id = id;
        this.tip = tip;
    }

    public EventAlert(int id, String tip, boolean enable){
        this.id = id;
        this.tip = tip;
        this.enable = enable;
    }
}
