package com.norvidor.ble.fastcon.light.db.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvidor.ble.fastcon.light.db.dao.DeviceSceneInfoDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One device entry of a scene. key -1 is the device's own scene entry, key >= 0 a panel key
 * bound to the scene; command is the stored command (hex, or a did / group id for bindings).
 */
@DatabaseTable(tableName = "deviceSceneInfoTable", daoClass = DeviceSceneInfoDao.class)
public class DeviceSceneInfo implements Parcelable {

    @DatabaseField(generatedId = true)
    public int    rowId;
    @DatabaseField
    public int    sceneId;
    @DatabaseField
    public String did;
    @DatabaseField
    public int    key = -1;
    @DatabaseField
    public String command;

    public DeviceSceneInfo() {
    }

    public DeviceSceneInfo(int sceneId, String did, String command, int key) {
        this.sceneId = sceneId;
        this.did = did;
        this.command = command;
        this.key = key;
    }

    protected DeviceSceneInfo(Parcel in) {
        rowId = in.readInt();
        sceneId = in.readInt();
        did = in.readString();
        key = in.readInt();
        command = in.readString();
    }

    public static final Creator<DeviceSceneInfo> CREATOR = new Creator<DeviceSceneInfo>() {
        @Override
        public DeviceSceneInfo createFromParcel(Parcel in) {
            return new DeviceSceneInfo(in);
        }

        @Override
        public DeviceSceneInfo[] newArray(int size) {
            return new DeviceSceneInfo[size];
        }
    };

    /**
     * Default label of a binding row: the key number (1-based) for a panel key, else the command.
     */
    public String parsePanelDesc() {
        if (key >= 0) {
            return String.valueOf(key + 1);
        }
        return command == null ? "" : command;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rowId);
        dest.writeInt(sceneId);
        dest.writeString(did);
        dest.writeInt(key);
        dest.writeString(command);
    }
}
