// Stand-in for com.axhive.utils.RunnableWithParams (not served by a reachable registry): a Runnable carrying a value.
package com.axhive.utils;

/** A Runnable whose caller sets a parameter before running it. */
public abstract class RunnableWithParams<T> implements Runnable {

    private volatile T param;

    public T getParam() {
        return param;
    }

    public void setParam(T param) {
        this.param = param;
    }
}
