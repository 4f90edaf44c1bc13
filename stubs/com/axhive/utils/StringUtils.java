// Stand-in for com.axhive.utils.StringUtils (not served by a reachable registry): null-safe string checks.
package com.axhive.utils;

import android.text.TextUtils;

/** Null-safe helpers for CharSequences. */
public final class StringUtils {

    public static final String EMPTY = "";

    private StringUtils() {
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }
}
