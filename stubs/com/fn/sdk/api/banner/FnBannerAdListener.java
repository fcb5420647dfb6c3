// Stand-in for the FN ad SDK's banner listener (com.fn.sdk, a vendor library not served).
package com.fn.sdk.api.banner;

public interface FnBannerAdListener {
    void onError(int code, String msg, String ext);

    void onReceive();

    void onExposure();

    void onClosed();

    void onClicked();
}
