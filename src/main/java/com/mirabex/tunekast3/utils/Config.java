/*
 * Loads key/value settings from the config.properties asset when the injector creates this
 * singleton, and serves lookups from memory.
 */
package com.mirabex.tunekast3.utils;

import android.app.Application;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.InputStream;
import java.util.Properties;

/** The app's settings from assets/config.properties, read once. */
@Singleton
public class Config {
    private final Properties properties = new Properties();

    @Inject
    public Config(Application application) {
        try (InputStream in = application.getAssets().open("config.properties")) {
            properties.load(in);
        } catch (Exception e) {
            // A missing or unreadable file is only logged. The properties stay empty, so every
            // getProperty call returns null.
            LogFactory.get().e(Config.class, "config.properties not readable", e);
        }
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
