package com.norvidor.ble.fastcon.light.db;

import static com.norvidor.ble.fastcon.light.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvidor.ble.fastcon.light.bean.FamilyBean;
import com.norvidor.ble.fastcon.light.db.base.EDBHelperManger;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.FixedGroupInfo;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * An existing database of an older version is upgraded when the family is opened at start
 * (EBaseApplication: switchDatabase(current family, ..., firstUse)).
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {
    private Application mApp;

    @Before
    public void setUp() {
        // Runs before every test, so each test writes its old file into the Application returned
        // by startApp.
        mApp = startApp();
    }

    /** The default family's database as version 5 wrote it: devices without the v6 columns. */
    private void writeOldDatabase(int version) {
        // openOrCreateDatabase does not create missing parent directories, so the databases folder
        // is made first.
        File file = mApp.getDatabasePath("fastConBle.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The column list stops at rgbLightness; mac, token, configState and extendInfo are
        // absent, so only the upgrade can add them.
        db.execSQL("CREATE TABLE `deviceInfoTable` (`did` VARCHAR, `name` VARCHAR, `type` INTEGER, "
                + "`addr` INTEGER, `roomId` INTEGER, `order` INTEGER, `orderInAll` INTEGER, `createTime` BIGINT, "
                + "`version` VARCHAR, `pwr` INTEGER, `lightness` INTEGER, `r` INTEGER, `g` INTEGER, `b` INTEGER, "
                + "`w` INTEGER, `rgbPwr` INTEGER, `rgbLightness` INTEGER, PRIMARY KEY (`did`))");
        db.execSQL("CREATE TABLE `roomInfoTable` (`id` INTEGER, `name` VARCHAR, `order` INTEGER, "
                + "`isChanged` SMALLINT, PRIMARY KEY (`id`))");
        // Only did, name, type, addr and roomId are filled and the other columns stay NULL; the
        // first test reads name and roomId back after the upgrade.
        db.execSQL("INSERT INTO deviceInfoTable (did, name, type, addr, roomId) VALUES (?, ?, ?, ?, ?)",
                new Object[]{"old01", "Old light", 43956, 7, 3});
        // setVersion writes SQLite's user_version, which SQLiteOpenHelper compares with its own
        // version to decide whether it runs onUpgrade. The tests pass 5 or 4 here.
        db.setVersion(version);
        db.close();
    }

    private void openAtStart() {
        // writeOldDatabase must have run first, because this switch is what makes the helper open
        // the file and run its upgrade.
        EDBHelperManger.getInstance().switchDatabase(FamilyBean.createDefault(), false, true, true);
    }

    private Set<String> deviceColumns() {
        // getWritableDatabase opens the helper's current database (upgrading it if needed);
        // table_info returns one row per column, with the column's name in its "name" field.
        SQLiteDatabase db = EDBHelperManger.getInstance().getHelper(mApp, DBDeviceHelper.class).getWritableDatabase();
        Set<String> columns = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(deviceInfoTable)", null)) {
            while (c.moveToNext()) {
                columns.add(c.getString(c.getColumnIndex("name")));
            }
        }
        return columns;
    }

    @Test
    public void version5UpgradesKeepingDevicesAndAddsDefaults() {
        writeOldDatabase(5);
        openAtStart();

        // The device is read straight after the switch and before waitAppThreads, so the upgraded
        // row is expected to be there synchronously.
        DeviceInfo old = StorageHelper.devQueryById("old01");
        waitAppThreads();
        assertNotNull(old);
        assertEquals("Old light", old.name);
        assertEquals(3, old.roomId);
        assertTrue(deviceColumns().containsAll(java.util.Arrays.asList("mac", "token", "configState", "extendInfo")));
        // After upgrading from 5, the helper reports version 7.
        assertEquals(7, EDBHelperManger.getInstance().getHelper(mApp, DBDeviceHelper.class).getReadableDatabase().getVersion());

        // the new columns and the version 7 table work
        old.mac = "AA:BB:CC:DD:EE:01";
        old.configState = 2;
        StorageHelper.devCreateOrUpdate(old);
        assertEquals("AA:BB:CC:DD:EE:01", StorageHelper.devQueryById("old01").mac);
        // Group 5 refers to the upgraded device old01, so the fixed group table must exist and
        // round-trip its did list.
        FixedGroupInfo group = new FixedGroupInfo();
        group.fixedId = 5;
        group.name = "Desk";
        group.roomId = 3;
        group.containDidList.add("old01");
        assertTrue(StorageHelper.groupCreateOrUpdate(group));
        assertEquals("old01", StorageHelper.groupQueryById(5).containDidList.get(0));

        // default rooms and the default scenes of the first floor (whole-floor items skipped)
        assertEquals(5, StorageHelper.roomQueryAllNorFloor().size());
        assertEquals(12, StorageHelper.queryRoomSceneAll().size());
    }

    @Test
    public void version5WhoseUpgradeFailsGetsAnEmptyDeviceTable() {
        writeOldDatabase(5);
        // Dropping deviceInfoTable leaves the upgrade no old device rows to carry over; the test
        // still expects a current-layout table at version 7.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(mApp.getDatabasePath("fastConBle.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("DROP TABLE deviceInfoTable");
        old.close();
        openAtStart();
        waitAppThreads();

        assertTrue(deviceColumns().contains("extendInfo"));
        assertEquals(7, EDBHelperManger.getInstance().getHelper(mApp, DBDeviceHelper.class).getReadableDatabase().getVersion());
    }

    @Test
    public void versionBelow5StartsEmpty() {
        // Version 4 is not carried forward: the old row is gone, and unlike version 5 no default
        // rooms are seeded.
        writeOldDatabase(4);
        openAtStart();

        assertNull(StorageHelper.devQueryById("old01"));
        assertTrue(deviceColumns().contains("extendInfo"));
        assertTrue(StorageHelper.roomQueryAllNorFloor().isEmpty());
    }
}
