/*
 * Links a voice-assistant skill to the user's account and derives the 8-digit code a user enters
 * in a voice skill from the current family's id and key. alexaLinkIntent opens the skill consent
 * page in the Alexa app when a new enough version is installed, and otherwise the Login with
 * Amazon page in any handler of the URL. A fresh random state goes into that URL and is kept in
 * sState. parseAlexaAppReturnCode accepts the returning redirect only when its state matches.
 * alexaApp2AppAccountLinking clears the state and posts the code to the current server, then shows
 * the outcome as a toast.
 */
package com.norvidor.ble.fastcon.light.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.FamilyBean;
import com.norvidor.ble.fastcon.light.bean.ServerInfo;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.util.okhttp.EOkHttpUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Voice-assistant linking: the code a user enters in a voice skill, and app-to-app account
 * linking with the Alexa and Google Home apps (other programs, reached by intents).
 */
public class VoiceSkillHelper {
    public static final String ALEXA_PACKAGE       = "com.amazon.dee.app";
    public static final String GOOGLE_HOME_PACKAGE = "com.google.android.apps.chromecast.app";
    /** First Alexa app version with app-to-app account linking. */
    private static final long   ALEXA_MIN_VERSION  = 866607211L;
    /** Skill settings; placeholders until the skill is registered. */
    public static final String ALEXA_CLIENT_ID     = "YOUR_ALEXA_CLIENT_ID";
    public static final String ALEXA_SKILL_STAGE   = "development";
    public static final String REDIRECT_URI        = "https://skills.example/alexa/return";
    private static final String ALEXA_APP_URL      = "https://alexa.amazon.com/spa/skill-account-linking-consent"
            + "?fragment=skill-account-linking-consent&client_id=%s&scope=alexa::skills:account_linking"
            + "&skill_stage=%s&response_type=code&redirect_uri=%s&state=%s";
    private static final String ALEXA_LWA_URL      = "https://www.amazon.com/ap/oa?client_id=%s"
            + "&scope=alexa::skills:account_linking&response_type=code&redirect_uri=%s&state=%s";
    private static final String URL_LINK           = "https://app-service-%s/voice/alexa/v1/accountlinking?license=%s";

    /**
     * Holds the state of the pending link attempt; null means none is pending, so any redirect is
     * rejected.
     */
    private static String sState;

    private VoiceSkillHelper() {
    }

    /** An 8-digit code for the current family, stable for its id and key. */
    public static String genCode() {
        FamilyBean family = StorageHelper.readCurrentFamilyGlobal();
        // Falls back to the app's own key when there is no family or its key is empty.
        String key = family == null || TextUtils.isEmpty(family.key) ? StorageHelper.readSelfKey() : family.key;
        // The seed is "id:key"; with no family the id part is empty, so the seed begins with ":".
        String seed = (family == null ? "" : family.id) + ":" + key;
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            // Reads the first four digest bytes big-endian as an unsigned value from 0 to
            // 4294967295; the 0xFFL masks stop sign extension of negative bytes.
            long v = ((d[0] & 0xFFL) << 24) | ((d[1] & 0xFFL) << 16) | ((d[2] & 0xFFL) << 8) | (d[3] & 0xFFL);
            // Keeps the last eight decimal digits, zero-padded; for example v = 305419896 gives
            // 5419896 and so "05419896".
            return String.format(java.util.Locale.ROOT, "%08d", v % 100000000L);
        } catch (Exception e) {
            // A digest failure yields a fixed all-zero code.
            return "00000000";
        }
    }

    public static boolean alexaAppSupportAppToApp(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(ALEXA_PACKAGE, 0);
            return info.getLongVersionCode() >= ALEXA_MIN_VERSION;
        } catch (PackageManager.NameNotFoundException e) {
            // Alexa is not installed, so alexaLinkIntent takes the web login path.
            return false;
        }
    }

    public static boolean googleHomeAppSupportAppToApp(Context context) {
        // Checks only that the app is installed with a launcher entry; there is no version check.
        return context.getPackageManager().getLaunchIntentForPackage(GOOGLE_HOME_PACKAGE) != null;
    }

    /** The intent that asks the Alexa app (or, without it, Login with Amazon) to link the skill. */
    public static Intent alexaLinkIntent(Context context) {
        // Each call replaces any earlier state, so only the redirect from the latest intent is
        // accepted.
        sState = UUID.randomUUID().toString();
        // The redirect is encoded because it is carried inside the query string.
        String redirect = Uri.encode(REDIRECT_URI);
        Intent intent;
        if (alexaAppSupportAppToApp(context)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(ALEXA_APP_URL, ALEXA_CLIENT_ID, ALEXA_SKILL_STAGE, redirect, sState)));
            // Restricts the intent to the Alexa app so no other handler of the URL receives it.
            intent.setPackage(ALEXA_PACKAGE);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(ALEXA_LWA_URL, ALEXA_CLIENT_ID, redirect, sState)));
        }
        return intent;
    }

    public static void toAlexaApp(Activity activity) {
        // startSafely ignores a null intent and only logs a failed start, such as when no activity
        // handles the URL.
        startSafely(activity, alexaLinkIntent(activity));
    }

    public static void toGoogleApp(Activity activity) {
        // The launch intent is null when Google Home is not installed, and then nothing is
        // started.
        startSafely(activity, activity.getPackageManager().getLaunchIntentForPackage(GOOGLE_HOME_PACKAGE));
    }

    /** The authorization code from the linking redirect, or null if the intent is not one. */
    public static String parseAlexaAppReturnCode(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        // The redirect is matched by prefix, so extra query parameters are allowed.
        if (uri == null || sState == null || !uri.toString().startsWith(REDIRECT_URI)) {
            return null;
        }
        // A missing or different state parameter is rejected.
        if (!sState.equals(uri.getQueryParameter("state"))) {
            return null;
        }
        // Returns null when the redirect carries no code parameter.
        return uri.getQueryParameter("code");
    }

    /** Hands the code to the server, which completes the skill linking; the result is a toast. */
    public static void alexaApp2AppAccountLinking(final Activity activity, String code) {
        // Cleared before the request, so the same redirect cannot be parsed and sent again.
        sState = null;
        ServerInfo server = ServerHelper.getInstance().getCurrent();
        // The ordered fastjson object keeps the keys in insertion order in the posted body.
        JSONObject body = new JSONObject(true);
        body.put("code", code);
        body.put("redirectUri", REDIRECT_URI);
        // Sends the same family code that the user sees, so the server can tie the link to that
        // family.
        body.put("userCode", genCode());
        EOkHttpUtils.getInstance().postJsonAsync(String.format(URL_LINK, server.host, server.license), body.toJSONString(),
                new EOkHttpUtils.HttpCallback() {
                    @Override
                    public void failed(Call call, IOException e) {
                        showResult(activity, false);
                    }

                    @Override
                    public void success(Call call, Response response) throws IOException {
                        // Only a reply status of 0 counts as success; any other status shows the
                        // failure toast.
                        showResult(activity, EOkHttpUtils.parseObject(response, JSONObject.class).getIntValue("status") == 0);
                    }
                });
    }

    private static void showResult(Activity activity, final boolean ok) {
        // Posted to the UI thread so the toast is shown there, whichever thread ran the HTTP
        // callback.
        activity.runOnUiThread(() -> EToastUtils.show(ok ? R.string.common_alexa_flip_success_headline : R.string.common_alexa_flip_pop_up_failed));
    }

    private static void startSafely(Activity activity, Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
