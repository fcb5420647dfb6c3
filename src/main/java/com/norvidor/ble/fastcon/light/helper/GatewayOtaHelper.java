/*
 * Talks to a cloud firmware endpoint about gateway devices. Every request posts a JSON directive
 * to one URL built from the current ServerInfo host and license. QueryBean carries a QueryVersion
 * directive and UpgradeBean an OTAUpgrade directive carrying a firmware url; fastjson serializes
 * their public fields. query and upgrade block and return a result, while queryAsync and
 * upgradeAsync hand the parsed result to a SimpleCallback from EOkHttpUtils' callback. A single
 * lazily created instance serves all callers.
 */
package com.norvidor.ble.fastcon.light.helper;

import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norvidor.ble.fastcon.light.bean.OtaVersionBean;
import com.norvidor.ble.fastcon.light.bean.ServerInfo;
import com.norvidor.ble.fastcon.light.bean.SimpleCallback;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.okhttp.EOkHttpUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class GatewayOtaHelper {
    private static volatile GatewayOtaHelper instance = null;
    /**
     * The path is followed directly by the license value, for example host, then this path, then
     * license.
     */
    private static final String URL_OTA = "/device/control/opencontrol/v2/firmware?license=";

    public static GatewayOtaHelper getInstance() {
        if (instance == null) {
            synchronized (GatewayOtaHelper.class) {
                if (instance == null) {
                    instance = new GatewayOtaHelper();
                }
            }
        }
        return instance;
    }

    private GatewayOtaHelper() {
    }

    public void init() {

    }

    public OtaVersionBean query(DeviceInfo deviceInfo) {
        // Fills the bean from the first outcome that applies; if none applies, it falls through to
        // the -9000 result at the end.
        OtaVersionBean otaVersionBean = new OtaVersionBean();
        ServerInfo serverInfo = ServerHelper.getInstance().getCurrent();
        String url = String.format("https://app-service-%s%s%s", serverInfo.host, URL_OTA, serverInfo.license);
        try {
            String body = JSON.toJSONString(new QueryBean(deviceInfo));
            String response = EOkHttpUtils.getInstance().postJson(url, body);
            if (response != null) {
                JSONObject object = JSON.parseObject(response);
                if (object != null) {
                    int status = object.getIntValue("status");
                    // A non-zero top-level status ends the call with state set to that status.
                    if (status != 0) {
                        otaVersionBean.msg = "error code from server: " + status;
                        otaVersionBean.state = status;
                        return otaVersionBean;
                    }
                    JSONObject event = object.getJSONObject("event");
                    if (event != null) {
                        JSONObject payload = event.getJSONObject("payload");
                        if (payload != null) {
                            otaVersionBean.msg = payload.getString("message");
                            otaVersionBean.version = payload.getString("version");
                            // A non-empty version means state 0. Otherwise the state comes from
                            // the payload's own status.
                            if(!TextUtils.isEmpty(otaVersionBean.version)){
                                otaVersionBean.state=0;
                            }else {
                                otaVersionBean.state=payload.getInteger("status");
                            }
                            return otaVersionBean;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when there is no response, no parseable object, no event or payload, or an
        // exception, so callers never get null.
        otaVersionBean.msg="server not data return";
        otaVersionBean.state=-9000;
        return otaVersionBean;
    }

    public void queryAsync(DeviceInfo deviceInfo, SimpleCallback<OtaVersionBean> callback) {
        ServerInfo serverInfo = ServerHelper.getInstance().getCurrent();
        String url = String.format("https://app-service-%s%s%s", serverInfo.host, URL_OTA, serverInfo.license);
        try {
            String body = JSON.toJSONString(new QueryBean(deviceInfo));
            EOkHttpUtils.getInstance().postJsonAsync(url, body, new EOkHttpUtils.HttpCallback() {

                @Override
                public void failed(Call call, IOException e) {
                    if (callback != null) {
                        // Transport failure reports state -1, unlike the -9000 that the
                        // synchronous query uses.
                        callback.onCallback(new OtaVersionBean(-1, "server not data return"));
                    }
                }

                @Override
                public void success(Call call, Response response) throws IOException {
                    if (callback != null) {
                        // The body is read only when a callback exists. When the JSON has no event
                        // or payload, or the top level does not parse, the callback is not
                        // invoked.
                        String responseStr = response.body().string();
                        if (responseStr != null) {
                            JSONObject object = JSON.parseObject(responseStr);
                            if (object != null) {
                                int status = object.getIntValue("status");
                                String msg = object.getString("message");
                                if (status != 0) {
                                    // The top-level status is checked first and reported with the
                                    // server's message, before the payload is examined.
                                    callback.onCallback(new OtaVersionBean(status, "server: " + msg));
                                    return;
                                }
                                JSONObject event = object.getJSONObject("event");
                                if (event != null) {
                                    JSONObject payload = event.getJSONObject("payload");
                                    if (payload != null) {
                                        int payloadStatus = payload.getIntValue("status");
                                        String payloadMsg = payload.getString("message");
                                        if (payloadStatus != 0) {
                                            callback.onCallback(new OtaVersionBean(payloadStatus, "server: " + payloadMsg));
                                        } else {
                                            // On success the whole payload object is mapped field
                                            // by field onto OtaVersionBean.
                                            OtaVersionBean otaVersionBean = JSON.parseObject(payload.toString(), OtaVersionBean.class);
                                            callback.onCallback(otaVersionBean);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an OTAUpgrade directive carrying the firmware url. A non-zero server status is
     * returned as error text, and no usable response as "server not data return".
     */
    public String upgrade(DeviceInfo deviceInfo, String url) {
        // Posts to the same URL as query; only the directive header name and payload distinguish
        // an upgrade.
        ServerInfo serverInfo = ServerHelper.getInstance().getCurrent();
        String serverUrl = String.format("https://app-service-%s%s%s", serverInfo.host, URL_OTA, serverInfo.license);
        try {
            String body = JSON.toJSONString(new UpgradeBean(deviceInfo, url));
            String response = EOkHttpUtils.getInstance().postJson(serverUrl, body);
            if (response != null) {
                JSONObject object = JSON.parseObject(response);
                if (object != null) {
                    int status = object.getIntValue("status");
                    // Only the top-level status is examined; the response's event and payload are
                    // ignored.
                    if (status != 0) {
                        return "error code from server: " + status;
                    }
                    return "success";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "server not data return";
    }

    public void upgradeAsync(DeviceInfo deviceInfo, String url, SimpleCallback<String> callback) {
        ServerInfo serverInfo = ServerHelper.getInstance().getCurrent();
        String serverUrl = String.format("https://app-service-%s%s%s", serverInfo.host, URL_OTA, serverInfo.license);
        try {
            String body = JSON.toJSONString(new UpgradeBean(deviceInfo, url));
            // Mirrors upgrade's three strings. If the body does not parse to an object, the
            // callback is not called.
            EOkHttpUtils.getInstance().postJsonAsync(serverUrl, body, new EOkHttpUtils.HttpCallback() {

                @Override
                public void failed(Call call, IOException e) {
                    if (callback != null) {
                        callback.onCallback("server not data return");
                    }
                }

                @Override
                public void success(Call call, Response response) throws IOException {
                    if (callback != null) {
                        String responseStr = response.body().string();
                        if (responseStr != null) {
                            JSONObject object = JSON.parseObject(responseStr);
                            if (object != null) {
                                int status = object.getIntValue("status");
                                if (status != 0) {
                                    callback.onCallback("error code from server: " + status);
                                } else {
                                    callback.onCallback("success");
                                }
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Serializes to {"directive": {endpoint, header, payload}} with payload {"getServerVersion":
     * true}.
     */
    public static class QueryBean {
        public DirectiveBean directive;

        public QueryBean(DeviceInfo deviceInfo) {
            this.directive = new DirectiveBean(deviceInfo);
        }

        public static class DirectiveBean {
            public EndpointBean endpoint;
            public HeaderBean header;
            public PayloadBean payload;

            public DirectiveBean(DeviceInfo deviceInfo) {
                this.endpoint = new EndpointBean(deviceInfo);
                this.header = new HeaderBean();
                this.payload = new PayloadBean();
            }

            public static class PayloadBean {
                public Boolean getServerVersion = true;

                public PayloadBean() {
                }

            }

            public static class HeaderBean {
                public String interfaceVersion = "2";
                public String name = "QueryVersion";
                public String namespace = "DNA.ManagerControl";
                /**
                 * The suffix is whole seconds since the epoch at construction, so two queries
                 * built in the same second share a messageId.
                 */
                public String messageId = "gateway_ota_query_" + System.currentTimeMillis() / 1000;

                public HeaderBean() {
                }
            }

            public static class EndpointBean {
                public DevicePairedInfoBean devicePairedInfo;
                public String endpointId;

                public EndpointBean(DeviceInfo deviceInfo) {
                    this.devicePairedInfo = new DevicePairedInfoBean(deviceInfo);
                    // endpointId and did both take the converted form of the stored did.
                    this.endpointId = EAppUtils.shortDid2Long(deviceInfo.did);
                }

                public static class DevicePairedInfoBean {
                    public String did;
                    public String pid;
                    public String mac;
                    public String cookie;

                    public DevicePairedInfoBean(DeviceInfo deviceInfo) {
                        this.did = EAppUtils.shortDid2Long(deviceInfo.did);
                        this.pid = EAppUtils.type2Pid(deviceInfo.type);
                        this.mac = deviceInfo.mac;

                        // Builds {"device": {aeskey, id 1, did, mac, pid, devtype}} from the
                        // device's token and the converted identifiers. It then encodes the JSON
                        // text as one line of Base64 using the platform's default charset, UTF-8
                        // on Android.
                        JSONObject cookieJson = new JSONObject();
                        JSONObject deviceJson = new JSONObject();
                        deviceJson.put("aeskey", deviceInfo.token);
                        deviceJson.put("id", 1);
                        deviceJson.put("did", this.did);
                        deviceJson.put("mac", this.mac);
                        deviceJson.put("pid", this.pid);
                        deviceJson.put("devtype", deviceInfo.type);
                        cookieJson.put("device", deviceJson);
                        this.cookie = Base64.encodeToString(cookieJson.toString().getBytes(), Base64.NO_WRAP);
                    }
                }
            }
        }

    }


    /**
     * Has the same endpoint shape as QueryBean, plus a separate cookie object, and its payload is
     * type FIRMWARE with the given url.
     */
    public static class UpgradeBean {
        public DirectiveBean directive;

        public UpgradeBean(DeviceInfo deviceInfo, String url) {
            this.directive = new DirectiveBean(deviceInfo, url);
        }

        public static class DirectiveBean {
            public EndpointBean endpoint;
            public PayloadBean payload;
            public HeaderBean header;

            public DirectiveBean(DeviceInfo deviceInfo, String url) {
                this.endpoint = new EndpointBean(deviceInfo);
                this.payload = new PayloadBean(url);
                this.header = new HeaderBean();
            }

            public static class PayloadBean {
                public String type = "FIRMWARE";
                public String url;


                public PayloadBean(String url) {
                    this.url = url;
                }
            }

            public static class HeaderBean {
                public String interfaceVersion = "2";
                public String name = "OTAUpgrade";
                public String namespace = "DNA.ManagerControl";
                /**
                 * Like the query header, the suffix is whole seconds at construction time.
                 */
                public String messageId = "gateway_ota_upgrade_" + System.currentTimeMillis() / 1000;

                public HeaderBean() {
                }

            }

            public static class EndpointBean {
                public DevicePairedInfoBean devicePairedInfo;
                public String endpointId;
                /**
                 * Serialized as an object holding only did and pid, in addition to the Base64
                 * cookie string inside devicePairedInfo.
                 */
                public CookieBean cookie;

                public EndpointBean(DeviceInfo deviceInfo) {
                    this.devicePairedInfo = new DevicePairedInfoBean(deviceInfo);
                    this.endpointId = EAppUtils.shortDid2Long(deviceInfo.did);
                    this.cookie = new CookieBean(deviceInfo);
                }

                public static class DevicePairedInfoBean {
                    public String did;
                    public String pid;
                    public String mac;
                    public String cookie;

                    public DevicePairedInfoBean(DeviceInfo deviceInfo) {
                        this.did = EAppUtils.shortDid2Long(deviceInfo.did);
                        this.pid = EAppUtils.type2Pid(deviceInfo.type);
                        this.mac = deviceInfo.mac;

                        // Builds the same cookie as QueryBean's paired info: {"device": {aeskey,
                        // id 1, did, mac, pid, devtype}} encoded as one line of Base64.
                        JSONObject cookieJson = new JSONObject();
                        JSONObject deviceJson = new JSONObject();
                        deviceJson.put("aeskey", deviceInfo.token);
                        deviceJson.put("id", 1);
                        deviceJson.put("did", this.did);
                        deviceJson.put("mac", this.mac);
                        deviceJson.put("pid", this.pid);
                        deviceJson.put("devtype", deviceInfo.type);
                        cookieJson.put("device", deviceJson);
                        this.cookie = Base64.encodeToString(cookieJson.toString().getBytes(), Base64.NO_WRAP);
                    }
                }

                public static class CookieBean {
                    public String did;
                    public String pid;

                    /**
                     * Copies only the converted did and pid; it carries no key or mac.
                     */
                    public CookieBean(DeviceInfo deviceInfo) {
                        this.did = EAppUtils.shortDid2Long(deviceInfo.did);
                        this.pid = EAppUtils.type2Pid(deviceInfo.type);
                    }

                }
            }
        }

    }
}
