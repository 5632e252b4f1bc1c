package com.galravex.lib.authentication;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Finds the optional modules the game links through java.util.ServiceLoader.
 */
public class SDKServiceUtil {

    /** The tracker, or null when none is linked. */
    public static TrackModuleInterface getTrackService() {
        return load(TrackModuleInterface.class);
    }

    /** The login module, or null when none is linked. */
    public static LoginModuleInterface getLoginService() {
        return load(LoginModuleInterface.class);
    }

    private static <T> T load(Class<T> service) {
        Iterator<T> it = ServiceLoader.load(service, SDKServiceUtil.class.getClassLoader()).iterator();
        return it.hasNext() ? it.next() : null;
    }
}
