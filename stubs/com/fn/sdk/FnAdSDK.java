// Stand-in for the FN ad SDK (com.fn.sdk, a vendor library not served): no ad network here.
package com.fn.sdk;

import android.app.Application;

import com.fn.sdk.config.FnConfig;

public class FnAdSDK {

    public static void initFnSDK(Application app, FnConfig config) {
    }
}
