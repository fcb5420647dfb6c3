package cn.com.broadlink.blelight.bean;

/**
 * Stand-in for the vendor BLE SDK (cn.com.broadlink, not served): one timer kept in a light.
 * week: bit 0 = Monday .. bit 6 = Sunday, 0 = once; pwr: turn on (true) or off.
 */
public class BLETimerInfo {
    public static final int EVERY_DAY = 0x7F;

    /** Slot in the light, given by the light when the timer is added. */
    public int index;
    public int hour;
    public int minute;
    public int week;
    public boolean pwr;
}
