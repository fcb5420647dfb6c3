package com.norvidor.ble.fastcon.light.bean;

/**
 * Gateway firmware query result: state 0 with a version, otherwise an error state and message.
 */
public class OtaVersionBean {
    public int    state;
    public String msg;
    public String version;

    public OtaVersionBean() {
    }

    public OtaVersionBean(int state, String msg) {
        this.state = state;
        this.msg = msg;
    }
}
