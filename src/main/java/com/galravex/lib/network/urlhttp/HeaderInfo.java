package com.galravex.lib.network.urlhttp;

/**
 * One header from Request.Builder; set replaces the values already under the key.
 */
class HeaderInfo {

    private final String key;
    private final String value;
    private final boolean set;

    HeaderInfo(String key, String value, boolean set) {
        this.key = key;
        this.value = value;
        this.set = set;
    }

    String getKey() {
        return key;
    }

    String getValue() {
        return value;
    }

    boolean isSet() {
        return set;
    }
}
