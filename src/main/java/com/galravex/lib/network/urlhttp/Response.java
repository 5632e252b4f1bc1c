package com.galravex.lib.network.urlhttp;

public class Response {

    /** HTTP status; 0 when no answer came. */
    public int code;
    public String responseMessage;
    public String body;
    public Throwable throwable;
}
