// Stand-in for com.axhive.utils.TesterServiceAccessor (not served by a reachable registry): no tester service is installed, so debug is off.
package com.axhive.utils;

/** Access to the external tester service; none exists here, so debug mode is never enabled by it. */
public final class TesterServiceAccessor {

    private static final TesterServiceAccessor INSTANCE = new TesterServiceAccessor();

    private TesterServiceAccessor() {
    }

    public static TesterServiceAccessor get() {
        return INSTANCE;
    }

    public boolean isDebugEnabled() {
        return false;
    }
}
