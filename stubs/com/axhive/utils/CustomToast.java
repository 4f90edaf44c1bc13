// Stand-in for com.axhive.utils.CustomToast (not served by a reachable registry): a plain Toast.
package com.axhive.utils;

import android.content.Context;
import android.widget.Toast;

/** Shows a short toast message. */
public final class CustomToast {

    private CustomToast() {
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
