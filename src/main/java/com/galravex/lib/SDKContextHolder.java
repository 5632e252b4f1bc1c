package com.galravex.lib;

import android.content.Context;

/**
 * The application context, set once by the SDK start (GMSDKUtil.init).
 */
public class SDKContextHolder {

    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }
}
