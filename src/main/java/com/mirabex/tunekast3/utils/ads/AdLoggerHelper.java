/*
 * Package-private logger that sends info and error messages to LogFactory under the class tag
 * given to the constructor.
 */
package com.mirabex.tunekast3.utils.ads;

import com.axhive.logging.LogFactory;

class AdLoggerHelper {
    private final Class<?> tag;

    AdLoggerHelper(Class<?> tag) {
        this.tag = tag;
    }

    void i(String message) {
        LogFactory.get().i(tag, message);
    }

    void e(String message) {
        LogFactory.get().e(tag, message);
    }
}
