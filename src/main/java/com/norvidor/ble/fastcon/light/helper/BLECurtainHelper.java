/*
 * Builds 6-byte curtain-motor payloads. Each generator starts from a new zero-filled array and
 * sets only its own bytes. The nested constant classes supply the values passed in as command or
 * limit.
 */
package com.norvidor.ble.fastcon.light.helper;

public class BLECurtainHelper {

    public static class CurtainMotorStatus {
        public static final int up = 1;
        public static final int down = 2;
        public static final int pause = 3;
        public static final int best = 128;
    }

    public static class CurtainLimit {
        public static final int setUpper = 1;
        public static final int deleteUpper = 2;
        public static final int setLower = 3;
        public static final int deleteLower = 4;
        public static final int third = 128;
        public static final int reset = 128;
    }

    /**
     * 第0个字节表示移动电机的命令
     * 第1个字节:百分比（窗帘达到百分之多少位置）；
     */
    public static byte[] genMotorCommand(int command) {
        byte[] value = new byte[6];
        value[0] = (byte) command;
        // Byte 1 holds 255 here instead of a percentage. Only byte 0, normally a
        // CurtainMotorStatus value, carries the action.
        value[1] = (byte) 255;
        return value;
    }

    public static byte[] genPercentCommand(int percent) {
        byte[] value = new byte[6];
        // The percent is cast without a range check, so values above 255 wrap; for example, 300
        // becomes 44. Byte 0 stays zero.
        value[1] = (byte) percent;
        return value;
    }

    public static byte[] genLimitCommand(int limit) {
        byte[] value = new byte[6];
        value[1] = (byte) 255;
        // The limit code, normally a CurtainLimit value, goes into byte 4. Byte 1 is set to 255
        // and every other byte stays zero.
        value[4] = (byte) limit;
        return value;
    }

}
