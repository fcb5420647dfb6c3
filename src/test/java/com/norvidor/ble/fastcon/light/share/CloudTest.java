/*
 * Runs the app's non-sharing cloud calls against a local CloudServer: gateway firmware query and
 * upgrade, the gateway online state that GatewayOnlineStateHelper polls and announces on EventBus,
 * and the device-type upload sent once Main starts after the privacy notice. Each test starts the
 * app and a fresh CloudServer in setUp, and tearDown stops the poller, the EventBus subscription
 * and the server. Some tests replace the cloud with a bare JDK HttpServer by pointing
 * EOkHttpUtils.PROP_CLOUD_URL at it. The assertions read back what CloudServer recorded, such as
 * its calls, uploads and per-gateway firmware.
 */
package com.norvidor.ble.fastcon.light.share;

import static com.norvidor.ble.fastcon.light.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.norvidor.ble.fastcon.light.BuildConfig;
import com.norvidor.ble.fastcon.light.bean.OtaVersionBean;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.helper.GatewayOnlineStateHelper;
import com.norvidor.ble.fastcon.light.helper.GatewayOtaHelper;
import com.norvidor.ble.fastcon.light.helper.ServerHelper;
import com.norvidor.ble.fastcon.light.ui.MainActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventGatewayOnlineStateChange;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.okhttp.EOkHttpUtils;
import com.norvidor.cloud.CloudServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's other cloud calls against the replacement: gateway firmware query and upgrade (and
 * the online state polled from it), and the data upload after consent.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private CloudServer mCloud;
    private final List<EventGatewayOnlineStateChange> mStates = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        startApp();
        mCloud = CloudServer.start(0);
    }

    @After
    public void tearDown() {
        // Stops the poll before the cloud goes down, so no poll runs against a stopped server or
        // posts into the next test.
        GatewayOnlineStateHelper.getInstance().stop();
        EventBus.getDefault().unregister(this);
        mCloud.stop();
    }

    @Subscribe
    public void onEvent(EventGatewayOnlineStateChange event) {
        // Only gatewayOnlineStateComesFromTheCloud registers this object, so events reach the list
        // only in that test.
        mStates.add(event);
    }

    @Test
    public void gatewayFirmwareQueriedAndUpgraded() throws Exception {
        // The last argument is the room, as in the other tests. The did is kept short here and
        // widened with shortDid2Long wherever CloudServer is addressed.
        DeviceInfo gateway = storeDevice("00000000000000000000a0b0c0d00a01", "Gateway", GATEWAY, 0xa01, 0);
        String did = EAppUtils.shortDid2Long(gateway.did);

        OtaVersionBean version = GatewayOtaHelper.getInstance().query(gateway);
        assertEquals(0, version.state);
        assertEquals(CloudServer.FIRST_FIRMWARE, version.version);
        // The first recorded call is the blocking query just made. Its query string must carry the
        // license of the currently selected server, and the query itself is the failure message.
        CloudServer.Call call = mCloud.calls().get(0);
        assertTrue(call.query, call.query.contains("license=" + ServerHelper.getInstance().getCurrent().license));

        AtomicReference<OtaVersionBean> async = new AtomicReference<>();
        CountDownLatch queried = new CountDownLatch(1);
        GatewayOtaHelper.getInstance().queryAsync(gateway, bean -> {
            async.set(bean);
            queried.countDown();
        });
        // The async query answers through a callback on another thread, so the latch bounds the
        // wait at ten seconds instead of hanging the test.
        assertTrue(queried.await(10, TimeUnit.SECONDS));
        assertEquals(CloudServer.FIRST_FIRMWARE, async.get().version);

        AtomicReference<String> upgraded = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        GatewayOtaHelper.getInstance().upgradeAsync(gateway, mCloud.firmwareUrl(CloudServer.LATEST_FIRMWARE), res -> {
            upgraded.set(res);
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("success", upgraded.get());
        // The upgrade must reach CloudServer: it now records the latest firmware for this gateway,
        // and a fresh query reports it.
        assertEquals(CloudServer.LATEST_FIRMWARE, mCloud.firmwareVersion(did));
        assertEquals(CloudServer.LATEST_FIRMWARE, GatewayOtaHelper.getInstance().query(gateway).version);

        // A firmware URL that CloudServer does not serve is refused. The blocking upgrade reports
        // the server's code as text rather than "success".
        assertEquals("error code from server: 4004", GatewayOtaHelper.getInstance().upgrade(gateway, "http://elsewhere/fw.bin"));
    }

    @Test
    public void gatewayFirmwareFailuresAreToldOnce() throws Exception {
        // The top-level status 4002 is the refusal. The event payload inside still says state 0
        // and a version, so the test shows the helper reports 4002 and does not take the payload
        // as a success.
        DeviceInfo gateway = storeDevice("00000000000000000000a0b0c0d00a03", "Gateway", GATEWAY, 0xa03, 0);
        // a cloud that refuses with its status while still sending an event payload
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] body = "{\"status\":4002,\"event\":{\"payload\":{\"status\":0,\"version\":\"1.0.0\"}}}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        // The cloud URL property redirects the app's HTTP calls to this server until it is
        // cleared.
        String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + refusing.getAddress().getPort();
        System.setProperty(EOkHttpUtils.PROP_CLOUD_URL, url);
        List<Integer> states = new CopyOnWriteArrayList<>();
        CountDownLatch twice = new CountDownLatch(2);
        GatewayOtaHelper.getInstance().queryAsync(gateway, bean -> {
            states.add(bean.state);
            twice.countDown();
        });
        // The latch needs two callbacks. The await must time out after a second with the latch
        // still open, which shows the callback ran once. The list then pins that single answer to
        // 4002.
        assertFalse(twice.await(1, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList(4002), states);

        // no cloud answering: the upgrade is not told a success
        refusing.stop(0);
        // The property still points at the stopped server's port, so nothing answers. The upgrade
        // must return this no-data text instead of success, even though the URL names
        // CloudServer's real latest firmware.
        assertEquals("server not data return", GatewayOtaHelper.getInstance().upgrade(gateway, mCloud.firmwareUrl(CloudServer.LATEST_FIRMWARE)));
        System.clearProperty(EOkHttpUtils.PROP_CLOUD_URL);
    }

    @Test
    public void gatewayOnlineStateComesFromTheCloud() {
        DeviceInfo gateway = storeDevice("00000000000000000000a0b0c0d00a02", "Gateway", GATEWAY, 0xa02, 0);
        // The cloud marks the gateway offline before polling starts, so the very first event
        // already carries the offline state.
        mCloud.setGatewayOnline(EAppUtils.shortDid2Long(gateway.did), false);
        EventBus.getDefault().register(this);
        GatewayOnlineStateHelper.getInstance().start();
        waitFor("the first poll", () -> !mStates.isEmpty());
        assertEquals(gateway.did, mStates.get(0).mDevInfo.did);
        // The offline gateway is reported as state -2, both in the polled event and in a direct
        // firmware query.
        assertEquals(-2, mStates.get(0).state);
        assertEquals(-2, GatewayOtaHelper.getInstance().query(gateway).state);

        mCloud.setGatewayOnline(EAppUtils.shortDid2Long(gateway.did), true);
        // Once the cloud has it online again, the same query reports state 0. The query reads the
        // state from the cloud each time, with no cached value.
        assertEquals(0, GatewayOtaHelper.getInstance().query(gateway).state);
    }

    @Test
    public void dataUploadAfterConsentReachesTheCloud() {
        storeDevice("00000000000000000000a0b0c0d00001", "Desk lamp", WHITE_LIGHT, 1, 1);
        storeDevice("00000000000000000000a0b0c0d00002", "Ceiling", WHITE_LIGHT, 2, 1);
        // Records the privacy notice as already shown, so launching Main is the "after consent"
        // case this test covers. commit() writes synchronously, before the launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("fastcon_global", Context.MODE_PRIVATE)
                .edit().putBoolean("privacy_shown", true).commit();

        launch(MainActivity.class, null);
        waitFor("the upload", () -> !mCloud.uploads().isEmpty());
        JSONObject upload = mCloud.uploads().get(0);
        assertEquals(BuildConfig.VERSION_NAME, upload.getString("appVersion"));
        // Both stored devices are WHITE_LIGHT, so devTypes counts 2 under the type's number
        // written as a string key.
        assertEquals(2, upload.getJSONObject("devTypes").getIntValue(String.valueOf(WHITE_LIGHT)));
    }
}
