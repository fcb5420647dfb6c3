/*
 * Builds locale-specific contexts and resources. attachBaseContext passes a context and a language
 * code to updateResources on API 24 and up. updateResources strips any region suffix, applies the
 * locale to the process default and to the configuration, and returns a new configuration context.
 * getStringByLocale and its fixed English and Chinese shortcuts load this app's resources through
 * the PackageManager, switch their configuration to the requested locale and read one string,
 * falling back to an empty string.
 */
package com.norvidor.ble.fastcon.light.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.norvidor.ble.fastcon.light.BuildConfig;

import java.util.Locale;

public class ELangUtils {

    /**
     * Below API 24 the given context is returned unchanged, so no language switch happens there.
     */
    public static Context attachBaseContext(Context context, String language) {
        Context newContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            newContext = updateResources(context, language);
        }
        return newContext;
    }

    private static Context updateResources(Context context, String language) {
        ELogUtils.d("jyq_main", "updateResources-> " + language);
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration cfg = res.getConfiguration();
        //Android N 以上使用LocaleList就可以实现Locale的设置啦，但是API在N之前不可用，所以需要根据系统版本分开处理
        if (language.contains("-")) language = language.split("-")[0];

        Locale locale;
        if (language.equals("rTW")) {
            locale = new Locale("zh", "TW");
        } else {
            locale = new Locale(language);
        }
        //适配API 24以上的
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = LocaleList.forLanguageTags(language);
            // Changes the process-wide default locale list as well as this configuration.
            LocaleList.setDefault(localeList);
            cfg.setLocales(localeList);
        } else {
            cfg.locale = locale;
        }
        cfg.locale = locale;
        cfg.setLocale(locale);

        Context configurationContext = context.createConfigurationContext(cfg);
        // Also updates the resources of the passed context, so code still holding the old context
        // sees the new language.
        res.updateConfiguration(cfg, dm);
        return configurationContext;
    }



    public static String getStringEn(Context context, int resId) {
        return getStringByLocale(context, resId, "en", "");
    }

    public static String getStringCn(Context context, int resId) {
        return getStringByLocale(context, resId, "zh", "");
    }

    /**
     * An empty country gives a language-only locale. Returns "" when the package is not found or
     * resId cannot be read.
     */
    public static String getStringByLocale(Context context, int resId, String language, String country) {
        if (language.contains("-")) {
            language = language.split("-")[0];
        }

        Locale mLocale;
        if (TextUtils.isEmpty(country)) {
            mLocale = new Locale(language);
        } else {
            mLocale = new Locale(language, country);
        }

        String packageName = BuildConfig.APPLICATION_ID;
        Resources resources = getApplicationResource(context.getApplicationContext().getPackageManager(), packageName, mLocale);
        if (resources != null) {
            try {
                return resources.getString(resId);
            } catch (Exception e) {
            }
        }
        return "";
    }

    private static Resources getApplicationResource(PackageManager pm, String pkg, Locale locale) {
        Resources resources = null;
        try {
            resources = pm.getResourcesForApplication(pkg);
            updateResource(resources, locale);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return resources;
    }

    private static void updateResource(Resources resources, Locale locale) {
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, null);
    }

}
