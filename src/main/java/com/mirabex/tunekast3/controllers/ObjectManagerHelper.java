/*
 * Holds the data the audio controller is prepared with and hands it to an ObjectManager, which
 * configures and initializes the controller. Call configure with the data first, then
 * Builder.create(...).prepareAll(); the controller instance comes from the RoboGuice injector of
 * the given context.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;

import com.google.inject.Singleton;
import com.mirabex.tunekast3.utils.StorageDAO;

import roboguice.RoboGuice;

/** Keeps the AudioServiceController.ControllerInitializer and (re)starts the audio controller with it. */
@Singleton
public class ObjectManagerHelper {
    private final ObjectManager objectManager = new ObjectManager();
    private Object initializerData;
    private StorageDAO storageDAO;

    /** A new object here makes the next prepareAll restart the controller with it. */
    public void configure(Object initializerData) {
        this.initializerData = initializerData;
    }

    public static class Builder {
        private final Context ctx;
        private final ObjectManagerHelper helper;
        private final int flags;

        private Builder(Context ctx, ObjectManagerHelper helper, int flags) {
            this.ctx = ctx;
            this.helper = helper;
            this.flags = flags;
        }

        public static Builder create(Context ctx, ObjectManagerHelper helper, int flags) {
            return new Builder(ctx, helper, flags);
        }

        public Builder setStorageDAO(StorageDAO storageDAO) {
            // Sets the field on the shared helper rather than on the builder, so the value
            // outlasts this builder.
            helper.storageDAO = storageDAO;
            return this;
        }

        public void prepareAll() {
            AudioServiceController controller = RoboGuice.getInjector(ctx).getInstance(AudioServiceController.class);
            // ObjectManager compares the data by identity: the same object leaves a running
            // controller untouched, another object disposes and re-initializes it, and if
            // configure was never called null is passed.
            helper.objectManager.prepare(ctx, controller, helper.initializerData, flags);
        }
    }
}
