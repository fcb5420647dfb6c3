/*
 * Robolectric tests of the "Me" screens: picking a language, opening the terms page, saving the
 * user name, and linking the Alexa voice skill. Each test starts the app in setUp and then starts
 * the screens it needs directly. The language test follows the restart into SplashActivity and
 * checks that a screen started afterwards shows Chinese text. The linking test runs a local
 * CloudServer for the test's duration and drives both legs of the link: the outgoing authorization
 * intent, and the redirect delivered back to the same activity through newIntent.
 */
package com.norvidor.ble.fastcon.light.ui.me;

import static com.norvidor.ble.fastcon.light.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.helper.VoiceSkillHelper;
import com.norvidor.ble.fastcon.light.ui.SplashActivity;
import com.norvidor.ble.fastcon.light.ui.family.FamilyManageActivity;
import com.norvidor.ble.fastcon.light.ui.fragment.MeFragment;
import com.norvidor.ble.fastcon.light.ui.h5.H5Activity;
import com.norvidor.ble.fastcon.light.ui.voice.VoiceBindActivity;
import com.norvidor.cloud.CloudServer;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The Me screens: language, terms page, user name, voice linking.
 */
@RunWith(RobolectricTestRunner.class)
public class MeScreensTest {
    /**
     * The application from startApp, used for string lookups, assets, the package manager and the
     * record of started activities.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = startApp();
    }


    @Test
    public void chineseChosenGivesChineseTextAfterTheRestart() {
        MeLanguageActivity lang = start(MeLanguageActivity.class, null);
        // Row 1 is Chinese: picking it stores "zh-cn", starts SplashActivity with
        // FLAG_ACTIVITY_CLEAR_TASK so the whole task is rebuilt, and finishes the language screen.
        clickRow(lang.findViewById(R.id.rv_content), 1);
        assertEquals("zh-cn", StorageHelper.readLang());
        Intent restart = shadowOf(mApp).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // The flag is tested with a bitwise AND because the intent may carry other flags as well.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(lang.isFinishing());

        // A screen started after the switch must show the Chinese title both in its view and
        // through getString, so the chosen locale applies to resources in general.
        FamilyManageActivity screen = start(FamilyManageActivity.class, null);
        assertEquals("家庭管理", text(screen, R.id.tv_title));
        assertEquals("家庭管理", screen.getString(R.string.title_family_manage));
    }

    @Test
    public void termsOfUseOpenInThePageScreen() throws Exception {
        MeAboutActivity about = start(MeAboutActivity.class, null);
        // Row 0 of the about list opens the page screen on the bundled terms-of-use asset, titled
        // with me_term_of_use.
        clickRow(about.findViewById(R.id.rv_content), 0);
        H5Activity page = startNext(H5Activity.class);
        String url = "file:///android_asset/config/app-h5-privacy_policy_term_of_use/index.html";
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(mApp.getString(R.string.me_term_of_use), text(page, R.id.tv_title));
        try (InputStream in = mApp.getAssets().open("config/app-h5-privacy_policy_term_of_use/index.html")) {
            // A Scanner split on "\\A" (start of input) returns the whole stream as one token, so
            // this checks the asset file itself contains the heading.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Terms of use"));
        }
    }

    @Test
    public void userNameSavedAndShown() {
        MeEditUserNameActivity edit = start(MeEditUserNameActivity.class, null);
        ((EditText) edit.findViewById(R.id.tv_name)).setText("Alice");
        // Saving finishes the edit screen and stores the name.
        edit.findViewById(R.id.tv_reset).performClick();
        idle();
        assertTrue(edit.isFinishing());
        assertEquals("Alice", StorageHelper.readUserName());

        FragmentActivity host = start(FragmentActivity.class, null);
        // MeFragment is added to a bare FragmentActivity under android.R.id.content; commitNow
        // adds it synchronously so its views exist before the check.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, MeFragment.newInstance("", "")).commitNow();
        idle();
        assertEquals("Alice", text(host, R.id.tv_name));
    }

    @Test
    public void alexaLinkingIntentBuiltAndItsCodeHandedToTheCloud() throws Exception {
        // The CloudServer is stopped in the finally block, so it does not outlive a failing
        // assertion.
        CloudServer cloud = CloudServer.start(0);
        try {
            storeDevice("00000000000000000000a0b0c0d00001", "Desk lamp", WHITE_LIGHT, 1, 1);
            // A package with the Alexa package name is installed in the shadow package manager;
            // with it present the link button is expected to be enabled.
            PackageInfo alexa = new PackageInfo();
            alexa.packageName = VoiceSkillHelper.ALEXA_PACKAGE;
            alexa.setLongVersionCode(866607211L);
            shadowOf(mApp.getPackageManager()).installPackage(alexa);

            Intent open = new Intent(mApp, VoiceBindActivity.class).putExtra(VoiceBindActivity.TAG_VOICE_TYPE, VoiceBindActivity.THIRD_TYPE_ALEXA);
            ActivityController<VoiceBindActivity> bind = launch(VoiceBindActivity.class, open);
            assertTrue(bind.get().findViewById(R.id.btn_link).isEnabled());
            bind.get().findViewById(R.id.btn_link).performClick();

            // The link opens an ACTION_VIEW intent aimed at the Alexa app, whose URI asks for an
            // authorization code with the app's client id and redirect address.
            Intent link = shadowOf(mApp).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(VoiceSkillHelper.ALEXA_PACKAGE, link.getPackage());
            Uri uri = link.getData();
            assertEquals("alexa.amazon.com", uri.getHost());
            assertEquals(VoiceSkillHelper.ALEXA_CLIENT_ID, uri.getQueryParameter("client_id"));
            assertEquals("code", uri.getQueryParameter("response_type"));
            assertEquals(VoiceSkillHelper.REDIRECT_URI, uri.getQueryParameter("redirect_uri"));

            // the Alexa app answers at the redirect address with a code
            bind.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(VoiceSkillHelper.REDIRECT_URI
                    + "?code=auth-123&state=" + uri.getQueryParameter("state"))));
            waitFor("the linking", () -> !cloud.links().isEmpty());
            assertEquals("auth-123", cloud.links().get(0).getString("code"));
            waitFor("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(mApp.getString(R.string.common_alexa_flip_success_headline), ShadowToast.getTextOfLatestToast());

            // a redirect with another state is not taken as a linking answer
            assertEquals(null, VoiceSkillHelper.parseAlexaAppReturnCode(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(VoiceSkillHelper.REDIRECT_URI + "?code=x&state=forged"))));
        } finally {
            cloud.stop();
        }
    }
}
