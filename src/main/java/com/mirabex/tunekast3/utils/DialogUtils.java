/*
 * Shows an alert dialog with the given message and an OK button that only dismisses it; the
 * one-argument form passes no title.
 */
package com.mirabex.tunekast3.utils;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtils {

    public static void showMessageBox(Context context, String message) {
        showMessageBox(context, null, message);
    }

    public static void showMessageBox(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
