package cn.com.broadlink.bleconfig;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import cn.com.broadlink.bleconfig.bean.BLEConfigCallbackInfo;
import cn.com.broadlink.bleconfig.bean.BLEConfigInfoV2;
import cn.com.broadlink.bleconfig.interfaces.OnBLEConfigCallback;
import cn.com.broadlink.blelight.BLESimulator;

/**
 * Stand-in for the vendor BLE SDK (cn.com.broadlink.bleconfig, not served): gateway
 * provisioning. Each simulated gateway (type 43530) in range that is not yet in a home (addr 0)
 * is reported through states 1..4 (one step every 300 ms); after state 4 it joins the home
 * (addr 0xFF). onTimeout comes when the given time is over.
 */
public class BLSBLEConfigApi {
    private static final String TAG = "BLSBLEConfigApi";
    private static final long STEP_MS = 300;
    private static final ScheduledExecutorService sAir = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ble-config-sim");
        t.setDaemon(true);
        return t;
    });
    private static volatile int sRun = 0;
    private static ScheduledFuture<?> sTimeout;
    private static OnBLEConfigCallback sCallback;

    public static void init(Context context) {
        Log.i(TAG, "init (simulated BLE config)");
    }

    public static void startBleReceiveService() {
    }

    public static void stopBleReceiveService() {
    }

    public static synchronized void startDeviceConfigWithInfoV2(BLEConfigInfoV2 info, int timeoutMs, final OnBLEConfigCallback callback) {
        final int run = ++sRun;
        sCallback = callback;
        Log.i(TAG, "config " + info);
        List<BLESimulator.Light> found = BLESimulator.newDevicesInRange(true);
        int i = 0;
        for (final BLESimulator.Light dev : found) {
            final String token = UUID.randomUUID().toString().replace("-", "");
            for (int state = 1; state <= 4; state++) {
                final int s = state;
                sAir.schedule(() -> {
                    if (run != sRun) {
                        return;
                    }
                    if (s == 4) {
                        BLESimulator.joinHome(dev, 0xFF);
                    }
                    callback.onConfigResult(new BLEConfigCallbackInfo(dev.type, dev.did, s, token, 0));
                }, STEP_MS * (i * 4 + state), TimeUnit.MILLISECONDS);
            }
            i++;
        }
        sTimeout = sAir.schedule(() -> {
            if (run == sRun) {
                callback.onTimeout();
            }
        }, timeoutMs, TimeUnit.MILLISECONDS);
    }

    public static synchronized void stopDeviceConfig() {
        sRun++;
        if (sTimeout != null) {
            sTimeout.cancel(false);
            sTimeout = null;
        }
        if (sCallback != null) {
            final OnBLEConfigCallback cb = sCallback;
            sCallback = null;
            sAir.execute(cb::onStopped);
        }
    }
}
