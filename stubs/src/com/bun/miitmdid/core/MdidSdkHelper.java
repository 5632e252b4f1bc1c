// Stand-in for the phone's identifier service (its entry point). It answers from the static
// fields below, which a test sets; by default the device is not supported and the OAID is empty.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {

    /** The code InitSdk returns; 1008612 means the device is not supported. */
    public static int code = 1008612;
    public static boolean support = false;
    public static String oaid = "";

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        final String id = oaid;
        listener.OnSupport(support, () -> id);
        return code;
    }
}
