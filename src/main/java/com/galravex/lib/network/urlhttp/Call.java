/*
 * Abstract urlhttp call: exposes its request and listener, and runs either asynchronously with a
 * callback or blocking.
 */
package com.galravex.lib.network.urlhttp;

public abstract class Call {

    public abstract Request getRequest();

    public abstract EventListener getEventListener();

    protected abstract void enqueue(CallBack callBack);

    protected abstract Response execute();
}
