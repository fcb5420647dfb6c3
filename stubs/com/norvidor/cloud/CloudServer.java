// Stand-in for the vendor cloud (app-service-<host>): share data store, gateway firmware, data upload.
package com.norvidor.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the vendor cloud (https://app-service-<host>/...), which can't be had here: a
 * small HTTP server on this machine's loopback address for what the app calls:
 * - the share data store (appsync/.../tmpprivatedata add and query): data added is kept under
 *   a new did and token and returned on query until its validTime (minutes) is over;
 * - gateway firmware query and upgrade (device/control/opencontrol/v2/firmware), answered from
 *   the firmware state kept per gateway;
 * - the app's data upload and the voice-skill account linking, which are stored.
 * start() sets the system property "fastcon.cloud.url" that the app's HTTP client reads to send
 * its app-service-* requests here. Run alone: java ... com.norvidor.cloud.CloudServer [port].
 */
public class CloudServer {
    public static final String PROP_CLOUD_URL = "fastcon.cloud.url";
    public static final String LATEST_FIRMWARE = "2.0.0";
    public static final String FIRST_FIRMWARE  = "1.0.0";

    /** One request as received (for tests and logs). */
    public static class Call {
        public String path;
        public String query;
        public String body;
    }

    private static class Entry {
        String did;
        String token;
        String mtag;
        String data;
        int    validTime;
        long   updateTime;
    }

    private static class Gateway {
        String  version = FIRST_FIRMWARE;
        boolean online  = true;
    }

    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final List<Entry> mEntries = new ArrayList<>();
    private final Map<String, Gateway> mGateways = new HashMap<>();
    private final List<Call> mCalls = Collections.synchronizedList(new ArrayList<Call>());
    private final List<JSONObject> mUploads = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<JSONObject> mLinks = Collections.synchronizedList(new ArrayList<JSONObject>());
    private long mClockOffset;

    private CloudServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newFixedThreadPool(4));
    }

    /** Starts on the loopback address (port 0 = any free port) and points the app at it. */
    public static CloudServer start(int port) throws IOException {
        CloudServer server = new CloudServer(port);
        server.mServer.start();
        System.setProperty(PROP_CLOUD_URL, server.baseUrl());
        return server;
    }

    public void stop() {
        if (baseUrl().equals(System.getProperty(PROP_CLOUD_URL))) {
            System.clearProperty(PROP_CLOUD_URL);
        }
        mServer.stop(0);
        ((ExecutorService) mServer.getExecutor()).shutdownNow();
    }

    public String baseUrl() {
        InetSocketAddress address = mServer.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public List<Call> calls() {
        synchronized (mCalls) {
            return new ArrayList<>(mCalls);
        }
    }

    public List<JSONObject> uploads() {
        synchronized (mUploads) {
            return new ArrayList<>(mUploads);
        }
    }

    public List<JSONObject> links() {
        synchronized (mLinks) {
            return new ArrayList<>(mLinks);
        }
    }

    /** Moves this server's clock forward (share expiry). */
    public synchronized void advanceTime(long ms) {
        mClockOffset += ms;
    }

    public synchronized String firmwareVersion(String did) {
        return gateway(did).version;
    }

    public synchronized void setGatewayOnline(String did, boolean online) {
        gateway(did).online = online;
    }

    public String firmwareUrl(String version) {
        return baseUrl() + "/firmware/gateway-" + version + ".bin";
    }

    private long now() {
        return System.currentTimeMillis() + mClockOffset;
    }

    private Gateway gateway(String did) {
        Gateway gateway = mGateways.get(did);
        if (gateway == null) {
            gateway = new Gateway();
            mGateways.put(did, gateway);
        }
        return gateway;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.path = exchange.getRequestURI().getPath();
        call.query = exchange.getRequestURI().getRawQuery();
        call.body = read(exchange.getRequestBody());
        mCalls.add(call);
        JSONObject reply;
        int code = 200;
        try {
            if (call.path.endsWith("/appsync/group/opendevprivatedata/tmpprivatedata")) {
                reply = "add".equals(param(call.query, "action")) ? shareAdd(call.body) : shareQuery(call.body);
            } else if (call.path.endsWith("/device/control/opencontrol/v2/firmware")) {
                reply = firmware(JSON.parseObject(call.body));
            } else if (call.path.endsWith("/dataservice/v1/app/upload")) {
                mUploads.add(JSON.parseObject(call.body));
                reply = status(0, "success");
            } else if (call.path.endsWith("/voice/alexa/v1/accountlinking")) {
                mLinks.add(JSON.parseObject(call.body));
                reply = status(0, "success");
            } else {
                code = 404;
                reply = status(404, "not found");
            }
        } catch (Exception e) {
            reply = status(-1, "bad request: " + e.getMessage());
        }
        byte[] out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JSONObject shareAdd(String body) {
        JSONArray items = JSON.parseArray(body);
        JSONArray data = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            String did = randomHex(16);
            String token = randomHex(16);
            for (Object o : item.getJSONArray("dataList")) {
                JSONObject d = (JSONObject) o;
                Entry entry = new Entry();
                entry.did = did;
                entry.token = token;
                entry.mtag = d.getString("mtag");
                entry.data = d.getString("data");
                entry.validTime = d.getIntValue("validTime");
                entry.updateTime = now();
                mEntries.add(entry);
            }
            JSONObject dt = new JSONObject(true);
            dt.put("did", did);
            dt.put("token", token);
            data.add(dt);
        }
        JSONObject reply = status(0, "success");
        reply.put("data", data);
        return reply;
    }

    private synchronized JSONObject shareQuery(String body) {
        JSONArray data = new JSONArray();
        long now = now();
        for (Object o : JSON.parseObject(body).getJSONArray("devList")) {
            JSONObject dev = (JSONObject) o;
            List<String> mtags = dev.getJSONArray("mtagList") == null ? null : dev.getJSONArray("mtagList").toJavaList(String.class);
            JSONArray dataList = new JSONArray();
            for (Entry entry : mEntries) {
                boolean alive = entry.validTime <= 0 || now < entry.updateTime + entry.validTime * 60_000L;
                if (alive && entry.did.equals(dev.getString("did")) && entry.token.equals(dev.getString("token"))
                        && (mtags == null || mtags.contains(entry.mtag))) {
                    JSONObject d = new JSONObject(true);
                    d.put("mtag", entry.mtag);
                    d.put("data", entry.data);
                    d.put("updateTime", String.valueOf(entry.updateTime));
                    d.put("validTime", entry.validTime);
                    dataList.add(d);
                }
            }
            JSONObject item = new JSONObject(true);
            item.put("did", dev.getString("did"));
            item.put("devversion", "1");
            item.put("dataList", dataList);
            data.add(item);
        }
        JSONObject reply = status(0, "success");
        reply.put("data", data);
        return reply;
    }

    private synchronized JSONObject firmware(JSONObject body) {
        JSONObject directive = body.getJSONObject("directive");
        String name = directive.getJSONObject("header").getString("name");
        String did = directive.getJSONObject("endpoint").getString("endpointId");
        if (did == null) {
            return status(4000, "no endpoint");
        }
        Gateway gateway = gateway(did);
        JSONObject payload = new JSONObject(true);
        if (!gateway.online) {
            payload.put("status", -2);
            payload.put("message", "device offline");
        } else if ("QueryVersion".equals(name)) {
            payload.put("status", 0);
            payload.put("message", "success");
            payload.put("version", gateway.version);
            payload.put("latestVersion", LATEST_FIRMWARE);
            payload.put("url", firmwareUrl(LATEST_FIRMWARE));
        } else if ("OTAUpgrade".equals(name)) {
            Matcher m = Pattern.compile("/firmware/gateway-([0-9.]+)\\.bin$").matcher(String.valueOf(directive.getJSONObject("payload").getString("url")));
            if (!m.find()) {
                return status(4004, "unknown firmware");
            }
            gateway.version = m.group(1);
            payload.put("status", 0);
            payload.put("message", "success");
        } else {
            return status(4001, "unknown directive " + name);
        }
        JSONObject header = new JSONObject(true);
        header.put("name", name + ".Response");
        header.put("messageId", directive.getJSONObject("header").getString("messageId"));
        JSONObject event = new JSONObject(true);
        event.put("header", header);
        event.put("payload", payload);
        JSONObject reply = status(0, "success");
        reply.put("event", event);
        return reply;
    }

    private static JSONObject status(int status, String msg) {
        JSONObject reply = new JSONObject(true);
        reply.put("status", status);
        reply.put("msg", msg);
        reply.put("message", msg);
        return reply;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        CloudServer server = start(port);
        System.out.println("cloud replacement at " + server.baseUrl()
                + " (run the app with -D" + PROP_CLOUD_URL + "=" + server.baseUrl() + ")");
        Thread.currentThread().join();
    }
}
