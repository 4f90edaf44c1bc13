package com.mirabex.tunekast3.modules;

import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.axhive.utils.TesterServiceAccessor;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.utils.Config;

/**
 * Holds the Tester named by config testerClass. Debugging is on with config debug=true (or the tester
 * service); a feature is on when its config key is true. Testers act only while debugging.
 */
@Singleton
public class TestingHelper {
    public static final String FEATURE_CONFIGURE_LOGS = "testingConfigureLogs";
    public static final String FEATURE_CONFIGURE_TESTER = "testingConfigureTester";
    /** prepareTestData id of the pre-roll audio request's URL (String), asked by AudioServiceController. */
    public static final int DATA_PREROLL_AUDIO_URL = 6140;

    @Inject
    private Config config;
    @Inject
    private Injector injector;
    private Tester tester;
    private boolean testerLoaded;

    public boolean isDebuging() {
        // Either source turns debugging on; debug must parse as true, in any letter case.
        return TesterServiceAccessor.get().isDebugEnabled() || Boolean.parseBoolean(config.getProperty("debug"));
    }

    public boolean isEnabled(String feature) {
        return Boolean.parseBoolean(config.getProperty(feature));
    }

    public synchronized Tester getCurrentTester() {
        // Loaded at most once, even when creation fails, so a bad testerClass is logged once and
        // tester stays null.
        if (!testerLoaded) {
            testerLoaded = true;
            String name = config.getProperty("testerClass");
            if (!TextUtils.isEmpty(name)) {
                try {
                    // Built by the injector so the tester's own @Inject fields get filled; the
                    // class name is trimmed first.
                    tester = (Tester) injector.getInstance(Class.forName(name.trim()));
                } catch (Exception e) {
                    LogFactory.get().e(TestingHelper.class, "Cannot create tester " + name, e);
                }
            }
        }
        return tester;
    }

    public void test(int id, Object... args) {
        // Outside debugging the tester is not even loaded.
        Tester current = isDebuging() ? getCurrentTester() : null;
        if (current != null) {
            current.test(id, args);
        }
    }

    public <T> T prepareTestData(int id, T data, Object... extra) {
        Tester current = isDebuging() ? getCurrentTester() : null;
        // Without a tester the data is returned unchanged.
        return current != null ? current.prepareTestData(id, data, extra) : data;
    }
}
