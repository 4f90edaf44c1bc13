/*
 * Static helpers that start activities and the browser from any Context, and register broadcast
 * receivers on both old and new Android versions.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

public class MirabexAppUtils {

    public static void openActivity(Context context, Class<?> cls, Intent intent) {
        Intent i = intent == null ? new Intent() : intent;
        // The caller's intent object is reused, so its component is overwritten with cls.
        i.setClass(context, cls);
        start(context, i);
    }

    public static void openActivityForResult(Activity activity, Class<?> cls, Intent intent, int requestCode) {
        Intent i = intent == null ? new Intent() : intent;
        i.setClass(activity, cls);
        activity.startActivityForResult(i, requestCode);
    }

    public static void openBrowser(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Registers on the Context itself (not exported), so app-wide sendBroadcast reaches the receiver. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            // The three-argument overload with export flags exists from API 33; older versions
            // fall back to the two-argument call.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
