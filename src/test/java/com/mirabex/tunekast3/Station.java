package com.mirabex.tunekast3;

import android.app.Application;

import com.mirabex.tunekast3.activities.DataManager;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.DataCallback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.SocketTimeoutException;

import roboguice.RoboGuice;

/** Test support: the station server stand-in on 127.0.0.1:8089, media that plays for 3 s, the stored profile. */
public final class Station {

    public static final String URL = "http://127.0.0.1:8089/";
    private static boolean started;

    /**
     * A BindException means a server already listens on 8089 and is used as it is. Any other
     * failure of its main is rethrown.
     */
    public static synchronized void start() throws Exception {
        if (!started) {
            try {
                // The server class is looked up by name from the test classpath; it is not
                // compiled into the app.
                Class.forName("StationServer").getMethod("main", String[].class)
                        .invoke(null, (Object) new String[] {"8089", "stubs/station-server/data"});
            } catch (java.lang.reflect.InvocationTargetException e) {
                if (!(e.getCause() instanceof java.net.BindException)) {
                    throw e;
                }
            }
            started = true;
        }
        // Reset on every call, so after start() every source plays for 3000 ms, whatever provider
        // was set before.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
    }

    /** Loads a profile of the server's data folder the way MainActivity does, so every screen can read it. */
    public static StationProfile loadProfile(String file) throws Exception {
        start();
        final StationProfile[] result = new StationProfile[1];
        inject(DataManager.class).loadStationProfile(URL + file, new DataCallback<StationProfile>() {
            @Override
            public void onReady(StationProfile data) {
                result[0] = data;
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                throw new AssertionError(e);
            }
        });
        // Waits for onReady, or fails after about 20 s. The error and timeout callbacks throw
        // instead of leaving the wait to run out.
        waitFor("station profile " + file + " not loaded", () -> result[0] != null);
        return result[0];
    }

    public static <T> T inject(Class<T> type) {
        return RoboGuice.getInjector((Application) RuntimeEnvironment.getApplication()).getInstance(type);
    }

    /** Lets worker threads run and the main looper handle what they posted, for about the given time. */
    public static void idle(long millis) throws InterruptedException {
        // Works in 25 ms steps, rounding up: idle(100) takes 4 steps, idle(10) one, idle(0) none.
        for (long t = 0; t < millis; t += 25) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The request lines ("GET /track?n=1") the station server got so far; clear() it to start afresh. */
    @SuppressWarnings("unchecked")
    public static java.util.List<String> requests() throws Exception {
        // This is the server's live list. Clearing it clears the server's record too.
        return (java.util.List<String>) Class.forName("StationServer").getField("REQUESTS").get(null);
    }

    /** Lets the app run until the condition holds; fails with the given description after about 20 s. */
    public static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 800 rounds of idle(25), about 20 s, before it fails with the given description.
        for (int n = 0; !condition.getAsBoolean(); n++) {
            if (n == 800) {
                throw new AssertionError(what);
            }
            idle(25);
        }
    }
}
