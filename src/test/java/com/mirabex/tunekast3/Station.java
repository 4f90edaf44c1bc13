package com.mirabex.tunekast3;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Test support: the station server stand-in on 127.0.0.1:8089 and media that plays for a few seconds. */
public final class Station {

    private static boolean started;

    public static synchronized void start() throws Exception {
        if (!started) {
            try {
                Class.forName("StationServer").getMethod("main", String[].class)
                        .invoke(null, (Object) new String[] {"8089", "stubs/station-server/data"});
            } catch (java.lang.reflect.InvocationTargetException e) {
                if (!(e.getCause() instanceof java.net.BindException)) {
                    throw e;
                }
            }
            started = true;
        }
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
    }
}
