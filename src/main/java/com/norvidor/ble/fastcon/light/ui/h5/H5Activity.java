/*
 * Shows a web page from the intent's URL with an optional title. A WebViewClient answers every
 * request whose host ends in ".example" from the app's assets, using the URL path without its
 * leading slash; other requests load normally. Back moves through the page history before it
 * closes the screen, and the WebView is destroyed with the activity.
 */
package com.norvidor.ble.fastcon.light.ui.h5;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;

import java.io.IOException;

/**
 * A web page (FLAG_URL: https or file:///android_asset/...) with the title FLAG_TITLE. Pages on
 * the reserved ".example" hosts, the code's placeholders, are served from assets/ (same path).
 */
public class H5Activity extends ETitleActivity {
    public static final String FLAG_URL   = "FLAG_URL";
    public static final String FLAG_TITLE = "FLAG_TITLE";
    private static final String PLACEHOLDER_TLD = ".example";

    private WebView mWebView;
    private String  mUrl;
    private String  mTitle;

    @Override
    protected int provideLayout() {
        return R.layout.activity_h5;
    }

    @Override
    protected void initData() {
        mUrl = getIntent().getStringExtra(FLAG_URL);
        mTitle = getIntent().getStringExtra(FLAG_TITLE);
    }

    @Override
    protected void initView() {
        // Without a title extra, the screen keeps whatever title the base layout sets.
        if (!TextUtils.isEmpty(mTitle)) {
            setTitle(mTitle);
        }
        mWebView = findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Only the host's ending is checked. The path "/help/faq.html" is read from the
                // asset "help/faq.html", and the response is always labelled text/html in UTF-8.
                if (uri.getHost() != null && uri.getHost().endsWith(PLACEHOLDER_TLD)) {
                    try {
                        return new WebResourceResponse("text/html", "utf-8", getAssets().open(uri.getPath().substring(1)));
                    } catch (IOException e) {
                        // Returning null when the asset is missing lets the WebView try to load
                        // that request by itself.
                        return null;
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }
        });
        if (!TextUtils.isEmpty(mUrl)) {
            mWebView.loadUrl(mUrl);
        }
    }

    @Override
    protected void setListener() {
    }

    @Override
    protected void back() {
        // Back steps through the page history first, and closes the screen only when there is no
        // page to go back to.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.back();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // The WebView is destroyed before super.onDestroy, while the activity is still valid.
            mWebView.destroy();
        }
        super.onDestroy();
    }
}
