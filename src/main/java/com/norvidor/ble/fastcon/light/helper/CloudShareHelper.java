/*
 * Shares app data between phones through a temporary cloud store and a QR string. upload and
 * uploadAsync pack ShareDataHelper.generateSingle output into an UploadParam list and post it to
 * the host of ServerHelper's current server. The reply's DidTokenBean entries give the did and
 * token that genQrString places into a QR URL along with that host. downloadAsync parses such a
 * URL, posts a query for that did and token to the host named by its cloud parameter, and applies
 * the first returned entry through ShareDataHelper.applySingle. Callers get an UploadResult whose
 * status is 0 on success, 1 when no entry came back, -1 on network failure, -2 for an unusable
 * URL, -3 when building or parsing fails, or else the server's own status.
 */
package com.norvidor.ble.fastcon.light.helper;

import android.net.Uri;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.norvidor.ble.fastcon.light.bean.BaseResult;
import com.norvidor.ble.fastcon.light.bean.ServerInfo;
import com.norvidor.ble.fastcon.light.bean.SimpleCallback;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.okhttp.EOkHttpUtils;
import com.norvidor.ble.fastcon.light.util.okhttp.EOkHttpUtilsV2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class CloudShareHelper {

    private static String URL_PREFIX_DOWNLOAD = "https://%s/appsync/group/opendevprivatedata/tmpprivatedata?action=query&dataver=v1";
    private static String URL_PREFIX_UPLOAD = "https://app-service-%s/appsync/group/opendevprivatedata/tmpprivatedata?action=add&dataver=v1";
    private static String URL_PREFIX_QR = "https://qr.example/share/code?cloud=app-service-%s&did=%s&token=%s";

    private CloudShareHelper() {
    }

    /**
     * The callback may be null; every result path checks it before reporting.
     */
    public static void downloadAsync(String url, SimpleCallback<BaseResult> callback) {
        Uri qrCode = Uri.parse(url);
        if (qrCode == null) {
            if (callback != null) {
                callback.onCallback(new UploadResult(-2, "param url is null"));
            }
            return;
        }
        String cloud = qrCode.getQueryParameter("cloud");
        String did = qrCode.getQueryParameter("did");
        String token = qrCode.getQueryParameter("token");
        String downloadUrl = String.format(URL_PREFIX_DOWNLOAD, cloud);
        try {
            String body = JSON.toJSONString(new DownloadParam(did, token));
            EOkHttpUtilsV2.getInstance().postJsonAsync(downloadUrl, 5, new DownloadHeader(did), body, new EOkHttpUtilsV2.HttpCallback() {
                @Override
                public void success(Call call, Response response) throws IOException {
                    final DownloadResult parse = EOkHttpUtils.parseObject(response, DownloadResult.class);
                    // A zero server status only means the query ran; the nested lists can still be
                    // empty.
                    if (parse.status == 0) {
                        DownloadResult.DataBean.DataListBean data = null;
                        try {
                            // Only the first device and its first data entry are used. An empty
                            // list throws here and is caught, so data stays null and the result is
                            // status 1.
                            data = parse.data.get(0).dataList.get(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (data != null) {
                            ShareDataHelper.applySingle(data.data);
                            if (callback != null) {
                                callback.onCallback(new UploadResult(0, "success"));
                            }
                        } else {
                            if (callback != null) {
                                callback.onCallback(new UploadResult(1, "qr code timeout"));
                            }
                        }
                    } else if (callback != null) {
                        // A non-zero server status is passed through with the server's message.
                        callback.onCallback(new UploadResult(parse.status, parse.msg));
                    }
                }

                @Override
                public void failed(Call call, IOException e) {
                    if (callback != null) {
                        callback.onCallback(new UploadResult(-1, "server not data return"));
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while building the JSON body or starting the request land here and
            // are reported as -3.
            e.printStackTrace();
            if (callback != null) {
                callback.onCallback(new UploadResult(-3, "server data parse fail"));
            }
        }
    }

    /**
     * Blocking variant. Any exception, including one from the network call itself, comes back as
     * -3 rather than -1.
     */
    public static UploadResult upload(boolean isScene) {
        final ServerInfo info = ServerHelper.getInstance().getCurrent();
        final String uploadUrl = String.format(URL_PREFIX_UPLOAD, info.host);
        try {
            final String single = ShareDataHelper.generateSingle(isScene);
            List<UploadParam> payload = new ArrayList<>();
            payload.add(new UploadParam(single));
            String jsonString = EOkHttpUtilsV2.getInstance().postJson(uploadUrl, 5, new UploadHeader(), JSON.toJSONString(payload));
            // The parsed reply's data list holds the did/token pairs that genQrString needs.
            return JSON.parseObject(jsonString, UploadResult.class);
        } catch (Exception e) {
            e.printStackTrace();
            return new UploadResult(-3, "server data parse fail");
        }
    }

    /**
     * Sends the same payload as upload but reports through the callback. When no callback is
     * given, the reply is not parsed at all.
     */
    public static void uploadAsync(boolean isScene, SimpleCallback<UploadResult> callback) {
        final ServerInfo info = ServerHelper.getInstance().getCurrent();
        final String uploadUrl = String.format(URL_PREFIX_UPLOAD, info.host);
        try {
            final String single = ShareDataHelper.generateSingle(isScene);
            List<UploadParam> payload = new ArrayList<>();
            payload.add(new UploadParam(single));
            EOkHttpUtilsV2.getInstance().postJsonAsync(uploadUrl, 5, new UploadHeader(), JSON.toJSONString(payload), new EOkHttpUtilsV2.HttpCallback() {
                @Override
                public void success(Call call, Response response) throws IOException {
                    if (callback != null) {
                        UploadResult parse = EOkHttpUtils.parseObject(response, UploadResult.class);
                        callback.onCallback(parse);
                    }
                }

                @Override
                public void failed(Call call, IOException e) {
                    if (callback != null) {
                        callback.onCallback(new UploadResult(-1, "server not data return"));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onCallback(new UploadResult(-3, "server data parse fail"));
            }
        }
    }

    public static String genQrString(DidTokenBean bean) {
        // The host comes from the server that is current when this runs, not from the upload. If
        // the current server changed in between, the QR names a different host.
        final ServerInfo info = ServerHelper.getInstance().getCurrent();
        return String.format(URL_PREFIX_QR, info.host, bean.did, bean.token);
    }

    public static class UploadParam {
        /**
         * Same pid string that DownloadParam.DevListBean sends with its query.
         */
        public String pid = "00000000000000000000000028270000";
        public List<DataListBean> dataList;

        public UploadParam(String data) {
            this.dataList = new ArrayList<>();
            this.dataList.add(new DataListBean(data));
        }

        public static class DataListBean {
            /**
             * The query side asks for this same tag in DevListBean.mtagList.
             */
            public String mtag = "family_share";
            public String data;
            public Integer validTime = 15;

            public DataListBean(String data) {
                this.data = data;
            }
        }

    }

    /**
     * Also used as the result type reported by downloadAsync.
     */
    public static class UploadResult extends BaseResult {
        public List<DidTokenBean> data;
        public UploadResult() {

        }
        public UploadResult(int status, String message) {
            super(status, message);
        }
    }

    public static class DownloadResult extends BaseResult {

        public List<DataBean> data = new ArrayList<>();

        public static class DataBean {

            public String did;
            public String devversion;
            public List<DataListBean> dataList = new ArrayList<>();

            public static class DataListBean {
                public String mtag;
                public String data;
                public String updateTime;
                public Integer validTime;
            }
        }
    }

    public static class DidTokenBean {
        public String did = "";
        public String token = "";

        public DidTokenBean() {
        }

        public DidTokenBean(String did, String token) {
            this.did = did;
            this.token = token;
        }
    }

    public static class DownloadParam {
        public List<DevListBean> devList;

        public DownloadParam(String did, String token) {
            devList = new ArrayList<>();
            devList.add(new DevListBean(did, token));
        }

        public static class DevListBean {
            public String pid = "00000000000000000000000028270000";
            public String did;
            public String token;
            public List<String> mtagList;

            public DevListBean(String did, String token) {
                this.did = did;
                this.token = token;
                mtagList = new ArrayList<>();
                mtagList.add("family_share");
            }
        }

    }

    public static class DownloadHeader {
        public String did;
        /**
         * The time suffix is taken at construction, so each request object gets its own messageId.
         */
        public String messageId = "qr_data_download_" + System.currentTimeMillis();

        public DownloadHeader(String did) {
            this.did = did;
        }
    }

    public static class UploadHeader {
        public String messageId = "qr_data_upload_" + System.currentTimeMillis();
        /**
         * Read once at construction under the ANDROID_ID key through the app's content resolver.
         */
        public String uuid = Settings.System.getString(EAppUtils.getApp().getContentResolver(), Settings.Secure.ANDROID_ID);

    }
}
