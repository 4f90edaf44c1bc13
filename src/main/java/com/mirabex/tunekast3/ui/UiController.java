/*
 * Declares the message hook that UiManager dispatches to, plus readers for the category and action
 * extras of an intent.
 */
package com.mirabex.tunekast3.ui;

import android.content.Intent;
import android.os.Bundle;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/** A player view that follows the (category, action) messages of the audio service. */
public abstract class UiController {

    public abstract void receiveMessage(int category, int action, Bundle extras);

    public static class Category {
        public static int fromIntent(Intent intent) {
            // Returns -1 when the intent carries no category extra; the action reader below uses
            // the same default.
            return intent.getIntExtra(AudioServiceController.EXTRA_CATEGORY, -1);
        }
    }

    public static class Action {
        public static int fromIntent(Intent intent) {
            return intent.getIntExtra(AudioServiceController.EXTRA_ACTION, -1);
        }
    }
}
