package com.norvidor.ble.fastcon.light.db.dao;

import com.norvidor.ble.fastcon.light.db.base.EBaseDBHelper;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.FloorManageHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Rooms and floors share this table; a floor is an id that is a multiple of 32.
 */
public class RoomInfoDao extends BaseDaoImpl<RoomInfo, Integer> {

    public RoomInfoDao(EBaseDBHelper helper) throws SQLException {
        super(helper.getConnectionSource(), RoomInfo.class);
    }

    public RoomInfoDao(ConnectionSource connectionSource, Class<RoomInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Upserts every room in one transaction; a failure rolls back the batch.
     */
    public void updateOrder(final List<RoomInfo> roomInfos) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (roomInfos != null) {
                    for (RoomInfo roomInfo : roomInfos) {
                        createOrUpdate(roomInfo);
                    }
                }
                return null;
            }
        });
    }

    /**
     * All rows ordered by order, then id.
     */
    public List<RoomInfo> queryAllOrdered() throws SQLException {
        QueryBuilder<RoomInfo, Integer> builder = queryBuilder();
        builder.orderBy("order", true).orderBy("id", true);
        return query(builder.prepare());
    }

    /**
     * The floor's rooms and the floor record itself (inclusive range, as the other DAOs use).
     */
    public List<RoomInfo> queryForFloor(int floor) throws SQLException {
        int[] range = FloorManageHelper.getRoomIdRangeByFloor(floor);
        QueryBuilder<RoomInfo, Integer> builder = queryBuilder();
        builder.orderBy("order", true).orderBy("id", true);
        builder.where().between("id", range[0], range[1]);
        return query(builder.prepare());
    }

    public int deleteForFloor(int floor) throws SQLException {
        int[] range = FloorManageHelper.getRoomIdRangeByFloor(floor);
        DeleteBuilder<RoomInfo, Integer> builder = deleteBuilder();
        builder.where().between("id", range[0], range[1]);
        return delete(builder.prepare());
    }
}
