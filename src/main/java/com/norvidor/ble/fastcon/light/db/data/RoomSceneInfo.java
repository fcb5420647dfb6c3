/*
 * Stores one scene that belongs to a room, as a row of the ORMLite table roomSceneInfoTable, and
 * lets it travel between Android components as a Parcelable. The fields are the columns, with
 * sceneId as the key. The Parcel constructor and writeToParcel must read and write the same fields
 * in the same order.
 */
package com.norvidor.ble.fastcon.light.db.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvidor.ble.fastcon.light.db.dao.RoomSceneInfoDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "roomSceneInfoTable", daoClass = RoomSceneInfoDao.class)
public class RoomSceneInfo implements Cloneable, Parcelable {

    /**
     * Primary key of the table, so two records with the same sceneId refer to the same row.
     */
    @DatabaseField(id = true)
    public int sceneId;

    @DatabaseField
    public int roomId;

    @DatabaseField
    public int type;

    @DatabaseField
    public int orderInRoom;
    @DatabaseField
    public String name;
    @DatabaseField
    public String image;
    @DatabaseField
    public int backColor;
    @DatabaseField
    public String command;
    @DatabaseField
    public boolean isChanged = false;

    /**
     * ORMLite needs a no-argument constructor to build instances when it reads rows from the
     * table.
     */
    public RoomSceneInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side only shifts every later value into the wrong field.
     */
    protected RoomSceneInfo(Parcel in) {
        sceneId = in.readInt();
        roomId = in.readInt();
        type = in.readInt();
        orderInRoom = in.readInt();
        name = in.readString();
        image = in.readString();
        backColor = in.readInt();
        command = in.readString();
        // The boolean travels as one byte, and any non-zero byte reads back as true.
        isChanged = in.readByte() != 0;
    }

    /**
     * Android calls this factory to rebuild RoomSceneInfo objects, and arrays of them, from a
     * Parcel.
     */
    public static final Creator<RoomSceneInfo> CREATOR = new Creator<RoomSceneInfo>() {
        @Override
        public RoomSceneInfo createFromParcel(Parcel in) {
            return new RoomSceneInfo(in);
        }

        @Override
        public RoomSceneInfo[] newArray(int size) {
            return new RoomSceneInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sceneId);
        dest.writeInt(roomId);
        dest.writeInt(type);
        dest.writeInt(orderInRoom);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeInt(backColor);
        dest.writeString(command);
        dest.writeByte((byte) (isChanged ? 1 : 0));
    }
}
