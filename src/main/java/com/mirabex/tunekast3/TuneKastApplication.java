package com.mirabex.tunekast3;

import android.app.Application;

import roboguice.RoboGuice;

/** Application class; RoboGuice reads the modules from the manifest. */
public class TuneKastApplication extends Application {
    static {
        // This is set in the static initializer so it takes effect before RoboGuice builds any
        // injector.
        RoboGuice.setUseAnnotationDatabases(false);
    }
}
