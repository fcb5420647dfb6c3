// Stand-in for the MSA device-id SDK's ContextKeeper (com.bun.miitmdid, a vendor library not
// served): it gives the application context of the running process.
package com.bun.miitmdid.content;

import android.content.Context;

public class ContextKeeper {

    public static Context getApplicationContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app == null ? null : ((Context) app).getApplicationContext();
        } catch (Exception e) {
            return null;
        }
    }
}
