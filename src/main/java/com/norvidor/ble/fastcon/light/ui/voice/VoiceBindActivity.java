/*
 * Screen for linking the app's account to a voice assistant chosen by the TAG_VOICE_TYPE extra.
 * initData stores the type, and initView picks the title, picture and download text for it.
 * initView also enables the link button only when linking can proceed, and setListener wires the
 * link and download actions. Tapping link hands off to the other app through VoiceSkillHelper;
 * when that app comes back to this activity, onNewIntent extracts a return code and passes it to
 * VoiceSkillHelper to finish the account linking.
 */
package com.norvidor.ble.fastcon.light.ui.voice;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.VoiceSkillHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;

public class VoiceBindActivity extends ETitleActivity {

    /**
     * Values the TAG_VOICE_TYPE extra is compared against, ignoring case; any other value,
     * including null, is handled by the THIRD_TYPE_GOOGLE branches.
     */
    public static final String THIRD_TYPE_ALEXA  = "alexa";
    public static final String THIRD_TYPE_GOOGLE = "google";

    public static final String TAG_VOICE_TYPE = "TAG_VOICE_TYPE";

    private ImageView    mImgRequire;
    private TextView     mTvDevTip;
    private Button       mBtnLink;
    private TextView     mTvDownload;
    private String       mThirdType;
    private ImageView    mImgDevTip;

    @Override
    protected void initData() {
        // Holds the type for the later view setup and click handling; a missing extra leaves it
        // null, which then selects the THIRD_TYPE_GOOGLE branches.
        mThirdType = getIntent().getStringExtra(TAG_VOICE_TYPE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents delivered to an already existing instance are checked here; the launching
        // intent read in initData never goes through handleLinkingIntent.
        handleLinkingIntent(intent);
    }

    private void handleLinkingIntent(Intent intent) {
        String code = VoiceSkillHelper.parseAlexaAppReturnCode(intent);
        // A null code means the intent carried no usable return code, so nothing is sent.
        if (code != null) {
            VoiceSkillHelper.alexaApp2AppAccountLinking(mActivity, code);
        }
    }

    @Override
    protected void initView() {
        mImgRequire = findViewById(R.id.img_require);
        mTvDevTip = findViewById(R.id.tv_dev_tip);
        mImgDevTip = findViewById(R.id.img_dev_tip);
        mBtnLink = findViewById(R.id.btn_link);
        mTvDownload = findViewById(R.id.tv_download);

        // Starts enabled, and each failed condition below turns it off; for example, the
        // THIRD_TYPE_ALEXA type with a supporting app but an empty device list ends with the
        // button disabled.
        boolean enable = true;
        if (THIRD_TYPE_ALEXA.equalsIgnoreCase(mThirdType)) {
            setTitle(getString(R.string.common_third_party_bind_title, getString(R.string.voice_alexa)));
            mImgRequire.setImageResource(R.mipmap.pic_alexa_app);
            mTvDownload.setText(getString(R.string.common_third_party_button_download_app, getString(R.string.voice_alexa)));
            if (!VoiceSkillHelper.alexaAppSupportAppToApp(this)) {
                enable = false;
            }
        } else {
            setTitle(getString(R.string.common_third_party_bind_title, getString(R.string.voice_google)));
            mImgRequire.setImageResource(R.mipmap.pic_service_google);
            mTvDownload.setText(getString(R.string.common_third_party_button_download_app, getString(R.string.voice_google)));
            if (!VoiceSkillHelper.googleHomeAppSupportAppToApp(this)) {
                enable = false;
            }
        }

        // With no devices in BLEControlHelper's list there is nothing to link, so the button is
        // disabled whatever the app support check gave.
        if (BLEControlHelper.getInstance().getDevList().isEmpty()) {
            enable = false;
            mTvDevTip.setText(getString(R.string.common_third_party_no_device));
            mImgDevTip.setImageResource(R.mipmap.pic_service_nodevice);

        } else {
            mTvDevTip.setText(getString(R.string.common_third_party_device));
            mImgDevTip.setImageResource(R.mipmap.pic_service_device);
        }

        mBtnLink.setEnabled(enable);
    }

    @Override
    protected void setListener() {
        mBtnLink.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                app2appLink();
            }
        });
        mTvDownload.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                try {
                    // Opens the store listing for the package matching the type through a market
                    // URI; if nothing can handle it, the exception is caught and only printed.
                    Uri uri = Uri.parse("market://details?id=" + (THIRD_TYPE_ALEXA.equalsIgnoreCase(mThirdType) ? "com.amazon.dee.app" : "com.google.android.apps.chromecast.app"));
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts the hand-off to the assistant's app; the result comes back later through onNewIntent,
     * not as a return value.
     */
    private void app2appLink() {
        if (THIRD_TYPE_ALEXA.equalsIgnoreCase(mThirdType)) {
            VoiceSkillHelper.toAlexaApp(this);
        } else {
            VoiceSkillHelper.toGoogleApp(this);
        }
    }

    /**
     * Shows a success or failure message in a one-button dialog with no click listener, so tapping
     * the button only closes it.
     */
    private void onLinkingCompleted(boolean success) {
        if (success) {
            EAlertUtils.showSimpleDialog(getString(R.string.common_alexa_flip_success_headline), null);
        } else {
            EAlertUtils.showSimpleDialog(getString(R.string.common_alexa_flip_pop_up_failed), null);
        }
    }

    @Override
    protected int provideLayout() {
        return R.layout.activity_third_party_voice_bind;
    }
}
