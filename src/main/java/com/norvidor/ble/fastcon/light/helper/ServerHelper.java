package com.norvidor.ble.fastcon.light.helper;

import android.text.TextUtils;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.ServerInfo;
import com.norvidor.ble.fastcon.light.util.BLPhoneUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud regions. A region's host is "<region>.<domain>". The cloud URLs
 * are "https://app-service-<host>/..."; for runs on this machine EOkHttpUtils sends them to
 * the local replacement (property fastcon.cloud.url).
 */
public class ServerHelper {
    private static final String DOMAIN = "cloud.example";
    /** Region picked when the phone's country is in no list. */
    private static final int DEFAULT_INDEX = 2;

    private static volatile ServerHelper sInstance;

    private final List<ServerInfo> mList = new ArrayList<>();

    public static ServerHelper getInstance() {
        if (sInstance == null) {
            synchronized (ServerHelper.class) {
                if (sInstance == null) {
                    sInstance = new ServerHelper();
                }
            }
        }
        return sInstance;
    }

    private ServerHelper() {
        mList.add(create(R.string.server_region_china, "cn", "CN", 1));
        mList.add(create(R.string.server_region_europe, "eu",
                "DE,FR,GB,IT,ES,NL,BE,AT,CH,SE,NO,DK,FI,PL,PT,IE,CZ,GR,HU,RO", 2));
        mList.add(create(R.string.server_region_america, "us", "US,CA,MX,BR,AR,CL,CO", 3));
        mList.add(create(R.string.server_region_asia, "ap", "JP,KR,SG,AU,NZ,IN,TH,MY,ID,PH,VN", 4));
    }

    private static ServerInfo create(int name, String region, String local, int hostId) {
        ServerInfo info = new ServerInfo();
        info.name = name;
        info.host = region + "." + DOMAIN;
        info.local = local;
        info.license = "license-" + region;
        info.hostId = hostId;
        info.showInUI = true;
        return info;
    }

    /** Gives the current family a region (by the phone's country) when it has none. */
    public void init() {
        if (TextUtils.isEmpty(StorageHelper.readRegion())) {
            StorageHelper.saveRegion(getDefault().host);
        }
    }

    public List<ServerInfo> getList() {
        return mList;
    }

    /** The current family's region; the default one while none is stored. */
    public ServerInfo getCurrent() {
        return getByHost(StorageHelper.readRegion());
    }

    /** The region with this host (ignoring case), else the default one. */
    public ServerInfo getByHost(String host) {
        for (ServerInfo info : mList) {
            if (info.host.equalsIgnoreCase(host)) {
                return info;
            }
        }
        return getDefault();
    }

    /** The last region listing the phone's country, else the third. */
    private ServerInfo getDefault() {
        ServerInfo result = mList.get(DEFAULT_INDEX);
        String country = BLPhoneUtils.getCountryStrong();
        for (ServerInfo info : mList) {
            if (info.parseLocal().contains(country)) {
                result = info;
            }
        }
        return result;
    }
}
