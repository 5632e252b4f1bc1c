/*
 * Names the active network: Wi-Fi by its type, anything else by mapping its subtype to a mobile
 * generation.
 */
package com.galravex.lib.util.deviceutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class GMNetworkUtils {

    /**
     * "WIFI", "2G", "3G", "4G", "5G", or "NONE" when not connected.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one not yet connected, both give NONE.
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // Only Wi-Fi is checked by type; every other type goes on to the subtype switch.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                // Every unlisted subtype lands here, UMTS and HSPA ones as well as unknown (0), so
                // any subtype not named above reads as 3G.
                return "3G";
        }
    }
}
