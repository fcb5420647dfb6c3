/*
 * Sets up the process at start: on the main thread it counts started activities, watches system
 * settings and initializes the Flutter side, while a background thread records screen metrics and
 * storage paths and initializes crash logging, audio assets, the BLE libraries, the encrypted
 * database, the HTTP and upload helpers and the server address. The started-activity count drives
 * foreground and background switches, which re-apply the server address and start or stop the
 * gateway online-state helper. Music volume is cached in static fields and re-read whenever a
 * system setting changes, posting an event only on a real change. Static helpers build and save
 * the default room scenes from an XML resource, or create the default family, each on its own
 * thread.
 */
package com.norvidor.ble.fastcon.light;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.ContentObserver;
import android.graphics.Insets;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import cn.com.broadlink.bleconfig.BLSBLEConfigApi;
import cn.com.broadlink.blelight.BLSBleLight;
import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.bean.FamilyBean;
import com.norvidor.ble.fastcon.light.bean.ServerInfo;
import com.norvidor.ble.fastcon.light.bean.SimpleCallback;
import com.norvidor.ble.fastcon.light.db.base.EDBHelperManger;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.helper.DataUploadHelper;
import com.norvidor.ble.fastcon.light.helper.FloorManageHelper;
import com.norvidor.ble.fastcon.light.helper.FlutterHelper;
import com.norvidor.ble.fastcon.light.helper.GatewayOnlineStateHelper;
import com.norvidor.ble.fastcon.light.helper.PrivacyDialogHelper;
import com.norvidor.ble.fastcon.light.helper.ServerHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.helper.recorder.utils.FileUtils;
import com.norvidor.ble.fastcon.light.helper.recorder.utils.Logger;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventDevChange;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventMediaScanFinish;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventVolumeChange;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.EAssetUtils;
import com.norvidor.ble.fastcon.light.util.ECrashUtils;
import com.norvidor.ble.fastcon.light.util.ELangUtils;
import com.norvidor.ble.fastcon.light.util.ELogUtils;
import com.norvidor.ble.fastcon.light.util.EMediaSyncUtils;
import com.norvidor.ble.fastcon.light.util.ESettings;
import com.norvidor.ble.fastcon.light.util.okhttp.EOkHttpUtils;

import io.flutter.app.FlutterApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sqlcipher.database.SQLiteDatabase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.xmlpull.v1.XmlPullParser;

public class EBaseApplication extends FlutterApplication {

    /**
     * Last read music-stream volume and its maximum, rewritten by getVol; 5 and 25 hold only until
     * the startup thread first reads them.
     */
    public static int sCurrentVol = 5;
    public static int sMaxVol     = 25;
    private       Handler mHandler;

    /**
     * Shared cached thread pool, assigned on the startup thread, so it stays null until that
     * thread reaches this step.
     */
    public static ExecutorService FULL_TASK_EXECUTOR;

    /**
     * Kept so the same observer instance can later be passed to unregisterContentObserver.
     */
    private SettingsContentObserver mSettingsContentObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    public void init() {
        // Created on the main thread during onCreate, so runnables posted to it, such as the
        // media-scan finish event, run on the main looper.
        this.mHandler = new Handler();
        // Registered before any activity can start, so the started-activity count misses none.
        registerLifecycleCallback();
        // Screen and path info come first, then the libraries; the SQLCipher native libraries are
        // loaded before the database is switched, since an encrypted database cannot be opened
        // without them.
        new Thread(() -> {
            initAppInfo();
            FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
            EAppUtils.init(this);
            // Without external storage the crash files go to the internal cache directory.
            File cacheDir = getExternalCacheDir();
            ECrashUtils.init(new File((cacheDir != null ? cacheDir : getCacheDir()).getPath(), "crash"));
            copyMp3Assets();
            getVol();
            BLSBleLight.init(this);
            BLSBLEConfigApi.init(this);
            SQLiteDatabase.loadLibs(this);
            // The family database is opened here only once the privacy dialog has been shown;
            // otherwise no database is switched at startup.
            if (PrivacyDialogHelper.isHasShowDialog()) {
                FamilyBean currentFamily = StorageHelper.readCurrentFamilyGlobal();
                EDBHelperManger.getInstance().switchDatabase(currentFamily, false, true, true);
            }
            EOkHttpUtils.getInstance().init();
            DataUploadHelper.getInstance().init();
            // ServerHelper is initialized before its current server is read; with no current
            // server nothing is passed to the BLE library.
            ServerHelper.getInstance().init();
            ServerInfo current = ServerHelper.getInstance().getCurrent();
            if (current != null) {
                // 初始化服务器地址
                BLSBleLight.setServerInfo(current.host, current.license);
            }
            // The stored language is applied last, after storage and database setup.
            ELangUtils.attachBaseContext(getApplicationContext(), StorageHelper.readLang());
        }).start();

        // Registered on the main thread, so the observer's Handler, and thus each onChange, uses
        // the main looper.
        registerVolumeChangeReceiver();

        FlutterHelper.init(this);
    }

    @Subscribe
    public void onEvent(EventDevChange event) {
        // Null device info is ignored, so Flutter keeps its last current device.
        if (event.mDevInfo != null) {
            FlutterHelper.setCurrentDev(event.mDevInfo);
        }
    }

    protected void initAppInfo() {
        queryPhoneWindowInfo();
        initBaseDirectory(this);
    }

    protected void initBaseDirectory(Context context) {
        // The root is external storage when mounted, otherwise the internal cache directory; the
        // result is <root>/Android/data/<package name>, stored in ESettings.BASE_PATH.
        String path = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                Environment.getExternalStorageDirectory().getPath() : context.getCacheDir()
                .getAbsolutePath();
        File newFile = new File(path, "Android");
        newFile = new File(newFile, "data");
        newFile = new File(newFile, context.getPackageName());
        newFile.mkdirs();
        ESettings.BASE_PATH = newFile.getAbsolutePath();
    }

    private void queryPhoneWindowInfo() {
        // P_HEIGHT always ends as the longer side and P_WIDTH the shorter, whatever the
        // orientation: a landscape read of 1080 high by 2400 wide is swapped to 2400 by 1080.
        ESettings.P_HEIGHT = this.getResources().getDisplayMetrics().heightPixels;
        ESettings.P_WIDTH = this.getResources().getDisplayMetrics().widthPixels;
        if (ESettings.P_HEIGHT < ESettings.P_WIDTH) {
            final int temp = ESettings.P_HEIGHT;
            ESettings.P_HEIGHT = ESettings.P_WIDTH;
            ESettings.P_WIDTH = temp;
        }

        ESettings.STATUS_HEIGHT = getStatusBarHeight();
        ESettings.NAVIGATION_HEIGHT = getNavigationBarHeight();

        ELogUtils.d("jyq_phone", String
                .format("status[%d], navigation[%d]", EConvertUtils.px2dip(this, ESettings.STATUS_HEIGHT),
                        EConvertUtils.px2dip(this, ESettings.NAVIGATION_HEIGHT)));
    }

    private int getNavigationBarHeight() {
        Resources resources = this.getResources();
        // Looks up the framework's navigation_bar_height dimension by name and returns it in
        // pixels.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    private int getStatusBarHeight() {
        // Starts from a 30 dp floor and only ever raises it, taking the largest of that floor, the
        // top inset of status bars and display cutout on API 30 and above, and the framework
        // status_bar_height dimension read by reflection; a 90 px floor with a 126 px inset gives
        // 126.
        int statusHeight = EConvertUtils.dip2px(this, 30);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.statusBars() | WindowInsets.Type.displayCutout());
            statusHeight = Math.max(statusHeight, insets == null ? statusHeight : insets.top);
        }

        // Any failure in the reflective lookup is swallowed and the height found so far is
        // returned.
        try {
            Class<?> aClass = Class.forName("com.android.internal.R$dimen");
            Object o = aClass.newInstance();
            int height = Integer.parseInt(aClass.getField("status_bar_height").get(o).toString());
            statusHeight = Math.max(statusHeight, getResources().getDimensionPixelSize(height));
        } catch (Exception ignored) {
        }

        return statusHeight;
    }

    private long     retentionTime = 1000 * 5;
    private Long     startTime;
    private Long     stopTime;
    /**
     * Number of activities started and not yet stopped; rising from 0 to 1 means the app came to
     * the foreground, falling to 0 means it left.
     */
    private int      mFinalCount;

    private void registerLifecycleCallback() {

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                startTime = System.currentTimeMillis();
                if (stopTime != null && (startTime - stopTime) < retentionTime) {
                    // 如果需要监听在应用外面停留了多久，可以在这里处理
                }
                mFinalCount++;
                // 如果mFinalCount ==1，说明是从后台到前台
                if (mFinalCount == 1) {
                    //说明从后台回到了前台
                    ELogUtils.w("jyq_lifecycle", "回到前台");
                    // On each return to the foreground the current server is re-applied to the BLE
                    // library and the gateway online-state helper starts.
                    ServerInfo current = ServerHelper.getInstance().getCurrent();
                    if (current != null) {
                        // 初始化服务器地址
                        BLSBleLight.setServerInfo(current.host, current.license);
                    }

                    GatewayOnlineStateHelper.getInstance().start();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                stopTime = System.currentTimeMillis();
                mFinalCount--;
                // Only the stop that brings the count to zero counts as going to the background;
                // when switching activities the next one starts before the previous stops, so the
                // helper keeps running.
                if (mFinalCount == 0) {
                    ELogUtils.w("jyq_lifecycle", "进入后台");
                    GatewayOnlineStateHelper.getInstance().stop();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public void copyMp3Assets() {
        // The directory is <external storage>/Music/com.norvidor.ble.light/ with a trailing slash,
        // so path + "mp3" names its mp3 subfolder.
        String path = String
                .format(Locale.getDefault(), "%s/Music/%s/", Environment.getExternalStorageDirectory().getAbsolutePath(), "com.norvidor.ble.light");
        boolean dirCreated = FileUtils.createOrExistsDir(path);
        // A failed directory creation is only logged; releasing and scanning still go ahead.
        if (!dirCreated) {
            Logger.e("jyq_mp3", "文件夹创建失败：%s", path);
        }
        EAssetUtils.releaseAssets(EAppUtils.getApp(), "mp3", path);
        // Each scan callback cancels the pending finish runnable and posts it again 200 ms later,
        // so one EventMediaScanFinish goes out once callbacks stop for 200 ms; three callbacks 50
        // ms apart yield a single event about 200 ms after the third.
        EMediaSyncUtils.mediaScan(this, new File(path + "mp3"), new SimpleCallback<String>() {
            @Override
            public void onCallback(String data) {
                mHandler.removeCallbacks(mMediaScanOverRunnable);
                mHandler.postDelayed(mMediaScanOverRunnable, 200);
            }
        });
    }

    private Runnable mMediaScanOverRunnable = () -> EventBus.getDefault().post(new EventMediaScanFinish());

    /**
     * Observes all of Settings.System including descendants, so it fires on any system setting
     * change; getVol narrows that to real music-volume changes.
     */
    public class SettingsContentObserver extends ContentObserver {
        Context context;

        public SettingsContentObserver(Context c, Handler handler) {
            super(handler);
            context = c;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            getVol();
        }
    }

    private void registerVolumeChangeReceiver() {
        mSettingsContentObserver = new SettingsContentObserver(this, new Handler());
        this.getContentResolver()
                .registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver
                );
    }

    private void unregisterVolumeChangeReceiver() {
        this.getContentResolver().unregisterContentObserver(mSettingsContentObserver);
    }

    private void getVol() {
        // Compares with the cached value before overwriting it, so the event fires only on a real
        // change and the log shows the previous values: cached 5, read 7 posts the event, logs 5,
        // then stores 7.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume != sCurrentVol) {
            EventBus.getDefault().post(new EventVolumeChange());
            ELogUtils.i("jyq_fft_vol", "maxVolume:" + sMaxVol + ", currVolume:" + sCurrentVol);
        }
        sCurrentVol = currentVolume;
        sMaxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Returns at once; the scenes are built and saved on a new thread.
     */
    public static void createDefaultRoomScene(final int floorCode, final boolean getFloorCode) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                EBaseApplication.createDefaultRoomSceneSync(floorCode, getFloorCode);
            }
        }.start();
    }

    public static void createDefaultRoomSceneSync(final int floorCode, final boolean getFloorCode) {
        // Every call begins with two fixed room-0 scenes, all on with sceneId 1 and all off with
        // sceneId 2, then adds one scene per item element of the default_room_scene XML.
        ArrayList<RoomSceneInfo> sceneInfoList = new ArrayList<>();

        RoomSceneInfo allOnScene = new RoomSceneInfo();
        allOnScene.name = EAppUtils.getString(R.string.common_all_on);
        allOnScene.image = "icon_scene_all_on";
        allOnScene.roomId = 0;
        allOnScene.backColor = 1;
        allOnScene.sceneId = 1;
        allOnScene.orderInRoom = 1;
        allOnScene.type = 3;
        RoomSceneInfo allOffScene = new RoomSceneInfo();
        allOffScene.name = EAppUtils.getString(R.string.common_all_off);
        allOffScene.image = "icon_scene_all_off";
        allOffScene.roomId = 0;
        allOffScene.backColor = 2;
        allOffScene.sceneId = 2;
        allOffScene.orderInRoom = 2;
        allOffScene.type = 3;
        sceneInfoList.add(allOnScene);
        sceneInfoList.add(allOffScene);

        Resources resources = EAppUtils.getApp().getResources();
        XmlResourceParser xmlParser = resources.getXml(R.xml.default_room_scene);
        try {
            // Walks parser events until the end of the document, acting only on start tags named
            // item.
            while (xmlParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if ((xmlParser.getEventType() == XmlPullParser.START_TAG) && (xmlParser
                        .getName()
                        .equals("item"))) {
                    // A missing room attribute reads as 0. Room 0 maps to (floorCode + 1) * 32
                    // when getFloorCode is set and is skipped otherwise; room n maps to floorCode
                    // * 32 + n, so with floorCode 2 room 0 gives 96 and room 3 gives 67.
                    int room = xmlParser.getAttributeIntValue(null, "room", 0);
                    RoomSceneInfo sceneInfo = new RoomSceneInfo();
                    if (room == 0) {
                        if (getFloorCode) {
                            sceneInfo.roomId = (floorCode + 1) * 32;
                        } else {
                            // Advances here because continue skips the next() at the loop's
                            // bottom; without it the loop would see the same tag forever.
                            xmlParser.next();
                            continue;
                        }
                    } else {
                        sceneInfo.roomId = floorCode * 32 + room;
                    }
                    sceneInfo.name = EAppUtils.getString(xmlParser.getAttributeResourceValue(null, "name", -1));
                    sceneInfo.image = xmlParser.getAttributeValue(null, "icon");
                    sceneInfo.backColor = xmlParser.getAttributeIntValue(null, "id", 1);
                    // Packs the room id above the item id: room 67 with id 4 gives 67 * 65536 + 4
                    // = 4390916.
                    sceneInfo.sceneId = sceneInfo.roomId * 65536 + sceneInfo.backColor;
                    sceneInfo.orderInRoom = xmlParser.getAttributeIntValue(null, "order", 0);
                    sceneInfo.type = 3;
                    sceneInfoList.add(sceneInfo);
                }
                xmlParser.next();
            }
            // Saved only after the whole XML is read; any exception is printed and nothing from
            // this call is saved.
            StorageHelper.updateRoomScene(sceneInfoList);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The parser is closed on every path, including after an exception.
            xmlParser.close();
        }
    }

    /**
     * Returns at once; FloorManageHelper does the work on a new thread.
     */
    public static void createDefaultFamily() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                FloorManageHelper.createDefaultFamily();
            }
        }.start();
    }

}
