package com.galravex.lib.util.deviceutils;

import android.content.Context;
import android.content.pm.PackageManager;

public class GMAppVersionUtils {

    /**
     * The app's versionName, or "" if the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
