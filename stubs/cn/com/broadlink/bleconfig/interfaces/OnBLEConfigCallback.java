package cn.com.broadlink.bleconfig.interfaces;

import cn.com.broadlink.bleconfig.bean.BLEConfigCallbackInfo;

/**
 * Stand-in for the vendor BLE SDK (cn.com.broadlink, not served): gateway provisioning listener.
 * Called off the UI thread.
 */
public interface OnBLEConfigCallback {
    void onConfigResult(BLEConfigCallbackInfo info);

    void onTimeout();

    void onStopped();
}
