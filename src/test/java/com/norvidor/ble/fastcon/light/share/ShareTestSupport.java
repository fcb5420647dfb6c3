package com.norvidor.ble.fastcon.light.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.norvidor.ble.fastcon.light.EBaseApplication;
import com.norvidor.ble.fastcon.light.bean.FamilyBean;
import com.norvidor.ble.fastcon.light.db.DBDeviceHelper;
import com.norvidor.ble.fastcon.light.db.base.EDBHelperManger;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.scan.activity.CaptureBaseActivity;
import com.norvidor.ble.fastcon.light.ui.scan.encoding.BLQrCodeUtils;
import com.norvidor.ble.fastcon.light.util.EAppUtils;

import android.content.Intent;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** Helpers for the family/share tests: app start-up, waiting, the camera, dialogs. */
public final class ShareTestSupport {
    public static final int LIGHT_TYPE   = 43049;
    public static final int GATEWAY_TYPE = 43530;

    private ShareTestSupport() {
    }

    /** The application's set-up runs on a thread of its own: wait for it. */
    public static void awaitAppInit() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (EBaseApplication.FULL_TASK_EXECUTOR == null || EAppUtils.getApp() != RuntimeEnvironment.getApplication()) {
            if (System.currentTimeMillis() > end) {
                fail("app set-up did not finish");
            }
            Thread.sleep(20);
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals(EBaseApplication.class.getName()) && e.getMethodName().startsWith("lambda$")) {
                    t.join(20000);
                    break;
                }
            }
        }
        resetAppState();
    }

    /**
     * The app keeps its database helper, event bus and static database name across tests (one
     * class loader): start each test from this test's own files.
     */
    public static void resetAppState() {
        EDBHelperManger.getInstance().releaseDBHelper();
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
        DBDeviceHelper.DATABASE_NAME = FamilyBean.DEFAULT_NAME + ".db";
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        EventBus.getDefault().register(RuntimeEnvironment.getApplication());
        UdpShareHelper.getInstance().stopShareListen();
        UdpShareHelper.getInstance().stopReceiveThread();
        UdpShareHelper.getInstance().stopSendTimer();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass (taps within 500 ms of each other are dropped by the app). */
    public static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Taps a list row after a layout pass (rows are bound to positions by layout). */
    public static void clickRow(androidx.recyclerview.widget.RecyclerView list, int position) {
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }


    public static void layout(androidx.recyclerview.widget.RecyclerView list) {
        idle();
        int w = list.getWidth() > 0 ? list.getWidth() : 1080;
        int h = list.getHeight() > 0 ? list.getHeight() : 1920;
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(w, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(h, android.view.View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + w, list.getTop() + h);
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (dialog: " + dialogMessage()
                        + ", toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ")");
            }
            Thread.sleep(20);
        }
    }

    public static <T extends Activity> T nextStarted(Class<T> clazz) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(clazz.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(clazz, next).setup().get();
    }

    public static DeviceInfo addDevice(String did, String name, int type, int roomId) {
        DeviceInfo dev = new DeviceInfo();
        dev.did = did;
        dev.name = name;
        dev.type = type;
        dev.roomId = roomId;
        dev.addr = Integer.parseInt(did.substring(did.length() - 4), 16);
        dev.mac = "a4:c1:38:00:" + did.substring(did.length() - 4, did.length() - 2) + ":" + did.substring(did.length() - 2);
        dev.token = "00112233445566778899aabbccddeeff";
        StorageHelper.devCreateOrUpdate(dev);
        return dev;
    }

    /** The latest dialog's message, or null when none is showing. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Shows the scanner's camera a preview frame holding this QR code image. */
    public static void showToCamera(CaptureBaseActivity scanner, Bitmap qr) {
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        assertNotNull("camera not open", camera);
        // the code fills the frame, one frame pixel per image pixel
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(qr.getWidth(), qr.getHeight());
        camera.setParameters(params);
        ReflectionHelpers.setField(scanner, "mLastDecode", -1L);
        shadowOf(camera).invokePreviewCallback(nv21(qr, qr.getWidth(), qr.getHeight()));
    }

    public static void showToCamera(CaptureBaseActivity scanner, String text) {
        showToCamera(scanner, BLQrCodeUtils.qrCodeBitmap(text, 480, 480, null));
    }

    /** An NV21 frame (Y plane = the image's luminance, centred on white; neutral chroma). */
    static byte[] nv21(Bitmap image, int w, int h) {
        byte[] frame = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(frame, 0, w * h, (byte) 235);
        java.util.Arrays.fill(frame, w * h, frame.length, (byte) 128);
        int iw = image.getWidth();
        int ih = image.getHeight();
        // a whole number of frame pixels per image pixel, as a camera held square on would see
        int fit = Math.min(w, h);
        int side = iw <= fit ? fit / iw * iw : fit;
        int[] px = new int[iw * ih];
        image.getPixels(px, 0, iw, 0, 0, iw, ih);
        int x0 = (w - side) / 2;
        int y0 = (h - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int c = px[(y * ih / side) * iw + x * iw / side];
                int lum = (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
                frame[(y0 + y) * w + x0 + x] = (byte) lum;
            }
        }
        return frame;
    }
}
