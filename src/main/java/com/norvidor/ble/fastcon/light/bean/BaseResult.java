/*
 * Holds a status code and a message, which the two-argument constructor sets together.
 */
package com.norvidor.ble.fastcon.light.bean;

public class BaseResult {

    public int    status;
    public String msg;

    public BaseResult() {
    }

    public BaseResult(int status, String msg) {
        this.status = status;
        this.msg = msg;
    }
}
