/*
 * Adapts ORMLite's open helper so subclasses build and migrate the schema against SQLCipher's
 * database type: the framework calls the final onCreate and onUpgrade, which wrap the given
 * database and forward it to the overloads that subclasses override.
 */
package com.norvidor.ble.fastcon.light.db.base;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * ORMLite open helper whose create/upgrade hooks take the SQLCipher database type. Subclasses
 * override onCreate/onUpgrade(net.sqlcipher...SQLiteDatabase, ...).
 */
public abstract class EBaseDBHelper extends OrmLiteSqliteOpenHelper {

    public EBaseDBHelper(Context context, String databaseName, int databaseVersion) {
        // The null is the cursor factory, so the default one is used.
        super(context, databaseName, null, databaseVersion);
    }

    /**
     * Final so that a subclass cannot bypass the SQLCipher overload.
     */
    @Override
    public final void onCreate(android.database.sqlite.SQLiteDatabase database, ConnectionSource connectionSource) {
        onCreate(new SQLiteDatabase(database), connectionSource);
    }

    @Override
    public final void onUpgrade(android.database.sqlite.SQLiteDatabase database, ConnectionSource connectionSource,
                                int oldVersion, int newVersion) {
        onUpgrade(new SQLiteDatabase(database), connectionSource, oldVersion, newVersion);
    }

    /**
     * Empty by default, so a subclass that does not override it creates no tables.
     */
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
    }

    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion,
                          int newVersion) {
    }
}
