/*
 * Shows the privacy dialog and records the user's answer in the global preferences that
 * StorageHelper also uses. Agreeing stores a flag and then runs the caller's agree listener.
 * Disagreeing passes straight to the caller's listener and stores nothing. isHasShowDialog reads
 * that flag.
 */
package com.norvidor.ble.fastcon.light.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.util.EAppUtils;

/**
 * The privacy notice shown on the first start. Agreeing records it; until then no family
 * database is opened.
 */
public class PrivacyDialogHelper {
    private static final String KEY_SHOWN = "privacy_shown";

    private static SharedPreferences prefs() {
        return EAppUtils.getApp().getSharedPreferences(StorageHelper.GLOBAL_PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isHasShowDialog() {
        // Returns false without touching preferences while no application object is available.
        return EAppUtils.getApp() != null && prefs().getBoolean(KEY_SHOWN, false);
    }

    public static void showPrivacyDialog(Activity activity, final DialogInterface.OnClickListener agree,
                                         final DialogInterface.OnClickListener disagree) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.privacy_title)
                .setMessage(R.string.privacy_content)
                .setCancelable(false)
                .setPositiveButton(R.string.privacy_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes synchronously, so the flag is stored before the agree
                        // listener runs.
                        prefs().edit().putBoolean(KEY_SHOWN, true).commit();
                        if (agree != null) {
                            agree.onClick(dialog, which);
                        }
                    }
                })
                .setNegativeButton(R.string.privacy_disagree, disagree)
                .show();
    }
}
