package com.galravex.lib.network.urlhttp;

/**
 * Hears one call's stages; every method does nothing unless overridden.
 */
public abstract class EventListener {

    public void callStart(Call call) {
    }

    public void responseHeadersEnd(Call call, Response response) {
    }

    public void responseBodyEnd(Call call, long byteCount) {
    }

    public void callEnd(Call call) {
    }

    public void callFailed(Call call, Throwable throwable) {
    }

    public interface Factory {
        EventListener create(Call call);
    }
}
