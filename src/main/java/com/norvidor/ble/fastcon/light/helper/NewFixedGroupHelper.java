package com.norvidor.ble.fastcon.light.helper;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.FixedGroupInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.view.TopMiddlePopup;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed groups: a device set with its own group address. Group ids take 200..252, above every
 * room id (floors up to 192) and below the temp group 253.
 */
public class NewFixedGroupHelper {
    public static final int FIXED_ID_MIN = 200;
    public static final int FIXED_ID_MAX = 252;
    public static final int KIND_LIGHT = 1;
    private static final int KIND_CURTAIN = 2;

    public static boolean isFixGroup(int id) {
        return id >= FIXED_ID_MIN && id <= FIXED_ID_MAX;
    }

    /** A new, unsaved light group with the first free id; null when every id is taken. */
    public static FixedGroupInfo applyNewGroup(String name) {
        List<FixedGroupInfo> groups = StorageHelper.groupQueryAll();
        for (int id = FIXED_ID_MIN; id <= FIXED_ID_MAX; id++) {
            boolean used = false;
            for (FixedGroupInfo g : groups) {
                if (g.fixedId == id) {
                    used = true;
                    break;
                }
            }
            if (!used) {
                FixedGroupInfo group = new FixedGroupInfo();
                group.fixedId = id;
                group.name = name;
                group.kind = KIND_LIGHT;
                RoomInfo room = RoomCacheHelper.getRoomInfo();
                group.roomId = room == null ? 0 : room.getId();
                group.containDidList = new ArrayList<>();
                return group;
            }
        }
        return null;
    }

    /** The stored member devices of a group (none for null). */
    public static ArrayList<DeviceInfo> getContainDevList(FixedGroupInfo group) {
        ArrayList<DeviceInfo> list = new ArrayList<>();
        if (group == null || group.containDidList == null) {
            return list;
        }
        for (String did : group.containDidList) {
            DeviceInfo dev = StorageHelper.devQueryById(did);
            if (dev != null) {
                list.add(dev);
            }
        }
        return list;
    }

    public static String getGroupKindName(int kind) {
        return EAppUtils.getString(kind == KIND_CURTAIN ? R.string.device_type_name_curtain : R.string.dev_type_light);
    }

    /** Popup rows (type 1) for the groups of a room. */
    public static List<TopMiddlePopup.Bean> getGroupInRoom(List<FixedGroupInfo> groups, int roomId) {
        List<TopMiddlePopup.Bean> list = new ArrayList<>();
        if (groups == null) {
            return list;
        }
        for (FixedGroupInfo g : groups) {
            if (g.roomId == roomId) {
                list.add(new TopMiddlePopup.Bean(g.name, g.fixedId, 1));
            }
        }
        return list;
    }
}
