/*
 * Each public getter passes a fixed resource type to getId, which asks the app's Resources for
 * that name in the context's own package.
 */
package com.galravex.lib.util;

import android.content.Context;

/**
 * Resource ids looked up by name, so the SDK works with the game's merged resources.
 */
public class ProxyUtils {

    public static int getLayout(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int getControl(Context context, String name) {
        return getId(context, name, "id");
    }

    public static int getAnim(Context context, String name) {
        return getId(context, name, "anim");
    }

    public static int getDrawable(Context context, String name) {
        return getId(context, name, "drawable");
    }

    public static int getString(Context context, String name) {
        return getId(context, name, "string");
    }

    private static int getId(Context context, String name, String type) {
        // getIdentifier answers 0 when no resource has that name and type, so callers get 0 rather
        // than an exception.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
