// Stand-in for the FN ad SDK's splash-ad listener (com.fn.sdk, a vendor library not served).
package com.fn.sdk.api.splash;

public interface FnSplashAdListener {
    void onError(int code, String tips, String sdkTips);

    void onClose();

    void onClick();

    void onExposure();

    void onLoaded();
}
