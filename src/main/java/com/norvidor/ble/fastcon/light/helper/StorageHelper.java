/*
 * Keeps the app's persistent state for the family whose database is open, and two preference
 * files. The global file holds the family list, the current family as JSON, app settings, and
 * per-family values stored under a prefix plus the current family's id. The default preferences
 * file holds screen caches such as light values, recent colours and the chosen floor. Database
 * methods build a fresh ORMLite DAO on each call from the helper that EDBHelperManger returns.
 * Failures are logged and turned into null, empty lists or false, never thrown. Many writes then
 * post an EventBus event so that screens reload.
 */
package com.norvidor.ble.fastcon.light.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.FamilyBean;
import com.norvidor.ble.fastcon.light.db.DBDeviceHelper;
import com.norvidor.ble.fastcon.light.db.base.EDBHelperManger;
import com.norvidor.ble.fastcon.light.db.dao.BLEDeviceInfoDao;
import com.norvidor.ble.fastcon.light.db.dao.DeviceSceneInfoDao;
import com.norvidor.ble.fastcon.light.db.dao.FixedGroupInfoDao;
import com.norvidor.ble.fastcon.light.db.dao.RoomInfoDao;
import com.norvidor.ble.fastcon.light.db.dao.RoomSceneInfoDao;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.DeviceSceneInfo;
import com.norvidor.ble.fastcon.light.db.data.FixedGroupInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventAlert;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventDevChange;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventFamilyChanged;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventFloorChanged;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventHostChange;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomChange;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomListChange;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.ELogUtils;
import com.norvidor.ble.fastcon.light.util.EPreferencesUtils;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import org.greenrobot.eventbus.EventBus;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static storage facade: the current family's database (rooms, floors, devices, scenes, groups)
 * and the preferences.
 * Global preferences (file "fastcon_global"): families, language, privacy, ads, share settings
 * and per-family values keyed by family id (region, share key, phone B, shared expiry).
 * The default preferences file (cleared by EPreferencesUtils.clearAll when a family is deleted)
 * holds screen caches: current floor, last light values, recent colours.
 */
public class StorageHelper {
    /**
     * Tag for every ELogUtils line written here, including the database failures reported through
     * log().
     */
    private static final String TAG = "StorageHelper";

    /**
     * Package-private so that other helpers in this package can open the same global file.
     */
    static final String GLOBAL_PREFS = "fastcon_global";

    private static final String KEY_FAMILY_LIST     = "family_list";
    private static final String KEY_CURRENT_FAMILY  = "current_family";
    private static final String KEY_LANG            = "lang";
    /**
     * This prefix and the next three are completed with a family id, either by familyKey or by
     * deleteInFamilyList. For example, "region_" plus id "abc" gives "region_abc".
     */
    private static final String KEY_REGION          = "region_";
    private static final String KEY_SHARE_KEY       = "share_key_";
    private static final String KEY_PHONE_B         = "phone_b_";
    private static final String KEY_SHARED_TIME     = "shared_time_";
    private static final String KEY_SELF_KEY        = "self_key";
    private static final String KEY_SHARE_TIME      = "share_time";
    private static final String KEY_AD_SHOW         = "ad_show";
    private static final String KEY_USER_SET_AD     = "user_set_ad";
    private static final String KEY_MUSIC_STYLE     = "music_style";
    private static final String KEY_GROOVE_STYLE    = "groove_style";
    private static final String KEY_DEV_ADD_CHECK   = "dev_add_check";
    /**
     * Completed with the Wi-Fi SSID, so each network keeps its own password whatever family is
     * current.
     */
    private static final String KEY_WIFI_PWD        = "wifi_pwd_";
    /**
     * Completed with the current family's id, but stored in the default file, so clearing that
     * file also loses the floor choice.
     */
    private static final String KEY_CURRENT_FLOOR   = "current_floor_";
    private static final String KEY_LIGHTNESS       = "cache_lightness";
    private static final String KEY_RGB_LIGHTNESS   = "cache_rgb_lightness";
    private static final String KEY_COLOR_TEMP      = "cache_color_temp";
    private static final String KEY_COLOR           = "cache_color";
    private static final String KEY_ANGLE           = "cache_angle";
    private static final String KEY_COLOR_SELECTION = "cache_color_selection";
    private static final String KEY_RECENT_COLOR    = "recent_color";

    /**
     * Floor id returned by readCurrentFloorRoomId when the database holds no floor at all.
     */
    public static final int  DEFAULT_FLOOR_ID = 32;
    /**
     * Default for both cached lightness values when nothing has been cached yet.
     */
    private static final int MAX_LIGHTNESS    = 127;
    /**
     * Number of slots that loadRecentColor always returns and that saveRecentColor keeps at most.
     */
    private static final int RECENT_COLOR_CNT = 5;

    /** Shown alerts by string res id, newest last. */
    private static final LinkedHashMap<Integer, String> sAlertCache = new LinkedHashMap<>();

    // ------------------------------------------------------------------ preferences

    private static Context app() {
        return EAppUtils.getApp();
    }

    private static SharedPreferences global() {
        return app().getSharedPreferences(GLOBAL_PREFS, Context.MODE_PRIVATE);
    }

    /** The default preferences file, the one EPreferencesUtils.clearAll empties. */
    private static SharedPreferences local() {
        // Android's default preferences file uses the package name plus "_preferences", so this
        // reads the same data as the default SharedPreferences.
        return app().getSharedPreferences(app().getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Reads the current family each time it is called, so a key built before a family switch
     * points at the old family. When no current family is stored, the default family's id is used.
     */
    private static String familyKey(String prefix) {
        return prefix + readCurrentFamilyGlobal().id;
    }

    // ------------------------------------------------------------------ families

    public static synchronized List<FamilyBean> readAllFamilyList() {
        // The result is never empty. A missing or unparsable list is replaced by a one-entry list
        // holding the current family, so callers always see at least one family.
        List<FamilyBean> list = null;
        String json = global().getString(KEY_FAMILY_LIST, null);
        if (!TextUtils.isEmpty(json)) {
            try {
                list = JSON.parseArray(json, FamilyBean.class);
            } catch (Exception e) {
                // A parse failure is only logged; list stays null and falls through to the
                // fallback below.
                ELogUtils.e(TAG, "family list: " + e);
            }
        }
        if (list == null) {
            list = new ArrayList<>();
        }
        if (list.isEmpty()) {
            list.add(readCurrentFamilyGlobal());
        }
        return list;
    }

    private static void saveAllFamilyList(List<FamilyBean> list) {
        global().edit().putString(KEY_FAMILY_LIST, JSON.toJSONString(list)).commit();
    }

    /**
     * Matches ids ignoring case and skips entries without an id. Because readAllFamilyList never
     * returns an empty list, the current family is found here even before any list has been saved.
     */
    public static FamilyBean readInFamilyList(String id) {
        for (FamilyBean bean : readAllFamilyList()) {
            if (bean.id != null && bean.id.equalsIgnoreCase(id)) {
                return bean;
            }
        }
        return null;
    }

    /**
     * Adds the family, or replaces the entry with the same id. A family without a mesh key gets
     * one here.
     */
    public static synchronized void createOrUpdateInFamilyList(FamilyBean familyBean) {
        // A null bean leaves the stored list and the current family unchanged.
        if (familyBean == null) {
            return;
        }
        // Runs before the list is written, so the stored entry always carries a mesh key.
        fillKey(familyBean);
        List<FamilyBean> list = readAllFamilyList();
        boolean found = false;
        // The loop does not stop at the first match, so every entry with the same id, in any case,
        // is replaced.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id.equalsIgnoreCase(familyBean.id)) {
                list.set(i, familyBean);
                found = true;
            }
        }
        if (!found) {
            list.add(familyBean);
        }
        saveAllFamilyList(list);
        // If the family being saved is the current one, the current-family JSON is rewritten too,
        // so the two copies cannot drift apart. Renames depend on this.
        FamilyBean current = readCurrentFamilyGlobal();
        if (current.id.equalsIgnoreCase(familyBean.id)) {
            global().edit().putString(KEY_CURRENT_FAMILY, JSON.toJSONString(familyBean)).commit();
        }
    }

    /**
     * Removes the family and its per-family settings. Its database file is left to the caller.
     */
    public static synchronized void deleteInFamilyList(FamilyBean familyBean) {
        // Null is ignored; a family that is not in the list still has its per-family keys removed.
        if (familyBean == null) {
            return;
        }
        List<FamilyBean> list = readAllFamilyList();
        Iterator<FamilyBean> it = list.iterator();
        while (it.hasNext()) {
            if (it.next().id.equalsIgnoreCase(familyBean.id)) {
                it.remove();
            }
        }
        saveAllFamilyList(list);
        // The keys are built from the deleted family's id, not through familyKey, so this works
        // even when that family is not current.
        global().edit().remove(KEY_REGION + familyBean.id).remove(KEY_SHARE_KEY + familyBean.id)
                .remove(KEY_PHONE_B + familyBean.id).remove(KEY_SHARED_TIME + familyBean.id).commit();
    }

    /**
     * The family whose database is open; the default family until another is chosen.
     */
    public static synchronized FamilyBean readCurrentFamilyGlobal() {
        // If the JSON is missing, unparsable or has no id, the default family is returned. That
        // default is not written back.
        String json = global().getString(KEY_CURRENT_FAMILY, null);
        if (!TextUtils.isEmpty(json)) {
            try {
                FamilyBean bean = JSON.parseObject(json, FamilyBean.class);
                if (bean != null && bean.id != null) {
                    return bean;
                }
            } catch (Exception e) {
                ELogUtils.e(TAG, "current family: " + e);
            }
        }
        return FamilyBean.createDefault();
    }

    public static synchronized void saveCurrentFamilyGlobal(FamilyBean familyBean) {
        // Fills the key before writing, so the stored current family always has a mesh key.
        fillKey(familyBean);
        global().edit().putString(KEY_CURRENT_FAMILY, JSON.toJSONString(familyBean)).commit();
        // Example on a first start: no list is stored, so readInFamilyList returns this bean as
        // the fallback entry and the call below saves a list containing it.
        if (readInFamilyList(familyBean.id) != null) {
            createOrUpdateInFamilyList(familyBean);
        }
    }

    /**
     * The user name is the current family's name: this renames it.
     */
    public static synchronized void saveCurrentFamilyGlobal(String name) {
        // Works on the copy read from preferences. createOrUpdateInFamilyList writes both the list
        // entry and the current-family JSON, because the ids match.
        FamilyBean current = readCurrentFamilyGlobal();
        current.name = name;
        createOrUpdateInFamilyList(current);
        // The event carries the renamed family and false.
        EventBus.getDefault().post(new EventFamilyChanged(current, false));
    }

    public static String readUserName() {
        return readCurrentFamilyGlobal().name;
    }

    /**
     * Called by EDBHelperManger once the family's database is open: records it as the current
     * family (and in the family list when asked). firstUse is the start-up switch, which needs no
     * screen refresh; any other switch asks MainActivity to rebuild (EventFamilyChanged without
     * a family).
     */
    public static void switchFamily(FamilyBean familyBean, boolean temp, boolean needSaveFamilyList, boolean firstUse) {
        // The key is filled and isNew cleared before either write, so both the list and the
        // current-family JSON get the final state.
        fillKey(familyBean);
        familyBean.isNew = false;
        // When this is false and the family is not listed yet, only the current-family JSON
        // changes, unless the list is still empty (see saveCurrentFamilyGlobal).
        if (needSaveFamilyList) {
            createOrUpdateInFamilyList(familyBean);
        }
        saveCurrentFamilyGlobal(familyBean);
        // temp only affects this log line; both writes above happen whatever its value.
        ELogUtils.i(TAG, "switchFamily -> " + familyBean.id + (temp ? " (temp)" : ""));
        if (!firstUse) {
            EventBus.getDefault().post(new EventFamilyChanged());
        }
    }

    /**
     * Does nothing if a key is already present, so an existing key is never replaced. The default
     * family gets this phone's self key; any other family gets a new random one.
     */
    private static void fillKey(FamilyBean familyBean) {
        if (familyBean != null && TextUtils.isEmpty(familyBean.key)) {
            familyBean.key = FamilyBean.createDefault().id.equalsIgnoreCase(familyBean.id)
                    ? readSelfKey() : newKey();
        }
    }

    private static String newKey() {
        // Four random bytes become eight hex digits. Masking with 0xFF gives 0..255, so each byte
        // prints as exactly two digits: byte -1 becomes 255, which prints "ff".
        byte[] bytes = new byte[4];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /** This phone's own mesh key (8 hex digits), made once. */
    public static synchronized String readSelfKey() {
        // Made once and then reused. After clearAll removes the global file, the next call makes a
        // new key.
        String key = global().getString(KEY_SELF_KEY, null);
        if (TextUtils.isEmpty(key)) {
            key = newKey();
            global().edit().putString(KEY_SELF_KEY, key).commit();
        }
        return key;
    }

    /** The key of the home shared to this phone (current family), "" when none. */
    public static String readShareKey() {
        SharedPreferences sp = global();
        // Before any current family has been stored, this returns "" without building a per-family
        // key.
        if (!sp.contains(KEY_CURRENT_FAMILY)) {
            return "";
        }
        return sp.getString(familyKey(KEY_SHARE_KEY), "");
    }

    public static void saveShareKey(String key) {
        global().edit().putString(familyKey(KEY_SHARE_KEY), key).commit();
    }

    /** A home received with control rights only: no editing. */
    public static boolean isPhoneB() {
        // Per-family flag, false unless savePhoneB set it for the current family.
        return global().getBoolean(familyKey(KEY_PHONE_B), false);
    }

    public static void savePhoneB(boolean phoneB) {
        global().edit().putBoolean(familyKey(KEY_PHONE_B), phoneB).commit();
    }

    /** Expiry (epoch seconds) of the home shared to this phone; 0 = none. */
    public static long readSharedTime() {
        // Per-family value; 0 is also what a family never given a shared time reads.
        return global().getLong(familyKey(KEY_SHARED_TIME), 0);
    }

    public static void saveSharedTime(long seconds) {
        global().edit().putLong(familyKey(KEY_SHARED_TIME), seconds).commit();
    }

    /**
     * Back to a first start: with clearDb the other families' databases are deleted and the
     * default family's one is emptied and opened; then every preference goes (the privacy
     * dialog shows again and recreates the default family).
     */
    public static void clearAll(boolean clearDb) {
        // The order matters: the database work needs the family list, which is still in the global
        // file and is only cleared afterwards.
        Context ctx = app();
        if (clearDb) {
            FamilyBean def = FamilyBean.createDefault();
            EDBHelperManger manager = EDBHelperManger.getInstance();
            // Switches to the default family's database first, so the cleanDB call below empties
            // that database and the others can be deleted.
            manager.switchDatabase(def, true, false, true);
            manager.getHelper(ctx, DBDeviceHelper.class).cleanDB();
            for (FamilyBean bean : readAllFamilyList()) {
                if (!bean.id.equalsIgnoreCase(def.id)) {
                    // Each family's database file is named by its id; the default family's file is
                    // kept and was emptied above.
                    ctx.deleteDatabase(bean.id);
                }
            }
        }
        // commit writes synchronously, so the cleared state is on disk before the in-memory caches
        // below are reset.
        global().edit().clear().commit();
        EPreferencesUtils.clearAll(ctx);
        // Also resets the room cache in RoomCacheHelper and the alert cache, so no stale room or
        // alert survives the reset.
        RoomCacheHelper.setRoomInfoTemp(null, 0);
        synchronized (sAlertCache) {
            sAlertCache.clear();
        }
    }

    // ------------------------------------------------------------------ settings

    /** Language code as MeLanguageActivity lists them (en, zh-cn, ja, fr, ko). */
    public static String readLang() {
        // A saved choice always wins; otherwise the result follows the system locale each time,
        // because the fallback is not stored.
        String lang = global().getString(KEY_LANG, null);
        if (!TextUtils.isEmpty(lang)) {
            return lang;
        }
        // For example, a system language of "zh" gives "zh-cn", "fr" stays "fr", and "de" gives
        // "en".
        String sys = Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT);
        if (sys.startsWith("zh")) {
            return "zh-cn";
        } else if (sys.equals("ja") || sys.equals("fr") || sys.equals("ko")) {
            return sys;
        }
        return "en";
    }

    public static void saveLang(String lang) {
        global().edit().putString(KEY_LANG, lang).commit();
    }

    /** Host of the current family's server region ("" before one is chosen). */
    public static String readRegion() {
        // Reads the current family's entry; switching families switches the host returned.
        return global().getString(familyKey(KEY_REGION), "");
    }

    public static void saveRegion(String host) {
        global().edit().putString(familyKey(KEY_REGION), host).commit();
        // Posted after the synchronous commit, so listeners that call readRegion see the new host.
        EventBus.getDefault().post(new EventHostChange());
    }

    public static boolean loadAdShow() {
        // Ads are shown by default until saveAdShow(false).
        return global().getBoolean(KEY_AD_SHOW, true);
    }

    public static void saveAdShow(boolean show) {
        global().edit().putBoolean(KEY_AD_SHOW, show).commit();
    }

    public static boolean loadIsUserSetAd() {
        return global().getBoolean(KEY_USER_SET_AD, false);
    }

    public static void saveIsUserSetAd(boolean set) {
        global().edit().putBoolean(KEY_USER_SET_AD, set).commit();
    }

    /** Validity of shares made here: "d,h,m", or "" for forever. */
    public static String readShareTime() {
        return global().getString(KEY_SHARE_TIME, "");
    }

    public static void saveShareTime(String time) {
        global().edit().putString(KEY_SHARE_TIME, time).commit();
    }

    /** 0 rock, 1 jazz, 2 classical. */
    public static int readMusicStyleFromSdcard() {
        // A stored value outside 0..2 reads as 0; for example, 5 gives 0.
        int style = global().getInt(KEY_MUSIC_STYLE, 0);
        return style < 0 || style > 2 ? 0 : style;
    }

    public static void saveMusicStyle(int style) {
        global().edit().putInt(KEY_MUSIC_STYLE, style).commit();
    }

    /** Rhythm is sent to a fixed group (true) or to the room. */
    public static boolean readGrooveStyle() {
        return global().getBoolean(KEY_GROOVE_STYLE, false);
    }

    public static void saveGrooveStyle(boolean fixedGroup) {
        global().edit().putBoolean(KEY_GROOVE_STYLE, fixedGroup).commit();
    }

    public static boolean readDevAddCheckBox() {
        return global().getBoolean(KEY_DEV_ADD_CHECK, false);
    }

    public static void setDevAddCheckBox(boolean checked) {
        global().edit().putBoolean(KEY_DEV_ADD_CHECK, checked).commit();
    }

    public static String readWifiPwdGlobal(String ssid) {
        // An SSID never saved returns "".
        return global().getString(KEY_WIFI_PWD + ssid, "");
    }

    public static void saveWifiPwdGlobal(String ssid, String pwd) {
        global().edit().putString(KEY_WIFI_PWD + ssid, pwd).commit();
    }

    /**
     * The gateway that manages this home: the first gateway in the database (empty did when
     * there is none).
     */
    public static CloudShareHelper.DidTokenBean readGatewayDidToken() {
        // Uses the whole-home order of devQueryAll and skips gateways without a did. A null token
        // becomes "".
        for (DeviceInfo dev : devQueryGatewayList()) {
            if (!TextUtils.isEmpty(dev.did)) {
                return new CloudShareHelper.DidTokenBean(dev.did, dev.token == null ? "" : dev.token);
            }
        }
        return new CloudShareHelper.DidTokenBean();
    }

    // ------------------------------------------------------------------ alert cache

    /**
     * Records (enable) or drops (not enable) the alert, then returns the newest alert still
     * cached, or "" when none.
     */
    public static String getCachedAlertMsg(EventAlert alert) {
        synchronized (sAlertCache) {
            // A null alert or id 0 records nothing; the call then just reports the newest cached
            // message.
            if (alert != null && alert.id != 0) {
                // The entry is removed before it is put back because LinkedHashMap keeps a key's
                // first insertion place when it is re-put. Removing it moves the alert to the end,
                // which is the newest position.
                sAlertCache.remove(alert.id);
                if (alert.enable) {
                    // With no tip, the text comes from the string resource named by the id.
                    sAlertCache.put(alert.id, alert.tip == null ? EAppUtils.getString(alert.id) : alert.tip);
                }
            }
            String msg = "";
            // Walks to the last entry, which was inserted most recently, so msg ends as the newest
            // message.
            for (Map.Entry<Integer, String> entry : sAlertCache.entrySet()) {
                msg = entry.getValue();
            }
            return msg;
        }
    }

    public static boolean isAlertCached(int strRes) {
        synchronized (sAlertCache) {
            return sAlertCache.containsKey(strRes);
        }
    }

    public static void delCachedAlert(int strRes) {
        synchronized (sAlertCache) {
            sAlertCache.remove(strRes);
        }
    }

    // ------------------------------------------------------------------ light control cache

    public static int getCachedLightness() {
        // Cache writes here use apply, so they return at once and are written to disk in the
        // background.
        return local().getInt(KEY_LIGHTNESS, MAX_LIGHTNESS);
    }

    public static void cacheLightness(int lightness) {
        local().edit().putInt(KEY_LIGHTNESS, lightness).apply();
    }

    public static int getCachedRgbLightness() {
        return local().getInt(KEY_RGB_LIGHTNESS, MAX_LIGHTNESS);
    }

    public static void cacheRgbLightness(int lightness) {
        local().edit().putInt(KEY_RGB_LIGHTNESS, lightness).apply();
    }

    public static int getCachedColorTemp() {
        return local().getInt(KEY_COLOR_TEMP, 0);
    }

    public static void cacheColorTemp(int colorTemp) {
        local().edit().putInt(KEY_COLOR_TEMP, colorTemp).apply();
    }

    /** ARGB; -1 (white) by default. */
    public static int getCachedColor() {
        // Color.WHITE is 0xFFFFFFFF, which is -1 as an int.
        return local().getInt(KEY_COLOR, Color.WHITE);
    }

    public static void cacheColor(int r, int g, int b) {
        // Color.rgb sets alpha to 0xFF; for example, (255, 0, 0) is stored as 0xFFFF0000.
        local().edit().putInt(KEY_COLOR, Color.rgb(r, g, b)).apply();
    }

    public static float getCachedAngle() {
        return local().getFloat(KEY_ANGLE, 0f);
    }

    public static void cacheAngle(float angle) {
        local().edit().putFloat(KEY_ANGLE, angle).apply();
    }

    /** 0..4 a recent colour, 5..9 a classic one (+5); -1 none. */
    public static int getCachedColorSelection() {
        return local().getInt(KEY_COLOR_SELECTION, -1);
    }

    public static void cacheColorSelection(int index) {
        local().edit().putInt(KEY_COLOR_SELECTION, index).apply();
    }

    /** Clears the list and fills it with the five recent colours. */
    public static void loadRecentColor(List<Integer> out) {
        // out is cleared first, so any earlier content is lost.
        out.clear();
        String json = local().getString(KEY_RECENT_COLOR, null);
        if (!TextUtils.isEmpty(json)) {
            try {
                // If parsing throws or returns null, the exception is caught, out stays empty, and
                // all five defaults are used.
                out.addAll(JSON.parseArray(json, Integer.class));
            } catch (Exception e) {
                ELogUtils.e(TAG, "recent colours: " + e);
            }
        }
        int[] defaults = {Color.RED, 0xFFFF9800, Color.YELLOW, Color.GREEN, Color.BLUE};
        // Missing slots are filled from the same position in defaults. For example, two stored
        // colours get yellow, green and blue appended.
        for (int i = out.size(); i < RECENT_COLOR_CNT; i++) {
            out.add(defaults[i]);
        }
        // A stored list longer than five loses its tail entries.
        while (out.size() > RECENT_COLOR_CNT) {
            out.remove(out.size() - 1);
        }
    }

    public static void saveRecentColor(List<Integer> colors) {
        // Copies at most the first five entries; an empty list is saved as "[]".
        List<Integer> list = new ArrayList<>(colors.subList(0, Math.min(RECENT_COLOR_CNT, colors.size())));
        local().edit().putString(KEY_RECENT_COLOR, JSON.toJSONString(list)).apply();
    }

    // ------------------------------------------------------------------ database access

    private static DBDeviceHelper helper() {
        // Asked for on every call, so the DAOs built below use whatever database EDBHelperManger
        // holds at that moment.
        return EDBHelperManger.getInstance().getHelper(app(), DBDeviceHelper.class);
    }

    /**
     * This and the other DAO factories create a new DAO on each call and can throw SQLException.
     * The public methods catch it.
     */
    private static BLEDeviceInfoDao devDao() throws java.sql.SQLException {
        return new BLEDeviceInfoDao(helper());
    }

    private static RoomInfoDao roomDao() throws java.sql.SQLException {
        return new RoomInfoDao(helper());
    }

    private static RoomSceneInfoDao sceneDao() throws java.sql.SQLException {
        return new RoomSceneInfoDao(helper());
    }

    private static DeviceSceneInfoDao devSceneDao() throws java.sql.SQLException {
        return new DeviceSceneInfoDao(helper());
    }

    private static FixedGroupInfoDao groupDao() throws java.sql.SQLException {
        return new FixedGroupInfoDao(helper());
    }

    private static void log(String what, Exception e) {
        ELogUtils.e(TAG, what + ": " + e);
    }

    // ------------------------------------------------------------------ devices

    public static DeviceInfo devQueryById(String did) {
        // An empty or null did returns null without a query.
        if (TextUtils.isEmpty(did)) {
            return null;
        }
        try {
            // did is the primary key. Null comes back both for an unknown did and after a logged
            // failure.
            return devDao().queryForId(did);
        } catch (Exception e) {
            log("devQueryById", e);
        }
        return null;
    }

    /** All devices, in their whole-home order. */
    public static List<DeviceInfo> devQueryAll() {
        try {
            BLEDeviceInfoDao dao = devDao();
            QueryBuilder<DeviceInfo, String> builder = dao.queryBuilder();
            // createTime breaks ties between devices with the same orderInAll, so the order stays
            // stable.
            builder.orderBy("orderInAll", true).orderBy("createTime", true);
            return dao.query(builder.prepare());
        } catch (Exception e) {
            log("devQueryAll", e);
        }
        // On failure the caller gets an empty list, which looks the same as a home without
        // devices.
        return new ArrayList<>();
    }

    public static void devQueryAll(List<DeviceInfo> out) {
        out.clear();
        out.addAll(devQueryAll());
    }

    public static List<DeviceInfo> devQueryAllNorGateway() {
        List<DeviceInfo> list = new ArrayList<>();
        for (DeviceInfo dev : devQueryAll()) {
            // The gateway test uses BLEControlHelper.isGateway on the type; the result keeps the
            // whole-home order.
            if (!BLEControlHelper.isGateway(dev.type)) {
                list.add(dev);
            }
        }
        return list;
    }

    public static void devQueryAllNorGateway(List<DeviceInfo> out) {
        out.clear();
        out.addAll(devQueryAllNorGateway());
    }

    public static List<DeviceInfo> devQueryGatewayList() {
        List<DeviceInfo> list = new ArrayList<>();
        for (DeviceInfo dev : devQueryAll()) {
            if (BLEControlHelper.isGateway(dev.type)) {
                list.add(dev);
            }
        }
        return list;
    }

    /**
     * Room 0 is the whole home, a floor id gives the devices of its rooms, else the room's.
     */
    public static List<DeviceInfo> devQueryByRoom(int roomId) {
        // The whole home uses orderInAll through devQueryAll. Rooms and floors below are sorted by
        // the per-room "order" column instead.
        if (roomId == 0) {
            return devQueryAll();
        }
        try {
            BLEDeviceInfoDao dao = devDao();
            QueryBuilder<DeviceInfo, String> builder = dao.queryBuilder();
            builder.orderBy("order", true).orderBy("createTime", true);
            if (FloorManageHelper.isFloor(roomId)) {
                int[] range = FloorManageHelper.getRoomIdRangeByFloor(FloorManageHelper.getFloorIndex(roomId));
                // The floor's room id range is used inclusively, so one query returns the devices
                // of every room on that floor.
                builder.where().between("roomId", range[0], range[1]);
            } else {
                builder.where().eq("roomId", roomId);
            }
            return dao.query(builder.prepare());
        } catch (Exception e) {
            log("devQueryByRoom", e);
        }
        return new ArrayList<>();
    }

    public static void devQueryByRoom(int roomId, List<DeviceInfo> out) {
        out.clear();
        out.addAll(devQueryByRoom(roomId));
    }

    public static void devQueryLightAll(List<DeviceInfo> out) {
        // Room 0 takes the whole-home path, so this gives every light in whole-home order.
        devLightQueryByRoom(0, out);
    }

    public static void devLightQueryByRoom(int roomId, List<DeviceInfo> out) {
        out.clear();
        for (DeviceInfo dev : devQueryByRoom(roomId)) {
            if (BLEControlHelper.isLight(dev.type)) {
                out.add(dev);
            }
        }
    }

    public static void devQueryForRoomAndType(int roomId, int type, List<DeviceInfo> out) {
        out.clear();
        for (DeviceInfo dev : devQueryByRoom(roomId)) {
            // The type must match exactly, unlike the light filter above, which uses isLight.
            if (dev.type == type) {
                out.add(dev);
            }
        }
    }

    public static boolean devUpdate(DeviceInfo dev) {
        return devUpdate(dev, false);
    }

    /**
     * Saves the device; with notify, EventDevChange tells the screens.
     */
    public static boolean devUpdate(DeviceInfo dev, boolean notify) {
        // A device without a did cannot be stored, so false is returned at once.
        if (dev == null || TextUtils.isEmpty(dev.did)) {
            return false;
        }
        try {
            // Inserts or updates by did. On failure, false is returned and no event is posted.
            devDao().createOrUpdate(dev);
        } catch (Exception e) {
            log("devUpdate", e);
            return false;
        }
        if (notify) {
            EventBus.getDefault().post(new EventDevChange(dev));
        }
        return true;
    }

    public static void devCreateOrUpdate(DeviceInfo dev) {
        if (dev == null || TextUtils.isEmpty(dev.did)) {
            return;
        }
        // Only the first save sets the time; this value is the tie-break used by the device
        // orderings.
        if (dev.createTime == 0) {
            dev.createTime = System.currentTimeMillis();
        }
        devUpdate(dev, false);
    }

    public static void devUpdateList(List<DeviceInfo> list) {
        try {
            // Failure is only logged; callers are not told.
            devDao().updateOrder(list);
        } catch (Exception e) {
            log("devUpdateList", e);
        }
    }

    /** Removes the device and its scene entries. */
    public static void devDelete(DeviceInfo dev) {
        if (dev == null || TextUtils.isEmpty(dev.did)) {
            return;
        }
        try {
            // Deletes the row first, then the scene entries; an exception stops the remaining
            // steps.
            devDao().deleteById(dev.did);
            devSceneDao().deleteForDid(dev.did);
            for (FixedGroupInfo group : groupQueryAll()) {
                // List.remove returns true only when the did was present, so only the groups that
                // actually held the device are saved again.
                if (group.containDidList != null && group.containDidList.remove(dev.did)) {
                    groupCreateOrUpdate(group);
                }
            }
        } catch (Exception e) {
            log("devDelete", e);
        }
    }

    public static void devDelete(List<DeviceInfo> list) {
        if (list == null) {
            return;
        }
        for (DeviceInfo dev : list) {
            // Each device is handled on its own; a failure on one is logged inside and the loop
            // continues.
            devDelete(dev);
        }
    }

    // ------------------------------------------------------------------ device scene entries

    /** Appends the device's scene entries to out. */
    public static void queryDevScene(String did, List<DeviceSceneInfo> out) {
        if (TextUtils.isEmpty(did)) {
            return;
        }
        try {
            // out is not cleared, so callers must clear it themselves if they reuse a list.
            devSceneDao().queryForDId(did, out);
        } catch (Exception e) {
            log("queryDevScene", e);
        }
    }

    /**
     * Clears out and fills it with the scene's entries; onlyPanelKeys keeps the panel key bindings
     * (key >= 0) only.
     */
    public static void queryDevScene(int sceneId, List<DeviceSceneInfo> out, boolean onlyPanelKeys) {
        out.clear();
        try {
            devSceneDao().queryForSceneId(sceneId, out);
        } catch (Exception e) {
            log("queryDevScene", e);
        }
        if (onlyPanelKeys) {
            Iterator<DeviceSceneInfo> it = out.iterator();
            while (it.hasNext()) {
                // Entries with a negative key are device scene entries rather than panel key
                // bindings, so they are dropped here.
                if (it.next().key < 0) {
                    it.remove();
                }
            }
        }
    }

    public static DeviceSceneInfo queryForDidAndNum(String did, int key) {
        try {
            // Failures and missing entries both return null.
            return devSceneDao().queryForDidAndNum(did, key);
        } catch (Exception e) {
            log("queryForDidAndNum", e);
        }
        return null;
    }

    /**
     * Saves the entry. A new entry replaces the device's entry for the same scene (key -1) or the
     * binding of the same panel key (key >= 0).
     */
    public static void createOrUpdateDevScene(DeviceSceneInfo info) {
        if (info == null) {
            return;
        }
        try {
            DeviceSceneInfoDao dao = devSceneDao();
            // rowId 0 marks an entry not stored yet; updates of stored rows skip the replacement
            // step.
            if (info.rowId == 0) {
                if (info.key >= 0) {
                    // One panel key holds one binding per device, so the old binding is removed
                    // before the new one is saved.
                    dao.deleteForDidAndNum(info.did, info.key);
                } else {
                    DeleteBuilder<DeviceSceneInfo, String> builder = dao.deleteBuilder();
                    // Example: device A already has key -1 in scene 7. A new entry for A in scene
                    // 7 deletes the old one, so one entry remains. SelectArg binds the did as a
                    // query argument.
                    builder.where().eq("did", new SelectArg(info.did)).and().eq("sceneId", info.sceneId).and().lt("key", 0);
                    dao.delete(builder.prepare());
                }
            }
            // Runs after the delete above; if the delete throws, nothing is saved.
            dao.createOrUpdate(info);
        } catch (Exception e) {
            log("createOrUpdateDevScene", e);
        }
    }

    public static void deleteDevSceneById(int rowId) {
        try {
            devSceneDao().deleteForRowId(rowId);
        } catch (Exception e) {
            log("deleteDevSceneById", e);
        }
    }

    public static void deleteDevSceneByDid(String did) {
        try {
            devSceneDao().deleteForDid(did);
        } catch (Exception e) {
            log("deleteDevSceneByDid", e);
        }
    }

    /** Removes the scene's device entries but keeps the panel key bindings. */
    public static void deleteDevSceneWithoutToggle(int sceneId) {
        try {
            DeviceSceneInfoDao dao = devSceneDao();
            DeleteBuilder<DeviceSceneInfo, String> builder = dao.deleteBuilder();
            // Matches only entries with a negative key, so panel key bindings for this scene
            // survive.
            builder.where().eq("sceneId", sceneId).and().lt("key", 0);
            dao.delete(builder.prepare());
        } catch (Exception e) {
            log("deleteDevSceneWithoutToggle", e);
        }
    }

    /**
     * After a room move: drops the device's entries in room scenes it no longer belongs to (any
     * room scene other than whole home and its own floor).
     */
    public static void deleteDevSceneByDidAndRoom(DeviceInfo dev) {
        if (dev == null || TextUtils.isEmpty(dev.did)) {
            return;
        }
        ArrayList<DeviceSceneInfo> entries = new ArrayList<>();
        // queryDevScene appends, and entries is new, so it holds only this device's rows.
        queryDevScene(dev.did, entries);
        for (DeviceSceneInfo entry : entries) {
            // Panel key bindings are never removed by a room move.
            if (entry.key >= 0) {
                continue;
            }
            RoomSceneInfo scene = queryRoomSceneById(entry.sceneId);
            // Kept: entries whose scene is gone, whole-home scenes, and scenes of the floor the
            // device is now on. Any other room scene is deleted, even a scene of the room the
            // device is now in.
            if (scene == null || scene.roomId == 0
                    || (FloorManageHelper.isFloor(scene.roomId) && FloorManageHelper.isSameFloor(dev.roomId, scene.roomId))) {
                continue;
            }
            deleteDevSceneById(entry.rowId);
        }
    }

    // ------------------------------------------------------------------ room scenes

    private static RoomSceneInfo queryRoomSceneById(int sceneId) {
        try {
            // Null is returned for a missing id and after a logged failure; the caller above
            // treats both as a scene to keep.
            return sceneDao().queryForId(sceneId);
        } catch (Exception e) {
            log("queryRoomSceneById", e);
        }
        return null;
    }

    public static List<RoomSceneInfo> queryRoomSceneAll() {
        try {
            return sceneDao().queryAllOrdered();
        } catch (Exception e) {
            log("queryRoomSceneAll", e);
        }
        return new ArrayList<>();
    }

    public static void queryRoomSceneAll(List<RoomSceneInfo> out) {
        out.clear();
        out.addAll(queryRoomSceneAll());
    }

    /** Clears out and fills it with the room's scenes in order. */
    public static void queryRoomSceneByRoomId(int roomId, List<RoomSceneInfo> out) {
        out.clear();
        try {
            sceneDao().queryForRoomId(roomId, out);
        } catch (Exception e) {
            log("queryRoomSceneByRoomId", e);
        }
    }

    public static void updateRoomScene(List<RoomSceneInfo> list) {
        try {
            // createList is handed the whole list; failures are only logged.
            sceneDao().createList(list);
        } catch (Exception e) {
            log("updateRoomScene", e);
        }
    }

    public static boolean updateRoomScene(RoomSceneInfo scene) {
        if (scene == null) {
            return false;
        }
        try {
            sceneDao().createOrUpdate(scene);
            return true;
        } catch (Exception e) {
            log("updateRoomScene", e);
        }
        return false;
    }

    /** Removes the scene and all its device entries. */
    public static void deleteRoomScene(RoomSceneInfo scene) {
        if (scene == null) {
            return;
        }
        try {
            // The scene row goes first. If that throws, its device entries are not deleted.
            sceneDao().deleteById(scene.sceneId);
            devSceneDao().deleteForSceneId(scene.sceneId);
        } catch (Exception e) {
            log("deleteRoomScene", e);
        }
    }

    // ------------------------------------------------------------------ groups

    public static FixedGroupInfo groupQueryById(int fixedId) {
        try {
            return groupDao().queryForId(fixedId);
        } catch (Exception e) {
            log("groupQueryById", e);
        }
        return null;
    }

    public static List<FixedGroupInfo> groupQueryAll() {
        try {
            FixedGroupInfoDao dao = groupDao();
            QueryBuilder<FixedGroupInfo, Integer> builder = dao.queryBuilder();
            // fixedId breaks ties between groups with the same order.
            builder.orderBy("order", true).orderBy("fixedId", true);
            return dao.query(builder.prepare());
        } catch (Exception e) {
            log("groupQueryAll", e);
        }
        return new ArrayList<>();
    }

    public static List<FixedGroupInfo> groupQueryByRoomId(int roomId) {
        try {
            return groupDao().queryForRoom(roomId);
        } catch (Exception e) {
            log("groupQueryByRoomId", e);
        }
        return new ArrayList<>();
    }

    public static boolean groupCreateOrUpdate(FixedGroupInfo group) {
        if (group == null) {
            return false;
        }
        try {
            groupDao().createOrUpdate(group);
            return true;
        } catch (Exception e) {
            log("groupCreateOrUpdate", e);
        }
        return false;
    }

    public static boolean groupDelete(int fixedId) {
        try {
            // Returns true whenever the delete ran without an exception.
            return groupDao().deleteById(fixedId) >= 0;
        } catch (Exception e) {
            log("groupDelete", e);
        }
        return false;
    }

    // ------------------------------------------------------------------ floors

    /** Floor records (ids that are multiples of 32), lowest first. */
    public static List<RoomInfo> floorQueryAll() {
        List<RoomInfo> list = new ArrayList<>();
        try {
            RoomInfoDao dao = roomDao();
            QueryBuilder<RoomInfo, Integer> builder = dao.queryBuilder();
            // Rows are read in id order and then filtered, so floors come out in ascending id
            // order.
            builder.orderBy("id", true);
            for (RoomInfo room : dao.query(builder.prepare())) {
                if (FloorManageHelper.isFloor(room.getId())) {
                    list.add(room);
                }
            }
        } catch (Exception e) {
            log("floorQueryAll", e);
        }
        return list;
    }

    public static void floorQueryAll(List<RoomInfo> out) {
        out.clear();
        out.addAll(floorQueryAll());
    }

    /**
     * The floor the screens show (a floor id: 32, 64, ...); the first floor when none was chosen
     * or the chosen one is gone.
     */
    public static int readCurrentFloorRoomId() {
        // The key is per family and stored in the default file; 0 is the fallback when nothing was
        // saved.
        int floorId = local().getInt(familyKey(KEY_CURRENT_FLOOR), 0);
        List<RoomInfo> floors = floorQueryAll();
        // The stored id is kept only if that floor still exists. For example, stored 64 with
        // floors 32 and 96 gives 32.
        for (RoomInfo floor : floors) {
            if (floor.getId() == floorId) {
                return floorId;
            }
        }
        return floors.isEmpty() ? DEFAULT_FLOOR_ID : floors.get(0).getId();
    }

    public static void saveCurrentFloorRoomId(int floorId) {
        local().edit().putInt(familyKey(KEY_CURRENT_FLOOR), floorId).commit();
        // Posted after the synchronous commit, so listeners that call readCurrentFloorRoomId read
        // the new floor.
        EventBus.getDefault().post(new EventFloorChanged());
    }

    /** Deletes the floor with its rooms, devices, groups and scenes. */
    public static void clearFloorByRoomId(int floorId) {
        int floorIndex = FloorManageHelper.getFloorIndex(floorId);
        // An id that maps to no floor index deletes nothing and posts no event.
        if (floorIndex < 0) {
            return;
        }
        try {
            // Scene entries are removed while the floor's devices can still be listed; after the
            // next line they could not be found.
            for (DeviceInfo dev : devDao().queryForFloor(floorIndex)) {
                devSceneDao().deleteForDid(dev.did);
            }
            devDao().deleteForFloor(floorIndex);
            groupDao().deleteForFloor(floorIndex);
            int[] range = FloorManageHelper.getRoomIdRangeByFloor(floorIndex);
            for (RoomSceneInfo scene : queryRoomSceneAll()) {
                // Uses the same inclusive id range as the device query.
                if (scene.roomId >= range[0] && scene.roomId <= range[1]) {
                    deleteRoomScene(scene);
                }
            }
            // Rooms go last. EventRoomListChange is posted even if a step above failed.
            roomDao().deleteForFloor(floorIndex);
        } catch (Exception e) {
            log("clearFloorByRoomId", e);
        }
        EventBus.getDefault().post(new EventRoomListChange());
    }

    // ------------------------------------------------------------------ rooms

    /**
     * Room names by room type (FloorManageHelper types 1..11, 12 custom); index 0 is the whole
     * home.
     */
    public static String[] getDefaultRoomArray(Context context) {
        // With no context, strings come from the top activity or the app, so their language
        // follows that context.
        Context ctx = context != null ? context : EAppUtils.getTopActivityOrApp();
        int[] res = {R.string.room_whole_home, R.string.device_room_keting, R.string.device_room_zhuwo,
                R.string.device_room_ciwo, R.string.device_room_canting, R.string.device_room_shufang,
                R.string.device_room_kefang, R.string.device_room_yangtai, R.string.device_room_chufang,
                R.string.device_room_weisheng, R.string.device_room_xuanguan, R.string.device_room_tingyuan,
                R.string.device_room_custom};
        String[] names = new String[res.length];
        for (int i = 0; i < res.length; i++) {
            // The index in names matches the index in res, so a room type can be used directly as
            // an index, as roomCreateDefault does.
            names[i] = ctx.getString(res[i]);
        }
        return names;
    }

    /** The whole-home pseudo room, id 0. */
    private static RoomInfo allRoom(Context context) {
        // Built in memory each time and never stored; its name comes from index 0.
        return new RoomInfo(0, getDefaultRoomArray(context)[0]);
    }

    /** Id 0 gives the whole-home room; null when no such room or floor is stored. */
    public static RoomInfo roomQueryById(Context context, int id) {
        if (id == 0) {
            // Id 0 never reaches the database.
            return allRoom(context);
        }
        try {
            return roomDao().queryForId(id);
        } catch (Exception e) {
            log("roomQueryById", e);
        }
        return null;
    }

    private static List<RoomInfo> roomQueryAll() {
        try {
            // queryAllOrdered covers floors as well, which roomQueryAllNorFloor and roomCreate
            // rely on.
            return roomDao().queryAllOrdered();
        } catch (Exception e) {
            log("roomQueryAll", e);
        }
        return new ArrayList<>();
    }

    /** Every room on every floor, without floors and without the whole-home room. */
    public static List<RoomInfo> roomQueryAllNorFloor() {
        List<RoomInfo> list = new ArrayList<>();
        for (RoomInfo room : roomQueryAll()) {
            if (!FloorManageHelper.isFloor(room.getId())) {
                list.add(room);
            }
        }
        return list;
    }

    /** The whole-home room followed by every room on every floor. */
    public static void roomQueryAllFloor(Context context, List<RoomInfo> out) {
        out.clear();
        // The whole-home room is always first, even if the room query fails.
        out.add(allRoom(context));
        out.addAll(roomQueryAllNorFloor());
    }

    /** The whole-home room followed by the current floor's rooms. */
    public static void roomQueryByFloor(Context context, List<RoomInfo> out) {
        roomQueryByFloor(context, out, readCurrentFloorRoomId(), false);
    }

    /**
     * The whole-home room (id 0), then, for a group, the floor itself when it is stored, then the
     * floor's rooms in order.
     */
    public static void roomQueryByFloor(Context context, List<RoomInfo> out, int floorId, boolean forGroup) {
        out.clear();
        out.add(allRoom(context));
        // An id without a floor index is treated as index 0 instead of failing.
        int floorIndex = Math.max(0, FloorManageHelper.getFloorIndex(floorId));
        try {
            List<RoomInfo> rooms = roomDao().queryForFloor(floorIndex);
            for (RoomInfo room : rooms) {
                if (FloorManageHelper.isFloor(room.getId())) {
                    if (forGroup) {
                        // Inserted at position 1 wherever the floor row comes in the query, so it
                        // always sits right after the whole-home room.
                        out.add(1, room);
                    }
                } else {
                    out.add(room);
                }
            }
        } catch (Exception e) {
            log("roomQueryByFloor", e);
        }
    }

    /**
     * Stores a new room (or a floor: roomCreate(0, 0, floor)) after the existing ones. type and
     * index are the preset type and its repeat (see RoomCreateActivity); the id already encodes
     * them.
     */
    public static void roomCreate(int type, int index, RoomInfo room) {
        if (room == null) {
            return;
        }
        try {
            // New rooms and floors go after every stored row. For example, orders 1, 2 and 5 give
            // the new room 6; an empty table gives 1.
            int order = 0;
            for (RoomInfo r : roomQueryAll()) {
                order = Math.max(order, r.getOrder());
            }
            room.setOrder(order + 1);
            roomDao().createOrUpdate(room);
        } catch (Exception e) {
            log("roomCreate", e);
        }
        // Posted even when the save failed.
        EventBus.getDefault().post(new EventRoomListChange());
    }

    /**
     * The five default rooms of the first floor (ids 1..5), those not stored yet.
     */
    public static void roomCreateDefault() {
        try {
            RoomInfoDao dao = roomDao();
            String[] names = getDefaultRoomArray(null);
            for (int type : FloorManageHelper.DEFAULT_ROOM_TYPE_ARRAY) {
                // Ids are built for floor index 0 from each default type, so they are the same on
                // every call and idExists can skip rooms already made.
                int roomId = FloorManageHelper.genNewRoomId(0, type, null);
                if (!dao.idExists(roomId)) {
                    RoomInfo room = new RoomInfo(roomId, names[type]);
                    // The room type doubles as its order, and names is indexed by the same type.
                    room.setOrder(type);
                    dao.create(room);
                }
            }
        } catch (Exception e) {
            log("roomCreateDefault", e);
        }
    }

    /** Saves a renamed room and tells the screens (EventRoomChange). */
    public static void roomUpdate(RoomInfo room) {
        try {
            // Inserts the room if its id is not stored; the event below is posted even if this
            // fails.
            roomDao().createOrUpdate(room);
        } catch (Exception e) {
            log("roomUpdate", e);
        }
        EventBus.getDefault().post(new EventRoomChange(room));
    }

    /** Stores the list order (drag sort) as each room's order. */
    public static void roomUpdateList(List<RoomInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            // Orders start at 1, in list position; for example, a dragged list [C, A, B] gets 1, 2
            // and 3.
            list.get(i).setOrder(i + 1);
        }
        try {
            roomDao().updateOrder(list);
        } catch (Exception e) {
            log("roomUpdateList", e);
        }
        EventBus.getDefault().post(new EventRoomListChange());
    }

    /**
     * Deletes the room and its scenes; its devices and groups go back to the whole home (room 0).
     */
    public static void roomDelete(RoomInfo room) {
        if (room == null) {
            return;
        }
        try {
            ArrayList<RoomSceneInfo> scenes = new ArrayList<>();
            // Scenes are deleted first, together with their device entries, through
            // deleteRoomScene.
            queryRoomSceneByRoomId(room.getId(), scenes);
            for (RoomSceneInfo scene : scenes) {
                deleteRoomScene(scene);
            }
            for (DeviceInfo dev : devQueryByRoom(room.getId())) {
                dev.roomId = 0;
                // Saved without an event; the single EventRoomListChange at the end tells the
                // screens.
                devUpdate(dev);
            }
            for (FixedGroupInfo group : groupQueryByRoomId(room.getId())) {
                group.roomId = 0;
                groupCreateOrUpdate(group);
            }
            // The room row is deleted last, after its devices and groups point to room 0.
            roomDao().deleteById(room.getId());
        } catch (Exception e) {
            log("roomDelete", e);
        }
        EventBus.getDefault().post(new EventRoomListChange());
    }
}
