/*
 * Opens and maintains the device database at schema version 7 through OrmLite over SQLCipher,
 * covering tables for devices, rooms, room scenes, device scenes and fixed groups. onUpgrade first
 * either wipes the tables or adds missing device columns, then runs onCreate so that any absent
 * table is created. DATABASE_NAME is static and is overwritten by the constructor that takes a
 * name.
 */
package com.norvidor.ble.fastcon.light.db;

import android.content.Context;

import com.norvidor.ble.fastcon.light.EBaseApplication;
import com.norvidor.ble.fastcon.light.db.base.EBaseDBHelper;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.DeviceSceneInfo;
import com.norvidor.ble.fastcon.light.db.data.FixedGroupInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.util.ELogUtils;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class DBDeviceHelper extends EBaseDBHelper {
    /**
     * Shared by all instances: after new DBDeviceHelper(ctx, "fastConBle_2.db"), the one-argument
     * constructor also opens that file.
     */
    public static       String DATABASE_NAME = "fastConBle.db";

    /**
     * onUpgrade has explicit steps only for versions below 6, so a version 6 database only gains
     * tables that are missing.
     */
    private static final int DATABASE_VERSION = 7;

    public DBDeviceHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    public DBDeviceHelper(Context context, String dbName) {
        super(context, dbName, DATABASE_VERSION);
        DATABASE_NAME = dbName;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        super.onCreate(sqLiteDatabase, connectionSource);
        createTable(connectionSource);
    }

    /**
     * createTableIfNotExists leaves existing tables and their rows alone. An SQLException skips
     * the remaining tables and is only printed.
     */
    private void createTable(ConnectionSource connectionSource) {
        ELogUtils.w("jyq_db", "createTable -> " + DATABASE_VERSION);
        try {
            TableUtils.createTableIfNotExists(connectionSource, DeviceInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, RoomInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, RoomSceneInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, DeviceSceneInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, FixedGroupInfo.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops all five tables, whether or not each one exists, then recreates them empty, so all
     * stored rows are lost. An exception skips the remaining drops, but the tables are still
     * recreated.
     */
    public void cleanDB() {
        try {
            TableUtils.dropTable(connectionSource, DeviceInfo.class, true);
            TableUtils.dropTable(connectionSource, RoomInfo.class, true);
            TableUtils.dropTable(connectionSource, RoomSceneInfo.class, true);
            TableUtils.dropTable(connectionSource, DeviceSceneInfo.class, true);
            TableUtils.dropTable(connectionSource, FixedGroupInfo.class, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        createTable(connectionSource);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        ELogUtils.w("jyq_db", String.format("onUpgrade %d -> %d", oldVersion, newVersion));
        // For example, an old version of 4 wipes everything, 5 adds the device columns and keeps
        // the data, and 6 skips both branches.
        if (oldVersion < 5) {
            cleanDB();
        } else if (oldVersion < 6) {
            upgrade5to6(sqLiteDatabase);
        }
        // Recreates the tables dropped by cleanDB or by a failed column upgrade, and creates any
        // tables that did not exist in the old schema.
        onCreate(sqLiteDatabase, connectionSource);
    }

    /**
     * Returns true when the table's CREATE statement in sqlite_master contains columnName anywhere
     * as text. If the query fails, it returns false.
     */
    private boolean checkColumnExist(SQLiteDatabase db, String tableName, String columnName) {
        boolean result = false;
        Cursor cursor = null;
        try {
            String checkSql = "select * from sqlite_master where name = ? and sql like ?";
            cursor = db.rawQuery(checkSql, new String[]{tableName, "%" + columnName + "%"});
            if (null != cursor && cursor.moveToFirst()) {
                result = true;
            }
        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    private void upgrade5to6(SQLiteDatabase db) {
        ELogUtils.w("jyq_db", "upgrade5to6");
        // The ALTER statements share one transaction and are committed only when
        // setTransactionSuccessful is reached.
        db.beginTransaction();
        try {
            if (!checkColumnExist(db, "deviceInfoTable", "mac")) {
                db.execSQL("ALTER TABLE deviceInfoTable ADD COLUMN mac CHAR(20)");
            }
            if (!checkColumnExist(db, "deviceInfoTable", "token")) {
                db.execSQL("ALTER TABLE deviceInfoTable ADD COLUMN token CHAR(40)");
            }

            if (!checkColumnExist(db, "deviceInfoTable", "configState")) {
                db.execSQL("ALTER TABLE deviceInfoTable ADD COLUMN configState INT");
            }
            if (!checkColumnExist(db, "deviceInfoTable", "extendInfo")) {
                db.execSQL("ALTER TABLE deviceInfoTable ADD COLUMN extendInfo CHAR(256)");
            }
            db.setTransactionSuccessful();
        } catch (android.database.SQLException e) {
            //升级失败
            //重建表
            try {
                // On failure the device table is dropped so that the following onCreate rebuilds
                // it empty; the drop is committed, or endTransaction would roll it back.
                TableUtils.dropTable(connectionSource, DeviceInfo.class, true);
                db.setTransactionSuccessful();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        } finally {
            db.endTransaction();
        }
        // These calls run after the transaction ends, whether the columns were added or the device
        // table was dropped.
        EBaseApplication.createDefaultRoomScene(0, false);
        StorageHelper.roomCreateDefault();
    }
}
