// Stand-in for the media library's MediaPlayerService: its broadcast actions, extra keys and context helpers (no Android Service).
package com.mirabex.media;

/** Actions sent on LocalBroadcastManager by MediaServiceFacade; every intent carries the int extra "context". */
public final class MediaPlayerService {

    private static final String P = "com.mirabex.media.";

    public static final String BUFFERING_NATIVE_ACTION = P + "BUFFERING_NATIVE";
    public static final String START_NATIVE_ACTION = P + "START_NATIVE";
    public static final String STOP_NATIVE_ACTION = P + "STOP_NATIVE";
    public static final String PAUSE_NATIVE_ACTION = P + "PAUSE_NATIVE";
    public static final String RESUME_NATIVE_ACTION = P + "RESUME_NATIVE";
    public static final String BUFFERING_TRITON_ACTION = P + "BUFFERING_TRITON";
    public static final String START_TRITON_ACTION = P + "START_TRITON";
    public static final String STOP_TRITON_ACTION = P + "STOP_TRITON";
    public static final String PAUSE_TRITON_ACTION = P + "PAUSE_TRITON";
    public static final String RESUME_TRITON_ACTION = P + "RESUME_TRITON";
    public static final String BUFFERING_CLIB_ACTION = P + "BUFFERING_CLIB";
    public static final String START_CLIB_ACTION = P + "START_CLIB";
    public static final String STOP_CLIB_ACTION = P + "STOP_CLIB";
    public static final String STREAM_BUFERRING_ACTION = P + "STREAM_BUFFERING";
    public static final String BUFFER_UPDATE_ACTION = P + "BUFFER_UPDATE";
    public static final String RECONNECTED_STREAM_ACTION = P + "RECONNECTED_STREAM";
    public static final String NEED_RESTART_ACTION = P + "NEED_RESTART";
    public static final String METADATA_RECEIVED = P + "METADATA_RECEIVED";

    /** Int extra: buffering percent of STREAM_BUFERRING_ACTION and BUFFER_UPDATE_ACTION. */
    public static final String BUFFER_PERCENT = "BUFFER_PERCENT";

    private MediaPlayerService() {
    }

    public static String contextToString(int context) {
        String name;
        switch (context) {
            case 0: name = "Stream"; break;
            case 1: name = "Episode"; break;
            case 2: name = "PreRoll"; break;
            case 4: name = "News"; break;
            case 6: name = "Weather"; break;
            case 7: name = "AlarmIntro"; break;
            case 8: name = "Traffic"; break;
            case 9: name = "PodcastApp"; break;
            default: name = "Unknown"; break;
        }
        return name + "(" + context + ")";
    }

    public static boolean isEpisodeContext(int context) {
        return context == 1;
    }

    public static boolean isPodcastAppContext(int context) {
        return context == 9;
    }

    /** The stream and what plays in its place: its pre-roll (2) and breaking news (4). */
    public static boolean isRadioContext(int context) {
        return context == 0 || context == 2 || context == 4;
    }
}
