/*
 * Turns AdStatusListener status codes into their constant names for log lines.
 */
package com.mirabex.tunekast3.utils.ads;

public class Status {

    public static String print(int status) {
        switch (status) {
            case AdStatusListener.RECEIVED: return "RECEIVED";
            case AdStatusListener.FAILED_TO_RECEIVE: return "FAILED_TO_RECEIVE";
            case AdStatusListener.FAILED_TO_SHOW: return "FAILED_TO_SHOW";
            case AdStatusListener.STARTED: return "STARTED";
            case AdStatusListener.CLOSED: return "CLOSED";
            case AdStatusListener.NO_MORE_PROVIDERS: return "NO_MORE_PROVIDERS";
            // Codes that are not statuses get a generic name, for example 3 gives "STATUS_3" and
            // DISPLAY (101) gives "STATUS_101".
            default: return "STATUS_" + status;
        }
    }
}
