package cn.com.broadlink.blelight;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import cn.com.broadlink.blelight.bean.BLETimerInfo;
import cn.com.broadlink.blelight.interfaces.OnDevHeartBeatCallback;
import cn.com.broadlink.blelight.interfaces.OnDevScanCallback;
import cn.com.broadlink.blelight.util.EConvertUtils;

/**
 * Stand-in for the vendor BLE SDK (cn.com.broadlink.blelight.BLSBleLight, not served).
 * Nothing goes on air: commands are "delivered" to the simulated devices of {@link BLESimulator}
 * (input of a run), logged there, and change their kept state. Devices answer with a heartbeat
 * (addr, groupAddr, phone mac) after a group-address move or a scene write, while the receive
 * service runs.
 * <p>
 * Light payloads (own format, by length): 1 byte [pwr<<7 | lightness] (lightness 0 = keep);
 * 2 bytes [pwr<<7, rgbPwr<<7] both halves; 3 bytes [on<<7, 'N', 'I'] night light;
 * 4 bytes [rgbPwr<<7 | rgbLightness, B, R, G] RGB half of a compose light;
 * 6 bytes [pwr<<7 | lightness, B, R, G, W, C] full state; 9 bytes music frame (6 state bytes,
 * target, fixed-group flag, speed).
 */
public class BLSBleLight {
    private static final String TAG = "BLSBleLight";
    /** Id of the temporary group (the app reads 253 as "batch"). */
    public static final int TEMP_GROUP_ID = 253;
    private static final int MAX_GROUP_MEMBERS = 64;

    private static volatile OnDevHeartBeatCallback sHeartBeatCallback;
    private static volatile boolean sReceiving = false;
    private static volatile int sReceiveRun = 0;
    private static volatile boolean sNeedRemote = true;
    private static volatile boolean sScanning = false;
    private static byte[] sKey = new byte[0];
    private static final ScheduledExecutorService sAir = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ble-sim");
        t.setDaemon(true);
        return t;
    });

    public static void init(Context context) {
        Log.i(TAG, "init (simulated BLE)");
    }

    public static void setServerInfo(String host, String license) {
    }

    public static boolean checkPermission() {
        return true;
    }

    /** Mesh key of the current home; commands are sent with it. */
    public static void setBroadcastKey(byte[] key) {
        sKey = key == null ? new byte[0] : key;
    }

    public static void setNeedRemoteCtrl(boolean need) {
        sNeedRemote = need;
    }

    // ---- command builders ----

    public static String generateLightCommandWithState(boolean pwr) {
        return EConvertUtils.bytes2HexStr(new byte[]{stateByte(pwr, 0)});
    }

    public static String generateLightCommandWithState(boolean pwr, int lightness) {
        return EConvertUtils.bytes2HexStr(new byte[]{stateByte(pwr, lightness)});
    }

    public static String generateLightCommandWithState(boolean pwr, int lightness, int w, int c) {
        return EConvertUtils.bytes2HexStr(new byte[]{stateByte(pwr, lightness), 0, 0, 0, (byte) w, (byte) c});
    }

    public static String generateBatchLightCommandWithState(boolean pwr) {
        return generateLightCommandWithState(pwr);
    }

    public static String generateBatchLightCommandWithState(boolean pwr, int lightness) {
        return generateLightCommandWithState(pwr, lightness);
    }

    public static String generateComposeCommandWithState(boolean pwr) {
        return EConvertUtils.bytes2HexStr(new byte[]{stateByte(pwr, 0), 0, 0, 0});
    }

    public static String generateComposeCommandWithState(boolean pwr, int lightness) {
        return EConvertUtils.bytes2HexStr(new byte[]{stateByte(pwr, lightness), 0, 0, 0});
    }

    public static String generateComposeCommandWithState(int r, int g, int b) {
        return EConvertUtils.bytes2HexStr(new byte[]{stateByte(true, 0), (byte) b, (byte) r, (byte) g});
    }

    public static String generateLightAllCommandWithState(boolean pwr) {
        return EConvertUtils.bytes2HexStr(new byte[]{stateByte(pwr, 0), stateByte(pwr, 0)});
    }

    public static String generateNightLightCommandWithState(boolean on) {
        return EConvertUtils.bytes2HexStr(new byte[]{stateByte(on, 0), 'N', 'I'});
    }

    /** The state byte that starts every light payload. */
    static byte stateByte(boolean pwr, int lightness) {
        return (byte) ((pwr ? 0x80 : 0) | (lightness & 0x7F));
    }

    // ---- sending ----

    /** Sends a payload to one device. False only when it cannot be sent (empty payload). */
    public static boolean sendCommand(int addr, byte[] cmd, int throttleMs) {
        if (cmd == null || cmd.length == 0) {
            return false;
        }
        BLESimulator.log("dev " + addr + (sNeedRemote ? "" : " local"), cmd);
        BLESimulator.Light l = BLESimulator.unicast(addr);
        if (l != null) {
            synchronized (BLESimulator.class) {
                l.apply(cmd);
            }
        }
        return true;
    }

    /**
     * Sends a payload to a group: 0 all, a room, a fixed group or the temp group; only devices of
     * devType act on it (devType <= 0: every device).
     */
    public static boolean sendGroupCommand(int groupAddr, int devType, byte[] cmd, int throttleMs) {
        if (cmd == null || cmd.length == 0) {
            return false;
        }
        BLESimulator.log("group " + groupAddr + (devType > 0 ? " type " + devType : "") + (sNeedRemote ? "" : " local"), cmd);
        synchronized (BLESimulator.class) {
            for (BLESimulator.Light l : BLESimulator.group(groupAddr)) {
                if (devType <= 0 || l.type == devType) {
                    l.apply(cmd);
                }
            }
        }
        return true;
    }

    /** Puts a device into a room group; it answers with a heartbeat. */
    public static boolean setGroupAddr(int addr, int groupAddr) {
        BLESimulator.log("dev " + addr + " setGroupAddr", new byte[]{(byte) groupAddr});
        BLESimulator.Light l = BLESimulator.unicast(addr);
        if (l != null) {
            synchronized (BLESimulator.class) {
                l.groupAddr = groupAddr;
            }
            heartBeat(l);
        }
        return true;
    }

    /** Stores a scene on a device (addr 0 = all); an empty param stores its current state. */
    public static boolean sceneWrite(int addr, int sceneId, byte[] param) {
        BLESimulator.log("dev " + addr + " sceneWrite " + sceneId, param);
        for (BLESimulator.Light l : targets(addr)) {
            synchronized (BLESimulator.class) {
                l.exceptScenes.remove(sceneId);
                l.scenes.put(sceneId, param == null || param.length == 0 ? l.snapshot() : param.clone());
            }
            heartBeat(l);
        }
        return true;
    }

    /** Marks a device as left out of a scene. */
    public static boolean sceneExcept(int addr, int sceneId) {
        BLESimulator.log("dev " + addr + " sceneExcept " + sceneId, new byte[0]);
        for (BLESimulator.Light l : targets(addr)) {
            synchronized (BLESimulator.class) {
                l.scenes.remove(sceneId);
                l.exceptScenes.add(sceneId);
            }
            heartBeat(l);
        }
        return true;
    }

    public static boolean sceneDelete(int addr, int sceneId) {
        BLESimulator.log("dev " + addr + " sceneDelete " + sceneId, new byte[0]);
        for (BLESimulator.Light l : targets(addr)) {
            synchronized (BLESimulator.class) {
                l.scenes.remove(sceneId);
                l.exceptScenes.remove(sceneId);
            }
            heartBeat(l);
        }
        return true;
    }

    /** Broadcasts "run scene": each device that stored it applies its stored command. */
    public static boolean sceneExecute(int sceneId) {
        BLESimulator.log("all sceneExecute " + sceneId, new byte[0]);
        synchronized (BLESimulator.class) {
            for (BLESimulator.Light l : BLESimulator.group(0)) {
                byte[] cmd = l.scenes.get(sceneId);
                if (cmd != null) {
                    l.lastSceneExecuted = sceneId;
                    l.apply(cmd);
                }
            }
        }
        return true;
    }

    /** Stores a light command on a panel key. */
    public static boolean panelKeyWrite(int addr, int key, byte[] cmd) {
        BLESimulator.log("dev " + addr + " keyWrite " + key, cmd);
        return keyOp(addr, key, cmd == null ? new byte[0] : cmd.clone());
    }

    public static boolean panelKeyReset(int addr, int key) {
        BLESimulator.log("dev " + addr + " keyReset " + key, new byte[0]);
        return keyOp(addr, key, null);
    }

    public static boolean panelKeyUnbind(int addr, int sceneId, int key) {
        BLESimulator.log("dev " + addr + " keyUnbind " + key + " scene " + sceneId, new byte[0]);
        return keyOp(addr, key, null);
    }

    public static boolean supperPanelBindWithAddr(int addr, int key, int sceneId) {
        BLESimulator.log("dev " + addr + " superPanelBind " + key + " scene " + sceneId, new byte[0]);
        return keyOp(addr, key, new byte[]{(byte) (sceneId >> 24), (byte) (sceneId >> 16), (byte) (sceneId >> 8), (byte) sceneId});
    }

    private static boolean keyOp(int addr, int key, byte[] value) {
        BLESimulator.Light l = BLESimulator.unicast(addr);
        if (l != null) {
            synchronized (BLESimulator.class) {
                if (value == null) {
                    l.keys.remove(key);
                } else {
                    l.keys.put(key, value);
                }
            }
            heartBeat(l);
        }
        return true;
    }

    private static List<BLESimulator.Light> targets(int addr) {
        if (addr == 0) {
            return BLESimulator.group(0);
        }
        List<BLESimulator.Light> out = new ArrayList<>();
        BLESimulator.Light l = BLESimulator.unicast(addr);
        if (l != null) {
            out.add(l);
        }
        return out;
    }

    // ---- groups ----

    /** Makes the sorted devices a temporary group; returns its id, -1 when too many. */
    public static int broadcastTempGroupId(int[] sortedAddrs) {
        if (sortedAddrs == null || sortedAddrs.length == 0 || sortedAddrs.length > MAX_GROUP_MEMBERS) {
            return -1;
        }
        BLESimulator.log("tempGroup " + TEMP_GROUP_ID + " " + Arrays.toString(sortedAddrs), new byte[]{(byte) TEMP_GROUP_ID});
        setGroupMembers(true, TEMP_GROUP_ID, sortedAddrs);
        return TEMP_GROUP_ID;
    }

    /** Makes exactly these devices members of a fixed group; -1 when too many. */
    public static int generateFixedGroupWithGroupId(int fixedId, int[] addrs) {
        if (addrs == null || addrs.length > MAX_GROUP_MEMBERS) {
            return -1;
        }
        BLESimulator.log("fixedGroup " + fixedId + " " + Arrays.toString(addrs), new byte[]{(byte) fixedId});
        setGroupMembers(false, fixedId, addrs);
        return fixedId;
    }

    /** Makes exactly these devices members of the group: the temporary group (temp) or a fixed one. */
    private static void setGroupMembers(boolean temp, int groupId, int[] addrs) {
        synchronized (BLESimulator.class) {
            for (BLESimulator.Light l : BLESimulator.group(0)) {
                (temp ? l.tempGroups : l.fixedGroups).remove(groupId);
            }
            for (int addr : addrs) {
                BLESimulator.Light l = BLESimulator.unicast(addr);
                if (l != null) {
                    (temp ? l.tempGroups : l.fixedGroups).add(groupId);
                }
            }
        }
    }

    /** Takes these devices out of a fixed group; -1 when too many. */
    public static int removeFixGroupWithGroupId(int fixedId, int[] addrs) {
        if (addrs == null || addrs.length > MAX_GROUP_MEMBERS) {
            return -1;
        }
        BLESimulator.log("removeFixedGroup " + fixedId + " " + Arrays.toString(addrs), new byte[]{(byte) fixedId});
        synchronized (BLESimulator.class) {
            for (int addr : addrs) {
                BLESimulator.Light l = BLESimulator.unicast(addr);
                if (l != null) {
                    l.fixedGroups.remove(fixedId);
                }
            }
        }
        return fixedId;
    }

    // ---- receiving ----

    public static void setOnHeartBeatCallback(OnDevHeartBeatCallback callback) {
        sHeartBeatCallback = callback;
    }

    public static boolean startBleReceiveService() {
        sReceiveRun++;
        sReceiving = true;
        return true;
    }

    /** Stops receiving after 3 s unless it is started again meanwhile. */
    public static void stopBleReceiveServiceDelay() {
        final int run = sReceiveRun;
        sAir.schedule(() -> {
            if (run == sReceiveRun) {
                sReceiving = false;
            }
        }, 3, TimeUnit.SECONDS);
    }

    /**
     * The device's answer. Given at once on the sending thread: the app polls for it with
     * SystemClock.sleep, which does not pass real time under Robolectric.
     */
    private static void heartBeat(final BLESimulator.Light l) {
        OnDevHeartBeatCallback cb = sHeartBeatCallback;
        if (sReceiving && cb != null) {
            cb.onCallback(l.addr, l.groupAddr, "sim-phone");
        }
    }

    public static void updateOnlineState(String did, int state) {
        Log.d(TAG, "online state " + did + " = " + state);
    }

    /** Takes a device out of the home; it becomes a new device again. */
    public static boolean removeDevice(int addr) {
        BLESimulator.log("dev " + addr + " remove", new byte[0]);
        BLESimulator.Light l = BLESimulator.unicast(addr);
        if (l != null) {
            BLESimulator.joinHome(l, 0);
        }
        return true;
    }

    // ---- adding lights ----

    /** Reports each device in range not yet in a home, off the calling thread. */
    public static void startScan(final OnDevScanCallback callback) {
        sScanning = true;
        int i = 0;
        for (final BLESimulator.Light l : BLESimulator.newDevicesInRange(false)) {
            sAir.schedule(() -> {
                if (sScanning) {
                    callback.onFound(l.did, l.type, -50);
                }
            }, 200L * ++i, TimeUnit.MILLISECONDS);
        }
    }

    public static void stopScan() {
        sScanning = false;
    }

    /** Gives a found device its short address and the home's key; it then answers a heartbeat. */
    public static boolean addDevice(String did, int addr) {
        BLESimulator.Light l = BLESimulator.getByDid(did);
        BLESimulator.log("add " + did + " addr " + addr, sKey);
        if (l == null || addr <= 0) {
            return false;
        }
        BLESimulator.joinHome(l, addr);
        heartBeat(l);
        return true;
    }

    // ---- timers kept in a light ----

    private static final int MAX_TIMERS = 8;
    private static final Map<BLESimulator.Light, List<BLETimerInfo>> sTimers = new WeakHashMap<>();

    /** Reads the timers of a light; null when it does not answer. */
    public static List<BLETimerInfo> queryTimer(int addr) {
        BLESimulator.log("dev " + addr + " timerQuery", new byte[0]);
        BLESimulator.Light l = BLESimulator.unicast(addr);
        if (l == null) {
            return null;
        }
        synchronized (BLESimulator.class) {
            List<BLETimerInfo> list = sTimers.get(l);
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }

    /** Stores a timer in the lowest free slot (timer.index is set); false when full or no answer. */
    public static boolean addTimer(int addr, BLETimerInfo timer) {
        BLESimulator.log("dev " + addr + " timerAdd", new byte[]{(byte) timer.hour, (byte) timer.minute, (byte) timer.week, (byte) (timer.pwr ? 1 : 0)});
        BLESimulator.Light l = BLESimulator.unicast(addr);
        if (l == null) {
            return false;
        }
        synchronized (BLESimulator.class) {
            List<BLETimerInfo> list = sTimers.get(l);
            if (list == null) {
                list = new ArrayList<>();
                sTimers.put(l, list);
            }
            if (list.size() >= MAX_TIMERS) {
                return false;
            }
            int index = 0;
            for (boolean taken = true; taken; ) {
                taken = false;
                for (BLETimerInfo t : list) {
                    if (t.index == index) {
                        taken = true;
                        index++;
                    }
                }
            }
            timer.index = index;
            list.add(timer);
        }
        return true;
    }

    /** Removes the timer in a slot; false when the light does not answer. */
    public static boolean deleteTimer(int addr, int index) {
        BLESimulator.log("dev " + addr + " timerDelete", new byte[]{(byte) index});
        BLESimulator.Light l = BLESimulator.unicast(addr);
        if (l == null) {
            return false;
        }
        synchronized (BLESimulator.class) {
            List<BLETimerInfo> list = sTimers.get(l);
            if (list != null) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i).index == index) {
                        list.remove(i);
                    }
                }
            }
        }
        return true;
    }
}
