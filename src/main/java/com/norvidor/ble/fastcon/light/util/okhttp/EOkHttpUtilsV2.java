package com.norvidor.ble.fastcon.light.util.okhttp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * JSON POST with a per-call timeout (seconds) and a header bean whose public fields are sent as
 * HTTP headers.
 */
public class EOkHttpUtilsV2 {
    private static volatile EOkHttpUtilsV2 instance = null;

    /** Same callback as EOkHttpUtils: success (the response is closed after it) or failed. */
    public interface HttpCallback extends EOkHttpUtils.HttpCallback {
    }

    public static EOkHttpUtilsV2 getInstance() {
        if (instance == null) {
            synchronized (EOkHttpUtilsV2.class) {
                if (instance == null) {
                    instance = new EOkHttpUtilsV2();
                }
            }
        }
        return instance;
    }

    private EOkHttpUtilsV2() {
    }

    private OkHttpClient client(int timeout) {
        return EOkHttpUtils.timeouts(EOkHttpUtils.getInstance().client().newBuilder(), timeout).build();
    }

    private Request build(String url, Object header, String json) {
        Request.Builder builder = EOkHttpUtils.jsonPost(url, json);
        if (header != null) {
            JSONObject fields = (JSONObject) JSON.toJSON(header);
            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                if (entry.getValue() != null) {
                    builder.header(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return builder.build();
    }

    /** Blocking POST; returns the body, throws on a transport failure or an error code. */
    public String postJson(String url, int timeout, Object header, String json) throws IOException {
        try (Response response = client(timeout).newCall(build(url, header, json)).execute()) {
            String body = EOkHttpUtils.successBody(response);
            if (body == null) {
                throw new IOException("http " + response.code());
            }
            return body;
        }
    }

    public void postJsonAsync(String url, int timeout, Object header, String json, final HttpCallback callback) {
        EOkHttpUtils.enqueue(client(timeout), build(url, header, json), callback);
    }
}
