/*
 * Single-method callback that hands one result of type T to the caller.
 */
package com.norvidor.ble.fastcon.light.bean;

public interface SimpleCallback<T> {
    void onCallback(T res);
}
