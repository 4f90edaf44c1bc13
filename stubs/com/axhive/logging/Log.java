// Stand-in for com.axhive.logging.Log (not served by a reachable registry): a logger writing to android.util.Log.
package com.axhive.logging;

/** Logger; a tag is a Class (its simple name is used) or a String. */
public class Log {

    public void i(Object tag, String msg) {
        write(android.util.Log.INFO, tag(tag), msg, null);
    }

    public void w(Object tag, String msg) {
        write(android.util.Log.WARN, tag(tag), msg, null);
    }

    public void e(Object tag, String msg) {
        write(android.util.Log.ERROR, tag(tag), msg, null);
    }

    public void e(Object tag, String msg, Throwable t) {
        write(android.util.Log.ERROR, tag(tag), msg, t);
    }

    protected void write(int priority, String tag, String msg, Throwable t) {
        android.util.Log.println(priority, tag, t == null ? msg : msg + '\n' + android.util.Log.getStackTraceString(t));
    }

    private static String tag(Object tag) {
        return tag instanceof Class ? ((Class<?>) tag).getSimpleName() : String.valueOf(tag);
    }
}
