/*
 * Wraps each runnable in a guard and queues it on the given handler. The closed state is checked
 * both when posting and just before the runnable runs, so work queued before the owner closed is
 * still skipped.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;

/** Posts runnables on a Handler; they are dropped once the owning entity is closed or the wrapper disposed. */
public class HandlerWrapper {
    private final Handler handler;
    private final ClosableEntity entity;
    /**
     * volatile, so a guard running on the handler's thread sees a disposal made on another thread.
     */
    private volatile boolean disposed;

    public HandlerWrapper(Context context, Handler handler, ClosableEntity entity) {
        this.handler = handler;
        this.entity = entity;
    }

    private boolean closed() {
        return disposed || (entity != null && entity.isClosed());
    }

    private Runnable guard(final Runnable r) {
        return new Runnable() {
            @Override
            public void run() {
                if (!closed()) {
                    r.run();
                }
            }
        };
    }

    public void post(Runnable r) {
        if (!closed()) {
            handler.post(guard(r));
        }
    }

    public void postDelayed(Runnable r, long delayMillis) {
        if (!closed()) {
            handler.postDelayed(guard(r), delayMillis);
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public void dispoce() {
        disposed = true;
        // This also removes every pending callback and message on this handler, not only those
        // posted through this wrapper.
        handler.removeCallbacksAndMessages(null);
    }
}
