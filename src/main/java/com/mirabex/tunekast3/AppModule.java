/*
 * Binds one AtlasCache, built with the application under the name "current_master", as a Guice
 * instance binding, so every injection point qualified with @Named("current_master") gets that
 * same object.
 */
package com.mirabex.tunekast3;

import android.app.Application;

import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

/** RoboGuice module of the app (named in the manifest's roboguice.modules). */
public class AppModule extends AbstractModule {
    /**
     * Kept only so that configure() can build the cache with it.
     */
    private final Application application;

    public AppModule(Application application) {
        this.application = application;
    }

    @Override
    protected void configure() {
        bind(AtlasCache.class).annotatedWith(Names.named("current_master"))
                .toInstance(new AtlasCache(application, "current_master"));
    }
}
