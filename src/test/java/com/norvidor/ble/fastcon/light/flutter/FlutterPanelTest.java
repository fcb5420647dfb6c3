/*
 * Exercises the Flutter device panels against a stored family, a simulated BLE mesh (BLESimulator)
 * and a CloudServer started for each test. setUp builds the default family and stores a curtain,
 * gateway, white light and a panel with two named keys, all in the first room. It also adds a
 * fixed group of kind 2 and simulator devices for the curtain and lamp, so BLE commands change
 * their state. openPanel makes a device FlutterHelper's current one and builds the Flutter screen.
 * call then reaches the cached engine for route device_<type>, sends one JSON string on the device
 * channel as the Dart side would, and waits. Replies are JSON objects with state 0 on success or a
 * FlutterHelper error code.
 */
package com.norvidor.ble.fastcon.light.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.BLESimulator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.norvidor.ble.fastcon.light.AppTestSupport;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.DevExtendInfoBean;
import com.norvidor.ble.fastcon.light.bean.VGroupBean;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.FixedGroupInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.FloorManageHelper;
import com.norvidor.ble.fastcon.light.helper.FlutterHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventDevChange;
import com.norvidor.ble.fastcon.light.ui.fragment.RoomDevFragment;
import com.norvidor.ble.fastcon.light.ui.me.MeVoiceServiceActivity;
import com.norvidor.cloud.CloudServer;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Flutter device panels: a curtain's and a gateway's panel start the Flutter screen of their
 * route, and the Dart side's channel calls get the replies built from the stored family.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterPanelTest {
    /**
     * call sends on this channel name and asserts that the message was handled, so it must match
     * the name the engine has a handler for.
     */
    private static final String CHANNEL = "com.norvidor.flutterPanel/device";
    private static final String CURTAIN = "00000000000000000000a0b0c0d0c001";
    private static final String GATEWAY = "00000000000000000000a0b0c0d0a001";
    private static final String LIGHT   = "00000000000000000000a0b0c0d01001";
    private static final String PANEL   = "00000000000000000000a0b0c0d0b001";

    private Application mApp;
    private CloudServer mCloud;
    private RoomInfo mRoom;
    private RoomInfo mOtherRoom;
    private BLESimulator.Light mSimCurtain;
    private BLESimulator.Light mSimLight;

    @Before
    public void setUp() throws Exception {
        mApp = AppTestSupport.startApp();
        mCloud = CloudServer.start(0);
        FloorManageHelper.createDefaultFamily();
        List<RoomInfo> rooms = new ArrayList<>();
        StorageHelper.roomQueryByFloor(mApp, rooms);
        // mRoom and mOtherRoom are the first two entries of roomQueryByFloor; mOtherRoom is the
        // target when the curtain is moved.
        mRoom = rooms.get(0);
        mOtherRoom = rooms.get(1);

        // The number after the type is passed again to BLESimulator.add for the same did (10 for
        // the curtain, 12 for the lamp), so stored and simulated devices agree.
        AppTestSupport.storeDevice(CURTAIN, "Curtain", AppTestSupport.CURTAIN, 10, mRoom.getId());
        AppTestSupport.storeDevice(GATEWAY, "Gateway", AppTestSupport.GATEWAY, 11, mRoom.getId());
        AppTestSupport.storeDevice(LIGHT, "Lamp", AppTestSupport.WHITE_LIGHT, 12, mRoom.getId());
        DeviceInfo panel = AppTestSupport.storeDevice(PANEL, "Panel", AppTestSupport.PANEL_3, 13, mRoom.getId());
        // The two virtual groups are keys 0 and 1. For example, modifyPanelKeyName with key 1
        // later renames "Key 2" to "Fan". The device is saved again so the extend info is stored.
        panel.modifyExtend(new DevExtendInfoBean(Arrays.asList(new VGroupBean("Key 1"), new VGroupBean("Key 2"))));
        StorageHelper.devCreateOrUpdate(panel);
        // Id 200 is the lowest fixed group id per NewFixedGroupHelperTest; kind 2 is the same kind
        // value that selects this group in getDeviceGroupListInRoom.
        FixedGroupInfo group = new FixedGroupInfo();
        group.fixedId = 200;
        group.name = "Blinds";
        group.kind = 2;
        group.roomId = mRoom.getId();
        StorageHelper.groupCreateOrUpdate(group);

        // Only the curtain and the lamp are simulated here; the panel gets its simulator in its
        // own test, and the gateway's queries are checked against CloudServer values.
        mSimCurtain = BLESimulator.add(CURTAIN, AppTestSupport.CURTAIN, 10, mRoom.getId());
        mSimLight = BLESimulator.add(LIGHT, AppTestSupport.WHITE_LIGHT, 12, mRoom.getId());
    }

    @After
    public void tearDown() {
        // The server is stopped after every test, because setUp starts a new one each time.
        mCloud.stop();
    }

    @Test
    public void curtainAndGatewayPanelsStartTheirFlutterRoutes() {
        FragmentActivity host = AppTestSupport.start(FragmentActivity.class, null);
        RoomDevFragment devs = RoomDevFragment.newInstance(mRoom.getId());
        // commitNow and idle lay out the list rows before the loop;
        // findViewHolderForAdapterPosition would return null for a row that is not laid out.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, devs).commitNow();
        AppTestSupport.idle();
        RecyclerView list = devs.getView().findViewById(R.id.rv_dev);
        // Clicks only the row whose tv_name reads "Curtain", then expects that click to have
        // started the curtain's Flutter route.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView name = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_name);
            if ("Curtain".contentEquals(name.getText())) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        assertEquals("device_" + AppTestSupport.CURTAIN, startedFlutterRoute(host));

        // The gateway's panel is reached from the voice service screen, opened with TAG_IS_GATEWAY
        // set and the stored gateway as FLAG_DATA, by clicking tv_right.
        Intent gatewayIntent = new Intent(mApp, MeVoiceServiceActivity.class)
                .putExtra(MeVoiceServiceActivity.TAG_IS_GATEWAY, true)
                .putExtra(MeVoiceServiceActivity.FLAG_DATA, StorageHelper.devQueryById(GATEWAY));
        Activity voice = Robolectric.buildActivity(MeVoiceServiceActivity.class, gatewayIntent).setup().get();
        voice.findViewById(R.id.tv_right).performClick();
        assertEquals("device_" + AppTestSupport.GATEWAY, startedFlutterRoute(voice));
    }

    @Test
    public void channelCallsReplyFromTheStoredFamily() {
        // The curtain becomes the current device, so the getDeviceInfo call below with empty
        // arguments answers with the curtain.
        openPanel(CURTAIN);

        JSONObject home = call("getHomeInfo", new JSONObject());
        assertEquals(0, home.getIntValue("state"));
        assertTrue(home.getJSONArray("rooms").toJSONString().contains(mRoom.getName()));

        JSONObject info = call("getDeviceInfo", new JSONObject());
        assertEquals(CURTAIN, info.getString("did"));
        assertEquals("Curtain", info.getString("name"));

        assertEquals(0, call("modifyDeviceName", args("did", CURTAIN, "name", "Bedroom curtain")).getIntValue("state"));
        assertEquals("Bedroom curtain", StorageHelper.devQueryById(CURTAIN).name);

        // The move is checked both in storage and on the simulator, whose groupAddr becomes the
        // new room id, so the change is sent over BLE too.
        assertEquals(0, call("modifyDeviceRoom", args("did", CURTAIN, "roomId", mOtherRoom.getId())).getIntValue("state"));
        assertEquals(mOtherRoom.getId(), StorageHelper.devQueryById(CURTAIN).roomId);
        assertEquals(mOtherRoom.getId(), mSimCurtain.groupAddr);

        // After this hex command the simulated curtain's motor reads 1; the roomControl call that
        // follows addresses the white lights of mRoom and turns the lamp's power on.
        assertEquals(0, call("deviceControl", args("did", CURTAIN, "command", "01ff00000000")).getIntValue("state"));
        assertEquals(1, mSimCurtain.motor);
        assertEquals(0, call("roomControl", args("command", "80", "type", AppTestSupport.WHITE_LIGHT, "roomId", mRoom.getId())).getIntValue("state"));
        assertTrue(mSimLight.pwr);

        assertEquals(0, call("modifyPanelKeyName", args("did", PANEL, "key", 1, "name", "Fan")).getIntValue("state"));
        assertEquals("Fan", StorageHelper.devQueryById(PANEL).parseExtendInfo().vGroups.get(1).name);
        assertEquals(0, call("modifyCurtainLimit", args("did", CURTAIN, "up", true, "down", true)).getIntValue("state"));
        assertTrue(StorageHelper.devQueryById(CURTAIN).parseExtendInfo().curtainLimit.down);

        // A roomId of -1 returns a scene list that includes sceneId 1.
        JSONArray scenes = call("getSceneListInRoom", args("roomId", -1)).getJSONArray("scenes");
        assertTrue(scenes.toJSONString().contains("\"sceneId\":1"));
        // The curtain is found by kind 2 in mOtherRoom because modifyDeviceRoom moved it there
        // earlier in this test.
        JSONArray curtains = call("getDeviceListInRoom", args("roomId", mOtherRoom.getId(), "kind", 2)).getJSONArray("devs");
        assertEquals(CURTAIN, curtains.getJSONObject(0).getString("did"));
        JSONArray groups = call("getDeviceGroupListInRoom", args("roomId", mRoom.getId(), "kind", 2)).getJSONArray("devs");
        assertEquals(200, groups.getJSONObject(0).getIntValue("fixedId"));

        JSONObject firmware = call("queryDeviceFirmwareVersion", args("did", GATEWAY));
        // The gateway's firmware version equals CloudServer.FIRST_FIRMWARE, so the reply is taken
        // from the test server.
        assertEquals(CloudServer.FIRST_FIRMWARE, firmware.getString("version"));
    }

    @Test
    public void panelKeysAndDeviceScenesAreBoundOverBle() {
        // Simulating the panel lets the key binding be checked on the device: after binding key 0
        // to scene 1, simPanel.scenes holds key 1.
        BLESimulator.Light simPanel = BLESimulator.add(PANEL, AppTestSupport.PANEL_3, 13, mRoom.getId());
        openPanel(PANEL);
        assertEquals(0, call("bindSceneIdToPannelButton", args("did", PANEL, "key", 0, "sceneId", 1)).getIntValue("state"));
        assertEquals(0, call("bindDeviceIdToPannelButton", args("did", PANEL, "key", 1, "devDid", LIGHT)).getIntValue("state"));
        assertTrue(simPanel.scenes.containsKey(1));

        JSONArray keys = call("getDeviceInfo", args("did", PANEL)).getJSONArray("scenes");
        assertEquals(2, keys.size());
        // A key bound to a device is listed with the name "device name | room name", here "Lamp |
        // " followed by mRoom's name.
        assertTrue(keys.toJSONString(), keys.toJSONString().contains("\"name\":\"Lamp | " + mRoom.getName() + "\""));

        assertEquals(0, call("unbindSceneIdToPannelButton", args("did", PANEL, "key", 0)).getIntValue("state"));
        // Unbinding key 0 leaves only the lamp key, so the list drops from 2 to 1.
        assertEquals(1, call("getDeviceInfo", args("did", PANEL)).getJSONArray("scenes").size());
        // a key bound to a room that is deleted afterwards is still listed
        assertEquals(0, call("bindGroupIdToPannelButton", args("did", PANEL, "key", 0, "fixedId", -1, "roomId", mOtherRoom.getId())).getIntValue("state"));
        StorageHelper.roomDelete(mOtherRoom);
        assertEquals(2, call("getDeviceInfo", args("did", PANEL)).getJSONArray("scenes").size());

        assertEquals(0, call("bindSceneIdToDevice", args("did", CURTAIN, "sceneId", 1, "command", "01ff00000000")).getIntValue("state"));
        assertTrue(mSimCurtain.scenes.containsKey(1));
        // The auth code for the gateway is expected to be eight characters long.
        assertEquals(8, call("queryDeviceCloudAuthCode", args("did", GATEWAY)).getString("code").length());
    }

    @Test
    public void badArgumentsGetTheErrorReply() {
        openPanel(CURTAIN);
        // An empty name is rejected with the invalid-parameter state; an unknown did gives
        // ERR_NO_DEV_FOUND, and room 9999, which no stored room has, is invalid too.
        assertEquals(FlutterHelper.ERR_FLUTTER_PARAM_INVALID,
                call("modifyDeviceName", args("did", CURTAIN, "name", "")).getIntValue("state"));
        assertEquals(FlutterHelper.ERR_NO_DEV_FOUND,
                call("getDeviceInfo", args("did", "nope")).getIntValue("state"));
        assertEquals(FlutterHelper.ERR_FLUTTER_PARAM_INVALID,
                call("modifyDeviceRoom", args("did", CURTAIN, "roomId", 9999)).getIntValue("state"));
    }

    @Test
    public void deviceChangesReachTheCurrentPanelDevice() {
        DeviceInfo lamp = StorageHelper.devQueryById(LIGHT);
        // No panel is opened; the test expects FlutterHelper to take the posted device as its
        // current one, which decides the route call would use.
        EventBus.getDefault().post(new EventDevChange(lamp));
        assertEquals(LIGHT, FlutterHelper.getCurrentDev().did);
    }

    private void openPanel(String did) {
        Activity host = AppTestSupport.start(FragmentActivity.class, null);
        // gotoFlutterActivity starts the screen for the stored device; building the started intent
        // into a FlutterActivity is what leaves the route's engine in FlutterEngineCache for call.
        FlutterHelper.gotoFlutterActivity(host, StorageHelper.devQueryById(did));
        Intent intent = shadowOf(host).getNextStartedActivity();
        Robolectric.buildActivity(FlutterActivity.class, intent).setup();
    }

    /** The route of the Flutter screen the activity started (which shows it). */
    private static String startedFlutterRoute(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(FlutterActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the activity's creation, after which getRoute returns the route carried by
        // the intent.
        FlutterActivity flutter = Robolectric.buildActivity(FlutterActivity.class, intent).setup().get();
        return flutter.getRoute();
    }

    /**
     * Reads the varargs as key/value pairs: args("did", CURTAIN, "key", 1) gives
     * {"did":CURTAIN,"key":1}. Keys must be Strings; an odd count throws at keyValues[i + 1].
     */
    private static JSONObject args(Object... keyValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            json.put((String) keyValues[i], keyValues[i + 1]);
        }
        return json;
    }

    /** Calls the channel as the Dart side does ([json text]) and waits for the reply. */
    private static JSONObject call(String method, JSONObject arguments) {
        // A one-element array holds the reply because the anonymous Result can only write to an
        // effectively final local.
        final Object[] reply = new Object[1];
        // The engine is chosen from the current device's type, so calls go to whichever panel was
        // opened or posted last.
        String route = "device_" + FlutterHelper.getCurrentDev().type;
        boolean handled = FlutterEngineCache.getInstance().get(route).getDartExecutor().getBinaryMessenger()
                .callFromDart(CHANNEL, method, new ArrayList<>(Arrays.asList(arguments.toJSONString())), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply[0] = result;
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        // Error and notImplemented replies are turned into JSON text, so the final
                        // parse still returns an object.
                        reply[0] = "{\"error\":\"" + errorCode + "\"}";
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = "{\"error\":\"notImplemented\"}";
                    }
                });
        assertTrue(handled);
        // Polls until one of the three callbacks has stored a reply, naming the method in the wait
        // message.
        AppTestSupport.waitFor(method + "'s reply", () -> reply[0] != null);
        // A success result may already be a JSONObject; any other result is turned into text and
        // parsed, for example the JSON string the handler returns.
        return reply[0] instanceof JSONObject ? (JSONObject) reply[0] : JSON.parseObject(String.valueOf(reply[0]));
    }
}
