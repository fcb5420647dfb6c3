/*
 * Decides whether to load a banner ad into a given container and tracks the banner's state.
 * showBannerAd first checks the global ad switch from StorageHelper, then a per-page boolean in
 * the WHICH_AD_IS_SHOW preferences file keyed by whichPage, which defaults to true. Listener
 * callbacks hide or show the container and post EventADShow on exposure and on close. A close
 * turns that page's flag off, so later calls keep its banner hidden.
 */
package com.norvidor.ble.fastcon.light.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventADShow;
import com.fn.sdk.api.banner.FnBannerAd;
import com.fn.sdk.api.banner.FnBannerAdListener;

import org.greenrobot.eventbus.EventBus;

public class FnBannerAdUtil {
    private static final String TAG = "FnBannerAdUtil";
    private final ViewGroup banner;
    private final SharedPreferences sp;
    /**
     * Used as a preference key and shared by every instance given the same value.
     */
    private final String whichPage;
    private final Activity activity;

    /**
     * whichPage must not be null. Blank means the page has no flag, so its banner loads whenever
     * ads are enabled.
     */
    public FnBannerAdUtil(Activity activity, ViewGroup banner, String whichPage) {
        this.activity = activity;
        this.banner = banner;
        this.whichPage = whichPage;
        sp = activity.getSharedPreferences(SPConstant.WHICH_AD_IS_SHOW, Context.MODE_PRIVATE);
    }

    public void showBannerAd() {
        if (StorageHelper.loadAdShow()) {
            isShow();
        } else {
            banner.setVisibility(View.GONE);
        }
    }

    private void isShow() {
        if (whichPage.trim().isEmpty()) {
            Log.d(TAG, "whichPage.isEmpty");
            createBannerAd();
        } else {
            Log.d(TAG, "whichPage.isNotEmpty");
            // A page with no stored value counts as enabled.
            boolean currentPage = sp.getBoolean(whichPage, true);
            if (currentPage) {
                Log.d(TAG, "currentPage.true");
                createBannerAd();
            } else {
                Log.d(TAG, "currentPage.false");
                banner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records that the user made a choice and stores the inverse of hide, e.g. hide=true saves
     * false, so showBannerAd then hides every banner.
     */
    public static void doAdIsShow(Context context, boolean hide) {
        StorageHelper.saveIsUserSetAd(true);
        StorageHelper.saveAdShow(!hide);
    }

    private void createBannerAd() {
        FnBannerAd fnBannerAd = new FnBannerAd();
        if(banner!=null)fnBannerAd.loadAd(activity, banner, "YOUR_FN_BANNER_AD_ID", new FnBannerAdListener() {
            @Override
            public void onError(int code, String msg, String ext) {
                Log.e(TAG, String.format("error [%d - %s -  %s]", code, msg, ext));
                // On load failure the container collapses rather than leaving empty space.
                banner.setVisibility(View.GONE);
            }

            @Override
            public void onReceive() {
                Log.e(TAG, "onReceive");
                banner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onExposure() {
                Log.e(TAG, "onExposure");
                EventBus.getDefault().post(new EventADShow(true));
                // The alpha animation runs only after the ad has actually been shown.
                AdAnimationUtil.setBannerShowAlpha(banner);
            }

            @Override
            public void onClosed() {
                Log.e(TAG, "onClosed");
                banner.setVisibility(View.GONE);
                EventBus.getDefault().post(new EventADShow(false));
                // Blank pages have no flag, so closing their banner leaves future loads enabled.
                if (!whichPage.trim().isEmpty()) {
                    boolean currentPage = sp.getBoolean(whichPage, true);
                    if (currentPage) {
                        // apply writes to disk asynchronously, but the in-memory value changes at
                        // once for later getBoolean calls.
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putBoolean(whichPage, false);
                        edit.apply();
                    }
                }
            }

            @Override
            public void onClicked() {
                Log.e(TAG, "onClicked");
            }
        });
    }
}
