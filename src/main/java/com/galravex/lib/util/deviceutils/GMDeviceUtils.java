/*
 * Reads the device's ANDROID_ID from secure settings through the context's content resolver.
 */
package com.galravex.lib.util.deviceutils;

import android.content.Context;
import android.provider.Settings;

public class GMDeviceUtils {

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
