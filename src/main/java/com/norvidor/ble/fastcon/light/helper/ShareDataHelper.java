/*
 * Turns the current family into a share and applies a share on the receiving phone. collect builds
 * one ordered JSON object with head fields (sid, name, key, admin, expire) and five lists.
 * generateSingle serializes it whole. generate copies the head into every part and packs the list
 * items into parts by UTF-8 size, so all parts of one share carry the same sid. applySingle finds
 * or creates the family by key and switches to its database. It keeps the last sid applied per
 * family in its own preferences. A different sid clears that database first, and the same sid adds
 * to it.
 */
package com.norvidor.ble.fastcon.light.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.norvidor.ble.fastcon.light.bean.FamilyBean;
import com.norvidor.ble.fastcon.light.db.DBDeviceHelper;
import com.norvidor.ble.fastcon.light.db.base.EDBHelperManger;
import com.norvidor.ble.fastcon.light.db.dao.RoomInfoDao;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.DeviceSceneInfo;
import com.norvidor.ble.fastcon.light.db.data.FixedGroupInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventFamilyChanged;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomListChange;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventShareApplied;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.ELogUtils;

import org.greenrobot.eventbus.EventBus;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Share data of the current family: its mesh key, devices, rooms (and floors), scenes, fixed
 * groups and device-scene bindings, with the permission and the expiry (epoch seconds, 0 =
 * forever) taken from the share-time setting. The cloud carries one payload; local QR codes
 * carry one or more payloads with {@link #LOCAL_PREFIX}, each small enough for one code.
 */
public class ShareDataHelper {
    /**
     * Marks local QR payloads; applySingle strips it and also accepts payloads without it.
     */
    public static final String LOCAL_PREFIX = "fastcon-share:";
    /** Largest local payload in UTF-8 bytes, so that each code stays easy to scan. */
    private static final int LOCAL_MAX_BYTES = 1200;
    /**
     * Decides which keys count as lists and the packing order, so devices fill the last parts.
     */
    private static final String[] LISTS = {"rooms", "scenes", "groups", "devScenes", "devices"};
    /**
     * Maps each family id to the sid last applied there.
     */
    private static final String PREFS = "share_apply";

    private ShareDataHelper() {
    }

    /** One payload with the whole family, for the cloud. */
    public static String generateSingle(boolean admin) {
        return collect(admin, System.currentTimeMillis()).toJSONString();
    }

    /** Local QR payloads; the lists are spread over as many payloads as needed. */
    public static List<String> generate(boolean admin) {
        // One collect call gives every part the same sid, which lets the receiver add the parts
        // together instead of clearing between them.
        JSONObject all = collect(admin, System.currentTimeMillis());
        JSONObject head = new JSONObject(true);
        for (String k : all.keySet()) {
            if (!isList(k)) {
                head.put(k, all.get(k));
            }
        }
        List<JSONObject> parts = new ArrayList<>();
        JSONObject cur = newPart(head);
        // The size of a part holding only the head and empty lists; each new part starts from it.
        int emptySize = bytes(cur.toJSONString());
        int size = emptySize;
        for (String list : LISTS) {
            for (Object item : all.getJSONArray(list)) {
                // Per-item estimate: a 200-byte room counts 200 + 5 ("rooms") + 6 = 211.
                int itemSize = bytes(JSON.toJSONString(item)) + list.length() + 6;
                // The size > emptySize guard puts an item into a fresh part even when the item
                // alone exceeds the limit. For example, with emptySize 150 and size 1100, a
                // 211-byte item gives 1311, which is over 1200 and starts a new part.
                if (size + itemSize > LOCAL_MAX_BYTES && size > emptySize) {
                    parts.add(cur);
                    cur = newPart(head);
                    size = emptySize;
                }
                cur.getJSONArray(list).add(item);
                size += itemSize;
            }
        }
        // The last part is always added, so a family with no items still yields one payload.
        parts.add(cur);
        List<String> result = new ArrayList<>();
        for (JSONObject part : parts) {
            result.add(LOCAL_PREFIX + part.toJSONString());
        }
        return result;
    }

    public static boolean isLocalPayload(String text) {
        return text != null && text.startsWith(LOCAL_PREFIX);
    }

    /**
     * Applies a share on the receiving phone: the shared home gets a family of its own (found by
     * its key, else created) and becomes current; a new share clears it first, parts of the same
     * share add to it. A control share makes this phone B until the share's expiry.
     */
    public static void applySingle(String data) {
        if (isLocalPayload(data)) {
            data = data.substring(LOCAL_PREFIX.length());
        }
        JSONObject share = JSON.parseObject(data);
        String key = share.getString("key");
        FamilyBean family = null;
        int maxIndex = 0;
        // The key match ignores case and the last match wins; maxIndex is taken over every family.
        for (FamilyBean bean : StorageHelper.readAllFamilyList()) {
            maxIndex = Math.max(maxIndex, bean.index);
            if (key != null && key.equalsIgnoreCase(bean.key)) {
                family = bean;
            }
        }
        if (family == null) {
            family = new FamilyBean(maxIndex + 1, share.getString("name"), key, true);
            StorageHelper.createOrUpdateInFamilyList(family);
        }
        // Must come before getHelper so that every write below goes to the shared family's
        // database.
        EDBHelperManger.getInstance().switchDatabase(family);

        DBDeviceHelper helper = EDBHelperManger.getInstance().getHelper(EAppUtils.getApp(), DBDeviceHelper.class);
        SharedPreferences prefs = EAppUtils.getApp().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String sid = share.getString("sid");
        // Cleared when the sid differs from the stored one or none is stored; parts scanned from
        // the same share then add up in any order.
        if (!TextUtils.equals(sid, prefs.getString(family.id, null))) {
            helper.cleanDB();
            prefs.edit().putString(family.id, sid).apply();
        }
        // A failure while writing rooms is only logged, and the scenes, groups, bindings and
        // devices are still applied.
        try {
            RoomInfoDao roomDao = new RoomInfoDao(helper);
            for (RoomInfo room : list(share, "rooms", RoomInfo.class)) {
                roomDao.createOrUpdate(room);
            }
        } catch (Exception e) {
            ELogUtils.e("ShareDataHelper", "rooms: " + e);
        }
        ArrayList<RoomSceneInfo> scenes = new ArrayList<>(list(share, "scenes", RoomSceneInfo.class));
        if (!scenes.isEmpty()) {
            StorageHelper.updateRoomScene(scenes);
        }
        for (FixedGroupInfo group : list(share, "groups", FixedGroupInfo.class)) {
            StorageHelper.groupCreateOrUpdate(group);
        }
        for (DeviceSceneInfo devScene : list(share, "devScenes", DeviceSceneInfo.class)) {
            devScene.rowId = 0;
            StorageHelper.createOrUpdateDevScene(devScene);
        }
        for (DeviceInfo dev : list(share, "devices", DeviceInfo.class)) {
            StorageHelper.devCreateOrUpdate(dev);
        }

        // A control share (admin false) marks this phone as B and keeps the sender's expiry; an
        // admin share stores 0.
        boolean admin = share.getBooleanValue("admin");
        StorageHelper.saveShareKey(key);
        StorageHelper.savePhoneB(!admin);
        StorageHelper.saveSharedTime(admin ? 0 : share.getLongValue("expire"));
        // The events are posted only after every list has been written.
        EventBus.getDefault().post(new EventRoomListChange());
        EventBus.getDefault().post(new EventFamilyChanged());
        EventBus.getDefault().post(new EventShareApplied());
    }

    private static JSONObject collect(boolean admin, long now) {
        FamilyBean family = StorageHelper.readCurrentFamilyGlobal();
        JSONObject share = new JSONObject(true);
        // The current time in base 36 serves as the share id; each call in a different millisecond
        // gets a new one.
        share.put("sid", Long.toString(now, 36));
        share.put("name", family.name);
        // Falls back to this phone's own key when the family stores none.
        share.put("key", TextUtils.isEmpty(family.key) ? StorageHelper.readSelfKey() : family.key);
        share.put("admin", admin);
        share.put("expire", admin ? 0 : expire(StorageHelper.readShareTime(), now));

        // Floors go ahead of other rooms, and applySingle writes them in that order within a part.
        List<RoomInfo> rooms = new ArrayList<>(StorageHelper.floorQueryAll());
        rooms.addAll(StorageHelper.roomQueryAllNorFloor());
        List<DeviceInfo> devices = StorageHelper.devQueryAll();
        ArrayList<DeviceSceneInfo> devScenes = new ArrayList<>();
        // Each call appends the device's bindings to the one shared list.
        for (DeviceInfo dev : devices) {
            StorageHelper.queryDevScene(dev.did, devScenes);
        }
        share.put("rooms", JSON.toJSON(rooms));
        share.put("scenes", JSON.toJSON(StorageHelper.queryRoomSceneAll()));
        share.put("groups", JSON.toJSON(StorageHelper.groupQueryAll()));
        share.put("devScenes", JSON.toJSON(devScenes));
        share.put("devices", JSON.toJSON(devices));
        return share;
    }

    /** "d,h,m" from the share-time setting to an expiry in epoch seconds; "" is 0 (forever). */
    public static long expire(String time, long nowMs) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        String[] t = time.split(",");
        if (t.length != 3) {
            return 0;
        }
        // Example: "1,2,30" gives 1440 + 120 + 30 = 1590 minutes, so the expiry is now in seconds
        // plus 95400. A part that is not a number throws NumberFormatException to the caller.
        long minutes = Long.parseLong(t[0].trim()) * 24 * 60 + Long.parseLong(t[1].trim()) * 60 + Long.parseLong(t[2].trim());
        return nowMs / 1000 + minutes * 60;
    }

    private static <T> List<T> list(JSONObject share, String name, Class<T> clazz) {
        JSONArray array = share.getJSONArray(name);
        // A missing list gives an empty list, so a part without that list applies nothing for it.
        return array == null ? new ArrayList<T>() : array.toJavaList(clazz);
    }

    private static JSONObject newPart(JSONObject head) {
        JSONObject part = new JSONObject(true);
        part.putAll(head);
        for (String list : LISTS) {
            part.put(list, new JSONArray());
        }
        return part;
    }

    private static boolean isList(String key) {
        for (String list : LISTS) {
            if (list.equals(key)) {
                return true;
            }
        }
        return false;
    }

    private static int bytes(String s) {
        // Counts UTF-8 bytes, not chars: "é" counts 2.
        return s.getBytes(StandardCharsets.UTF_8).length;
    }
}
