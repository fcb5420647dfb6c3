/*
 * Builds one usage report and posts it to the current cloud region: the Android ID, the app
 * version, the phone model, the OS release, the language and the count of stored devices per
 * device type. The result tells whether the server accepted it. init reads the Android ID into
 * mUuid. It should run before uploadToCloud, which sends whatever mUuid holds at that moment. The
 * region comes from ServerHelper.getCurrent and supplies both the host and the license for the
 * URL.
 */
package com.norvidor.ble.fastcon.light.helper;

import android.os.Build;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.norvidor.ble.fastcon.light.BuildConfig;
import com.norvidor.ble.fastcon.light.bean.ServerInfo;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.ELogUtils;
import com.norvidor.ble.fastcon.light.util.okhttp.EOkHttpUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Uploads the app's usage data (app version, phone, language, device count per type) to the
 * current server once the user has agreed to the privacy notice.
 */
public class DataUploadHelper {
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a half-built
     * instance to another thread.
     */
    private static volatile DataUploadHelper instance = null;
    /**
     * The first %s takes the region host and the second takes the region license, in that order,
     * as filled in by uploadToCloud.
     */
    private static final String URL_UPLOAD = "https://app-service-%s/dataservice/v1/app/upload?license=%s";
    private String mUuid;

    public static DataUploadHelper getInstance() {
        if (instance == null) {
            synchronized (DataUploadHelper.class) {
                // Checked again under the lock, because two threads may both have seen null before
                // either one entered the block.
                if (instance == null) {
                    instance = new DataUploadHelper();
                }
            }
        }
        return instance;
    }

    private DataUploadHelper() {
    }

    public void init() {
        mUuid = Settings.Secure.getString(EAppUtils.getApp().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Blocking; returns true when the server took the data. */
    public boolean uploadToCloud() {
        ServerInfo server = ServerHelper.getInstance().getCurrent();
        if (server == null) {
            return false;
        }
        // A TreeMap orders the types as strings, so "10" sorts before "2" in the uploaded map.
        Map<String, Integer> types = new TreeMap<>();
        for (DeviceInfo dev : StorageHelper.devQueryAll()) {
            String type = String.valueOf(dev.type);
            // Counts devices per type: for stored types 1, 1 and 5 the map ends as {"1":2, "5":1}.
            types.put(type, types.containsKey(type) ? types.get(type) + 1 : 1);
        }
        // The ordered fastjson object keeps the fields in the order they are put below.
        JSONObject body = new JSONObject(true);
        body.put("uuid", mUuid);
        body.put("appVersion", BuildConfig.VERSION_NAME);
        body.put("model", Build.MODEL);
        body.put("os", Build.VERSION.RELEASE);
        body.put("lang", StorageHelper.readLang());
        body.put("devTypes", types);
        try {
            String response = EOkHttpUtils.getInstance().postJson(String.format(URL_UPLOAD, server.host, server.license), body.toJSONString());
            // Success needs both a non-null reply and status 0; a reply that fails to parse is
            // caught below and counts as failure.
            return response != null && JSONObject.parseObject(response).getIntValue("status") == 0;
        } catch (Exception e) {
            ELogUtils.w("DataUploadHelper", "upload failed: " + e);
            return false;
        }
    }
}
