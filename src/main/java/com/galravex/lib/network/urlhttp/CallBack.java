package com.galravex.lib.network.urlhttp;

public interface CallBack {

    /** HTTP 200 only. */
    void onResponse(Response response);

    /** Any other code, or 0 with the throwable when no answer came. */
    void onFailure(int code, String msg, Throwable throwable);
}
