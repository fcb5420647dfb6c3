/*
 * Keeps one database helper for the whole process and swaps it when the active family changes,
 * since each family's database is named by the family id. Callers either fetch the helper through
 * getHelper or change families through switchDatabase and deleteAndSwitchDatabase. The methods
 * that touch mHelper are synchronized on the instance. releaseDBHelper closes the current helper
 * before any replacement is built.
 */
package com.norvidor.ble.fastcon.light.db.base;

import android.content.Context;

import com.norvidor.ble.fastcon.light.bean.FamilyBean;
import com.norvidor.ble.fastcon.light.db.DBDeviceHelper;
import com.norvidor.ble.fastcon.light.helper.GatewayOnlineStateHelper;
import com.norvidor.ble.fastcon.light.helper.RoomCacheHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.ELogUtils;
import com.norvidor.ble.fastcon.light.util.EPreferencesUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class EDBHelperManger {

    /**
     * The helper for the active family database. It is null before first use and after
     * releaseDBHelper.
     */
    private volatile DBDeviceHelper mHelper;

    private static EDBHelperManger mDBHelperManger;

    /**
     * Creates the single manager on first use. The class lock is taken on every call, so two
     * threads racing at startup still get the same instance.
     */
    public static EDBHelperManger getInstance() {
        synchronized (EDBHelperManger.class) {
            if (mDBHelperManger == null) {
                mDBHelperManger = new EDBHelperManger();
            }
        }
        return mDBHelperManger;
    }

    /**
     * Returns the cached helper if it is still open and is exactly the requested class. Otherwise
     * the old one is released and OpenHelperManager supplies a new one of type. A helper built by
     * switchDatabase is a plain DBDeviceHelper, so asking for a subclass replaces it.
     */
    public synchronized <T extends DBDeviceHelper> T getHelper(Context context, Class<T> type) {
        if (mHelper == null) {
            mHelper = OpenHelperManager.getHelper(context, type);
        } else {
            if (!mHelper.isOpen() || mHelper.getClass() != type) {
                releaseDBHelper();
                mHelper = OpenHelperManager.getHelper(context, type);
            }
        }
        return (T) mHelper;
    }

    public void switchDatabase(FamilyBean familyBean) {
        // A permanent switch that saves the family list. The room cache is cleared and
        // GatewayOnlineStateHelper is restarted even when the inner call returns early because the
        // family is already active.
        switchDatabase(familyBean, false, true, false);
        //需要刷新缓存房间、网关信息
        RoomCacheHelper.setRoomInfo(null, 0);
        GatewayOnlineStateHelper.getInstance().start();
    }

    public void switchDatabaseTemp(FamilyBean familyBean) {
        // A temporary switch that does not save the family list. It clears the temporary room
        // cache instead of the regular one.
        switchDatabase(familyBean, true, false, false);
        //需要刷新缓存房间、网关信息
        RoomCacheHelper.setRoomInfoTemp(null, 0);
        GatewayOnlineStateHelper.getInstance().start();
    }

    /**
     * The helper's database name is compared case-insensitively with the family id. For example, a
     * current database "abc" and id "ABC" count as the same, so nothing changes and StorageHelper
     * is not called. Otherwise the old helper is released first, and a new DBDeviceHelper is built
     * directly rather than through OpenHelperManager.
     */
    public synchronized void switchDatabase(FamilyBean newFamilyBean, boolean temp, boolean needSaveFamilyList, boolean firstUse) {
        if (mHelper != null && mHelper.getDatabaseName().equalsIgnoreCase(newFamilyBean.id)) {
            ELogUtils.w("jyq_family", "switchDatabase return, because the same with current.");
            return;
        }
        releaseDBHelper();
        mHelper = new DBDeviceHelper(EAppUtils.getApp(), newFamilyBean.id);
        StorageHelper.switchFamily(newFamilyBean, temp, needSaveFamilyList, firstUse);
    }

    /**
     * Does nothing if either family is null or no helper exists yet. Otherwise it opens the
     * deleted family's database if that is not current, and wipes it with cleanDB. It then removes
     * the family from the stored list, clears all preferences, and switches to newFamilyBean as a
     * temporary switch. That nested call reenters this same lock.
     */
    public synchronized void deleteAndSwitchDatabase(FamilyBean delFamilyBean, FamilyBean newFamilyBean) {
        if (delFamilyBean == null || newFamilyBean == null) {
            return;
        }
        if (mHelper != null) {
            if (!mHelper.getDatabaseName().equalsIgnoreCase(delFamilyBean.id)) {
                releaseDBHelper();
                mHelper = new DBDeviceHelper(EAppUtils.getApp(), delFamilyBean.id);
            }
            mHelper.cleanDB();
            StorageHelper.deleteInFamilyList(delFamilyBean);
            EPreferencesUtils.clearAll(EAppUtils.getApp());
            switchDatabase(newFamilyBean, true, false, false);
        }
    }

    public synchronized void releaseDBHelper() {
        if (mHelper != null) {
            // A helper built in switchDatabase is not the manager's own, so it is closed here.
            mHelper.close();
            OpenHelperManager.releaseHelper();
            // Clearing the registered helper class lets the next OpenHelperManager.getHelper call
            // register a different helper type.
            OpenHelperManager.setOpenHelperClass(null);
            // Marks the manager empty, so the next getHelper or switchDatabase builds a fresh
            // helper.
            mHelper = null;
        }
    }

}
