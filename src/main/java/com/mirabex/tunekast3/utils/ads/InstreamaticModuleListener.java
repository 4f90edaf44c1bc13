/*
 * Callback interface with five no-argument events: prepare, ready, started, completed and error.
 */
package com.mirabex.tunekast3.utils.ads;

public interface InstreamaticModuleListener {
    void onStarted();

    void onError();

    void onPrepare();

    void onCompleted();

    void onReady();
}
