/*
 * Stores one room or floor as an ORMLite row keyed by id, with a display name, a sort order and a
 * changed flag, and passes it between components as a Parcelable. Fields are private and go
 * through getters and setters.
 */
package com.norvidor.ble.fastcon.light.db.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvidor.ble.fastcon.light.db.dao.RoomInfoDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A room or a floor; a floor is an id that is a multiple of 32 (see FloorManageHelper).
 */
@DatabaseTable(tableName = "roomInfoTable", daoClass = RoomInfoDao.class)
public class RoomInfo implements Cloneable, Parcelable {

    /**
     * The primary key that RoomInfoDao's floor range queries match on; it is set by the caller,
     * never generated.
     */
    @DatabaseField(id = true)
    private int     id;
    @DatabaseField
    private String  name;
    @DatabaseField
    private int     order;
    /**
     * Stored as a column too, so the flag survives a reload.
     */
    @DatabaseField
    private boolean isChanged = false;

    public RoomInfo() {
    }

    public RoomInfo(int id, String name) {
        this.id = id;
        this.name = name;
    }

    protected RoomInfo(Parcel in) {
        id = in.readInt();
        name = in.readString();
        order = in.readInt();
        // The boolean travels as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // as true.
        isChanged = in.readByte() != 0;
    }

    public static final Creator<RoomInfo> CREATOR = new Creator<RoomInfo>() {
        @Override
        public RoomInfo createFromParcel(Parcel in) {
            return new RoomInfo(in);
        }

        @Override
        public RoomInfo[] newArray(int size) {
            return new RoomInfo[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isChanged() {
        return isChanged;
    }

    public void setChanged(boolean changed) {
        isChanged = changed;
    }

    @Override
    public RoomInfo clone() throws CloneNotSupportedException {
        return (RoomInfo) super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(order);
        dest.writeByte((byte) (isChanged ? 1 : 0));
    }
}
