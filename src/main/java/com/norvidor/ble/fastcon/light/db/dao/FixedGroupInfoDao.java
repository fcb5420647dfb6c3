/*
 * Data access for fixed group rows in the current family database, keyed by an Integer id. Groups
 * are read by room or by floor, where FloorManageHelper turns the floor into an inclusive roomId
 * range. A floor's groups can be deleted the same way. updateOrder saves a batch in one
 * transaction.
 */
package com.norvidor.ble.fastcon.light.db.dao;

import com.norvidor.ble.fastcon.light.db.base.EBaseDBHelper;
import com.norvidor.ble.fastcon.light.db.data.FixedGroupInfo;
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

public class FixedGroupInfoDao extends BaseDaoImpl<FixedGroupInfo, Integer> {

    public FixedGroupInfoDao(EBaseDBHelper helper) throws SQLException {
        super(helper.getConnectionSource(), FixedGroupInfo.class);
    }

    public FixedGroupInfoDao(ConnectionSource connectionSource, Class<FixedGroupInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Runs createOrUpdate for every group in one transaction, so either all are written or none
     * are. A null list commits nothing.
     */
    public void updateOrder(final List<FixedGroupInfo> groupInfos) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (groupInfos != null) {
                    for (FixedGroupInfo fixedGroupInfo : groupInfos) {
                        createOrUpdate(fixedGroupInfo);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Always returns a new list, which is empty when the room has no groups, so callers need not
     * check for null.
     */
    public List<FixedGroupInfo> queryForRoom(int roomId) throws SQLException {
        List<FixedGroupInfo> resultList = new ArrayList<>();
        QueryBuilder<FixedGroupInfo, Integer> builder = queryBuilder();
        builder.where().eq("roomId", roomId);
        List<FixedGroupInfo> localInfos = query(builder.prepare());
        if (localInfos != null) {
            resultList.addAll(localInfos);
        }
        return resultList;
    }

    /**
     * Returns ORMLite's result list directly. For example, a floor mapped to the range {100, 199}
     * yields the groups in rooms 100 through 199.
     */
    public List<FixedGroupInfo> queryForFloor(int floor) throws SQLException {
        int[] range = FloorManageHelper.getRoomIdRangeByFloor(floor);
        QueryBuilder<FixedGroupInfo, Integer> builder = queryBuilder();
        builder.where().between("roomId", range[0], range[1]);
        return query(builder.prepare());
    }

    /**
     * Uses the same range as queryForFloor and returns how many groups were deleted.
     */
    public int deleteForFloor(int floor) throws SQLException {
        int[] range = FloorManageHelper.getRoomIdRangeByFloor(floor);
        DeleteBuilder<FixedGroupInfo, Integer> builder = deleteBuilder();
        builder.where().between("roomId", range[0], range[1]);
        return delete(builder.prepare());
    }

}
