/*
 * Data access for links between devices and scenes in the current family database, with a String
 * primary key. Rows are found or removed by did, sceneId, rowId, or the did plus key pair, each
 * through an ORMLite where clause. createList saves a batch in one transaction. The delete methods
 * return the number of rows removed.
 */
package com.norvidor.ble.fastcon.light.db.dao;

import com.norvidor.ble.fastcon.light.db.base.EBaseDBHelper;
import com.norvidor.ble.fastcon.light.db.data.DeviceSceneInfo;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class DeviceSceneInfoDao extends BaseDaoImpl<DeviceSceneInfo, String> {

    public DeviceSceneInfoDao(EBaseDBHelper helper) throws SQLException {
        super(helper.getConnectionSource(), DeviceSceneInfo.class);
    }

    public DeviceSceneInfoDao(ConnectionSource connectionSource, Class<DeviceSceneInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Removes rows by the rowId column, not by the primary key.
     */
    public int deleteForRowId(int rowId) throws SQLException {
        DeleteBuilder<DeviceSceneInfo, String> builder = deleteBuilder();
        builder.where().eq("rowId", rowId);
        return delete(builder.prepare());
    }

    /**
     * Both conditions must match, so only rows for this device and this key number are removed.
     * Other keys of the same device stay.
     */
    public int deleteForDidAndNum(String did, int key) throws SQLException {
        DeleteBuilder<DeviceSceneInfo, String> builder = deleteBuilder();
        builder.where().eq("did", did).and().eq("key", key);
        return delete(builder.prepare());
    }

    /**
     * Removes every device's link to the scene, whichever device it belongs to.
     */
    public int deleteForSceneId(int sceneId) throws SQLException {
        DeleteBuilder<DeviceSceneInfo, String> builder = deleteBuilder();
        builder.where().eq("sceneId", sceneId);
        return delete(builder.prepare());
    }

    /**
     * Removes all scene links of one device, across every scene and key.
     */
    public int deleteForDid(String did) throws SQLException {
        DeleteBuilder<DeviceSceneInfo, String> builder = deleteBuilder();
        builder.where().eq("did", did);
        return delete(builder.prepare());
    }

    public int deleteForDidAndSceneId(String did, int sceneId) throws SQLException {
        DeleteBuilder<DeviceSceneInfo, String> builder = deleteBuilder();
        builder.where().eq("did", did).and().eq("sceneId", sceneId);
        return delete(builder.prepare());
    }

    /**
     * Appends matches without clearing resultList first, unlike queryForSceneId, so rows already
     * in the list stay.
     */
    public void queryForDId(String did, List<DeviceSceneInfo> resultList) throws SQLException {
        QueryBuilder<DeviceSceneInfo, String> builder = queryBuilder();
        builder.where().eq("did", did);
        List<DeviceSceneInfo> localInfos = query(builder.prepare());
        if (localInfos != null) {
            resultList.addAll(localInfos);
        }
    }

    /**
     * Returns the first row for the device and key, or null if there is none. This is the same
     * pair that deleteForDidAndNum removes.
     */
    public DeviceSceneInfo queryForDidAndNum(String did, int key) throws SQLException {
        QueryBuilder<DeviceSceneInfo, String> builder = queryBuilder();
        builder.where().eq("did", did).and().eq("key", key);
        return queryForFirst(builder.prepare());
    }

    /**
     * Clears resultList, then appends each row of the scene. The caller reads the result from its
     * own list.
     */
    public void queryForSceneId(int sceneId, List<DeviceSceneInfo> resultList) throws SQLException {
        if (resultList == null) {
            resultList = new ArrayList<>();
        } else {
            resultList.clear();
        }
        QueryBuilder<DeviceSceneInfo, String> builder = queryBuilder();
        builder.where().eq("sceneId", sceneId);
        List<DeviceSceneInfo> localInfos = query(builder.prepare());
        if (localInfos != null) {
            resultList.addAll(localInfos);
        }
    }

    /**
     * Each entry goes through createOrUpdate, so a row whose id is already stored is overwritten
     * rather than duplicated. The transaction makes the batch all-or-nothing, and a null list
     * writes nothing.
     */
    public void createList(final List<DeviceSceneInfo> sceneInfos) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (sceneInfos != null) {
                    for (DeviceSceneInfo sceneInfo : sceneInfos) {
                        createOrUpdate(sceneInfo);
                    }
                }
                return null;
            }
        });
    }

}
