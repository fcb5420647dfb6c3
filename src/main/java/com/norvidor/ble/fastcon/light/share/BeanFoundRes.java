package com.norvidor.ble.fastcon.light.share;

/**
 * A phone found on the LAN that is ready to receive a share.
 */
public class BeanFoundRes {
    public String mac;
    public String ip;
    /** UDP port its share listener answers on. */
    public int    port;

    public BeanFoundRes() {
    }

    public BeanFoundRes(String mac, String ip, int port) {
        this.mac = mac;
        this.ip = ip;
        this.port = port;
    }
}
