package com.norvidor.ble.fastcon.light.share;

import static com.norvidor.ble.fastcon.light.share.ShareTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.family.*;
import com.norvidor.ble.fastcon.light.ui.me.*;
import com.norvidor.ble.fastcon.light.ui.h5.H5Activity;
import com.norvidor.ble.fastcon.light.ui.scan.activity.CaptureBaseActivity;
import com.norvidor.cloud.CloudServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-mdpi")
public class TmpShotsTest {
    private void shot(Activity a, String name) throws Exception {
        for (int i = 0; i < 10; i++) { idle(); Thread.sleep(50); }
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(new File("/tmp/shots/" + name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void shots() throws Exception {
        awaitAppInit();
        CloudServer cloud = CloudServer.start(0);
        addDevice("00000000000000000000a0b0c0d00001", "Desk lamp", LIGHT_TYPE, 1);
        shot(Robolectric.buildActivity(FamilyManageActivity.class).setup().get(), "family_manage");
        shot(Robolectric.buildActivity(FamilyEditNameActivity.class).setup().get(), "family_create");
        shot(Robolectric.buildActivity(FamilyDetailActivity.class, new Intent().putExtra("FLAG_DATA", StorageHelper.readCurrentFamilyGlobal())).setup().get(), "family_detail");
        MeShareDevActivity share = Robolectric.buildActivity(MeShareDevActivity.class).setup().get();
        waitFor("codes", () -> !((java.util.List<?>) org.robolectric.util.ReflectionHelpers.getField(share, "mQrList")).isEmpty());
        shot(share, "me_share");
        shot(Robolectric.buildActivity(MeShareDevTimeActivity.class).setup().get(), "me_share_time");
        shot(Robolectric.buildActivity(MeAboutActivity.class).setup().get(), "me_about");
        shot(Robolectric.buildActivity(MeVoiceServiceActivity.class).setup().get(), "me_voice");
        shot(Robolectric.buildActivity(MeHelpActivity.class).setup().get(), "me_help");
        shot(Robolectric.buildActivity(MeLanguageActivity.class).setup().get(), "me_lang");
        shot(Robolectric.buildActivity(CaptureBaseActivity.class).setup().get(), "capture");
        UdpShareHelper.getInstance().setFoundDevMac("AA:BB:CC:DD:EE:FF");
        UdpShareHelper.getInstance().setFoundDevIp("phone.local");
        shot(Robolectric.buildActivity(ShareSelectLocationActivity.class).setup().get(), "share_lan");
        cloud.stop();
    }
}
