/*
 * Shows the launch screen. On a run where the privacy dialog has not yet been shown, it asks for
 * consent: accepting creates the default family and restarts the app, and refusing exits it.
 * Otherwise it initialises the ad SDK and either shows a splash ad or goes straight to
 * MainActivity. Every launch also writes a fixed set of ad flags to a private preferences file.
 */
package com.norvidor.ble.fastcon.light.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvidor.ble.fastcon.light.EBaseApplication;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.helper.PrivacyDialogHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.EBaseActivity;
import com.norvidor.ble.fastcon.light.util.AdAnimationUtil;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.SPConstant;
import com.norvidor.ble.fastcon.light.util.WindowsUtil;
import com.fn.sdk.FnAdSDK;
import com.fn.sdk.api.splash.FnSplashAd;
import com.fn.sdk.api.splash.FnSplashAdListener;
import com.fn.sdk.config.FnConfig;

import java.util.Timer;

public class SplashActivity extends EBaseActivity {

    private TextView mTvLogo;
    private TextView mTvVer;
    private Timer mTimer;
    private FrameLayout splashAd;

    final int mTimeToGo = 500;
    private final int retry = 5;
    private int retryCurrent = 0;
    private RelativeLayout splashLocalRL;
    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initView();
        whichAdIsShow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Writes true for five ad keys each time the splash screen opens, overwriting any earlier
     * values in this preferences file.
     */
    private void whichAdIsShow()
    {
        SharedPreferences sharedPreferences =
                this.getSharedPreferences(SPConstant.WHICH_AD_IS_SHOW, Context.MODE_PRIVATE); //私有数据
        SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
        editor.putBoolean(SPConstant.AD_DEV_ADD,true);
        editor.putBoolean(SPConstant.AD_BLE_LIGHT,true);
        editor.putBoolean(SPConstant.AD_LIGHT_MODE,true);
        editor.putBoolean(SPConstant.AD_UNKNOWN,true);
        editor.putBoolean(SPConstant.BATCH_CONTROL,true);
        editor.apply();
    }

    private void initView() {
        mTvLogo = findViewById(R.id.tv_logo);
        mTvVer = findViewById(R.id.tv_ver);
        container = findViewById(R.id.container);
        splashAd = findViewById(R.id.splashAdContainer);
        splashLocalRL = findViewById(R.id.splashLocalRL);
        // The ad SDK and splash ad are set up only on the branch where the dialog has already been
        // shown; accepting the dialog restarts the app and refusing it exits.
        if (!PrivacyDialogHelper.isHasShowDialog()) {
            PrivacyDialogHelper.showPrivacyDialog(this, (DialogInterface dialog, int which) -> {
                        EBaseApplication.createDefaultFamily();
                        EAppUtils.restart(this);
                    },
                    (DialogInterface dialog, int which) -> EAppUtils.exitApp());
        } else {
            initFN();
            showSplashAd(splashAd);
        }
    }

    /**
     * The SDK is initialised here before showSplashAd loads an ad, in the order initView calls
     * them.
     */
    public void initFN() {
        FnConfig config = new FnConfig.Builder()
                .appId("YOUR_FN_APP_ID")
                .test(false)
                .debug(false)
                .build();
        FnAdSDK.initFnSDK(getApplication(), config);
    }


    private void showSplashAd(ViewGroup adContainer) {
        // This ad display flag is turned on by MainActivity unless the user has set the
        // preference; when it is off, MainActivity opens at once.
        if (StorageHelper.loadAdShow())
        {
                    // Both an error and the ad's close open MainActivity and finish this activity,
                    // so a failed load does not leave the user on the splash screen.
                    new FnSplashAd().loadAd(this, adContainer, "YOUR_FN_SPLASH_AD_ID", new FnSplashAdListener() {
                        @Override
                        public void onError(int errorCode, String errorTips, String sdkTips) {
                            Log.e("onError", String.format("error [%d - %s]", errorCode, errorTips) + "- detail:" + sdkTips);
                            EActivityStartHelper.build(SplashActivity.this, MainActivity.class).navigation();
                            finish();
                        }

                        @Override
                        public void onClose() {
                            Log.e("onClose", "colose");
                            EActivityStartHelper.build(SplashActivity.this, MainActivity.class).navigation();
                            finish();
                        }

                        @Override
                        public void onClick() {
                            Log.e("onClick", "onClick");
                        }

                        // The ad container fades in and becomes visible only once the ad is
                        // exposed.
                        @Override
                        public void onExposure() {
                            Log.e("onExposure", "onExposure");

                            AdAnimationUtil.setShowAlpha(splashAd);
                            splashAd.setVisibility(View.VISIBLE);
                        }

                        // Once the ad has loaded, the local splash layout fades out and the window
                        // bars are set through WindowsUtil.
                        @Override
                        public void onLoaded() {
                            Log.e("onLoaded", "onLoaded");


                            AdAnimationUtil.setDismissAlpha(splashLocalRL);
                            new WindowsUtil().NavigationBarStatusBar(SplashActivity.this,true);
                        }
                    });

        }
        else {
            EActivityStartHelper.build(this, MainActivity.class).navigation();
            finish();
        }
    }
}
