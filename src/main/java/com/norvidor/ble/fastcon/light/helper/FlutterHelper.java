/*
 * Bridges native device data and BLE controls to Flutter screens that run on cached engines.
 * gotoFlutterActivity or gotoSceneFlutterActivity stores the chosen device in a shared static
 * field and derives a route name from its type. doGotoFlutterActivity then creates or reuses the
 * cached engine for that route, installs a method channel handler that dispatches Dart calls by
 * method name, sends the route to Dart, and launches a FlutterActivity on that engine. Handlers
 * read arguments from a JSON string in the first element of the call's argument list, query or
 * update storage or send BLE commands, and answer through success with a JSON status. init must
 * run before any navigation because it creates the engine group.
 */
package com.norvidor.ble.fastcon.light.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import cn.com.broadlink.blelight.util.EConvertUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.DevExtendInfoBean;
import com.norvidor.ble.fastcon.light.bean.OtaVersionBean;
import com.norvidor.ble.fastcon.light.bean.SimpleCallback;
import com.norvidor.ble.fastcon.light.bean.VGroupBean;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.DeviceSceneInfo;
import com.norvidor.ble.fastcon.light.db.data.FixedGroupInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.helper.recorder.FlutterCallbackHelper;
import com.norvidor.ble.fastcon.light.ui.MainActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventGatewayDelete;
import com.norvidor.ble.fastcon.light.ui.group.GroupDetailActivity;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.ELogUtils;

import io.flutter.FlutterInjector;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.FlutterEngineGroup;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FlutterHelper {
    /**
     * Error codes sent in the "state" field of replies built by genResultJS, where
     * genSuccessResultJS uses 0 for success.
     */
    public static  final int ERR_FLUTTER_PARAM_INVALID = -6000;
    public static  final int ERR_NO_DEV_FOUND           = -6001;
    public static  final int ERR_NO_SCENE_FOUND         = -6002;
    public static  final int ERR_OPT_FAIL               = -6003;
    /**
     * Channel name that the Dart side must also use, because replies and calls are matched by this
     * exact string.
     */
    private static final String METHOD_CHANNEL_NATIVE = "com.norvidor.flutterPanel/device";

    /**
     * Device whose panel is open. getDeviceInfo falls back to it when no did is given, and
     * getSceneListInRoom filters by its room. Edit handlers replace it after saving so that later
     * reads see the new name or extend info.
     */
    private static DeviceInfo sCurrentDev;
    /**
     * Created in init; doGotoFlutterActivity needs it non-null the first time a route is opened.
     */
    public static FlutterEngineGroup sEngineGroup;

    public static void init(Application application) {
        // Engines created from one FlutterEngineGroup share resources, so each device type can get
        // its own engine without the full cost of a separate engine.
        sEngineGroup = new FlutterEngineGroup(application);

        EventBus.getDefault().register(application);
    }

    /**
     * Stores the device before building the route so that getRouterName reads this device's type;
     * a device of type 5 opens route "device_5".
     */
    public static void gotoFlutterActivity(Activity activity, DeviceInfo dev) {
        sCurrentDev = dev;

        doGotoFlutterActivity(activity, getRouterName());
    }

    /**
     * Same flow as gotoFlutterActivity, but the route is prefixed "scene_", so type 5 opens
     * "scene_5" on its own cached engine.
     */
    public static void gotoSceneFlutterActivity(Activity activity, DeviceInfo dev) {
        sCurrentDev = dev;

        doGotoFlutterActivity(activity, getSceneRouterName());
    }

    private static void doGotoFlutterActivity(Activity activity, String routerName) {
        // One engine is cached per route name, so a second visit to a device of the same type
        // reuses the engine that is already running.
        if(!FlutterEngineCache.getInstance().contains(routerName)) {
            DartExecutor.DartEntrypoint dartEntrypoint = new DartExecutor.DartEntrypoint(FlutterInjector.instance().flutterLoader().findAppBundlePath(), routerName);
            FlutterEngine engine = sEngineGroup.createAndRunEngine(EAppUtils.getApp(), dartEntrypoint);

            FlutterEngineCache.getInstance().put(routerName, engine);

            // initEngine runs on both the new and the cached path, so every navigation installs a
            // fresh handler and sends the route to Dart again.
            initEngine(routerName, engine);
        } else {
            FlutterEngine engine = FlutterEngineCache.getInstance().get(routerName);
            if(engine != null) {
                initEngine(routerName, engine);
            }
        }

        // withCachedEngine only looks the engine up by id, so the put into FlutterEngineCache
        // above must happen before this launch.
        activity.startActivity(FlutterActivity.withCachedEngine(routerName).build(activity));
    }

    private static void initEngine(String routerName, FlutterEngine engine) {
        // A new MethodChannel with the same messenger and name replaces any handler set on an
        // earlier visit, so only one handler is active per engine.
        MethodChannel methodChannel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), METHOD_CHANNEL_NATIVE);

        initMethodChannel(methodChannel);

        // The route name is sent as the method name with an empty argument; whatever Dart replies
        // is only logged.
        methodChannel.invokeMethod(routerName, "", new MethodChannel.Result() {
            @Override
            public void success(Object o) {
                ELogUtils.d("jyq_flutter", String.valueOf(o));
            }

            @Override
            public void error(String s, String s1, Object o) {
                ELogUtils.w("jyq_flutter", s1);
            }

            @Override
            public void notImplemented() {
                ELogUtils.e("jyq_flutter", "notImplemented");
            }
        });
    }

    private static String getRouterName() {
        // Formats the type in decimal and needs sCurrentDev set beforehand; with it null this
        // throws a NullPointerException.
        return String.format("device_%d", sCurrentDev.type);
    }

    private static String getSceneRouterName() {
        return String.format("scene_%d", sCurrentDev.type);
    }

    private static void initMethodChannel(MethodChannel methodChannel) {
        // Every branch, including the default one, answers through result.success. Failures are
        // reported as a nonzero "state" inside the payload, never through result.error.
        methodChannel.setMethodCallHandler((call, result) -> {
            ELogUtils.d("jyq_flutter", "MethodChannel-->" + call.method);

            switch (call.method) {
                case "getHomeInfo": getHomeInfo(result); break;
                case "getDeviceInfo": getDeviceInfo(result, call); break;
                case "modifyDeviceName": modifyDeviceName(result, call); break;
                // Calls that go to the FlutterCallbackHelper singleton receive the same result and
                // call, so that helper is responsible for answering them.
                case "modifyDeviceRoom": FlutterCallbackHelper.getInstance().modifyDeviceRoom(result, call); break;
                case "removeDevice": removeDevice(result, call); break;
                case "modifyPanelKeyName": modifyPanelKeyName(result, call); break;
                case "modifyCurtainLimit": modifyCurtainLimit(result, call); break;
                case "deviceControl": deviceControl(result, call); break;
                case "roomControl": roomControl(result, call); break;
                case "getSceneListInRoom": getSceneListInRoom(result, call); break;
                case "getDeviceListInRoom": getDeviceListInRoom(result, call); break;
                case "getDeviceGroupListInRoom": getDeviceGroupListInRoom(result, call); break;
                case "backToNative": backToNative(result, call); break;
                case "nativeNavigation": nativeNavigation(result, call); break;
                case "queryDeviceFirmwareVersion": queryDeviceFirmwareVersion(result, call); break;
                case "updateDeviceFirmwareVersion": updateDeviceFirmwareVersion(result, call); break;

                case "bindDeviceIdToPannelButton": FlutterCallbackHelper.getInstance().bindMetaPad2Dev(result, call); break;
                case "bindGroupIdToPannelButton": FlutterCallbackHelper.getInstance().bindMetaPad2Group(result, call); break;
                case "bindSceneIdToPannelButton": FlutterCallbackHelper.getInstance().bindSceneIdToPanelButton(result, call); break;
                case "unbindSceneIdToPannelButton": FlutterCallbackHelper.getInstance().unbindSceneIdToPanelButton(result, call); break;
                case "queryDeviceCloudAuthCode": FlutterCallbackHelper.getInstance().genGatewayCloudCode(result, call); break;

                case "bindSceneIdToDevice": FlutterCallbackHelper.getInstance().bindSceneIdToDevice(result, call); break;

                default:
                    // Unknown methods are answered with plain text that has no "state" field, not
                    // with a JSON object.
                    result.success("Can not find method: " + call.method);
                    break;
            }
        });
    }

    public static DeviceInfo getCurrentDev() {
        return sCurrentDev;
    }

    public static void setCurrentDev(DeviceInfo currentDev) {
        sCurrentDev = currentDev;
    }

    /**
     * Builds an error object with "state" and "msg". Most callers serialize it with toJSONString
     * before replying.
     */
    public static JSONObject genResultJS(int result, String msg) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("state", result);
        jsonObject.put("msg", msg);
        return jsonObject;
    }

    /**
     * Adds the status fields to the caller's object, so the payload and the status travel
     * together; {"devs":[...]} becomes {"devs":[...],"state":0,"msg":"success"}. With null, only
     * the status is sent.
     */
    public static String genSuccessResultJS(JSONObject jsonObject) {
        if(null == jsonObject) {
            jsonObject = new JSONObject();
        }

        jsonObject.put("state", 0);
        jsonObject.put("msg", "success");

        return jsonObject.toJSONString();
    }

    /**
     * Each getter parses the first argument again, so a handler that reads three keys parses the
     * same string three times. A missing key gives "".
     */
    public static String getStrArg(MethodCall call, String key) {
        JSONObject jsonObject = JSON.parseObject((String)((ArrayList)call.arguments).get(0));
        if(jsonObject.containsKey(key)) {
            return jsonObject.getString(key);
        }

        return "";
    }

    /**
     * The value's text is parsed again as an object; a missing key gives an empty object instead
     * of null.
     */
    public static JSONObject getJSONArg(MethodCall call, String key) {
        JSONObject jsonObject = JSON.parseObject((String)((ArrayList)call.arguments).get(0));
        if(jsonObject.containsKey(key)) {
            return JSON.parseObject(jsonObject.getString(key));
        }

        return new JSONObject();
    }

    /**
     * A missing key gives -1, which getSceneListInRoom reads as "all rooms" and the other handlers
     * pass on unchanged.
     */
    public static int getIntArg(MethodCall call, String key) {
        JSONObject jsonObject = JSON.parseObject((String)((ArrayList)call.arguments).get(0));
        if(jsonObject.containsKey(key)) {
            return jsonObject.getIntValue(key);
        }

        return -1;
    }

    /**
     * A missing key gives false, so an omitted flag counts as off.
     */
    public static boolean getBooleanArg(MethodCall call, String key) {
        JSONObject jsonObject = JSON.parseObject((String)((ArrayList)call.arguments).get(0));
        if(jsonObject.containsKey(key)) {
            return jsonObject.getBoolean(key);
        }

        return false;
    }

    /**
     * An empty did serializes the current device; a given did must exist in storage, otherwise the
     * reply is ERR_NO_DEV_FOUND.
     */
    private static void getDeviceInfo(MethodChannel.Result result, MethodCall call) {
        String did = getStrArg(call, "did");
        JSONObject ret = null;
        if(TextUtils.isEmpty(did)) {
            ret = dev2JsonObj(sCurrentDev);
        } else {
            DeviceInfo dev = StorageHelper.devQueryById(did);
            if(null == dev) {
                result.success(genResultJS(ERR_NO_DEV_FOUND, EAppUtils.getString(R.string.flutter_error_dev_not_found)).toJSONString());
                return;
            }

            ret = dev2JsonObj(dev);
        }

        result.success(genSuccessResultJS(ret));
    }

    /**
     * Serializes the device's basic fields, its binding capacities and a "scenes" array with one
     * entry per stored binding of this did. Each entry gets a readable name and, where the
     * target's room is known, a roomId.
     */
    private static JSONObject dev2JsonObj(DeviceInfo dev) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("did", dev.did);
        jsonObject.put("name", dev.name);
        jsonObject.put("version", dev.version);
        jsonObject.put("type", dev.type);
        jsonObject.put("addr", dev.addr);
        jsonObject.put("roomId", dev.roomId);
        jsonObject.put("mac", EAppUtils.did2Mac(dev.did));
        jsonObject.put("extendInfo", dev.extendInfo);

        // The "bind" capacities are only added for a device with a non-empty did.
        if(!TextUtils.isEmpty(dev.did)) {
            JSONObject bindObj = new JSONObject();
            bindObj.put("scene", dev.metaPadSupportSceneCnt());
            bindObj.put("light", dev.metaPadSupportLightCnt());
            bindObj.put("curtain", dev.metaPadSupportCurtainCnt());

            jsonObject.put("bind", bindObj);
        }

        ArrayList<DeviceSceneInfo> devSceneList = new ArrayList<>();
        StorageHelper.queryDevScene(dev.did, devSceneList);

        ArrayList<RoomSceneInfo> roomSceneInfoList = new ArrayList<>();
        // All room scenes are loaded once before the loop, so scene-type entries are matched with
        // getBySceneId in memory instead of one query each.
        StorageHelper.queryRoomSceneAll(roomSceneInfoList);

        JSONArray jsonArray = new JSONArray();
        for(DeviceSceneInfo devSceneInfo: devSceneList) {
            JSONObject devSceneObj = new JSONObject();
            // Splits the three low bytes of sceneId to choose the kind of target. For 0x000012,
            // byte1 is 0, so it is a scene. For 0x030500, byte0 is 0 and byte1 is 5, so it is a
            // group in room or fixed group 3. For 0x000102, both bytes are nonzero, so it is a
            // device.
            int byte0 = devSceneInfo.sceneId & 0xFF;
            int byte1 = (devSceneInfo.sceneId & 0xFF00) >> 8;
            int byte2 = (devSceneInfo.sceneId & 0xFF0000) >> 16;
            // This test comes first, so a value with both byte0 and byte1 zero is still treated as
            // a scene.
            if(0 == byte1) {            //场景类型
                RoomSceneInfo roomSceneInfo = getBySceneId(roomSceneInfoList, devSceneInfo.sceneId);
                if(null != roomSceneInfo) {
                    RoomInfo roomInfo = StorageHelper.roomQueryById(null, roomSceneInfo.roomId);
                    if(null != roomInfo) {
                        // With its room found, the name becomes "scene | room" and roomId is
                        // added. Without the room, only the bare name is set. With no matching
                        // scene, the entry gets no name at all.
                        devSceneObj.put("name", String.format("%s | %s", roomSceneInfo.name, roomInfo.getName()));
                        devSceneObj.put("roomId", roomSceneInfo.roomId);
                    } else {
                        devSceneObj.put("name", roomSceneInfo.name);
                    }
                }
            } else if(0 == byte0) {     //分组类型
                if(NewFixedGroupHelper.isFixGroup(byte2)) {    //固定分组
                    try {
                        // In this branch command holds the group id as decimal text. A non-numeric
                        // command throws, the exception is caught below, and the entry is still
                        // added, only without a name.
                        FixedGroupInfo groupInfo = StorageHelper.groupQueryById(Integer.parseInt(devSceneInfo.command));
                        if(null != groupInfo) {
                            RoomInfo roomInfo = StorageHelper.roomQueryById(null, groupInfo.roomId);
                            if(null != roomInfo) {
                                devSceneObj.put("name", String.format("%s | %s", groupInfo.name, roomInfo.getName()));
                                devSceneObj.put("roomId", groupInfo.roomId);
                            } else {
                                devSceneObj.put("name", groupInfo.name);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {                    //按房间分组
                    // For non-fixed groups, byte2 itself is used as the room id and the entry is
                    // named after that room.
                    RoomInfo roomInfo = StorageHelper.roomQueryById(null, byte2);
                    if(null != roomInfo) {
                        devSceneObj.put("name", roomInfo.getName());
                    }
                }
            } else {                    //按设备分组
                // In the device branch, command holds the target device's did.
                DeviceInfo devInfo = StorageHelper.devQueryById(devSceneInfo.command);
                if(null != devInfo) {
                    RoomInfo roomInfo = StorageHelper.roomQueryById(null, devInfo.roomId);
                    if(null != roomInfo) {
                        devSceneObj.put("name", String.format("%s | %s", devInfo.name, roomInfo.getName()));
                        devSceneObj.put("roomId", devInfo.roomId);
                    } else {
                        devSceneObj.put("name", devInfo.name);
                    }
                }
            }

            // These fields are written on every branch, so each binding appears even if no name
            // was resolved. A null command becomes "".
            devSceneObj.put("sceneId", devSceneInfo.sceneId);
            devSceneObj.put("key", devSceneInfo.key);
            devSceneObj.put("command", devSceneInfo.command == null ? "" : devSceneInfo.command);

            jsonArray.add(devSceneObj);
        }

        jsonObject.put("scenes", jsonArray);

        return jsonObject;
    }

    /**
     * Linear search that returns the first scene with an equal id, or null when there is none.
     */
    private static RoomSceneInfo getBySceneId(List<RoomSceneInfo> sceneList, int sceneId) {
        for(RoomSceneInfo roomSceneInfo: sceneList) {
            if(roomSceneInfo.sceneId == sceneId) {
                return roomSceneInfo;
            }
        }

        return null;
    }

    //获取房间列表
    private static void getHomeInfo(MethodChannel.Result result) {
        // Replies with isShare (1 when StorageHelper.isPhoneB is true), the user name, the
        // language and every room on every floor as name/roomId pairs.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("isShare", StorageHelper.isPhoneB() ? 1 : 0);
        jsonObject.put("name", StorageHelper.readUserName());
        jsonObject.put("language", StorageHelper.readLang());

        List<RoomInfo> roomList = new ArrayList<>();
        StorageHelper.roomQueryAllFloor(EAppUtils.getTopActivity(), roomList);

        JSONArray jsonArray = new JSONArray();
        for (RoomInfo room: roomList) {
            JSONObject roomObj = new JSONObject();
            roomObj.put("name", room.getName());
            roomObj.put("roomId", room.getId());

            jsonArray.add(roomObj);
        }

        jsonObject.put("rooms", jsonArray);

        result.success(genSuccessResultJS(jsonObject));
    }

    //修改设备名称
    private static void modifyDeviceName(MethodChannel.Result result, MethodCall call) {
        // Checks run in order: an empty name, then an unknown did, then a duplicate name. The
        // first two use different error codes, and a duplicate is reported as invalid parameters.
        String did = getStrArg(call, "did");
        String name = getStrArg(call, "name");

        if(TextUtils.isEmpty(name)) {
            result.success(genResultJS(ERR_FLUTTER_PARAM_INVALID, EAppUtils.getString(R.string.flutter_error_param_invalid)).toJSONString());
            return;
        }

        DeviceInfo device = StorageHelper.devQueryById(did);
        if(null == device) {
            result.success(genResultJS(ERR_NO_DEV_FOUND, EAppUtils.getString(R.string.flutter_error_dev_not_found)).toJSONString());
            return;
        }

        //增加名称 不能重复校验
        boolean existName = false;
        // The duplicate check ignores case and skips the device being renamed. Renaming "Lamp" to
        // "lamp" on the same device passes, but another device named "LAMP" blocks it.
        List<DeviceInfo> list = BLEControlHelper.getInstance().getDevList();
        for (DeviceInfo it : list) {
            if (!it.did.equals(did) && it.name.equalsIgnoreCase(name)) {
                existName = true;
            }
        }

        if(existName) {
            result.success(genResultJS(ERR_FLUTTER_PARAM_INVALID, EAppUtils.getString(R.string.flutter_error_param_invalid)).toJSONString());
            return;
        }

        device.name = name;
        // sCurrentDev is replaced only after a successful update, and only when its did matches,
        // ignoring case.
        if(StorageHelper.devUpdate(device, true)) {
            if(device.did.equalsIgnoreCase(sCurrentDev.did)) {
                sCurrentDev = device;
            }

            result.success(genSuccessResultJS(null));
        } else {
            result.success(genResultJS(ERR_OPT_FAIL, EAppUtils.getString(R.string.common_exe_fail)));
        }
    }

    //删除设备
    private static void removeDevice(MethodChannel.Result result, MethodCall call) {
        // Deletes through BLEControlHelper, then removes the device's stored scene bindings, then
        // notifies listeners when the device is a gateway. The reply is success once the device is
        // found, whatever delDevice does.
        String did = getStrArg(call, "did");

        if(TextUtils.isEmpty(did)) {
            result.success(genResultJS(ERR_FLUTTER_PARAM_INVALID, EAppUtils.getString(R.string.flutter_error_param_invalid)).toJSONString());
            return;
        }

        DeviceInfo device = StorageHelper.devQueryById(did);
        if(null == device) {
            result.success(genResultJS(ERR_NO_DEV_FOUND, EAppUtils.getString(R.string.flutter_error_dev_not_found)).toJSONString());
            return;
        }

        BLEControlHelper.getInstance().delDevice(device);

        StorageHelper.deleteDevSceneByDid(device.did);

        if(BLEControlHelper.isGateway(device.type)) {
            // Only types that BLEControlHelper.isGateway accepts post EventGatewayDelete.
            EventBus.getDefault().post(new EventGatewayDelete(device));
        }

        result.success(genSuccessResultJS(null));
    }

    //修改MetaPad按键名称
    private static void modifyPanelKeyName(MethodChannel.Result result, MethodCall call) {
        // key is an index into the device's vGroups list. A missing key gives -1 and fails the
        // range check; with 4 entries, key 3 renames the last entry and key 4 is rejected as
        // invalid.
        String did = getStrArg(call, "did");
        String name = getStrArg(call, "name");
        int key = getIntArg(call, "key");

        if(TextUtils.isEmpty(did)) {
            result.success(genResultJS(ERR_FLUTTER_PARAM_INVALID, EAppUtils.getString(R.string.flutter_error_param_invalid)).toJSONString());
            return;
        }

        DeviceInfo device = StorageHelper.devQueryById(did);
        if(null == device) {
            result.success(genResultJS(ERR_NO_DEV_FOUND, EAppUtils.getString(R.string.flutter_error_dev_not_found)).toJSONString());
            return;
        }

        DevExtendInfoBean infoBean = device.parseExtendInfo();
        List<VGroupBean> vGroupBeanList = infoBean.vGroups;
        if(key >= 0 && key < vGroupBeanList.size()) {
            VGroupBean vGroupBean = vGroupBeanList.get(key);
            vGroupBean.name = name;
            // The edited bean is written back into the device before devCreateOrUpdate persists
            // it. The renamed entry is reached through infoBean, so editing it alone changes
            // nothing stored.
            device.modifyExtend(infoBean);

            StorageHelper.devCreateOrUpdate(device);

            if(device.did.equalsIgnoreCase(sCurrentDev.did)) {
                sCurrentDev = device;
            }

            result.success(genSuccessResultJS(null));
        } else {
            result.success(genResultJS(ERR_FLUTTER_PARAM_INVALID, EAppUtils.getString(R.string.flutter_error_param_invalid)));
        }
    }

    //修改窗帘限位信息
    private static void modifyCurtainLimit(MethodChannel.Result result, MethodCall call) {
        // An omitted up or down flag reads as false, so a call that sends only "up":true also sets
        // down to false.
        String did = getStrArg(call, "did");
        boolean up = getBooleanArg(call, "up");
        boolean down = getBooleanArg(call, "down");

        if(TextUtils.isEmpty(did)) {
            result.success(genResultJS(ERR_FLUTTER_PARAM_INVALID, EAppUtils.getString(R.string.flutter_error_param_invalid)).toJSONString());
            return;
        }

        DeviceInfo device = StorageHelper.devQueryById(did);
        if(null == device) {
            result.success(genResultJS(ERR_NO_DEV_FOUND, EAppUtils.getString(R.string.flutter_error_dev_not_found)).toJSONString());
            return;
        }

        DevExtendInfoBean infoBean = device.parseExtendInfo();
        infoBean.curtainLimit.up = up;
        infoBean.curtainLimit.down = down;

        device.modifyExtend(infoBean);
        StorageHelper.devCreateOrUpdate(device);

        // The current device is refreshed after saving so later getDeviceInfo calls without a did
        // return the new limits.
        if(device.did.equalsIgnoreCase(sCurrentDev.did)) {
            sCurrentDev = device;
        }

        result.success(genSuccessResultJS(null));
    }

    //本地控制单个设备
    private static void deviceControl(MethodChannel.Result result, MethodCall call) {
        // command is a hex string that is converted to bytes and sent to the device's BLE address
        // taken from storage, not from the caller.
        String did = getStrArg(call, "did");
        String command = getStrArg(call, "command");

        if(TextUtils.isEmpty(did)) {
            result.success(genResultJS(ERR_FLUTTER_PARAM_INVALID, EAppUtils.getString(R.string.flutter_error_param_invalid)).toJSONString());
            return;
        }

        DeviceInfo device = StorageHelper.devQueryById(did);
        if(null == device) {
            result.success(genResultJS(ERR_NO_DEV_FOUND, EAppUtils.getString(R.string.flutter_error_dev_not_found)).toJSONString());
            return;
        }

        ELogUtils.w("jyq_flutter", String.format("deviceControl: did=%s, address=%d", did, device.addr));

        BLEControlHelper.getInstance().controlDevSingle(device.addr, EConvertUtils.hexStr2Bytes(command));
        result.success(genSuccessResultJS(null));
    }

    //本地控制分组房间
    private static void roomControl(MethodChannel.Result result, MethodCall call) {
        // Only command is validated. A missing type or roomId reaches controlLightGroup as -1.
        String command = getStrArg(call, "command");
        int type = getIntArg(call, "type");
        int roomId = getIntArg(call, "roomId");

        if(TextUtils.isEmpty(command)) {
            result.success(genResultJS(ERR_FLUTTER_PARAM_INVALID, EAppUtils.getString(R.string.flutter_error_param_invalid)).toJSONString());
            return ;
        }

        BLEControlHelper.getInstance().controlLightGroup(roomId, type, EConvertUtils.hexStr2Bytes(command));
        result.success(genSuccessResultJS(null));
    }

    //获取不同范围下的场景
    private static void getSceneListInRoom(MethodChannel.Result result, MethodCall call) {
        // A negative roomId, including a missing one (-1), returns every stored scene. Otherwise
        // scenes of type 0 are kept only if their roomId equals the current device's room, and all
        // other types are kept. For example, with roomId 2 and the current device in room 3, a
        // type-0 scene of room 2 is dropped and a type-1 scene is kept.
        int roomId = getIntArg(call, "roomId");

        ArrayList<RoomSceneInfo> sceneList = new ArrayList<>();

        if(roomId < 0) {
            StorageHelper.queryRoomSceneAll(sceneList);
        } else {
            ArrayList<RoomSceneInfo> roomSceneList = new ArrayList<>();
            StorageHelper.queryRoomSceneByRoomId(roomId, roomSceneList);

            for (RoomSceneInfo scene: roomSceneList) {
                if (scene.type == 0) {
                    if (scene.roomId == sCurrentDev.roomId) {
                        sceneList.add(scene);
                    }
                } else {
                    sceneList.add(scene);
                }
            }
        }

        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (RoomSceneInfo scene: sceneList) {
            JSONObject sceneObj = new JSONObject();
            sceneObj.put("name", scene.name);
            sceneObj.put("sceneId", scene.sceneId);

            jsonArray.add(sceneObj);
        }
        jsonObject.put("scenes", jsonArray);

        result.success(genSuccessResultJS(jsonObject));
    }

    //获取不同范围下的设备
    private static void getDeviceListInRoom(MethodChannel.Result result, MethodCall call) {
        // kind 1 keeps lights and kind 2 keeps curtains. Any other kind, including a missing one
        // (-1), returns an empty "devs" array.
        int roomId = getIntArg(call, "roomId");
        int kind = getIntArg(call, "kind");

        ArrayList<DeviceInfo> deviceList = new ArrayList<>();
        StorageHelper.devQueryByRoom(roomId, deviceList);

        List<DeviceInfo> tempList = new ArrayList<>();
        for (DeviceInfo device: deviceList) {
            switch(kind) {
                case 1: {       //light
                    if(BLEControlHelper.isLight(device.type)) {
                        tempList.add(device);
                    }
                    break;
                }
                case 2: {       //curtain
                    if(BLEControlHelper.isCurtain(device.type)) {
                        tempList.add(device);
                    }
                    break;
                }

                default: break;
            }
        }

        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (DeviceInfo dev: tempList) {
            JSONObject devObj = new JSONObject();
            devObj.put("name", dev.name);
            devObj.put("did", dev.did);
            devObj.put("type", dev.type);

            jsonArray.add(devObj);
        }
        jsonObject.put("devs", jsonArray);

        result.success(genSuccessResultJS(jsonObject));
    }

    //返回原生界面
    private static void backToNative(MethodChannel.Result result, MethodCall call) {
        // When "root" is true, MainActivity is started with FLAG_ACTIVITY_CLEAR_TOP, which removes
        // the activities above it. Otherwise the top activity is finished only if it is a
        // FlutterActivity. Success is replied even when nothing was closed.
        boolean isRoot = getBooleanArg(call, "root");

        Activity activity = EAppUtils.getTopActivity();
        if (activity == null) {
            result.success(genResultJS(ERR_OPT_FAIL, EAppUtils.getString(R.string.common_exe_fail)));
            return ;
        }

        if (isRoot) {
            EActivityStartHelper.build(activity, MainActivity.class).addFlag(Intent.FLAG_ACTIVITY_CLEAR_TOP).navigation();
        } else {
            if(activity instanceof FlutterActivity) {
                activity.finish();
            }
        }

        result.success(genSuccessResultJS(null));
    }

    //原生界面跳转
    private static void nativeNavigation(MethodChannel.Result result, MethodCall call) {
        // Only the "groupEditPage" route opens a screen. It looks up the group by param's groupId
        // and passes it along with the caller's class name. Any other name does nothing but still
        // replies success.
        Activity activity = EAppUtils.getTopActivity();
        if (activity == null) {
            result.success(genResultJS(ERR_OPT_FAIL, EAppUtils.getString(R.string.common_exe_fail)));
            return ;
        }

        String route = getStrArg(call, "name");
        JSONObject param = getJSONArg(call, "param");
        switch (route) {
            case "groupEditPage":
                FixedGroupInfo groupInfo = StorageHelper.groupQueryById(param.getInteger("groupId"));
                EActivityStartHelper.build(activity, GroupDetailActivity.class)
                        .withParcelable("FLAG_DATA", groupInfo)
                        .withString("FLAG_FROM", activity.getClass().getSimpleName())
                        .navigation();
                break;
        }

        result.success(genSuccessResultJS(null));
    }

    //获取不同范围下的分组
    private static void getDeviceGroupListInRoom(MethodChannel.Result result, MethodCall call) {
        // Groups of the room are kept only when their kind equals the requested kind exactly. They
        // are returned under the key "devs".
        int roomId = getIntArg(call, "roomId");
        int kind = getIntArg(call, "kind");

        List<FixedGroupInfo> groupList = StorageHelper.groupQueryByRoomId(roomId);

        List<FixedGroupInfo> tempList = new ArrayList<>();
        for (FixedGroupInfo group: groupList) {
            if(group.kind == kind) {
                tempList.add(group);
            }
        }

        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (FixedGroupInfo group: tempList) {
            JSONObject groupObj = new JSONObject();
            groupObj.put("name", group.name);
            groupObj.put("roomId", group.roomId);
            groupObj.put("kind", group.kind);
            groupObj.put("fixedId", group.fixedId);

            jsonArray.add(groupObj);
        }
        jsonObject.put("devs", jsonArray);

        result.success(genSuccessResultJS(jsonObject));
    }

    /**
     * The lookup is asynchronous. The reply is posted onto the top activity's UI thread because a
     * Flutter MethodChannel result must be answered on the main thread. When there is no top
     * activity at callback time, no reply is sent.
     */
    private static void queryDeviceFirmwareVersion(MethodChannel.Result result, MethodCall call) {
        String did = getStrArg(call, "did");

        if(TextUtils.isEmpty(did)) {
            result.success(genResultJS(ERR_FLUTTER_PARAM_INVALID, EAppUtils.getString(R.string.flutter_error_param_invalid)).toJSONString());
            return;
        }

        DeviceInfo device = StorageHelper.devQueryById(did);
        if(null == device) {
            result.success(genResultJS(ERR_NO_DEV_FOUND, EAppUtils.getString(R.string.flutter_error_dev_not_found)).toJSONString());
            return;
        }

        ELogUtils.w("jyq_flutter", String.format("queryDeviceFirmwareVersion: did=%s, address=%d", did, device.addr));

        GatewayOtaHelper.getInstance().queryAsync(device, new SimpleCallback<OtaVersionBean>() {
            @Override
            public void onCallback(OtaVersionBean otaVersionBean) {
                Activity activity = EAppUtils.getTopActivity();
                if(null != activity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The version bean is serialized as it is, without the "state" and
                            // "msg" fields the other handlers add.
                            result.success(JSON.toJSONString(otaVersionBean));
                        }
                    });
                }
            }
        });
    }

    /**
     * Both did and url are required. The callback text "success" (any case) becomes state 0; any
     * other text is sent as msg with state 3001. As with the version query, the reply goes through
     * the top activity's UI thread.
     */
    private static void updateDeviceFirmwareVersion(MethodChannel.Result result, MethodCall call) {
        String did = getStrArg(call, "did");
        String url = getStrArg(call, "url");

        if (TextUtils.isEmpty(did) || TextUtils.isEmpty(url)) {
            result.success(genResultJS(ERR_FLUTTER_PARAM_INVALID, EAppUtils.getString(R.string.flutter_error_param_invalid)).toJSONString());
            return;
        }

        DeviceInfo device = StorageHelper.devQueryById(did);
        if(null == device) {
            result.success(genResultJS(ERR_NO_DEV_FOUND, EAppUtils.getString(R.string.flutter_error_dev_not_found)).toJSONString());
            return;
        }
        ELogUtils.w("jyq_flutter", String.format("updateDeviceFirmwareVersion: did=%s, address=%d", did, device.addr));

        GatewayOtaHelper.getInstance().upgradeAsync(device, url, new SimpleCallback<String>() {
            @Override
            public void onCallback(String s) {
                Activity activity = EAppUtils.getTopActivity();
                if(null != activity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(s.equalsIgnoreCase("success")) {
                                result.success(genSuccessResultJS(null));
                            } else {
                                result.success(genResultJS(3001, s));
                            }
                        }
                    });
                }
            }
        });
    }
}
