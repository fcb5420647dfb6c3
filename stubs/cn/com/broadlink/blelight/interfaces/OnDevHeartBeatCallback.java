package cn.com.broadlink.blelight.interfaces;

/**
 * Stand-in for the vendor BLE SDK (cn.com.broadlink, not served): heartbeat listener.
 * A light reports its short address, its group address (room) and the sender's phone mac.
 */
public interface OnDevHeartBeatCallback {
    void onCallback(int addr, int groupAddr, String phoneMac);
}
