/*
 * Checks the per-family databases. The default family's id is the database file name
 * fastConBle.db, and the second family created here lives in fastConBle_1.db. switchDatabase
 * points the device helper at a family's file. The default family is built by
 * EBaseApplication.createDefaultFamily followed by waitAppThreads, which seeds five rooms and
 * twelve room scenes. Tests then switch between families to check the region kept by each one.
 * They also delete the current family so the remaining one opens, and run clearAll(true) to return
 * to a single default family with no rooms, devices or privacy flag.
 */
package com.norvidor.ble.fastcon.light.db;

import static com.norvidor.ble.fastcon.light.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norvidor.ble.fastcon.light.EBaseApplication;
import com.norvidor.ble.fastcon.light.bean.FamilyBean;
import com.norvidor.ble.fastcon.light.db.base.EDBHelperManger;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.helper.PrivacyDialogHelper;
import com.norvidor.ble.fastcon.light.helper.ServerHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Families: the default family gets its database with default rooms and scenes; each family keeps
 * its region; deleting the current one goes to the next; reset goes back to the first start.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyDatabaseTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = startApp();
    }

    /** What the privacy "agree" of the first start runs (SplashActivity). */
    private void createDefaultFamily() {
        // waitAppThreads lets any work handed to the app's threads finish, so the seeded rows are
        // visible before the assertions.
        EBaseApplication.createDefaultFamily();
        waitAppThreads();
    }

    @Test
    public void defaultFamilyGetsItsDatabaseWithFloorRoomsAndScenes() {
        createDefaultFamily();

        // The current family's id and its database file name are the same string, which the next
        // two checks rely on.
        FamilyBean family = StorageHelper.readCurrentFamilyGlobal();
        assertEquals("fastConBle.db", family.id);
        assertTrue(mApp.getDatabasePath("fastConBle.db").exists());
        assertEquals("fastConBle.db", EDBHelperManger.getInstance().getHelper(mApp, DBDeviceHelper.class).getDatabaseName());

        // default floor: floor mode off, the screens show the first floor (id 32)
        assertEquals(32, StorageHelper.readCurrentFloorRoomId());
        assertTrue(StorageHelper.floorQueryAll().isEmpty());

        List<RoomInfo> rooms = StorageHelper.roomQueryAllNorFloor();
        assertEquals(5, rooms.size());
        // The array is indexed by room type, so types 1..5 read names[1]..names[5] and index 0 is
        // not checked.
        String[] names = StorageHelper.getDefaultRoomArray(null);
        for (int type = 1; type <= 5; type++) {
            // For default rooms the room id equals its type, so roomQueryById(null, type) finds
            // each one.
            RoomInfo room = StorageHelper.roomQueryById(null, type);
            assertNotNull("room " + type, room);
            assertEquals(names[type], room.getName());
        }
        ArrayList<RoomInfo> floorRooms = new ArrayList<>();
        // Six entries come back, the id-0 entry first; room id 0 is the one whose scenes are the
        // whole-home all on and all off below.
        StorageHelper.roomQueryByFloor(mApp, floorRooms);
        assertEquals(0, floorRooms.get(0).getId());
        assertEquals(6, floorRooms.size());

        // all on / all off for the whole home, plus the default_room_scene.xml items of rooms 1..5
        ArrayList<RoomSceneInfo> home = new ArrayList<>();
        // Room 0 holds two scenes: id 1 (all on, icon_scene_all_on) first, then id 2.
        StorageHelper.queryRoomSceneByRoomId(0, home);
        assertEquals(2, home.size());
        assertEquals(1, home.get(0).sceneId);
        assertEquals("icon_scene_all_on", home.get(0).image);
        assertEquals(2, home.get(1).sceneId);
        ArrayList<RoomSceneInfo> living = new ArrayList<>();
        StorageHelper.queryRoomSceneByRoomId(1, living);
        // Of the 12 scenes in total, 2 belong to room 0, which leaves 10 for rooms 1..5; room 1
        // has 3 of them.
        assertEquals(3, living.size());
        assertEquals(65536 + 6, living.get(0).sceneId);
        assertEquals(12, StorageHelper.queryRoomSceneAll().size());
    }

    @Test
    public void eachFamilyKeepsItsRegionAndDeletingTheCurrentOneOpensTheNext() {
        createDefaultFamily();
        // The device goes into the default family before a second family exists; the last
        // assertion checks that it survives the deletion.
        storeDevice("aa01", "Light aa01", LIGHT, 0, 1);
        // as FamilyEditNameActivity creates a family
        FamilyBean office = new FamilyBean(1, "Office", null, true);
        StorageHelper.createOrUpdateInFamilyList(office);
        EDBHelperManger.getInstance().switchDatabase(office);
        // createDefaultFamily runs again while the office is current, so it seeds the office's own
        // database, and the office gets a key different from the default family's.
        createDefaultFamily();
        // The second server host in ServerHelper's list is saved as the office's region, so it
        // differs from whatever region the default family holds.
        String europe = ServerHelper.getInstance().getList().get(1).host;
        StorageHelper.saveRegion(europe);
        assertNotEquals(office.key, StorageHelper.readInFamilyList("fastConBle.db").key);

        // Switching back to the default family must not show the office's region, and switching to
        // fastConBle_1.db shows it again, so regions are stored per family.
        EDBHelperManger.getInstance().switchDatabase(StorageHelper.readInFamilyList("fastConBle.db"));
        assertNotEquals(europe, StorageHelper.readRegion());
        EDBHelperManger.getInstance().switchDatabase(StorageHelper.readInFamilyList("fastConBle_1.db"));
        assertEquals(europe, StorageHelper.readRegion());

        // deleting the current family (FamilyDetailActivity) opens the next one
        EDBHelperManger.getInstance().deleteAndSwitchDatabase(StorageHelper.readCurrentFamilyGlobal(),
                StorageHelper.readInFamilyList("fastConBle.db"));
        assertEquals(1, StorageHelper.readAllFamilyList().size());
        assertEquals("fastConBle.db", StorageHelper.readCurrentFamilyGlobal().id);
        assertNotNull(StorageHelper.devQueryById("aa01"));
    }

    @Test
    public void resetGoesBackToTheFirstStart() {
        createDefaultFamily();
        FamilyBean office = new FamilyBean(1, "Office", null, true);
        StorageHelper.createOrUpdateInFamilyList(office);
        EDBHelperManger.getInstance().switchDatabase(office);
        // The device is stored while the office is current, so it lives in fastConBle_1.db.
        storeDevice("cc03", "Light cc03", LIGHT, 0, 1);

        // MeAboutActivity's reset
        StorageHelper.clearAll(true);

        assertEquals("fastConBle.db", StorageHelper.readCurrentFamilyGlobal().id);
        assertEquals(1, StorageHelper.readAllFamilyList().size());
        assertFalse(mApp.getDatabasePath("fastConBle_1.db").exists());
        assertTrue(StorageHelper.roomQueryAllNorFloor().isEmpty());
        assertTrue(StorageHelper.devQueryAll().isEmpty());
        // The privacy dialog flag is cleared, so the state matches a first start again.
        assertFalse(PrivacyDialogHelper.isHasShowDialog());
    }
}
