package cn.com.broadlink.blelight.interfaces;

/**
 * Stand-in for the vendor BLE SDK (cn.com.broadlink, not served): one-value callback.
 */
public interface SimpleCallback<T> {
    void onCallback(T t);
}
