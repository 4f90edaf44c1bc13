package com.mirabex.tunekast3.test;

import android.content.Context;
import android.view.View;

/**
 * A test hook chosen by config testerClass (see modules.TestingHelper): configured from the settings
 * screen; it may replace data (prepareTestData) and observe media events (test) by their ids.
 */
public interface Tester {

    String getName();

    Object getConfiguration();

    /**
     * May throw to reject the input. Each implementation decides what empty input means.
     */
    void setConfiguration(String configuration) throws Exception;

    /** A custom editor, or null to edit the configuration as text. */
    View createConfigurationView(Context context, Runnable close);

    /**
     * By default every id keeps its data unchanged.
     */
    default <T> T prepareTestData(int id, T data, Object... extra) {
        return data;
    }

    /**
     * By default events are ignored.
     */
    default void test(int id, Object... args) {
    }
}
