package com.norvidor.ble.fastcon.light.util.okhttp;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * JSON over HTTP with one shared OkHttp client. Requests to the cloud hosts ("app-service-*")
 * go to the base URL set in the system property {@link #PROP_CLOUD_URL} when it is set (the
 * cloud replacement on this machine).
 */
public class EOkHttpUtils {
    public static final String PROP_CLOUD_URL = "fastcon.cloud.url";
    private static final String CLOUD_HOST_PREFIX = "app-service-";
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    private static volatile EOkHttpUtils instance = null;
    private OkHttpClient mClient;

    public interface HttpCallback {
        void failed(Call call, IOException e);

        void success(Call call, Response response) throws IOException;
    }

    public static EOkHttpUtils getInstance() {
        if (instance == null) {
            synchronized (EOkHttpUtils.class) {
                if (instance == null) {
                    instance = new EOkHttpUtils();
                }
            }
        }
        return instance;
    }

    private EOkHttpUtils() {
    }

    public synchronized void init() {
        if (mClient == null) {
            mClient = timeouts(new OkHttpClient.Builder(), 10)
                    .addInterceptor(chain -> chain.proceed(mapCloud(chain.request())))
                    .build();
        }
    }

    /** Sets the connect, read and write timeouts (seconds). */
    static OkHttpClient.Builder timeouts(OkHttpClient.Builder builder, int seconds) {
        return builder.connectTimeout(seconds, TimeUnit.SECONDS)
                .readTimeout(seconds, TimeUnit.SECONDS)
                .writeTimeout(seconds, TimeUnit.SECONDS);
    }

    OkHttpClient client() {
        init();
        return mClient;
    }

    /** Sends "app-service-*" requests to the configured cloud base URL, if any. */
    static Request mapCloud(Request request) {
        String base = System.getProperty(PROP_CLOUD_URL);
        HttpUrl url = request.url();
        if (base == null || base.isEmpty() || !url.host().startsWith(CLOUD_HOST_PREFIX)) {
            return request;
        }
        HttpUrl target = HttpUrl.get(base);
        HttpUrl mapped = url.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
        return request.newBuilder().url(mapped).build();
    }

    /** Blocking POST; returns the body, or null when the server answers with an error code. */
    public String postJson(String url, String json) throws IOException {
        try (Response response = client().newCall(jsonPost(url, json).build()).execute()) {
            return successBody(response);
        }
    }

    public void postJsonAsync(String url, String json, final HttpCallback callback) {
        enqueue(client(), jsonPost(url, json).build(), callback);
    }

    /** A POST of the JSON text to the URL. */
    static Request.Builder jsonPost(String url, String json) {
        return new Request.Builder().url(url).post(RequestBody.create(JSON_TYPE, json));
    }

    /** The body of a successful response, or null on an error code or no body. */
    static String successBody(Response response) throws IOException {
        if (!response.isSuccessful() || response.body() == null) {
            return null;
        }
        return response.body().string();
    }

    static void enqueue(OkHttpClient client, Request request, final HttpCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.failed(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (callback != null) {
                        callback.success(call, response);
                    }
                } finally {
                    response.close();
                }
            }
        });
    }

    /** Reads the response body as JSON into the given class. */
    public static <T> T parseObject(Response response, Class<T> clazz) throws IOException {
        if (response.body() == null) {
            throw new IOException("empty body");
        }
        return JSON.parseObject(response.body().string(), clazz);
    }
}
