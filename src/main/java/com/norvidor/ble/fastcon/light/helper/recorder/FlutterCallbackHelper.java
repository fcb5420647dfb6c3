package com.norvidor.ble.fastcon.light.helper.recorder;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.com.broadlink.blelight.BLSBleLight;
import cn.com.broadlink.blelight.interfaces.OnDevHeartBeatCallback;
import cn.com.broadlink.blelight.util.EConvertUtils;

import com.alibaba.fastjson.JSONObject;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.DeviceSceneInfo;
import com.norvidor.ble.fastcon.light.db.data.FixedGroupInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.FlutterHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.helper.VoiceSkillHelper;
import com.norvidor.ble.fastcon.light.util.EAppUtils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;

/**
 * Flutter panel calls that write to a device over BLE: each is sent up to 3 times and counts once
 * the device's heartbeat reports its address and room, then the local data are updated. Replies go
 * through the Result on the main thread, in FlutterHelper's {"state","msg"} form.
 * <p>
 * Panel key bindings are stored as DeviceSceneInfo rows (did, key) whose id FlutterHelper decodes:
 * a room scene keeps its scene id (byte1 0); a group is [byte2 fixedId or roomId, byte1 key+1,
 * byte0 0] with the fixed id in command; a device is [byte1 key+1, byte0 1] with its did in command.
 */
public class FlutterCallbackHelper {
    private static final FlutterCallbackHelper sInstance = new FlutterCallbackHelper();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mConfirmed;

    private interface Sender {
        boolean send();
    }

    private interface Job {
        /** Runs on a worker thread; returns the reply text. */
        String run();
    }

    public static FlutterCallbackHelper getInstance() {
        return sInstance;
    }

    /** {did, roomId}: moves the device to the room. */
    public void modifyDeviceRoom(MethodChannel.Result result, MethodCall call) {
        int roomId = FlutterHelper.getIntArg(call, "roomId");
        DeviceInfo dev = findDev(result, call, "did");
        if (dev == null) {
            return;
        }
        if (StorageHelper.roomQueryById(null, roomId) == null) {
            result.success(error(FlutterHelper.ERR_FLUTTER_PARAM_INVALID, R.string.flutter_error_param_invalid));
            return;
        }
        dev.roomId = roomId;
        runAsync(result, () -> {
            if (!sendConfirmed(dev, () -> BLEControlHelper.getInstance().controlSetGroupAddr(dev.addr, roomId))) {
                return error(FlutterHelper.ERR_OPT_FAIL, R.string.common_exe_fail);
            }
            StorageHelper.deleteDevSceneByDidAndRoom(dev);
            if (!StorageHelper.devUpdate(dev)) {
                return error(FlutterHelper.ERR_OPT_FAIL, R.string.common_exe_fail);
            }
            updateCurrentDev(dev);
            return FlutterHelper.genSuccessResultJS(null);
        });
    }

    /** {did, key, devDid}: the panel key controls the device devDid. */
    public void bindMetaPad2Dev(MethodChannel.Result result, MethodCall call) {
        int key = FlutterHelper.getIntArg(call, "key");
        DeviceInfo panel = findDev(result, call, "did");
        if (panel == null || checkKey(result, key)) {
            return;
        }
        DeviceInfo target = findDev(result, call, "devDid");
        if (target == null) {
            return;
        }
        int bindId = ((key + 1) << 8) | 0x01;
        byte[] data = {(byte) key, (byte) target.addr, (byte) (target.addr >> 8)};
        bindKey(result, panel, key, bindId, target.did, data);
    }

    /** {did, key, fixedId} or {did, key, roomId}: the panel key controls a fixed group or a room. */
    public void bindMetaPad2Group(MethodChannel.Result result, MethodCall call) {
        int key = FlutterHelper.getIntArg(call, "key");
        int fixedId = FlutterHelper.getIntArg(call, "fixedId");
        int roomId = FlutterHelper.getIntArg(call, "roomId");
        DeviceInfo panel = findDev(result, call, "did");
        if (panel == null || checkKey(result, key)) {
            return;
        }
        FixedGroupInfo group = fixedId >= 0 ? StorageHelper.groupQueryById(fixedId) : null;
        if (group == null && (fixedId >= 0 || StorageHelper.roomQueryById(null, roomId) == null)) {
            result.success(error(FlutterHelper.ERR_FLUTTER_PARAM_INVALID, R.string.flutter_error_param_invalid));
            return;
        }
        int target = group != null ? group.fixedId : roomId;
        int bindId = ((target & 0xFF) << 16) | ((key + 1) << 8);
        byte[] data = {(byte) key, (byte) target, (byte) (group != null ? 1 : 0)};
        bindKey(result, panel, key, bindId, group != null ? String.valueOf(group.fixedId) : null, data);
    }

    /** {did, key, sceneId}: the panel key runs the scene. */
    public void bindSceneIdToPanelButton(MethodChannel.Result result, MethodCall call) {
        int key = FlutterHelper.getIntArg(call, "key");
        RoomSceneInfo scene = findScene(FlutterHelper.getIntArg(call, "sceneId"));
        DeviceInfo panel = findDev(result, call, "did");
        if (panel == null || checkKey(result, key)) {
            return;
        }
        if (scene == null) {
            result.success(error(FlutterHelper.ERR_FLUTTER_PARAM_INVALID, R.string.flutter_error_param_invalid));
            return;
        }
        runAsync(result, () -> {
            boolean ok = sendConfirmed(panel, () -> {
                if (scene.type == 0) {
                    return BLEControlHelper.getInstance().controlUpdateSceneCmd2Panel(panel.addr, key, EConvertUtils.hexStr2Bytes(scene.command));
                } else if (panel.type == DeviceInfo.TYPE_SUPER_PANEL) {
                    return BLSBleLight.supperPanelBindWithAddr(panel.addr, key, scene.sceneId);
                }
                return BLEControlHelper.getInstance().controlCreateOrUpdateScene2DevOrPanel(panel.addr, scene.sceneId, new byte[]{(byte) key});
            });
            return ok ? saveKey(panel, key, scene.sceneId, null) : error(FlutterHelper.ERR_OPT_FAIL, R.string.common_exe_fail);
        });
    }

    /** {did, key}: clears what the panel key is bound to. */
    public void unbindSceneIdToPanelButton(MethodChannel.Result result, MethodCall call) {
        int key = FlutterHelper.getIntArg(call, "key");
        DeviceInfo panel = findDev(result, call, "did");
        if (panel == null || checkKey(result, key)) {
            return;
        }
        DeviceSceneInfo bound = StorageHelper.queryForDidAndNum(panel.did, key);
        if (bound == null) {
            result.success(FlutterHelper.genSuccessResultJS(null));
            return;
        }
        RoomSceneInfo scene = findScene(bound.sceneId);
        runAsync(result, () -> {
            boolean ok = sendConfirmed(panel, () -> scene == null || scene.type == 0
                    ? BLEControlHelper.getInstance().resetSceneCmd2Panel(panel.addr, key)
                    : BLEControlHelper.getInstance().controlDeleteScene2PanelBtn(panel.addr, scene.sceneId, key));
            if (!ok) {
                return error(FlutterHelper.ERR_OPT_FAIL, R.string.common_exe_fail);
            }
            StorageHelper.deleteDevSceneById(bound.rowId);
            return FlutterHelper.genSuccessResultJS(null);
        });
    }

    /** {did}: the code that links the gateway's home with the cloud voice services. */
    public void genGatewayCloudCode(MethodChannel.Result result, MethodCall call) {
        DeviceInfo gateway = findDev(result, call, "did");
        if (gateway == null) {
            return;
        }
        if (!BLEControlHelper.isGateway(gateway.type)) {
            result.success(error(FlutterHelper.ERR_FLUTTER_PARAM_INVALID, R.string.flutter_error_param_invalid));
            return;
        }
        JSONObject reply = new JSONObject();
        reply.put("did", gateway.did);
        reply.put("code", VoiceSkillHelper.genCode());
        result.success(FlutterHelper.genSuccessResultJS(reply));
    }

    /** {did, sceneId, command(hex)}: the device stores its part of the scene. */
    public void bindSceneIdToDevice(MethodChannel.Result result, MethodCall call) {
        String command = FlutterHelper.getStrArg(call, "command");
        RoomSceneInfo scene = findScene(FlutterHelper.getIntArg(call, "sceneId"));
        DeviceInfo dev = findDev(result, call, "did");
        if (dev == null) {
            return;
        }
        if (scene == null || TextUtils.isEmpty(command)) {
            result.success(error(FlutterHelper.ERR_FLUTTER_PARAM_INVALID, R.string.flutter_error_param_invalid));
            return;
        }
        runAsync(result, () -> {
            boolean ok = sendConfirmed(dev, () -> BLEControlHelper.getInstance()
                    .controlCreateOrUpdateScene2DevOrPanel(dev.addr, scene.sceneId, EConvertUtils.hexStr2Bytes(command)));
            if (!ok) {
                return error(FlutterHelper.ERR_OPT_FAIL, R.string.common_exe_fail);
            }
            StorageHelper.createOrUpdateDevScene(new DeviceSceneInfo(scene.sceneId, dev.did, command, -1));
            return FlutterHelper.genSuccessResultJS(null);
        });
    }

    private void bindKey(MethodChannel.Result result, DeviceInfo panel, int key, int bindId, String command, byte[] data) {
        runAsync(result, () -> sendConfirmed(panel, () -> BLEControlHelper.getInstance()
                .controlCreateOrUpdateScene2DevOrPanel(panel.addr, bindId, data))
                ? saveKey(panel, key, bindId, command) : error(FlutterHelper.ERR_OPT_FAIL, R.string.common_exe_fail));
    }

    /** One row per panel key: an earlier binding of the key is replaced. */
    private String saveKey(DeviceInfo panel, int key, int sceneId, String command) {
        DeviceSceneInfo row = StorageHelper.queryForDidAndNum(panel.did, key);
        if (row == null) {
            row = new DeviceSceneInfo(sceneId, panel.did, command, key);
        } else {
            row.sceneId = sceneId;
            row.command = command;
        }
        StorageHelper.createOrUpdateDevScene(row);
        return FlutterHelper.genSuccessResultJS(null);
    }

    /** Replies "param invalid" or "no device" itself and returns null when there is no device. */
    private DeviceInfo findDev(MethodChannel.Result result, MethodCall call, String argKey) {
        String did = FlutterHelper.getStrArg(call, argKey);
        if (TextUtils.isEmpty(did)) {
            result.success(error(FlutterHelper.ERR_FLUTTER_PARAM_INVALID, R.string.flutter_error_param_invalid));
            return null;
        }
        DeviceInfo dev = StorageHelper.devQueryById(did);
        if (dev == null) {
            result.success(error(FlutterHelper.ERR_NO_DEV_FOUND, R.string.flutter_error_dev_not_found));
        }
        return dev;
    }

    /** True (after replying) when the key index is missing. */
    private boolean checkKey(MethodChannel.Result result, int key) {
        if (key < 0 || key > 0xFE) {
            result.success(error(FlutterHelper.ERR_FLUTTER_PARAM_INVALID, R.string.flutter_error_param_invalid));
            return true;
        }
        return false;
    }

    private RoomSceneInfo findScene(int sceneId) {
        ArrayList<RoomSceneInfo> scenes = new ArrayList<>();
        StorageHelper.queryRoomSceneAll(scenes);
        for (RoomSceneInfo scene : scenes) {
            if (scene.sceneId == sceneId) {
                return scene;
            }
        }
        return null;
    }

    private void updateCurrentDev(DeviceInfo dev) {
        DeviceInfo current = FlutterHelper.getCurrentDev();
        if (current != null && dev.did.equalsIgnoreCase(current.did)) {
            FlutterHelper.setCurrentDev(dev);
        }
    }

    private static String error(int state, int msgRes) {
        return FlutterHelper.genResultJS(state, EAppUtils.getString(msgRes)).toJSONString();
    }

    private void runAsync(MethodChannel.Result result, Job job) {
        new Thread(() -> {
            String reply = job.run();
            mMainHandler.post(() -> result.success(reply));
        }).start();
    }

    /**
     * Sends up to 3 times, each followed by 9 polls 100 ms apart, until a heartbeat from the device
     * reports its address and room (as the native scene and room screens wait).
     */
    private synchronized boolean sendConfirmed(DeviceInfo dev, Sender sender) {
        mConfirmed = false;
        BLSBleLight.setOnHeartBeatCallback(new OnDevHeartBeatCallback() {
            @Override
            public void onCallback(int addr, int roomId, String msg) {
                if (addr == dev.addr && roomId == dev.roomId) {
                    mConfirmed = true;
                }
            }
        });
        try {
            if (!BLSBleLight.startBleReceiveService()) {
                return false;
            }
            for (int i = 0; i < 3; i++) {
                if (!sender.send()) {
                    return false;
                }
                for (int j = 0; j < 9; j++) {
                    Thread.sleep(100);
                    if (mConfirmed) {
                        return true;
                    }
                }
            }
            return false;
        } catch (InterruptedException e) {
            return false;
        } finally {
            BLSBleLight.setOnHeartBeatCallback(null);
            BLSBleLight.stopBleReceiveServiceDelay();
        }
    }
}
