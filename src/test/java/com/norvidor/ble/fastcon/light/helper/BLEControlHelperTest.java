package com.norvidor.ble.fastcon.light.helper;

import static com.norvidor.ble.fastcon.light.AppTestSupport.LIGHT;
import static com.norvidor.ble.fastcon.light.AppTestSupport.newHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.FixedGroupInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.ui.dev.DevCtrlActivity;
import com.norvidor.ble.fastcon.light.ui.scene.SceneDetailActivity;
import com.norvidor.ble.fastcon.light.view.TopMiddlePopup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.com.broadlink.blelight.BLESimulator;
import cn.com.broadlink.blelight.BLSBleLight;
import cn.com.broadlink.blelight.util.EConvertUtils;

/**
 * The BLE jobs through BLEControlHelper and the group/scene helpers, with simulated lights in
 * range given as input (BLESimulator): what is sent, the state the lights keep, their answers.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEControlHelperTest {
    private final List<int[]> mHeartBeats = new ArrayList<>();

    @Before
    public void setUp() {
        newHome();
        BLSBleLight.setOnHeartBeatCallback((addr, groupAddr, mac) -> {
            synchronized (mHeartBeats) {
                mHeartBeats.add(new int[]{addr, groupAddr});
            }
        });
        assertTrue(BLSBleLight.startBleReceiveService());
    }

    @After
    public void tearDown() {
        BLSBleLight.setOnHeartBeatCallback(null);
    }

    private static DeviceInfo light(int addr, int roomId) {
        DeviceInfo dev = new DeviceInfo();
        dev.did = String.format("a4c1380000%02x", addr);
        dev.type = LIGHT;
        dev.addr = addr;
        dev.roomId = roomId;
        dev.name = BLEControlHelper.genDefaultName(dev);
        BLESimulator.add(dev.did, LIGHT, addr, roomId);
        return dev;
    }

    /** Waits up to 1 s (as the screens do) for a heartbeat of addr reporting groupAddr. */
    private boolean heartBeat(int addr, int groupAddr) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            synchronized (mHeartBeats) {
                for (int[] hb : mHeartBeats) {
                    if (hb[0] == addr && hb[1] == groupAddr) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static String lastSent() {
        List<String> log = BLESimulator.sentLog();
        return log.get(log.size() - 1);
    }

    @Test
    public void lightSwitchedAndDimmedGetsPayloadAndState() {
        DeviceInfo dev = light(5, 1);
        BLESimulator.Light sim = BLESimulator.get(5);
        BLEControlHelper ble = BLEControlHelper.getInstance();

        dev.pwr = 1;
        ble.controlLightSingle(dev, DevCtrlActivity.CTRL_TYPE_PWR_ONLY, 0);
        assertEquals("dev 5:80", lastSent());
        assertTrue(sim.pwr);

        dev.lightness = 64;
        ble.controlLightSingle(dev, DevCtrlActivity.CTRL_TYPE_PWR_AND_LIGHTNESS, 100);
        assertEquals("dev 5:c0", lastSent());
        assertEquals(64, sim.lightness);

        dev.w = 200;
        ble.controlLightSingle(dev, DevCtrlActivity.CTRL_TYPE_CW, 100);
        assertEquals("dev 5:c0000000c837", lastSent());
        assertEquals(200, sim.w);
        assertEquals(55, sim.c);

        dev.r = 255;
        dev.g = 0;
        dev.b = 0;
        ble.controlLightSingle(dev, DevCtrlActivity.CTRL_TYPE_COLOR, 0);
        assertEquals(255, sim.r);
        assertEquals(0, sim.b);

        ble.controlLightSingle(dev, false);
        assertEquals("dev 5:00", lastSent());
        assertFalse(sim.pwr);
        assertEquals("lightness kept while off", 64, sim.lightness);

        // a room: only its lights act
        light(6, 1);
        light(7, 2);
        ble.controlLightGroupPwr(1, true);
        assertEquals("group 1:80", lastSent());
        assertTrue(BLESimulator.get(5).pwr);
        assertTrue(BLESimulator.get(6).pwr);
        assertFalse(BLESimulator.get(7).pwr);
    }

    @Test
    public void roomMoveConfirmedByHeartbeatUnknownAddressNot() throws Exception {
        light(5, 0);
        BLEControlHelper ble = BLEControlHelper.getInstance();

        assertTrue(ble.controlSetGroupAddr(5, 3));
        assertTrue(heartBeat(5, 3));
        assertEquals(3, BLESimulator.get(5).groupAddr);
        ble.controlLightGroupPwr(3, true);
        assertTrue(BLESimulator.get(5).pwr);

        // nothing answers for an address no light has
        assertTrue(ble.controlSetGroupAddr(99, 3));
        assertFalse(heartBeat(99, 3));
        ble.controlDevSingle(99, EConvertUtils.hexStr2Bytes(BLSBleLight.generateLightCommandWithState(false)));
        assertTrue(BLESimulator.get(5).pwr);
    }

    @Test
    public void sceneWrittenToLightThenExecuted() throws Exception {
        DeviceInfo dev = light(5, 1);
        BLESimulator.Light sim = BLESimulator.get(5);
        BLEControlHelper ble = BLEControlHelper.getInstance();
        int sceneId = 1 * 65536 + 20;

        byte[] cmd = EConvertUtils.hexStr2Bytes(BLSBleLight.generateLightCommandWithState(true, 100, 255, 0));
        assertTrue(ble.controlCreateOrUpdateScene2DevOrPanel(dev.addr, sceneId, cmd));
        assertTrue("the light confirms the scene", heartBeat(5, 1));

        ble.controlLightSingle(dev, false);
        assertFalse(sim.pwr);

        RoomSceneInfo scene = new RoomSceneInfo();
        scene.sceneId = sceneId;
        scene.roomId = 1;
        scene.type = 1;
        BLEControlHelper.exeScene(scene);
        assertTrue(sim.pwr);
        assertEquals(100, sim.lightness);
        assertEquals(255, sim.w);
        assertEquals(sceneId, sim.lastSceneExecuted);

        // left out of the scene: running it no longer touches the light
        assertTrue(ble.panelSceneExceptWithShortAddr(dev.addr, sceneId));
        ble.controlLightSingle(dev, false);
        BLEControlHelper.exeScene(scene);
        assertFalse(sim.pwr);

        // a light scene (type 0) sends its own command to its room
        RoomSceneInfo lightScene = new RoomSceneInfo();
        lightScene.sceneId = 1 * 65536 + 21;
        lightScene.roomId = 1;
        lightScene.command = BLSBleLight.generateLightCommandWithState(true, 127);
        BLEControlHelper.exeScene(lightScene);
        assertEquals("group 1:ff", lastSent());
        assertTrue(sim.pwr);
        assertEquals("Brightness 100%", BLEControlHelper.parseDesc(LIGHT, lightScene.command));
    }

    @Test
    public void fixedGroupCreatedAndRemoved() {
        DeviceInfo a = light(5, 1);
        DeviceInfo b = light(6, 1);
        light(7, 1);
        StorageHelper.devCreateOrUpdate(a);
        StorageHelper.devCreateOrUpdate(b);

        FixedGroupInfo group = NewFixedGroupHelper.applyNewGroup("Desk");
        assertNotNull(group);
        assertTrue(NewFixedGroupHelper.isFixGroup(group.fixedId));
        assertFalse(NewFixedGroupHelper.isFixGroup(1));
        assertFalse("the temp group is no fixed group", NewFixedGroupHelper.isFixGroup(BLSBleLight.TEMP_GROUP_ID));
        group.containDidList.add(a.did);
        group.containDidList.add(b.did);
        // as GroupSelectDevActivity commits a new group
        assertEquals(group.fixedId, BLSBleLight.generateFixedGroupWithGroupId(group.fixedId, new int[]{5, 6}));
        assertTrue(StorageHelper.groupCreateOrUpdate(group));

        FixedGroupInfo stored = StorageHelper.groupQueryById(group.fixedId);
        assertEquals(2, NewFixedGroupHelper.getContainDevList(stored).size());
        List<TopMiddlePopup.Bean> beans = NewFixedGroupHelper.getGroupInRoom(StorageHelper.groupQueryAll(), group.roomId);
        assertEquals(1, beans.size());
        assertEquals(group.fixedId, beans.get(0).id);
        assertNotEquals(group.fixedId, NewFixedGroupHelper.applyNewGroup("").fixedId);

        BLEControlHelper.getInstance().controlLightGroupPwr(group.fixedId, true);
        assertTrue(BLESimulator.get(5).pwr);
        assertTrue(BLESimulator.get(6).pwr);
        assertFalse(BLESimulator.get(7).pwr);

        // removed: the lights leave the group, storage forgets it, its id is free again
        assertEquals(group.fixedId, BLSBleLight.removeFixGroupWithGroupId(group.fixedId, new int[]{5, 6}));
        assertTrue(StorageHelper.groupDelete(group.fixedId));
        BLEControlHelper.getInstance().controlLightGroupPwr(group.fixedId, false);
        assertTrue(BLESimulator.get(5).pwr);
        assertNull(StorageHelper.groupQueryById(group.fixedId));
        assertTrue(NewFixedGroupHelper.getContainDevList(null).isEmpty());
        assertEquals(group.fixedId, NewFixedGroupHelper.applyNewGroup("").fixedId);
    }

    @Test
    public void newSceneOpensEditorWithNextIdOfCurrentRoom() {
        RoomCacheHelper.setRoomInfoTemp(StorageHelper.roomQueryById(RuntimeEnvironment.getApplication(), 1), 0);
        ArrayList<RoomSceneInfo> scenes = new ArrayList<>();
        StorageHelper.queryRoomSceneByRoomId(1, scenes);
        int max = 2;
        for (RoomSceneInfo s : scenes) {
            max = Math.max(max, s.sceneId & 0xFFFF);
        }

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NewSceneHelper.createSceneAndGoNext(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SceneDetailActivity.class.getName(), next.getComponent().getClassName());
        RoomSceneInfo scene = next.getParcelableExtra(SceneDetailActivity.TAG_SCENE_INFO);
        assertEquals(0, scene.type);
        assertEquals(1, scene.roomId);
        assertEquals(65536 + max + 1, scene.sceneId);
    }
}
