/*
 * Stores one mesh device as an ORMLite row keyed by did, together with its last known light state,
 * and carries the same fields between Android components as a Parcelable. Extra settings live as a
 * JSON string in extendInfo, read through parseExtendInfo and written back through modifyExtend.
 * The capability checks decide from the numeric type, mostly through BLEControlHelper's type
 * lists, so adding a type there changes timers, scenes, groups and icons together.
 */
package com.norvidor.ble.fastcon.light.db.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.DevExtendInfoBean;
import com.norvidor.ble.fastcon.light.bean.VGroupBean;
import com.norvidor.ble.fastcon.light.db.dao.BLEDeviceInfoDao;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A device of the mesh, keyed by did. mac, token, configState and extendInfo are the columns added
 * by the version 6 upgrade (DBDeviceHelper.upgrade5to6).
 */
@DatabaseTable(tableName = "deviceInfoTable", daoClass = BLEDeviceInfoDao.class)
public class DeviceInfo implements Cloneable, Parcelable {

    /**
     * Only this type gets nonzero counts from the metaPad capability methods; it is also in
     * BLEControlHelper's panel list.
     */
    public static final int TYPE_SUPER_PANEL = 43518;

    /**
     * did is the primary key and is set by the caller, not generated.
     */
    @DatabaseField(id = true)
    public String did;
    @DatabaseField
    public String name;
    @DatabaseField
    public int    type;
    @DatabaseField
    public int    addr;
    @DatabaseField
    public int    roomId;
    @DatabaseField
    public int    order;
    @DatabaseField
    public int    orderInAll;
    @DatabaseField
    public long   createTime;
    @DatabaseField
    public String version;

    /**
     * columnDefinition fixes the SQL column type instead of using ORMLite's default mapping.
     */
    @DatabaseField(columnDefinition = "CHAR(20)")
    public String mac;
    @DatabaseField(columnDefinition = "CHAR(40)")
    public String token;
    @DatabaseField(columnDefinition = "INT")
    public int    configState;
    @DatabaseField(columnDefinition = "CHAR(256)")
    public String extendInfo;

    // Last known light state.
    @DatabaseField
    public int pwr;
    @DatabaseField
    public int lightness;
    @DatabaseField
    public int r;
    @DatabaseField
    public int g;
    @DatabaseField
    public int b;
    @DatabaseField
    public int w;
    @DatabaseField
    public int rgbPwr;
    @DatabaseField
    public int rgbLightness;

    /**
     * Leaves every field at its default; ORMLite needs this constructor to build objects from
     * rows.
     */
    public DeviceInfo() {
    }

    /**
     * A pseudo device for a room or group panel: roomId is the room or group id, no did.
     */
    public DeviceInfo(String name, int roomId, int type) {
        this.name = name;
        this.roomId = roomId;
        this.type = type;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A new field must go into both
     * at the same position, or every later field shifts.
     */
    protected DeviceInfo(Parcel in) {
        did = in.readString();
        name = in.readString();
        type = in.readInt();
        addr = in.readInt();
        roomId = in.readInt();
        order = in.readInt();
        orderInAll = in.readInt();
        createTime = in.readLong();
        version = in.readString();
        mac = in.readString();
        token = in.readString();
        configState = in.readInt();
        extendInfo = in.readString();
        pwr = in.readInt();
        lightness = in.readInt();
        r = in.readInt();
        g = in.readInt();
        b = in.readInt();
        w = in.readInt();
        rgbPwr = in.readInt();
        rgbLightness = in.readInt();
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(did);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(addr);
        dest.writeInt(roomId);
        dest.writeInt(order);
        dest.writeInt(orderInAll);
        dest.writeLong(createTime);
        dest.writeString(version);
        dest.writeString(mac);
        dest.writeString(token);
        dest.writeInt(configState);
        dest.writeString(extendInfo);
        dest.writeInt(pwr);
        dest.writeInt(lightness);
        dest.writeInt(r);
        dest.writeInt(g);
        dest.writeInt(b);
        dest.writeInt(w);
        dest.writeInt(rgbPwr);
        dest.writeInt(rgbLightness);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public DeviceInfo clone() throws CloneNotSupportedException {
        return (DeviceInfo) super.clone();
    }

    /**
     * The extra settings stored as JSON in extendInfo; an empty bean when none are stored.
     */
    public DevExtendInfoBean parseExtendInfo() {
        DevExtendInfoBean bean = null;
        // A null or empty string skips parsing, and malformed JSON is printed and also yields an
        // empty bean.
        if (!TextUtils.isEmpty(extendInfo)) {
            try {
                bean = JSON.parseObject(extendInfo, DevExtendInfoBean.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (bean == null) {
            bean = new DevExtendInfoBean();
        }
        // vGroups is made non-null so callers can add to it directly.
        if (bean.vGroups == null) {
            bean.vGroups = new ArrayList<>();
        }
        return bean;
    }

    public void modifyExtend(DevExtendInfoBean bean) {
        // A null bean clears the column; otherwise the whole bean replaces the stored JSON.
        extendInfo = bean == null ? null : JSON.toJSONString(bean);
    }

    /**
     * The panel keys' virtual groups; a mutable list.
     */
    public List<VGroupBean> parseVGroup() {
        // Each call parses the JSON afresh, and the bean it came from is not kept, so edits to the
        // returned list change nothing stored.
        return parseExtendInfo().vGroups;
    }

    private boolean isTypeIn(int... types) {
        // A linear scan over the varargs; an empty list gives false.
        for (int t : types) {
            if (type == t) {
                return true;
            }
        }
        return false;
    }

    /** Colour temperature (cold/warm) can be set. */
    public boolean supportCwSwitch() {
        // Every listed type is also in BLEControlHelper's light list; 43709 and 43956 are also
        // colour types.
        return isTypeIn(43709, 43745, 43754, 43956, 43957);
    }

    /** Colour (RGB) lights, which also do the slow colour change. */
    public boolean supportColorSwitch() {
        return isTypeIn(43168, 43169, 43709, 43956);
    }

    public boolean supportTimer() {
        return BLEControlHelper.isLight(type);
    }

    public boolean supportSceneControl() {
        return BLEControlHelper.isLight(type);
    }

    public boolean supportTempGroup() {
        return BLEControlHelper.isLight(type);
    }

    public boolean supportFloor() {
        return BLEControlHelper.isLight(type);
    }

    public boolean supportFixedGroup() {
        return BLEControlHelper.isLight(type) || BLEControlHelper.isCurtain(type);
    }

    /** The device can store room scenes itself (lights, curtains, relay panels). */
    public boolean supportRoomSceneMode() {
        // Types 43474, 43525 and 43680 qualify through the relay list alone.
        return BLEControlHelper.isLight(type) || BLEControlHelper.isCurtain(type)
                || BLEControlHelper.isRelayPanel(type);
    }

    /** Scenes a device can hold. */
    public int sceneCntLimit() {
        // The limit is the same for every type.
        return 16;
    }

    /** Lowest raw lightness (1..127 scale). */
    public int minBrightness() {
        return 1;
    }

    /**
     * For TYPE_SUPER_PANEL the counts are 6 scenes, 4 lights and 2 curtains; every other type gets
     * 0 for all three.
     */
    public int metaPadSupportSceneCnt() {
        return type == TYPE_SUPER_PANEL ? 6 : 0;
    }

    public int metaPadSupportLightCnt() {
        return type == TYPE_SUPER_PANEL ? 4 : 0;
    }

    public int metaPadSupportCurtainCnt() {
        return type == TYPE_SUPER_PANEL ? 2 : 0;
    }

    public int parseIcon() {
        // The checks run in order and the first match wins. Type 43499 is a curtain and gets the
        // curtain icon, sensor types reach the panel icon through isToggleDevType, and anything
        // unmatched gets the other icon.
        if (BLEControlHelper.isLight(type)) {
            return R.mipmap.icon_type_light;
        } else if (BLEControlHelper.isCurtain(type)) {
            return R.mipmap.icon_type_curtain;
        } else if (BLEControlHelper.isGateway(type)) {
            return R.mipmap.icon_type_gateway;
        } else if (BLEControlHelper.isPanel(type) || BLEControlHelper.isRelayPanel(type)
                || BLEControlHelper.isToggleDevType(type)) {
            return R.mipmap.icon_type_panel;
        }
        return R.mipmap.icon_type_other;
    }
}
