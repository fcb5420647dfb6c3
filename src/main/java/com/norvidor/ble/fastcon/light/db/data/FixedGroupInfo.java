/*
 * Stores one fixed group as an ORMLite row keyed by fixedId, listing its member devices by did,
 * and passes it between components as a Parcelable.
 */
package com.norvidor.ble.fastcon.light.db.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvidor.ble.fastcon.light.db.dao.FixedGroupInfoDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

/**
 * A fixed group: devices of one kind (1 light, 2 curtain, 3 panel, 5 IR, 6 gateway) in a room.
 */
@DatabaseTable(tableName = "fixedGroupInfoTable", daoClass = FixedGroupInfoDao.class)
public class FixedGroupInfo implements Parcelable {

    /**
     * The primary key, assigned by the caller rather than generated.
     */
    @DatabaseField(id = true)
    public int               fixedId;
    @DatabaseField
    public String            name;
    /**
     * Defaults to 1, the light kind.
     */
    @DatabaseField
    public int               kind = 1;
    @DatabaseField
    public int               roomId;
    @DatabaseField
    public int               order;
    /**
     * SERIALIZABLE stores the whole list as one serialized blob, so ORMLite cannot query by member
     * did; the list starts empty so adds work on a new group.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<String> containDidList = new ArrayList<>();

    public FixedGroupInfo() {
    }

    /**
     * Must read in writeToParcel's order; the list comes last in both.
     */
    protected FixedGroupInfo(Parcel in) {
        fixedId = in.readInt();
        name = in.readString();
        kind = in.readInt();
        roomId = in.readInt();
        order = in.readInt();
        // createStringArrayList builds a fresh ArrayList, replacing the empty default.
        containDidList = in.createStringArrayList();
    }

    public static final Creator<FixedGroupInfo> CREATOR = new Creator<FixedGroupInfo>() {
        @Override
        public FixedGroupInfo createFromParcel(Parcel in) {
            return new FixedGroupInfo(in);
        }

        @Override
        public FixedGroupInfo[] newArray(int size) {
            return new FixedGroupInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fixedId);
        dest.writeString(name);
        dest.writeInt(kind);
        dest.writeInt(roomId);
        dest.writeInt(order);
        dest.writeStringList(containDidList);
    }
}
