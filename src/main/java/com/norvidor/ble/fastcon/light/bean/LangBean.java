package com.norvidor.ble.fastcon.light.bean;

/**
 * One language row: id is the language code, val the name shown.
 */
public class LangBean {
    public String id;
    public String val;

    public LangBean(String id, String val) {
        this.id = id;
        this.val = val;
    }
}
