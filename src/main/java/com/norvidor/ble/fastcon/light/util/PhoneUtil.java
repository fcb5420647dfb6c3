/*
 * Holds brand name strings and returns the device brand as reported by Build.BRAND.
 */
package com.norvidor.ble.fastcon.light.util;

import android.content.Context;
import android.os.Build;

public class PhoneUtil {
    /**
     * Values differ in letter case, e.g. "Huawei" versus "HONOR", so a case-sensitive equals
     * against getBrand may miss a match.
     */
    public static String PHONE_SAMSUNG = "samsung";//三星手机
    public static String PHONE_MEIZU = "Meizu";//魅族手机
    public static String PHONE_XIAOMI = "xiaomi";//小米手机
    public static String PHONE_HUAWEI = "Huawei";//华为手机
    public static String PHONE_OPPO = "OPPO";//Oppo手机
    public static String PHONE_VIVO = "vivo";//vivo
    public static String PHONE_SONY = "sony";//索尼手机
    public static String PHONE_LG = "lg";//lg手机
    public static String PHONE_LENOVO = "lenovo";//联想手机
    public static String PHONE_SMARTISAN = "smartisan";//锤子
    public static String PHONE_HTC = "htc";//HTC
    public static String PHONE_NOVA = "nova";
    public static String PHONE_OnePlus = "OnePlus";//一加
    public static String PHONE_HONOR = "HONOR";//荣耀
    public static String PHONE_Letv = "letv";

    /**
     * Returns the same value whatever context is passed.
     */
    public static String getBrand(Context context) {
        return Build.BRAND;
    }
}
