package com.norvidor.ble.fastcon.light.util;

/** Screen sizes and the base directory, measured at start-up (EBaseApplication). */
public class ESettings {
    public static int P_HEIGHT;
    public static int P_WIDTH;
    public static int STATUS_HEIGHT;
    public static int NAVIGATION_HEIGHT;
    public static String BASE_PATH;
}
