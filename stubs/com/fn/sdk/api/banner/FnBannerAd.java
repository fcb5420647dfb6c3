// Stand-in for the FN ad SDK's banner ad (com.fn.sdk, a vendor library not served): there is no
// ad to be had, so every load answers the error callback (on the main thread, as the SDK does).
package com.fn.sdk.api.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class FnBannerAd {

    public static final int ERROR_NO_AD = 40020;

    public void loadAd(Activity activity, ViewGroup container, String adId, FnBannerAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onError(ERROR_NO_AD, "no ad", "no ad available for " + adId));
    }
}
