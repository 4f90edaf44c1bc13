/*
 * Keeps the URL of the open companion banner and logs opens and closes without showing any window.
 * A listener can be registered for close clicks.
 */
package com.mirabex.tunekast3.utils.ads;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

/** Companion banner of audio pre-rolls. Stand-in: no banner window is shown, the companion is only recorded. */
@Singleton
public class AdCompanionController {

    public interface ServiceListener {
        void onWindowCloseClick();
    }

    private ServiceListener listener;
    private String openUrl;

    public void registerServiceListener(ServiceListener listener) {
        this.listener = listener;
    }

    public void open(String url, String clickUrl, String clickTrackingUrl) {
        openUrl = url;
        LogFactory.get().i(AdCompanionController.class, "companion not shown (no ad window): " + url + " click " + clickUrl);
    }

    public void close() {
        // Logs only while a companion is open, and clearing openUrl makes repeated close calls do
        // nothing.
        if (openUrl != null) {
            LogFactory.get().i(AdCompanionController.class, "companion closed: " + openUrl);
            openUrl = null;
        }
    }
}
