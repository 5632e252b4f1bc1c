/*
 * Shared constants: the network event type name and the SDK init and permission states.
 */
package com.galravex.tracker.util;

public class Constants {

    /**
     * 事件类型：网络请求
     */
    public static final String EVENT_TYPE_NETWORK = "network";

    /**
     * sdk初始化状态和权限状态
     */
    public enum InitStatus {
        UNKNOWN, HAS_PERMISSION, NO_PERMISSION, DONE
    }
}
