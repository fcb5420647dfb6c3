/*
 * Drives the home-sharing flows end to end on one Robolectric app that plays both phones. First
 * the sender home is built and a share screen produces QR bitmaps or a LAN offer. Then the storage
 * is wiped to stand for the receiving phone, and the codes are fed to the scanner as synthetic
 * NV21 camera frames. The checks cover what the receiver holds afterwards: family, rooms, devices,
 * the phone-B flag and the expiry time. They also cover refusals for expired or unknown codes.
 * CloudServer records the cloud calls, and system properties redirect the cloud URL and the LAN
 * address and port, which tearDown clears.
 */
package com.norvidor.ble.fastcon.light.share;

import static com.norvidor.ble.fastcon.light.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.Camera;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.FamilyBean;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.CloudShareHelper;
import com.norvidor.ble.fastcon.light.helper.ShareDataHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.me.MeAboutActivity;
import com.norvidor.ble.fastcon.light.ui.me.MeShareDevActivity;
import com.norvidor.ble.fastcon.light.ui.scan.activity.CaptureBaseActivity;
import com.norvidor.ble.fastcon.light.ui.scan.encoding.BLQrCodeUtils;
import com.norvidor.ble.fastcon.light.util.okhttp.EOkHttpUtils;
import com.norvidor.cloud.CloudServer;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sharing a home: by a cloud QR code, by local QR codes, over the LAN; what the receiving phone
 * gets (the shared family as phone B until the share's expiry) and what it is told otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Rule
    public final TestRule mStarted = startedApp();
    private Application mApp;
    private CloudServer mCloud;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The scanner needs its camera opened. showToCamera fails at once if mCamera is null.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        mCloud = CloudServer.start(0);
    }

    @After
    public void tearDown() {
        mCloud.stop();
        // Tests set these properties to reroute the cloud and the LAN share. Clearing them keeps
        // one test's routing from reaching the next.
        System.clearProperty(EOkHttpUtils.PROP_CLOUD_URL);
        System.clearProperty(UdpShareHelper.PROP_ADDRESS);
        System.clearProperty(UdpShareHelper.PROP_PORT);
    }

    /** Phone A's home: two lights in two rooms, shares limited to one hour. */
    private void senderHome() {
        StorageHelper.saveCurrentFamilyGlobal("Sender home");
        StorageHelper.roomCreate(0, 0, new RoomInfo(1, "Living room"));
        StorageHelper.roomCreate(0, 0, new RoomInfo(2, "Bedroom"));
        storeDevice("00000000000000000000a0b0c0d00001", "Desk lamp", WHITE_LIGHT, 1, 1);
        storeDevice("00000000000000000000a0b0c0d00002", "Ceiling", WHITE_LIGHT, 2, 2);
        // Read as days,hours,minutes, which shareTimeAndPermissionRules checks ("1,2,30" adds
        // 86400 + 7200 + 1800 seconds). "0,1,0" is therefore one hour, which is where the tests'
        // now + 3600 expiry comes from.
        StorageHelper.saveShareTime("0,1,0");
    }

    /** The phone now is another phone: nothing of phone A left. */
    private void becomeAnotherPhone() {
        StorageHelper.clearAll(true);
        assertTrue(StorageHelper.devQueryAll().isEmpty());
        assertFalse(StorageHelper.isPhoneB());
    }

    private List<Bitmap> shownCodes(MeShareDevActivity screen) {
        // The screen fills mQrList some time after it starts, so the wait is on a non-empty list.
        // The result is a copy, so later changes to the screen's list do not reach the caller.
        waitFor("QR codes", () -> !((List<?>) ReflectionHelpers.getField(screen, "mQrList")).isEmpty());
        return new ArrayList<>(ReflectionHelpers.<List<Bitmap>>getField(screen, "mQrList"));
    }

    private CaptureBaseActivity openScanner() {
        return start(CaptureBaseActivity.class, null);
    }

    /**
     * expiresAround is in epoch seconds. The receiver's shared time may differ from it by under
     * two minutes, because the test computes its estimate only after the share was made.
     */
    private void assertReceivedSenderHome(long expiresAround) {
        FamilyBean current = StorageHelper.readCurrentFamilyGlobal();
        assertEquals("Sender home", current.name);
        List<String> names = new ArrayList<>();
        for (DeviceInfo dev : StorageHelper.devQueryAll()) {
            names.add(dev.name);
        }
        assertTrue(names.toString(), names.contains("Desk lamp") && names.contains("Ceiling"));
        List<String> rooms = new ArrayList<>();
        for (RoomInfo room : StorageHelper.roomQueryAllNorFloor()) {
            rooms.add(room.getName());
        }
        assertTrue(rooms.toString(), rooms.contains("Living room") && rooms.contains("Bedroom"));
        assertTrue(StorageHelper.isPhoneB());
        assertTrue(Math.abs(StorageHelper.readSharedTime() - expiresAround) < 120);
    }

    @Test
    public void cloudShareUploadedAndScannedBackOnAnotherPhone() {
        senderHome();
        MeShareDevActivity share = start(MeShareDevActivity.class, null);
        List<Bitmap> codes = shownCodes(share);
        assertEquals(1, codes.size());
        // Exactly one upload (action=add) reached the cloud for this share, however many times the
        // screen built its code.
        assertEquals(1, mCloud.calls().stream().filter(c -> c.query.contains("action=add")).count());
        assertEquals("Shared by Sender home", text(share, R.id.tv_invite_source));
        long expires = System.currentTimeMillis() / 1000 + 3600;

        // the other phone: launcher, Agree, the empty home's Scan; Main restarts on the new home
        becomeAnotherPhone();
        // As the other phone: agree on the launcher and reach Main, whose home is empty, then
        // press the empty tab's Scan button. The scanner it starts is taken from nextStarted and
        // launched.
        agreeAndReachMain().get().getSupportFragmentManager().findFragmentByTag("TAB_EMPTY")
                .getView().findViewById(R.id.bt_qr).performClick();
        CaptureBaseActivity scanner = launch(CaptureBaseActivity.class, nextStarted()).get();
        showToCamera(scanner, codes.get(0));
        // Waits for any toast, then requires it to be the success text, so a different toast fails
        // the assertion instead of the wait.
        waitFor("the share applied", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mApp.getString(R.string.scan_share_success), ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.isFinishing());
        assertReceivedSenderHome(expires);
    }

    @Test
    public void cloudShareOverItsFifteenMinutesIsRefused() {
        senderHome();
        List<Bitmap> codes = shownCodes(start(MeShareDevActivity.class, null));
        // Builds the QR text of a cloud share straight from the helpers. It is used below to call
        // downloadAsync without a camera.
        String link = CloudShareHelper.genQrString(CloudShareHelper.upload(false).data.get(0));
        becomeAnotherPhone();
        // Moves the cloud's clock 16 minutes ahead (16 × 60 × 1000 ms), one minute past the
        // fifteen the test name allows a cloud share.
        mCloud.advanceTime(16 * 60 * 1000);

        CaptureBaseActivity scanner = openScanner();
        showToCamera(scanner, codes.get(0));
        waitFor("the refusal", () -> dialogMessage() != null);
        assertEquals(mApp.getString(R.string.scan_share_code_invalid), dialogMessage());
        // The refused code must leave the receiver's storage as empty as becomeAnotherPhone made
        // it.
        assertTrue(StorageHelper.devQueryAll().isEmpty());

        // the download answers once, with the refusal alone
        List<Integer> answers = new CopyOnWriteArrayList<>();
        CloudShareHelper.downloadAsync(link, res -> answers.add(res.status));
        waitFor("the answer", () -> answers.contains(1));
        // The wait ends when status 1 arrives. The list must then hold that one status alone, so a
        // second callback or a success answer before it fails.
        assertEquals(Collections.singletonList(1), answers);
    }

    @Test
    public void shareOverItsTimeShowsTheExpiredDialogOnEveryScreen() {
        senderHome();
        JSONObject share = JSON.parseObject(ShareDataHelper.generateSingle(false));
        // The expire field is in epoch seconds, and this puts it ten seconds in the past before
        // the share is applied.
        share.put("expire", System.currentTimeMillis() / 1000 - 10);
        becomeAnotherPhone();
        ShareDataHelper.applySingle(share.toJSONString());
        // Lets posted main-looper work run, so the applied share is in effect before any screen
        // opens.
        idle();

        launch(MeAboutActivity.class, null);
        // MeAboutActivity stands in for any screen. The expired share must already show its dialog
        // there.
        assertEquals(mApp.getString(R.string.me_share_device_invalid), dialogMessage());
    }

    @Test
    public void localCodesWithoutTheCloudAreAppliedDirectly() throws Exception {
        mCloud.stop();
        // With CloudServer stopped, the cloud URL points at a port that nothing listens on. The
        // share screen then cannot upload and falls back to local codes.
        System.setProperty(EOkHttpUtils.PROP_CLOUD_URL, "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + freePort());
        senderHome();
        for (int i = 3; i <= 30; i++) {
            // Adds lights 3 to 30 for 30 in all. Each did ends in i as four hex digits; for
            // example, i = 30 gives a did ending "d0001e".
            storeDevice(String.format("00000000000000000000a0b0c0d0%04x", i), "Light " + i, WHITE_LIGHT, i, 1);
        }
        MeShareDevActivity share = start(MeShareDevActivity.class, null);
        List<Bitmap> codes = shownCodes(share);
        assertTrue("several codes for 30 lights", codes.size() > 1);
        assertEquals(mApp.getString(R.string.common_share_multiple_device_reminders),
                text(share, R.id.tv_invite_hint));
        long expires = System.currentTimeMillis() / 1000 + 3600;

        becomeAnotherPhone();
        for (Bitmap code : codes) {
            // Each applied code finishes its scanner, so every code gets a fresh scanner that is
            // torn down through its lifecycle afterwards.
            ActivityController<CaptureBaseActivity> scanner = Robolectric.buildActivity(CaptureBaseActivity.class).setup();
            showToCamera(scanner.get(), code);
            waitFor("a local code applied", scanner.get()::isFinishing);
            scanner.pause().stop().destroy();
        }
        assertEquals(30, StorageHelper.devQueryAll().size());
        assertReceivedSenderHome(expires);
        // The recorded calls stay empty: nothing in this flow reached CloudServer, which was
        // stopped before the share screen opened.
        assertTrue(mCloud.calls().isEmpty());
    }

    @Test
    public void lanShareFoundAndAppliedOnLoopback() throws Exception {
        System.setProperty(UdpShareHelper.PROP_ADDRESS, InetAddress.getLoopbackAddress().getHostAddress());
        // Pointing the LAN share at loopback and an unused port keeps sender and receiver, both in
        // this one process, talking only to each other.
        System.setProperty(UdpShareHelper.PROP_PORT, String.valueOf(freePort()));
        senderHome();
        // the receiving side: its scanner listens for LAN shares
        CaptureBaseActivity scanner = openScanner();

        launch(MeShareDevActivity.class, null);
        // The receiver is this same app, so the phone found must be named by this phone's own MAC.
        waitFor("a phone found", () -> dialogMessage() != null && dialogMessage().contains(UdpShareHelper.selfMac()));
        // Clears the started-activity queue, so startNext sees the screen that confirm opens and
        // not the scanner or share screen started earlier.
        shadowOf(mApp).clearNextStartedActivities();
        confirm();
        ShareSelectLocationActivity send = startNext(ShareSelectLocationActivity.class);
        assertTrue(text(send, R.id.tv_name).contains(UdpShareHelper.selfMac()));

        send.findViewById(R.id.tv_send).performClick();
        waitFor("the share sent", send::isFinishing);
        waitFor("the share applied", scanner::isFinishing);
        assertEquals("Sender home", StorageHelper.readCurrentFamilyGlobal().name);
        assertEquals(2, StorageHelper.devQueryAll().size());
        assertTrue(StorageHelper.isPhoneB());
        // A LAN-received share makes the phone B with an expiry still in the future.
        assertTrue(StorageHelper.readSharedTime() > System.currentTimeMillis() / 1000);
    }

    @Test
    public void unknownCodeIsNamedAndScanningGoesOn() {
        CaptureBaseActivity scanner = openScanner();
        showToCamera(scanner, "hello, this is a plain text code");
        waitFor("the answer", () -> dialogMessage() != null);
        assertEquals(mApp.getString(R.string.scan_unknown_qr, "hello, this is a plain text code"), dialogMessage());
        assertFalse(scanner.isFinishing());
        confirm();
        // After the unknown-code dialog is confirmed, mHandling is false again, so the open
        // scanner takes new frames.
        assertFalse(ReflectionHelpers.<Boolean>getField(scanner, "mHandling"));
    }

    @Test
    public void shareTimeAndPermissionRules() {
        long now = 1_000_000_000_000L;
        // An empty share-time setting gives an expiry of 0.
        assertEquals(0, ShareDataHelper.expire("", now));
        // now = 10^12 ms is 10^9 s. "1,2,30" adds 86400 + 7200 + 1800 = 95400 s, giving
        // 1000095400.
        assertEquals(now / 1000 + 86400 + 2 * 3600 + 30 * 60, ShareDataHelper.expire("1,2,30", now));

        senderHome();
        long control = JSON.parseObject(ShareDataHelper.generateSingle(false)).getLongValue("expire");
        // A control share from the one-hour sender home expires about an hour from now, within
        // five seconds.
        assertTrue(Math.abs(control - (System.currentTimeMillis() / 1000 + 3600)) < 5);
        String manage = ShareDataHelper.generateSingle(true);
        // A manage share carries expire 0. Applied below, it leaves the shared time at 0.
        assertEquals(0, JSON.parseObject(manage).getLongValue("expire"));

        // a manage share makes the receiver a manager of the home, not phone B
        becomeAnotherPhone();
        ShareDataHelper.applySingle(manage);
        assertEquals("Sender home", StorageHelper.readCurrentFamilyGlobal().name);
        assertFalse(StorageHelper.isPhoneB());
        assertEquals(0, StorageHelper.readSharedTime());
    }

    /** A port nothing listens on. */
    private static int freePort() throws Exception {
        // The socket is closed when the method returns, so its port is released before it is used.
        try (DatagramSocket s = new DatagramSocket()) {
            return s.getLocalPort();
        }
    }

    /**
     * Shows the scanner's camera this QR code on a white screen as a hand-held phone sees it,
     * tilted and nearer or farther, until it takes a frame: ZXing misses some codes in one
     * frame, where a phone's next frames see the code otherwise.
     */
    private static void showToCamera(CaptureBaseActivity scanner, Bitmap qr) {
        // The scanner's open camera, read by reflection. Frames reach the scanner through the
        // Robolectric shadow's preview callback.
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        assertNotNull("camera not open", camera);
        // Each pair is a tilt in degrees and a scale. They are tried in order until the scanner
        // starts handling a frame.
        double[][] views = {{0, 1}, {4, 1.1}, {-4, 0.9}, {8, 1.2}, {-8, 1.05}, {12, 0.95}};
        for (double[] view : views) {
            // The frame side is 1.5 times the code's larger side times the scale, with the low bit
            // cleared so the side is even, as NV21's 2×2 chroma needs. For example, 480 × 1.1 ×
            // 1.5 gives 792, and 480 × 0.9 × 1.5 gives 648.
            int side = (int) (Math.max(qr.getWidth(), qr.getHeight()) * view[1] * 1.5) & ~1;
            Camera.Parameters params = camera.getParameters();
            // The preview size is set to match each frame before it is delivered, because the
            // frame's dimensions change with every view.
            params.setPreviewSize(side, side);
            camera.setParameters(params);
            ReflectionHelpers.setField(scanner, "mLastDecode", -1L);
            shadowOf(camera).invokePreviewCallback(nv21(qr, view[0], view[1], side));
            // mHandling turns true once the scanner has taken a frame. Further frames could then
            // only repeat or disturb its handling, so the loop stops.
            if (ReflectionHelpers.<Boolean>getField(scanner, "mHandling")) {
                return;
            }
        }
    }

    private static void showToCamera(CaptureBaseActivity scanner, String text) {
        // Renders the text as a 480×480 QR bitmap, then shows it to the camera like a scanned
        // code.
        showToCamera(scanner, BLQrCodeUtils.qrCodeBitmap(text, 480, 480, null));
    }

    /**
     * A square NV21 frame of the image turned by the degrees and scaled, on white (Y plane = its
     * luminance; neutral chroma).
     */
    private static byte[] nv21(Bitmap image, double degrees, double scale, int side) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] px = new int[w * h];
        image.getPixels(px, 0, w, 0, 0, w, h);
        // NV21 is a full-size Y plane followed by interleaved chroma at a quarter of the samples.
        // For a 720 side that is 518400 + 259200 bytes. Chroma set to 128 means no colour.
        byte[] frame = new byte[side * side * 3 / 2];
        java.util.Arrays.fill(frame, side * side, frame.length, (byte) 128);
        // Inverse mapping: each frame pixel is turned back and divided by the scale to find its
        // source pixel. A scale above 1 therefore shows the code larger.
        double cos = Math.cos(Math.toRadians(degrees)) / scale;
        double sin = Math.sin(Math.toRadians(degrees)) / scale;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                double dx = x - side / 2.0;
                double dy = y - side / 2.0;
                // Rotates the offset from the frame centre by -degrees and re-centres it on the
                // image. Floor keeps small negative values out of bounds instead of rounding them
                // to 0.
                int u = (int) Math.floor(dx * cos + dy * sin + w / 2.0);
                int v = (int) Math.floor(-dx * sin + dy * cos + h / 2.0);
                // Frame pixels that fall outside the image are opaque white, so the code sits on a
                // white surround.
                int c = u >= 0 && v >= 0 && u < w && v < h ? px[v * w + u] : 0xFFFFFFFF;
                // Luma from R, G and B weighted 299, 587 and 114 per thousand. White gives 255,
                // stored as byte -1.
                frame[y * side + x] = (byte) ((((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000);
            }
        }
        return frame;
    }
}
