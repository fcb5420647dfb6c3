/*
 * Reads and writes room scenes in RoomSceneInfo's ORMLite table. It offers a batch upsert in one
 * transaction and queries ordered by each scene's position in its room.
 */
package com.norvidor.ble.fastcon.light.db.dao;

import com.norvidor.ble.fastcon.light.db.base.EBaseDBHelper;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Keyed by the int sceneId.
 */
public class RoomSceneInfoDao extends BaseDaoImpl<RoomSceneInfo, Integer> {

    /**
     * Uses the helper's connection source, so this DAO works on the same database as the helper.
     */
    public RoomSceneInfoDao(EBaseDBHelper helper) throws SQLException {
        super(helper.getConnectionSource(), RoomSceneInfo.class);
    }

    public RoomSceneInfoDao(ConnectionSource connectionSource, Class<RoomSceneInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Upserts every scene in one transaction; a failure rolls back the batch.
     */
    public void createList(final List<RoomSceneInfo> sceneInfos) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (sceneInfos != null) {
                    for (RoomSceneInfo sceneInfo : sceneInfos) {
                        // createOrUpdate matches on sceneId, so a scene already stored is
                        // overwritten instead of duplicated; a null list commits an empty
                        // transaction.
                        createOrUpdate(sceneInfo);
                    }
                }
                return null;
            }
        });
    }

    /**
     * A non-null list is cleared, then filled with the room's scenes in order.
     */
    public void queryForRoomId(int roomId, List<RoomSceneInfo> resultList) throws SQLException {
        if (resultList == null) {
            resultList = new ArrayList<>();
        } else {
            resultList.clear();
        }
        QueryBuilder<RoomSceneInfo, Integer> builder = queryBuilder();
        // Ascending orderInRoom gives the display order, for example positions 0, 1 and 2 within
        // roomId 3.
        builder.orderBy("orderInRoom", true);
        builder.where().eq("roomId", roomId);
        List<RoomSceneInfo> localInfos = query(builder.prepare());
        // The caller's list object is reused: it is cleared above and then refilled here.
        if (localInfos != null) {
            resultList.addAll(localInfos);
        }
    }

    public List<RoomSceneInfo> queryAllOrdered() throws SQLException {
        QueryBuilder<RoomSceneInfo, Integer> builder = queryBuilder();
        // Sorting by roomId first keeps each room's scenes together, then puts them in their
        // in-room order.
        builder.orderBy("roomId", true).orderBy("orderInRoom", true);
        return query(builder.prepare());
    }
}
