package com.mirabex.tunekast3.controllers;

import android.content.Context;

import java.util.IdentityHashMap;
import java.util.Map;

/** Brings managed objects up with their configuration data. */
public class ObjectManager {

    public interface ManagedObject {
        int getName();

        boolean isInitialized();

        void configure(Context ctx, Object initializerData);

        void initialize(Context ctx, int flags);

        void dispose();
    }

    /**
     * Keyed by identity, so two objects that are equal but distinct are tracked apart. The value
     * is the data each object was last prepared with.
     */
    private final Map<ManagedObject, Object> prepared = new IdentityHashMap<>();

    /**
     * Configures and initializes the object, unless it already runs with this data. One that runs with
     * other data is disposed first; a disposed one is initialized again.
     */
    public synchronized void prepare(Context ctx, ManagedObject object, Object data, int flags) {
        // An object that was disposed elsewhere reports not initialized. It is then configured
        // again without a second dispose.
        boolean running = prepared.containsKey(object) && object.isInitialized();
        // Data is compared by reference, so an equal but new object still causes a restart.
        if (running && prepared.get(object) == data) {
            return;
        }
        if (running) {
            object.dispose();
        }
        // Configure must come before initialize, because initialize runs with the data just set.
        object.configure(ctx, data);
        object.initialize(ctx, flags);
        prepared.put(object, data);
    }
}
