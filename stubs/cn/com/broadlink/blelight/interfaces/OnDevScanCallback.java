package cn.com.broadlink.blelight.interfaces;

/**
 * Stand-in for the vendor BLE SDK (cn.com.broadlink, not served): a light not yet in a home was
 * heard while scanning (did = its mac/id, type = its device type).
 */
public interface OnDevScanCallback {
    void onFound(String did, int type, int rssi);
}
