/*
 * Base activity whose subclasses share its setup: a transparent status bar, a base context built
 * with the stored language, and resources reset to a default configuration. On resume, screens
 * other than the scan, splash and family screens check a stored share time and, once it has
 * passed, show a dialog that leads to scanning or to family management. On pause it hides the soft
 * keyboard and the BLE permission dialog. On destroy it stops BLE sending and unregisters from the
 * default EventBus.
 */
package com.norvidor.ble.fastcon.light.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cn.com.broadlink.blelight.helper.BLEFastconHelper;

import com.norvidor.ble.fastcon.light.EBaseApplication;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.DBDeviceHelper;
import com.norvidor.ble.fastcon.light.db.base.EDBHelperManger;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.SplashActivity;
import com.norvidor.ble.fastcon.light.ui.family.FamilyDetailActivity;
import com.norvidor.ble.fastcon.light.ui.family.FamilyEditNameActivity;
import com.norvidor.ble.fastcon.light.ui.family.FamilyManageActivity;
import com.norvidor.ble.fastcon.light.ui.scan.activity.CaptureBaseActivity;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.EKeyboardUtils;
import com.norvidor.ble.fastcon.light.util.ELangUtils;
import com.norvidor.ble.fastcon.light.util.ELogUtils;

import org.greenrobot.eventbus.EventBus;

public class EBaseActivity extends AppCompatActivity {
    /**
     * Created in onCreate before any subclass code runs; ETitleActivity reads isStatusBarAvailable
     * from it to decide on its top inset.
     */
    public SystemBarTintManager mSystemBarTintManager;
    public EBaseApplication     mApplication;
    public Activity             mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSystemBar();
        mApplication = (EBaseApplication) getApplication();
        // mActivity is this activity, used as the context for the keyboard helper and for the
        // screens started from the dialog callbacks.
        mActivity=this;
    }

    /**
     * Looks up the DBDeviceHelper through the EDBHelperManger singleton, passing this activity as
     * the context.
     */
    public DBDeviceHelper getHelper() {
        return EDBHelperManger.getInstance().getHelper(this, DBDeviceHelper.class);
    }

    private void initSystemBar() {
        mSystemBarTintManager = new SystemBarTintManager(this);
        mSystemBarTintManager.setStatusBarTintEnabled(true);
        // The tint color is set only when the manager reports a status bar; TRANSPARENT lets the
        // window content show through it.
        if (mSystemBarTintManager.isStatusBarAvailable()) {
            mSystemBarTintManager.setStatusBarTintColor(Color.TRANSPARENT);
        }
    }

    protected void back() {
        finish();
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // A fresh Configuration reset to defaults replaces the resources' configuration on every
        // call, so settings such as the system font scale are not applied to the app's resources.
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration,resources.getDisplayMetrics());
        return resources;
    }

    @Override
    public void onBackPressed() {
        // The framework handler runs first, then back(), which finishes the activity; a subclass
        // that overrides back() changes what happens here.
        super.onBackPressed();
        back();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EKeyboardUtils.hideSoftInput(mActivity);
        BLEFastconHelper.getInstance().dismissPermDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These screens are skipped, so the expiry dialog does not appear on the splash screen or
        // on the screens the dialog links to.
        if (this instanceof CaptureBaseActivity
                ||this instanceof SplashActivity
                ||this instanceof FamilyManageActivity
                ||this instanceof FamilyEditNameActivity
                ||this instanceof FamilyDetailActivity) {

        }else{
            long  shareTime=StorageHelper.readSharedTime();
            // The share time is compared in seconds: with shareTime 1000 and a clock of 1005 s,
            // remain is -5 and the dialog shows. A share time of 0 or less means no expiry is
            // stored, and nothing is shown.
            long remain = (shareTime - System.currentTimeMillis() / 1000);
            ELogUtils.w("jyq_share_time","remain: "+remain);
            if (shareTime>0&&remain < 0) {
                // The first listener opens the scan screen and the second opens the family
                // management screen.
                EAlertUtils.showSimpleDialog(getString(R.string.me_share_device_invalid), getString(R.string.common_share_qrcode_scan), getString(R.string.title_family_manage), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EActivityStartHelper.build(mActivity, CaptureBaseActivity.class).navigation();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EActivityStartHelper.build(mActivity, FamilyManageActivity.class).navigation();
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BLEFastconHelper.getInstance().stopSending();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so the activity's resources are resolved with the language read
        // from StorageHelper.
        super.attachBaseContext(ELangUtils.attachBaseContext(newBase, StorageHelper.readLang()));
    }
}
