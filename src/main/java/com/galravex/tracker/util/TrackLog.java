/*
 * Debug logging for the tracker that writes info lines under one tag, and only once logging is
 * switched on.
 */
package com.galravex.tracker.util;

import android.util.Log;

public class TrackLog {

    private static final String TAG = "Track_Log";
    private static boolean sLogEnable = false;

    public static void setLogEnable(boolean enable) {
        sLogEnable = enable;
    }

    public static void i(String msg) {
        if (sLogEnable) {
            Log.i(TAG, msg);
        }
    }
}
