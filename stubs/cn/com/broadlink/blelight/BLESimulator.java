package cn.com.broadlink.blelight;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.com.broadlink.blelight.util.EConvertUtils;

/**
 * Part of the stand-in for the vendor BLE SDK (cn.com.broadlink, not served): the simulated
 * devices "in range" and the log of what was sent to them.
 * <p>
 * Input: a text file named by the system property {@code ble.sim.devices} (read on first use), one
 * device a line: {@code did type addr [groupAddr]}; '#' starts a comment. addr 0 = a new device
 * not yet in a home (found while adding lights / setting up a gateway). None by default.
 * Tests may call {@link #load(String)}, {@link #add} and {@link #clear()} instead.
 * Every send is kept in {@link #sentLog()} as "target:hex" lines and printed to System.out.
 */
public final class BLESimulator {
    private static final String TAG = "BLESimulator";
    public static final String PROP_DEVICES = "ble.sim.devices";

    /** One simulated device and the state it keeps. */
    public static class Light {
        public String did;
        public int type;
        public int addr;
        public int groupAddr;
        public boolean pwr;
        public int lightness = 127;
        public int r, g, b, w, c;
        public boolean rgbPwr;
        public int rgbLightness = 127;
        public boolean nightLight;
        public byte[] lastCmd;
        public final Set<Integer> fixedGroups = new HashSet<>();
        public final Set<Integer> tempGroups = new HashSet<>();
        /** sceneId -> stored command (a light payload; its state snapshot for "current"). */
        public final Map<Integer, byte[]> scenes = new HashMap<>();
        public final Set<Integer> exceptScenes = new HashSet<>();
        /** panel key -> bound light command or [sceneId] binding. */
        public final Map<Integer, byte[]> keys = new HashMap<>();
        public int lastSceneExecuted = -1;
        /** Curtain: open percentage (-1 unknown) and last motor command (1 up, 2 down, 3 pause). */
        public int curtainPercent = -1;
        public int motor;
        /** Relay panel: on-bits of its relays. */
        public int relayBits;

        byte[] snapshot() {
            return new byte[]{BLSBleLight.stateByte(pwr, lightness), (byte) b, (byte) r, (byte) g, (byte) w, (byte) c};
        }

        /** Applies a light payload (see BLSBleLight) to the kept state. */
        void apply(byte[] cmd) {
            lastCmd = cmd;
            if (cmd == null || cmd.length == 0) {
                return;
            }
            int p = cmd[0] & 0xFF;
            if (type == CURTAIN_TYPE && cmd.length == 6) {
                if (p != 0) {
                    motor = p;
                    curtainPercent = p == 1 ? 100 : p == 2 ? 0 : curtainPercent;
                } else if ((cmd[1] & 0xFF) <= 100) {
                    curtainPercent = cmd[1] & 0xFF;
                }
                return;
            }
            if (cmd.length == 2 && RELAY_TYPES.contains(type)) {
                relayBits = (relayBits & ~p) | (cmd[1] & p);
                return;
            }
            switch (cmd.length) {
                case 1: // power [+ lightness]
                    pwr = (p & 0x80) != 0;
                    if ((p & 0x7F) != 0) {
                        lightness = p & 0x7F;
                    }
                    break;
                case 2: // both halves on/off
                    pwr = (p & 0x80) != 0;
                    rgbPwr = (cmd[1] & 0x80) != 0;
                    break;
                case 3: // night light
                    nightLight = (p & 0x80) != 0;
                    break;
                case 4: // RGB half of a compose light
                    rgbPwr = (p & 0x80) != 0;
                    if ((p & 0x7F) != 0) {
                        rgbLightness = p & 0x7F;
                    }
                    if ((cmd[1] | cmd[2] | cmd[3]) != 0) {
                        b = cmd[1] & 0xFF;
                        r = cmd[2] & 0xFF;
                        g = cmd[3] & 0xFF;
                    }
                    break;
                case 6: // full state
                case 9: // music frame: state part first
                    pwr = (p & 0x80) != 0;
                    if ((p & 0x7F) != 0) {
                        lightness = p & 0x7F;
                    }
                    b = cmd[1] & 0xFF;
                    r = cmd[2] & 0xFF;
                    g = cmd[3] & 0xFF;
                    w = cmd[4] & 0xFF;
                    c = cmd[5] & 0xFF;
                    break;
                default: // other devices (curtain 6 bytes handled above, relay 2 bytes): kept in lastCmd
                    break;
            }
        }

        @Override
        public String toString() {
            return String.format("Light{did=%s type=%d addr=%d group=%d pwr=%b l=%d rgb=%d,%d,%d w=%d c=%d}",
                    did, type, addr, groupAddr, pwr, lightness, r, g, b, w, c);
        }
    }

    /** Device kinds the simulated devices know themselves as (their own payload forms). */
    static final int CURTAIN_TYPE = 43499;
    static final Set<Integer> RELAY_TYPES = new HashSet<>(Arrays.asList(43462, 43463, 43474, 43525, 43680));
    /** Wi-Fi gateways: set up through BLSBLEConfigApi, not found by the light scan. */
    static final Set<Integer> GATEWAY_TYPES = new HashSet<>(Arrays.asList(43530));

    private static final List<Light> sLights = new ArrayList<>();
    private static final List<String> sLog = new ArrayList<>();
    private static boolean sLoaded = false;

    private BLESimulator() {
    }

    private static void ensureLoaded() {
        if (!sLoaded) {
            sLoaded = true;
            String path = System.getProperty(PROP_DEVICES);
            if (path != null && !path.isEmpty()) {
                load(path);
            }
        }
    }

    /** Replaces the devices in range with those of the file. */
    public static synchronized void load(String path) {
        sLoaded = true;
        sLights.clear();
        try (BufferedReader in = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = in.readLine()) != null) {
                int hash = line.indexOf('#');
                if (hash >= 0) {
                    line = line.substring(0, hash);
                }
                String[] parts = line.trim().split("\\s+");
                if (parts.length < 3) {
                    continue;
                }
                add(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                        parts.length > 3 ? Integer.parseInt(parts[3]) : 0);
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot read " + path + ": " + e);
        }
    }

    public static synchronized Light add(String did, int type, int addr, int groupAddr) {
        sLoaded = true;
        Light l = new Light();
        l.did = did;
        l.type = type;
        l.addr = addr;
        l.groupAddr = groupAddr;
        sLights.add(l);
        return l;
    }

    /** No devices in range, empty log. */
    public static synchronized void clear() {
        sLoaded = true;
        sLights.clear();
        sLog.clear();
    }

    public static synchronized List<String> sentLog() {
        return new ArrayList<>(sLog);
    }

    public static synchronized Light get(int addr) {
        ensureLoaded();
        for (Light l : sLights) {
            if (addr != 0 && l.addr == addr) {
                return l;
            }
        }
        return null;
    }

    public static synchronized Light getByDid(String did) {
        ensureLoaded();
        for (Light l : sLights) {
            if (l.did.equals(did)) {
                return l;
            }
        }
        return null;
    }

    /** Devices in range not yet in a home (addr 0): gateways or the others. */
    public static synchronized List<Light> newDevicesInRange(boolean gateways) {
        ensureLoaded();
        List<Light> out = new ArrayList<>();
        for (Light l : sLights) {
            if (l.addr == 0 && GATEWAY_TYPES.contains(l.type) == gateways) {
                out.add(l);
            }
        }
        return out;
    }

    /** A found device joins the home with this short address (room 0). */
    public static synchronized void joinHome(Light l, int addr) {
        l.addr = addr;
        l.groupAddr = 0;
    }

    static synchronized void log(String target, byte[] cmd) {
        String line = target + ":" + EConvertUtils.bytes2HexStr(cmd);
        sLog.add(line);
        System.out.println("[BLE sent] " + line);
    }

    /** Lights in a home addressed by addr (0 = none). */
    static synchronized Light unicast(int addr) {
        return get(addr);
    }

    /** Lights in a home of a group: 0 = all, 253 = temp group, else room or fixed group. */
    static synchronized List<Light> group(int groupAddr) {
        ensureLoaded();
        List<Light> out = new ArrayList<>();
        for (Light l : sLights) {
            if (l.addr == 0) {
                continue;
            }
            if (groupAddr == 0 || l.groupAddr == groupAddr || l.fixedGroups.contains(groupAddr)
                    || l.tempGroups.contains(groupAddr)) {
                out.add(l);
            }
        }
        return out;
    }
}
