/*
 * Shows msg as a short toast, using the context SDKContextHolder holds.
 */
package com.galravex.lib.util;

import android.widget.Toast;

import com.galravex.lib.SDKContextHolder;

public class GMToastUtils {

    public static void show(String msg) {
        Toast.makeText(SDKContextHolder.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
