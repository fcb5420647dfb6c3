/*
 * Finds the phone's country code, falling back from the SIM to the network to the default locale.
 */
package com.norvidor.ble.fastcon.light.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/** Phone facts. */
public class BLPhoneUtils {

    private BLPhoneUtils() {
    }

    /** The phone's country code (upper case ISO 3166): SIM, else network, else the locale. */
    public static String getCountryStrong() {
        String country = null;
        try {
            TelephonyManager tm = (TelephonyManager) EAppUtils.getApp().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                country = tm.getSimCountryIso();
                if (TextUtils.isEmpty(country)) {
                    country = tm.getNetworkCountryIso();
                }
            }
        } catch (Exception ignored) {
        }
        // A failed or empty telephony lookup falls through to the locale, for example "us" from
        // the SIM becomes "US".
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Never returns null; with no source it gives "".
        return country == null ? "" : country.toUpperCase(Locale.US);
    }
}
