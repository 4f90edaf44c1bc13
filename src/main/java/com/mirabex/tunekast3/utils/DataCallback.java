/*
 * Receives a load's parsed result, a socket timeout, or any other failure.
 */
package com.mirabex.tunekast3.utils;

import java.net.SocketTimeoutException;

public interface DataCallback<T> {
    void onReady(T data);

    void onError(Exception e);

    void onTimeout(SocketTimeoutException e);
}
