/*
 * Wraps MirabexHttpUtils.getPrerollAudio and folds its three outcomes (data, error, timeout) into
 * the two callbacks the caller passes.
 */
package com.mirabex.tunekast3.utils.ads;

import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;

import java.net.SocketTimeoutException;

/** Loads an audio pre-roll: onOk gets it, onError runs on failure, timeout or an empty answer. */
public class PrerollAudioHelper {
    @Inject
    private MirabexHttpUtils httpUtils;

    public void requestPrerollAudio(String url, HandlerWrapper handlerWrapper, final Runnable onError,
                                    final RunnableWithParams<PrerollAudio> onOk) {
        httpUtils.getPrerollAudio(url, handlerWrapper, new DataCallback<PrerollAudio>() {
            @Override
            public void onReady(PrerollAudio data) {
                // A null result counts as a failure, so onOk only ever gets a non-null
                // PrerollAudio.
                if (data == null) {
                    onError.run();
                } else {
                    // The result is handed over through setParam before run(), so onOk can read it
                    // while running.
                    onOk.setParam(data);
                    onOk.run();
                }
            }

            @Override
            public void onError(Exception e) {
                onError.run();
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                // Timeouts have no separate handling and run the same onError.
                onError.run();
            }
        });
    }
}
