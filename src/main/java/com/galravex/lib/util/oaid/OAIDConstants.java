package com.galravex.lib.util.oaid;

/**
 * Set by SystemInfoUtils.OAIDInit through OaidHelper.
 */
public class OAIDConstants {

    public static String OAID = "";

    public static boolean isSupportOaid = true;
}
