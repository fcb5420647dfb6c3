/*
 * Polls the stored gateways on a background Timer once a minute. Each run fetches each gateway's
 * state through the synchronous GatewayOtaHelper.query, pushes it to BLSBleLight and posts an
 * EventGatewayOnlineStateChange. The singleton holds one Timer at a time, which start replaces and
 * stop cancels.
 */
package com.norvidor.ble.fastcon.light.helper;

import android.text.TextUtils;

import cn.com.broadlink.blelight.BLSBleLight;

import com.norvidor.ble.fastcon.light.bean.OtaVersionBean;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventGatewayDelete;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventGatewayOnlineStateChange;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class GatewayOnlineStateHelper {
    private static volatile GatewayOnlineStateHelper instance = null;
    private Timer mTimer;

    public static GatewayOnlineStateHelper getInstance() {
        if (instance == null) {
            // Double-checked locking on the volatile field.
            synchronized (GatewayOnlineStateHelper.class) {
                if (instance == null) {
                    instance = new GatewayOnlineStateHelper();
                }
            }
        }
        return instance;
    }

    private GatewayOnlineStateHelper() {
    }

    public void start() {
        // Cancels any earlier timer first, so repeated start calls leave only one polling task.
        stop();
        mTimer = new Timer();

        TimerTask mTimerTask = new TimerTask() {
            @Override
            public void run() {
                List<DeviceInfo> gatewayList = StorageHelper.devQueryGatewayList();
                if(gatewayList.isEmpty()){
                    return;
                }

                // An empty manager did posts a delete event, and no gateway is polled then.
                String manager = StorageHelper.readGatewayDidToken().did;
                if(TextUtils.isEmpty(manager)){
                    EventBus.getDefault().post(new EventGatewayDelete(null));
                    return;
                }

                for (DeviceInfo deviceInfo : gatewayList) {
                    // query blocks on HTTP, which runs on the Timer thread. It returns a bean even
                    // on failure, with state -9000.
                    OtaVersionBean bean = GatewayOtaHelper.getInstance().query(deviceInfo);
                    BLSBleLight.updateOnlineState(deviceInfo.did, bean.state);
                    EventBus.getDefault().post(new EventGatewayOnlineStateChange(deviceInfo, bean.state));
                }
            }
        };

        // The first run comes after 1 s, and later runs follow every 60 s until stop.
        mTimer.schedule(mTimerTask, 1000, 60000);
    }

    public void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

}
