package com.norvidor.ble.fastcon.light.helper;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.FamilyBean;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.ui.dev.DevCtrlActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventAlert;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventDevChange;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.ELogUtils;
import com.norvidor.ble.fastcon.light.util.EPermissionUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import cn.com.broadlink.blelight.BLSBleLight;
import cn.com.broadlink.blelight.util.EConvertUtils;

/**
 * Every BLE job of the app goes through here: device and room caches, type tables, light/group/
 * scene/panel commands (sent through the BLE SDK), permission alerts.
 */
public class BLEControlHelper {
    private static final String TAG = "jyq_ble";

    /** Fixed scene ids of the whole home (room 0). */
    private static final int SCENE_ALL_ON = 1;
    private static final int SCENE_ALL_OFF = 2;

    private static final List<Integer> LIGHT_TYPES = Arrays.asList(43049, 43168, 43169, 43709, 43745, 43754, 43759, 43956, 43957);
    private static final List<Integer> PANEL_TYPES = Arrays.asList(43459, 43461, 43462, 43463, 43472, 43473, 43518);
    private static final List<Integer> SENSOR_TYPES = Arrays.asList(43505, 43516);
    private static final List<Integer> RELAY_TYPES = Arrays.asList(43462, 43463, 43474, 43525, 43680);
    private static final List<Integer> CURTAIN_TYPES = Arrays.asList(43499);
    private static final List<Integer> GATEWAY_TYPES = Arrays.asList(43530);

    /** Colours the music colour command steps through. */
    private static final int[][] MUSIC_COLORS = {{255, 0, 0}, {255, 128, 0}, {255, 255, 0}, {0, 255, 0},
            {0, 255, 255}, {0, 0, 255}, {128, 0, 255}};

    private static volatile BLEControlHelper sInstance;

    private int mMusicColorIndex = 0;

    public static BLEControlHelper getInstance() {
        if (sInstance == null) {
            synchronized (BLEControlHelper.class) {
                if (sInstance == null) {
                    sInstance = new BLEControlHelper();
                }
            }
        }
        return sInstance;
    }

    // ---- caches ----

    /** Nothing to reload: getRoomList reads the rooms fresh each time. */
    public void init() {
    }

    /** Nothing to reload: getRoomList reads the rooms fresh each time. */
    public void loadRoom(Activity activity) {
    }

    /** Rooms of the current floor, "all" (id 0) first, read fresh (rooms and floors change from many screens). */
    public List<RoomInfo> getRoomList() {
        ArrayList<RoomInfo> list = new ArrayList<>();
        StorageHelper.roomQueryByFloor(EAppUtils.getApp(), list);
        return list;
    }

    /** Any room or floor (0 = the whole home); null when not stored. */
    public RoomInfo getRoomById(int roomId) {
        return StorageHelper.roomQueryById(EAppUtils.getApp(), roomId);
    }

    /** All devices of the current home, read from storage. */
    public List<DeviceInfo> getDevList() {
        ArrayList<DeviceInfo> list = new ArrayList<>();
        StorageHelper.devQueryAll(list);
        return list;
    }

    public DeviceInfo getDevById(String did) {
        return StorageHelper.devQueryById(did);
    }

    /** A device joined the home: store it and tell the lists. */
    public void onAddSucc(DeviceInfo dev) {
        StorageHelper.devCreateOrUpdate(dev);
        EventBus.getDefault().post(new EventDevChange(dev));
    }

    /** Takes the device out of the home (BLE) and out of storage. */
    public void delDevice(DeviceInfo dev) {
        BLSBleLight.removeDevice(dev.addr);
        StorageHelper.devDelete(dev);
        EventBus.getDefault().post(new EventDevChange(dev));
    }

    // ---- type tables ----

    public static boolean isLight(int type) {
        return LIGHT_TYPES.contains(type);
    }

    public static boolean isPanel(int type) {
        return PANEL_TYPES.contains(type);
    }

    public static boolean isRelayPanel(int type) {
        return RELAY_TYPES.contains(type);
    }

    public static boolean isCurtain(int type) {
        return CURTAIN_TYPES.contains(type);
    }

    public static boolean isGateway(int type) {
        return GATEWAY_TYPES.contains(type);
    }

    /** Panels and sensors: they start scenes by key or state. */
    public static boolean isToggleDevType(int type) {
        return isPanel(type) || SENSOR_TYPES.contains(type);
    }

    /** Battery sensors sleep and have to be woken before they take a command. */
    public static boolean isNeedWakeUp(int type) {
        return SENSOR_TYPES.contains(type);
    }

    // ---- names and keys ----

    /** Kind name and the last 4 digits of the did, e.g. "Light 3F2A". */
    public static String genDefaultName(DeviceInfo dev) {
        int res;
        if (isLight(dev.type)) {
            res = R.string.ble_name_light;
        } else if (isCurtain(dev.type)) {
            res = R.string.ble_name_curtain;
        } else if (isGateway(dev.type)) {
            res = R.string.ble_name_gateway;
        } else if (isRelayPanel(dev.type) && !isPanel(dev.type)) {
            res = R.string.ble_name_relay;
        } else if (isPanel(dev.type)) {
            res = R.string.ble_name_panel;
        } else if (SENSOR_TYPES.contains(dev.type)) {
            res = R.string.ble_name_sensor;
        } else {
            res = R.string.ble_name_device;
        }
        String id = dev.did == null ? "" : dev.did.replace(":", "").toUpperCase(Locale.US);
        return EAppUtils.getString(res) + " " + (id.length() > 4 ? id.substring(id.length() - 4) : id);
    }

    /** Mesh key of the current home (the family key, hex). */
    public static byte[] getBroadcastKey() {
        FamilyBean family = StorageHelper.readCurrentFamilyGlobal();
        return family == null || TextUtils.isEmpty(family.key) ? new byte[0] : EConvertUtils.hexStr2Bytes(family.key);
    }

    /** Hands the current home's key to the BLE stack. */
    public void initPhoneKey() {
        BLSBleLight.setBroadcastKey(getBroadcastKey());
    }

    // ---- light control ----

    /** One light; the payload is made from the device's kept state for the DevCtrlActivity type. */
    public void controlLightSingle(DeviceInfo dev, int ctrlType, int throttleMs) {
        boolean pwr = dev.pwr == 1;
        String hex = null;
        byte[] bytes = null;
        switch (ctrlType) {
            case DevCtrlActivity.CTRL_TYPE_COLOR:
                bytes = colorCommand(pwr, dev.lightness, dev.r, dev.g, dev.b);
                break;
            case DevCtrlActivity.CTRL_TYPE_CW:
                hex = BLSBleLight.generateLightCommandWithState(pwr, dev.lightness, dev.w, 255 - dev.w);
                break;
            case DevCtrlActivity.CTRL_TYPE_PWR_AND_LIGHTNESS:
                hex = BLSBleLight.generateLightCommandWithState(pwr, dev.lightness);
                break;
            case DevCtrlActivity.CTRL_TYPE_PWR_ONLY:
                hex = BLSBleLight.generateLightCommandWithState(pwr);
                break;
            case DevCtrlActivity.CTRL_TYPE_RGB_PWR_ONLY:
                hex = BLSBleLight.generateComposeCommandWithState(dev.rgbPwr == 1);
                break;
            case DevCtrlActivity.CTRL_TYPE_RGB_PWR_AND_LIGHTNESS:
                hex = BLSBleLight.generateComposeCommandWithState(dev.rgbPwr == 1, dev.rgbLightness);
                break;
            case DevCtrlActivity.CTRL_TYPE_RGB_COLOR:
                hex = BLSBleLight.generateComposeCommandWithState(dev.r, dev.g, dev.b);
                break;
            case DevCtrlActivity.CTRL_TYPE_PWR_BOTH:
                hex = BLSBleLight.generateLightAllCommandWithState(pwr);
                break;
            case DevCtrlActivity.CTRL_TYPE_COLD:
                dev.w = 0;
                hex = BLSBleLight.generateLightCommandWithState(pwr, dev.lightness, 0, 255);
                break;
            case DevCtrlActivity.CTRL_TYPE_WARM:
                dev.w = 255;
                hex = BLSBleLight.generateLightCommandWithState(pwr, dev.lightness, 255, 0);
                break;
            case DevCtrlActivity.CTRL_TYPE_COLD_WARM:
                hex = BLSBleLight.generateLightCommandWithState(pwr, dev.lightness, 255, 255);
                break;
            case DevCtrlActivity.CTRL_TYPE_NI_ON:
            case DevCtrlActivity.CTRL_TYPE_NI_OFF:
                hex = BLSBleLight.generateNightLightCommandWithState(ctrlType == DevCtrlActivity.CTRL_TYPE_NI_ON);
                break;
            default:
                break;
        }
        if (hex != null) {
            bytes = EConvertUtils.hexStr2Bytes(hex);
        }
        if (bytes != null) {
            BLSBleLight.sendCommand(dev.addr, bytes, throttleMs);
        }
    }

    /** A colour payload: brightness, then B, R, G scaled to sum 0xFF (grey: both white channels). */
    public static byte[] colorCommand(boolean pwr, int lightness, int r, int g, int b) {
        byte[] bytes = new byte[6];
        bytes[0] = (byte) ((pwr ? 0x80 : 0) | (lightness & 0x7F));
        if (r == g && g == b) {
            bytes[4] = 0x7F;
            bytes[5] = 0x7F;
        } else {
            float k = 0xFF / (float) (r + g + b);
            bytes[1] = (byte) (b * k);
            bytes[2] = (byte) (r * k);
            bytes[3] = (byte) (g * k);
        }
        return bytes;
    }

    /** One light on or off. */
    public void controlLightSingle(DeviceInfo dev, boolean on) {
        BLSBleLight.sendCommand(dev.addr, EConvertUtils.hexStr2Bytes(BLSBleLight.generateLightCommandWithState(on)), 0);
    }

    /** The same payload to each light of the list. */
    public void controlLightBatch(List<DeviceInfo> devs, byte[] cmd, int throttleMs) {
        for (DeviceInfo dev : devs) {
            BLSBleLight.sendCommand(dev.addr, cmd, throttleMs);
        }
    }

    /** A payload to a room, fixed group or temp group (also through the gateway when remote is on). */
    public void controlLightGroupWithRemote(int groupId, byte[] cmd, int throttleMs) {
        BLSBleLight.sendGroupCommand(groupId, 0, cmd, throttleMs);
    }

    public void controlLightGroup(int groupId, byte[] cmd, int throttleMs) {
        BLSBleLight.sendGroupCommand(groupId, 0, cmd, throttleMs);
    }

    /** A payload to the devices of one type in a room (Flutter panels). */
    public void controlLightGroup(int roomId, int devType, byte[] cmd) {
        BLSBleLight.sendGroupCommand(roomId, devType, cmd, 0);
    }

    public void controlLightGroupPwr(int groupId, boolean on) {
        BLSBleLight.sendGroupCommand(groupId, 0, EConvertUtils.hexStr2Bytes(BLSBleLight.generateLightCommandWithState(on)), 0);
    }

    /** A 9-byte music frame to a room or group. */
    public void controlLightMusic(int groupId, byte[] cmd, int throttleMs) {
        BLSBleLight.sendGroupCommand(groupId, 0, cmd, throttleMs);
    }

    /**
     * Colour payload for music: colour {@code index} of the palette, or with {@code next} the one
     * after the last used. Lightness is kept.
     */
    public byte[] getMusicColorCmd(int index, boolean next) {
        if (next) {
            mMusicColorIndex = (mMusicColorIndex + 1) % MUSIC_COLORS.length;
        } else {
            mMusicColorIndex = Math.abs(index) % MUSIC_COLORS.length;
        }
        int[] c = MUSIC_COLORS[mMusicColorIndex];
        return new byte[]{(byte) 0x80, (byte) c[2], (byte) c[0], (byte) c[1], 0, 0};
    }

    /** Any payload to one device (curtain, relay, Flutter panels). */
    public boolean controlDevSingle(int addr, byte[] cmd) {
        return BLSBleLight.sendCommand(addr, cmd, 0);
    }

    /** Moves a device into a room group; the device confirms with a heartbeat. */
    public boolean controlSetGroupAddr(int addr, int roomId) {
        ELogUtils.d(TAG, "controlSetGroupAddr " + addr + " -> " + roomId);
        return BLSBleLight.setGroupAddr(addr, roomId);
    }

    // ---- scenes ----

    /** Runs a scene: a light scene sends its command to its room, others are run by the devices. */
    public static void exeScene(RoomSceneInfo scene) {
        if (scene == null) {
            return;
        }
        if (scene.type == 0) {
            if (!TextUtils.isEmpty(scene.command) && !"00".equals(scene.command)) {
                BLSBleLight.sendGroupCommand(scene.roomId, 0, EConvertUtils.hexStr2Bytes(scene.command), 0);
            }
        } else if (scene.sceneId == SCENE_ALL_ON || scene.sceneId == SCENE_ALL_OFF) {
            getInstance().controlLightGroupPwr(0, scene.sceneId == SCENE_ALL_ON);
        } else {
            BLSBleLight.sceneExecute(scene.sceneId);
        }
    }

    /** Stores a scene on a device (addr 0 = all); an empty param stores its current state. */
    public boolean controlCreateOrUpdateScene2DevOrPanel(int addr, int sceneId, byte[] param) {
        return BLSBleLight.sceneWrite(addr, sceneId, param);
    }

    public boolean controlDeleteScene2DevOrPanel(int addr, int sceneId) {
        return BLSBleLight.sceneDelete(addr, sceneId);
    }

    /** The device is left out of the scene. */
    public boolean panelSceneExceptWithShortAddr(int addr, int sceneId) {
        return BLSBleLight.sceneExcept(addr, sceneId);
    }

    /** A light-scene command on a panel key. */
    public boolean controlUpdateSceneCmd2Panel(int addr, int key, byte[] cmd) {
        return BLSBleLight.panelKeyWrite(addr, key, cmd);
    }

    public boolean resetSceneCmd2Panel(int addr, int key) {
        return BLSBleLight.panelKeyReset(addr, key);
    }

    public boolean controlDeleteScene2PanelBtn(int addr, int sceneId, int key) {
        return BLSBleLight.panelKeyUnbind(addr, sceneId, key);
    }

    /** Text for a light payload, e.g. "Brightness 50%, 4700K"; "" when nothing is set. */
    public static String parseDesc(int devType, String command) {
        byte[] cmd = EConvertUtils.hexStr2Bytes(command);
        if (cmd.length == 0 || "00".equals(command)) {
            return "";
        }
        if ((cmd[0] & 0x80) == 0) {
            return EAppUtils.getString(R.string.ble_desc_off);
        }
        int lightness = cmd[0] & 0x7F;
        String desc = lightness == 0 ? EAppUtils.getString(R.string.ble_desc_on)
                : EAppUtils.getString(R.string.ble_desc_lightness, Math.max(1, Math.round(lightness * 100f / 127)));
        if (cmd.length >= 6 && (cmd[1] | cmd[2] | cmd[3]) != 0) {
            desc += ", " + EAppUtils.getString(R.string.ble_desc_color);
        } else if (cmd.length >= 6 && isLight(devType) && (cmd[4] != cmd[5])) {
            // W is the warm channel: 255 = 2700 K, 0 = 6500 K.
            int warm = cmd[4] & 0xFF;
            desc += ", " + (int) Math.ceil(27 + (255 - warm) / 255f * 38) * 100 + "K";
        }
        return desc;
    }

    // ---- permissions and alerts ----

    /** True when location may be used for BLE; otherwise asks for it and shows the alert. */
    public boolean checkLocationPerm() {
        if (!EPermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            EPermissionUtils.permission("android.permission-group.LOCATION").callback(new EPermissionUtils.SimpleCallback() {
                @Override
                public void onGranted() {
                    showPermAlert(R.string.alert_perm_location, getPermSettingIntent(), false);
                }

                @Override
                public void onDenied() {
                    showPermAlert(R.string.alert_perm_location, getPermSettingIntent(), true);
                }
            }).request();
            return false;
        }
        boolean enable = isLocServiceEnable(EAppUtils.getApp());
        EventBus.getDefault().post(new EventAlert(R.string.alert_location_disabled,
                EAppUtils.getString(R.string.alert_location_disabled), !enable));
        return enable;
    }

    /** True when Bluetooth is on; otherwise asks to turn it on and shows the alert. */
    public boolean checkBluetoothEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean enable = adapter != null && adapter.isEnabled();
        EventBus.getDefault().post(new EventAlert(R.string.alert_ble_close_title,
                EAppUtils.getString(R.string.alert_ble_close_title), !enable));
        Activity top = EAppUtils.getTopActivity();
        if (!enable && adapter != null && top != null) {
            try {
                top.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            } catch (Exception e) {
                ELogUtils.w(TAG, "cannot ask for Bluetooth: " + e);
            }
        }
        return enable;
    }

    public boolean isLocServiceEnable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return lm.isLocationEnabled();
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void showPermAlertAudio(boolean show) {
        showPermAlert(R.string.alert_perm_mic, getPermSettingIntent(), show);
    }

    /**
     * Shows (or clears) the alert bar for a missing permission; when shown, also offers the
     * settings page in a dialog.
     */
    public void showPermAlert(int strRes, final Intent settingIntent, boolean show) {
        EventBus.getDefault().post(new EventAlert(strRes, EAppUtils.getString(strRes), show));
        final Activity top = EAppUtils.getTopActivity();
        if (show && settingIntent != null && top != null) {
            top.runOnUiThread(() -> EAlertUtils.showSimpleCancelDialog(EAppUtils.getString(strRes),
                    (dialog, which) -> top.startActivity(settingIntent)));
        }
    }

    /** This app's page in the system settings. */
    public Intent getPermSettingIntent() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", EAppUtils.getApp().getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** The device did not answer: operation failed. */
    public void showOprFailAlert(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        EAlertUtils.showSimpleDialog(activity.getString(R.string.ble_opr_fail), null);
    }
}
