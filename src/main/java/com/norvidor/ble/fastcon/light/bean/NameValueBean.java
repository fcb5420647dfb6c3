/*
 * Pairs a display name with a value of any type, both publicly mutable.
 */
package com.norvidor.ble.fastcon.light.bean;

public class NameValueBean<T> {
    public String name;
    public T      val;

    public NameValueBean(String name, T val) {
        this.name = name;
        this.val = val;
    }
}
