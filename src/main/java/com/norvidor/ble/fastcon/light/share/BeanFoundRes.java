package com.norvidor.ble.fastcon.light.share;

/**
 * A phone found on the LAN that is ready to receive a share.
 */
public class BeanFoundRes {
    public String mac;
    public String ip;

    public BeanFoundRes(String mac, String ip) {
        this.mac = mac;
        this.ip = ip;
    }
}
