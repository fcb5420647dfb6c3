/*
 * Scans QR codes and applies the shares they hold. onPreviewFrame decodes at most one camera frame
 * every 200 ms and passes any decoded text to handleResult. handleResult sets mHandling, which
 * stops further decoding until a failure dialog is closed or the screen finishes. A local payload
 * is applied at once; a share link is downloaded with a 15-second timeout. Success always comes
 * through EventShareApplied, which also arrives for shares received by the LAN listener. That
 * listener and the camera run only between onResume and onPause.
 */
package com.norvidor.ble.fastcon.light.ui.scan.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.BaseResult;
import com.norvidor.ble.fastcon.light.helper.CloudShareHelper;
import com.norvidor.ble.fastcon.light.helper.ShareDataHelper;
import com.norvidor.ble.fastcon.light.ui.base.EBaseActivity;
import com.norvidor.ble.fastcon.light.share.UdpShareHelper;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventShareApplied;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.ELogUtils;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.BLProgressDialog;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR scanner: camera preview frames are decoded with ZXing. A cloud share link is downloaded
 * and applied, a local share payload is applied directly; any other text is reported. While
 * open it also takes shares sent over the LAN.
 */
public class CaptureBaseActivity extends EBaseActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private static final int  REQ_CAMERA       = 1;
    private static final long DECODE_GAP_MS    = 200;
    private static final long DOWNLOAD_WAIT_MS = 15000;

    private final QRCodeReader           mReader = new QRCodeReader();
    private final Map<DecodeHintType, Object> mHints = new EnumMap<>(DecodeHintType.class);
    private final Handler                mHandler = new Handler(Looper.getMainLooper());
    private Camera                       mCamera;
    private SurfaceHolder                mHolder;
    /**
     * True from the moment a code is handled until the user closes the failure dialog; while true,
     * preview frames are ignored.
     */
    private boolean                      mHandling;
    /**
     * -1 means no frame has been decoded yet, so the first frame is never throttled.
     */
    private long                         mLastDecode = -1;
    private BLProgressDialog             mProgressDialog;

    /**
     * Posted when a download starts. It is removed by onEvent or showFail, so it fires only if
     * neither comes within DOWNLOAD_WAIT_MS.
     */
    private final Runnable mDownloadTimeout = new Runnable() {
        @Override
        public void run() {
            showFail(getString(R.string.scan_share_download_fail));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        // Only QR codes are searched for, and their text is read as UTF-8.
        mHints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        mHints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        SurfaceView surfaceView = findViewById(R.id.sv_preview);
        surfaceView.getHolder().addCallback(this);
        findViewById(R.id.iv_back).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                back();
            }
        });
        mProgressDialog = BLProgressDialog.createDialog(this);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The LAN listener runs only while the screen is in front, matching the stop in onPause.
        UdpShareHelper.getInstance().startShareListen();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, counts as a denial and shows
        // the toast.
        if (requestCode == REQ_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else if (requestCode == REQ_CAMERA) {
            EToastUtils.show(R.string.scan_camera_denied);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        UdpShareHelper.getInstance().stopShareListen();
        // The camera is released on every pause so other apps can use it; onResume opens it again.
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending download timeout so it cannot open a dialog after the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void openCamera() {
        // Both onResume and the permission result call this, so a camera that is already open is
        // kept.
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
            mCamera.setDisplayOrientation(90);
            // If the surface does not exist yet, surfaceCreated attaches it to the camera later,
            // so the two can come in either order.
            if (mHolder != null) {
                mCamera.setPreviewDisplay(mHolder);
            }
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            ELogUtils.e("CaptureBaseActivity", "camera: " + e);
            // A camera that opened but failed to start is released, so a later openCamera can try
            // again.
            releaseCamera();
            EToastUtils.show(R.string.scan_camera_denied);
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (Exception e) {
                ELogUtils.e("CaptureBaseActivity", "preview: " + e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
    }

    /** One NV21 preview frame; its Y plane is the luminance ZXing reads. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        long now = SystemClock.uptimeMillis();
        // For example, with frames at 0, 50, 120 and 210 ms, only the ones at 0 and 210 are
        // decoded, since 210 - 0 is at least 200.
        if (mHandling || data == null || (mLastDecode >= 0 && now - mLastDecode < DECODE_GAP_MS)) {
            return;
        }
        mLastDecode = now;
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            // The whole frame is used with no crop and no horizontal mirroring.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
            // When a frame holds no readable code, decode throws and the catch below skips that
            // frame.
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)), mHints);
            handleResult(result.getText());
        } catch (Exception e) {
            // no code in this frame
        } finally {
            // The reader is reset after every attempt, whether it worked or not, so no state
            // carries over to the next frame.
            mReader.reset();
        }
    }

    void handleResult(String text) {
        mHandling = true;
        // A successful apply reports itself through EventShareApplied; only a thrown error ends
        // here with a dialog, which then allows scanning again.
        if (ShareDataHelper.isLocalPayload(text)) {
            try {
                ShareDataHelper.applySingle(text);
            } catch (Exception e) {
                ELogUtils.e("CaptureBaseActivity", "apply: " + e);
                showFail(getString(R.string.scan_share_apply_fail));
            }
        } else if (isShareLink(text)) {
            mProgressDialog.show();
            mHandler.postDelayed(mDownloadTimeout, DOWNLOAD_WAIT_MS);
            // The download result arrives off the UI thread and is moved back onto it before
            // onDownload runs.
            CloudShareHelper.downloadAsync(text, res -> runOnUiThread(() -> onDownload(res)));
        } else {
            showFail(getString(R.string.scan_unknown_qr, text));
        }
    }

    private static boolean isShareLink(String text) {
        Uri uri = Uri.parse(text);
        // The text must be a hierarchical URI with non-empty cloud, did and token query
        // parameters. An opaque URI such as mailto:, or one without a token, is not a share link.
        return uri.isHierarchical() && !TextUtils.isEmpty(uri.getQueryParameter("cloud"))
                && !TextUtils.isEmpty(uri.getQueryParameter("did")) && !TextUtils.isEmpty(uri.getQueryParameter("token"));
    }

    /** Status 0 only says the download arrived: the applied share is told by EventShareApplied. */
    private void onDownload(BaseResult res) {
        // With status 0 the dialog and the timeout stay as they are: either the share event ends
        // the wait, or the timeout shows a failure.
        if (res.status == 0 || isFinishing()) {
            return;
        }
        // Status 1 means the code is invalid; any other non-zero status counts as a failed
        // download.
        showFail(getString(res.status == 1 ? R.string.scan_share_code_invalid : R.string.scan_share_download_fail));
    }

    /** A share was applied: from a scanned code, or received over the LAN. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventShareApplied event) {
        // Cancels the download timeout, so a share that arrives in time does not also show a
        // failure.
        mHandler.removeCallbacks(mDownloadTimeout);
        mProgressDialog.dismiss();
        // Shown on this screen: applying the share restarts Main, which finishes every screen
        // first, so there is no top activity to resolve the text on.
        EToastUtils.show(this, R.string.scan_share_success);
        // Finishing here also leaves mHandling set, so no further frames are handled on the way
        // out.
        finish();
    }

    private void showFail(String msg) {
        mHandler.removeCallbacks(mDownloadTimeout);
        mProgressDialog.dismiss();
        // mHandling is cleared only when the dialog button is pressed, so scanning stays paused
        // while the dialog is open.
        EAlertUtils.showSimpleDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mHandling = false;
            }
        });
    }
}
