/*
 * Data access for device rows in the current family database, keyed by a String id. It builds
 * ORMLite where clauses on the roomId, did and type columns. For floors it asks FloorManageHelper
 * for a roomId range and matches it with BETWEEN. updateOrder writes a batch inside one
 * transaction.
 */
package com.norvidor.ble.fastcon.light.db.dao;

import com.norvidor.ble.fastcon.light.db.base.EBaseDBHelper;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.helper.FloorManageHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class BLEDeviceInfoDao extends BaseDaoImpl<DeviceInfo, String> {

    /**
     * Binds the DAO to the helper's connection source, so it reads whichever family database that
     * helper opened.
     */
    public BLEDeviceInfoDao(EBaseDBHelper helper) throws SQLException {
        super(helper.getConnectionSource(), DeviceInfo.class);
    }

    public BLEDeviceInfoDao(ConnectionSource connectionSource, Class<DeviceInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Saves each device with createOrUpdate inside one transaction, so a failure on any row rolls
     * back the whole batch. A null list commits an empty transaction.
     */
    public void updateOrder(final List<DeviceInfo> devInfos) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (devInfos != null) {
                    for (DeviceInfo devInfo : devInfos) {
                        createOrUpdate(devInfo);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Fills the caller's list in place. The list is cleared first, then every device whose roomId
     * equals roomId is appended, so an empty result leaves it empty.
     */
    public void queryForRoomId(int roomId, List<DeviceInfo> resultList) throws SQLException {
        if (resultList == null) {
            resultList = new ArrayList<>();
        } else {
            resultList.clear();
        }
        QueryBuilder<DeviceInfo, String> builder = queryBuilder();
        builder.where().eq("roomId", roomId);
        List<DeviceInfo> localDeviceInfos = query(builder.prepare());
        if (localDeviceInfos != null) {
            resultList.addAll(localDeviceInfos);
        }
    }

    /**
     * Matches on the did column rather than the String primary key, and returns the first match or
     * null. This int overload is separate from the inherited queryForId(String).
     */
    public DeviceInfo queryForId(int did) throws SQLException {
        QueryBuilder<DeviceInfo, String> builder = queryBuilder();
        builder.where().eq("did", did);
        return queryForFirst(builder.prepare());
    }

    public List<DeviceInfo> queryForType(int type) throws SQLException {
        QueryBuilder<DeviceInfo, String> builder = queryBuilder();
        builder.where().eq("type", type);
        return query(builder.prepare());
    }

    /**
     * The range bounds are inclusive because SQL BETWEEN includes its ends. For example, a range
     * of {100, 199} matches devices in rooms 100 and 199 as well as every room in between.
     */
    public List<DeviceInfo> queryForFloor(int floor) throws SQLException {
        int[] range = FloorManageHelper.getRoomIdRangeByFloor(floor);
        QueryBuilder<DeviceInfo, String> builder = queryBuilder();
        builder.where().between("roomId", range[0], range[1]);
        return query(builder.prepare());
    }

    /**
     * Deletes using the same floor range as queryForFloor and returns the number of rows removed.
     */
    public int deleteForFloor(int floor) throws SQLException {
        int[] range = FloorManageHelper.getRoomIdRangeByFloor(floor);
        DeleteBuilder<DeviceInfo, String> builder = deleteBuilder();
        builder.where().between("roomId", range[0], range[1]);
        return delete(builder.prepare());
    }

    /**
     * Returns the count of deleted devices, which is zero when the room has none.
     */
    public int deleteForRoomId(int roomId) throws SQLException {
        DeleteBuilder<DeviceInfo, String> builder = deleteBuilder();
        builder.where().eq("roomId", roomId);
        return delete(builder.prepare());
    }

}
