/*
 * Holds the Application and a list of living activities, fed by lifecycle callbacks registered in
 * init(). Creation and resume move an activity to the end of the list and destruction removes it,
 * so the end is the most recently active. getApp() fills sApp through the platform's current
 * application when init() has not run. Strings, restarts and exits use the list, and small helpers
 * reformat device ids.
 */
package com.norvidor.ble.fastcon.light.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.norvidor.ble.fastcon.light.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * App-wide access: the Application, the living activities (kept through lifecycle callbacks),
 * strings, resource ids by name and device id formats.
 */
public class EAppUtils {

    private static Application sApp;
    /**
     * Oldest to newest by last creation or resume; every access locks on the list itself.
     */
    private static final LinkedList<Activity> sActivityList = new LinkedList<>();
    /**
     * Started minus stopped activities; above zero means an activity of the app is visible.
     */
    private static int sStartedCount;
    /**
     * Cached reflective handle, so the lookup by name happens once.
     */
    private static java.lang.reflect.Method sCurrentApplication;

    private EAppUtils() {
    }

    public static synchronized void init(Application app) {
        // Null or the same application is ignored, so callbacks are never registered twice for one
        // app.
        if (app == null || app == sApp) {
            return;
        }
        sApp = app;
        // A new application starts with an empty list and a zero count.
        synchronized (sActivityList) {
            sActivityList.clear();
        }
        sStartedCount = 0;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                setTop(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                sStartedCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                setTop(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                sStartedCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                synchronized (sActivityList) {
                    // Destroyed activities leave the list, so it holds only living ones.
                    sActivityList.remove(activity);
                }
            }
        });
    }

    private static void setTop(Activity activity) {
        synchronized (sActivityList) {
            // Removing first keeps each activity in the list once, now at the newest end.
            sActivityList.remove(activity);
            sActivityList.addLast(activity);
        }
    }

    /** The Application of the running process (init() runs for it if it has not yet). */
    public static Application getApp() {
        try {
            if (sCurrentApplication == null) {
                sCurrentApplication = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
            }
            Application current = (Application) sCurrentApplication.invoke(null);
            // A running application that differs from sApp is adopted through init().
            if (current != null && current != sApp) {
                init(current);
            }
        } catch (Exception e) {
            // On failure the last known application is returned, which is null if none was ever
            // set.
            ELogUtils.w("EAppUtils", "no running application: " + e);
        }
        return sApp;
    }

    /** A copy of the living activities, oldest first. */
    public static List<Activity> getActivityList() {
        synchronized (sActivityList) {
            return new ArrayList<>(sActivityList);
        }
    }

    /** The newest activity that is not finishing, or null. */
    public static Activity getTopActivity() {
        synchronized (sActivityList) {
            // Walks from the newest end and skips activities already finishing.
            for (int i = sActivityList.size() - 1; i >= 0; i--) {
                Activity activity = sActivityList.get(i);
                if (!activity.isFinishing()) {
                    return activity;
                }
            }
        }
        return null;
    }

    public static Context getTopActivityOrApp() {
        Activity top = getTopActivity();
        return top != null ? top : getApp();
    }

    public static boolean isAppForeground() {
        // For example, one started and one stopped activity bring the count back to 0, which reads
        // as background.
        return sStartedCount > 0;
    }

    public static String getAppPackageName() {
        return getApp().getPackageName();
    }

    /** A string in the language of the screens (top activity), else the app's. */
    public static String getString(int resId) {
        // The top activity is used so the string follows that screen's configuration.
        return getTopActivityOrApp().getString(resId);
    }

    public static String getString(int resId, Object... args) {
        return getTopActivityOrApp().getString(resId, args);
    }

    public static String getStringApp(int resId) {
        return getApp().getString(resId);
    }

    public static int getMipmapResId(String name) {
        return getResId(name, "mipmap");
    }

    public static int getDrawableResId(String name) {
        return getResId(name, "drawable");
    }

    private static int getResId(String name, String type) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        Application app = getApp();
        // Looked up by name in the installed package first; 0 from both lookups means no such
        // resource.
        int id = app.getResources().getIdentifier(name, type, app.getPackageName());
        // The installed package may be renamed; the resources keep R's package.
        return id != 0 ? id : app.getResources().getIdentifier(name, type, R.class.getPackage().getName());
    }

    /** Finishes every activity and starts the launcher activity in a new task. */
    public static void restart(Activity activity) {
        Intent intent = getLaunchIntent(activity);
        if (intent != null) {
            // Clearing the task makes the launcher activity the only one in the new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        // Finishes the activities listed before the restart; the launcher activity started above
        // is created later.
        finishAll();
    }

    /** Finishes every activity. */
    public static void exitApp() {
        finishAll();
    }

    private static void finishAll() {
        // Iterates a copy, so removals made by the destroy callback cannot disturb the loop.
        for (Activity activity : getActivityList()) {
            activity.finish();
        }
    }

    private static Intent getLaunchIntent(Context context) {
        Intent query = new Intent(Intent.ACTION_MAIN);
        query.addCategory(Intent.CATEGORY_LAUNCHER);
        query.setPackage(context.getPackageName());
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(query, 0);
        // Without a launcher activity in the list, the package manager's launch intent is used,
        // which may be null.
        if (list == null || list.isEmpty()) {
            return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The first launcher activity found is the one started.
        intent.setClassName(context, list.get(0).activityInfo.name);
        return intent;
    }

    /** "aabbccddeeff" → "aa:bb:cc:dd:ee:ff" (the last 12 hex digits); null/empty → "". */
    public static String did2Mac(String did) {
        if (TextUtils.isEmpty(did)) {
            return "";
        }
        // For example, "0011AABBCCDDEEFF" becomes "0011aabbccddeeff", and its last 12 digits
        // "aabbccddeeff" give "aa:bb:cc:dd:ee:ff".
        String hex = did.replace(":", "").toLowerCase(Locale.US);
        if (hex.length() > 12) {
            hex = hex.substring(hex.length() - 12);
        }
        StringBuilder sb = new StringBuilder();
        // An odd digit count leaves a one-digit last group, for example "abc" gives "ab:c".
        for (int i = 0; i < hex.length(); i += 2) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(hex, i, Math.min(i + 2, hex.length()));
        }
        return sb.toString();
    }

    /** The 32-hex-digit long did: the short did left-padded with zeros. */
    public static String shortDid2Long(String did) {
        String hex = did == null ? "" : did.replace(":", "").toLowerCase(Locale.US);
        StringBuilder sb = new StringBuilder();
        // For example, "aa:bb" gets 28 zeros before "aabb"; 32 or more digits are returned
        // unpadded.
        for (int i = hex.length(); i < 32; i++) {
            sb.append('0');
        }
        return sb.append(hex).toString();
    }

    /** The 32-hex-digit product id of a device type: 24 zeros, the type little-endian, 4 zeros. */
    public static String type2Pid(int type) {
        // For example, type 0x1234 gives 24 zeros, then "3412", then "0000"; only the low 16 bits
        // of the type are used.
        return String.format(Locale.US, "000000000000000000000000%02x%02x0000", type & 0xFF, (type >> 8) & 0xFF);
    }
}
