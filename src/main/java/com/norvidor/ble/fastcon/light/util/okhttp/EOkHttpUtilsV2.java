package com.norvidor.ble.fastcon.light.util.okhttp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * JSON POST with a per-call timeout (seconds) and a header bean whose public fields are sent as
 * HTTP headers.
 */
public class EOkHttpUtilsV2 {
    private static volatile EOkHttpUtilsV2 instance = null;

    public interface HttpCallback {
        void success(Call call, Response response) throws IOException;

        void failed(Call call, IOException e);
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
        return EOkHttpUtils.getInstance().client().newBuilder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .build();
    }

    private Request build(String url, Object header, String json) {
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(EOkHttpUtils.JSON_TYPE, json));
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
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("http " + response.code());
            }
            return response.body().string();
        }
    }

    public void postJsonAsync(String url, int timeout, Object header, String json, final HttpCallback callback) {
        EOkHttpUtils.enqueue(client(timeout), build(url, header, json), new EOkHttpUtils.HttpCallback() {
            @Override
            public void failed(Call call, IOException e) {
                if (callback != null) {
                    callback.failed(call, e);
                }
            }

            @Override
            public void success(Call call, Response response) throws IOException {
                if (callback != null) {
                    callback.success(call, response);
                }
            }
        });
    }
}
