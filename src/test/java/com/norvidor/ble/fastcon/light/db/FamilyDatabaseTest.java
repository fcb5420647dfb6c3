package com.norvidor.ble.fastcon.light.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norvidor.ble.fastcon.light.EBaseApplication;
import com.norvidor.ble.fastcon.light.bean.FamilyBean;
import com.norvidor.ble.fastcon.light.db.base.EDBHelperManger;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.helper.PrivacyDialogHelper;
import com.norvidor.ble.fastcon.light.helper.ServerHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Families: each has its own database; the default family gets its default rooms and scenes;
 * switching family switches database; deleting one goes to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyDatabaseTest {
    private Application mApp;

    @Before
    public void setUp() throws InterruptedException {
        mApp = DbTestSupport.start();
    }

    @After
    public void tearDown() {
        DbTestSupport.end();
    }

    /** What the privacy "agree" of the first start runs (SplashActivity). */
    private void createDefaultFamily() throws InterruptedException {
        EBaseApplication.createDefaultFamily();
        DbTestSupport.waitAppThreads();
    }

    @Test
    public void defaultFamilyGetsItsDatabaseWithFloorRoomsAndScenes() throws InterruptedException {
        createDefaultFamily();

        FamilyBean family = StorageHelper.readCurrentFamilyGlobal();
        assertEquals("fastConBle.db", family.id);
        assertTrue(mApp.getDatabasePath("fastConBle.db").exists());
        assertEquals("fastConBle.db", EDBHelperManger.getInstance().getHelper(mApp, DBDeviceHelper.class).getDatabaseName());

        // default floor: floor mode off, the screens show the first floor (id 32)
        assertEquals(32, StorageHelper.readCurrentFloorRoomId());
        assertTrue(StorageHelper.floorQueryAll().isEmpty());

        List<RoomInfo> rooms = StorageHelper.roomQueryAllNorFloor();
        assertEquals(5, rooms.size());
        String[] names = StorageHelper.getDefaultRoomArray(null);
        for (int type = 1; type <= 5; type++) {
            RoomInfo room = StorageHelper.roomQueryById(null, type);
            assertNotNull("room " + type, room);
            assertEquals(names[type], room.getName());
        }
        ArrayList<RoomInfo> floorRooms = new ArrayList<>();
        StorageHelper.roomQueryByFloor(mApp, floorRooms);
        assertEquals(0, floorRooms.get(0).getId());
        assertEquals(6, floorRooms.size());

        // all on / all off for the whole home, plus the default_room_scene.xml items of rooms 1..5
        ArrayList<RoomSceneInfo> home = new ArrayList<>();
        StorageHelper.queryRoomSceneByRoomId(0, home);
        assertEquals(2, home.size());
        assertEquals(1, home.get(0).sceneId);
        assertEquals("icon_scene_all_on", home.get(0).image);
        assertEquals(2, home.get(1).sceneId);
        ArrayList<RoomSceneInfo> living = new ArrayList<>();
        StorageHelper.queryRoomSceneByRoomId(1, living);
        assertEquals(3, living.size());
        assertEquals(65536 + 6, living.get(0).sceneId);
        assertEquals(12, StorageHelper.queryRoomSceneAll().size());
    }

    @Test
    public void switchingFamilySwitchesDatabase() throws InterruptedException {
        createDefaultFamily();
        DeviceInfo homeLight = addLight("aa01", 1);

        // as FamilyEditNameActivity creates a family
        FamilyBean office = new FamilyBean(1, "Office", null, true);
        StorageHelper.createOrUpdateInFamilyList(office);
        EDBHelperManger.getInstance().switchDatabase(office);
        createDefaultFamily();
        StorageHelper.saveRegion(ServerHelper.getInstance().getList().get(1).host);

        assertEquals("fastConBle_1.db", StorageHelper.readCurrentFamilyGlobal().id);
        assertTrue(mApp.getDatabasePath("fastConBle_1.db").exists());
        assertNull(StorageHelper.devQueryById(homeLight.did));
        assertEquals(5, StorageHelper.roomQueryAllNorFloor().size());
        addLight("bb02", 2);
        assertEquals(2, StorageHelper.readAllFamilyList().size());
        assertNotNull(office.key);
        assertNotEquals(office.key, StorageHelper.readInFamilyList("fastConBle.db").key);

        // back to the first family (as the family popup does)
        EDBHelperManger.getInstance().switchDatabase(StorageHelper.readInFamilyList("fastConBle.db"));
        assertEquals("fastConBle.db", StorageHelper.readCurrentFamilyGlobal().id);
        assertNotNull(StorageHelper.devQueryById("aa01"));
        assertNull(StorageHelper.devQueryById("bb02"));
        assertNotEquals(ServerHelper.getInstance().getList().get(1).host, StorageHelper.readRegion());

        EDBHelperManger.getInstance().switchDatabase(StorageHelper.readInFamilyList("fastConBle_1.db"));
        assertEquals(1, StorageHelper.devQueryAll().size());
        assertEquals("bb02", StorageHelper.devQueryAll().get(0).did);
        assertEquals(ServerHelper.getInstance().getList().get(1).host, StorageHelper.readRegion());

        // deleting the current family (FamilyDetailActivity) opens the next one
        FamilyBean next = StorageHelper.readInFamilyList("fastConBle.db");
        EDBHelperManger.getInstance().deleteAndSwitchDatabase(StorageHelper.readCurrentFamilyGlobal(), next);
        assertEquals(1, StorageHelper.readAllFamilyList().size());
        assertEquals("fastConBle.db", StorageHelper.readCurrentFamilyGlobal().id);
        assertNotNull(StorageHelper.devQueryById("aa01"));
        assertFalse(StorageHelper.devQueryAll().isEmpty());
    }

    @Test
    public void resetGoesBackToTheFirstStart() throws InterruptedException {
        createDefaultFamily();
        FamilyBean office = new FamilyBean(1, "Office", null, true);
        StorageHelper.createOrUpdateInFamilyList(office);
        EDBHelperManger.getInstance().switchDatabase(office);
        addLight("cc03", 1);

        // MeAboutActivity's reset
        StorageHelper.clearAll(true);

        assertEquals("fastConBle.db", StorageHelper.readCurrentFamilyGlobal().id);
        assertEquals(1, StorageHelper.readAllFamilyList().size());
        assertFalse(mApp.getDatabasePath("fastConBle_1.db").exists());
        assertTrue(StorageHelper.roomQueryAllNorFloor().isEmpty());
        assertTrue(StorageHelper.devQueryAll().isEmpty());
        assertFalse(PrivacyDialogHelper.isHasShowDialog());
    }

    private static DeviceInfo addLight(String did, int roomId) {
        DeviceInfo dev = new DeviceInfo();
        dev.did = did;
        dev.name = "Light " + did;
        dev.type = 43956;
        dev.roomId = roomId;
        StorageHelper.devCreateOrUpdate(dev);
        return dev;
    }
}
