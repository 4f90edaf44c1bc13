/*
 * Robolectric tests for the WideOrbit interstitial ad. The first goes through
 * InterstitialController and reports a video show that failed; the second serves pre-roll answers
 * from a local HttpServer and checks which load outcome each answer gives and that show and close
 * run without uncaught exceptions. The app's HTTP reaches the stub server through the JVM proxy
 * properties, which the @After method clears so later tests connect directly. load reuses a single
 * ad and activity across its calls and resets the events list before each request.
 */
package com.mirabex.tunekast3.utils.ads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.mirabex.tunekast3.Station;
import com.mirabex.tunekast3.activities.VideoPrerollActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import roboguice.activity.RoboActivity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WideOrbitInterstitialAdTest {
    /**
     * Integer statuses in the controller test, listener callback names in the pre-roll test, kept
     * in arrival order.
     */
    private final List<Object> events = new ArrayList<>();
    private Activity activity;
    /**
     * Created on the first load call and reused for every later load in the same test, together
     * with activity.
     */
    private WideOrbitInterstitialAd ad;

    @After
    public void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void controllerReportsFailedShow() throws Exception {
        Station.loadProfile("station.json");
        proxy(8089);
        Activity a = Robolectric.buildActivity(RoboActivity.class).setup().get();
        InterstitialController c = Station.inject(InterstitialController.class);
        c.createInterstitial(c.createAdInterstitialPlace("ad_before_video", "video", a), new AdStatusListener() {
            @Override
            public int onStatusChanged(int status, Object... args) {
                events.add(status);
                // Answering DISPLAY to RECEIVED makes the controller go on to show the ad.
                return status == RECEIVED ? DISPLAY : 0;
            }
        });
        Station.waitFor("ad not shown", () -> events.contains(5));
        // A stop broadcast with success false stands for the video failing after status 5 has
        // arrived.
        a.sendBroadcast(new Intent(VideoPrerollActivity.VIDEO_STOP_ACTION).putExtra("success", false));
        Station.idle(100);
        // Status 4 has to follow the failed stop as the last report.
        assertEquals(List.of(1, 5, 4), events);
    }

    @Test
    public void prerollValidity() throws Exception {
        final String[] body = new String[1];
        final String[] query = new String[1];
        // Port 0 lets the system pick a free port and backlog 0 uses the system default.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            query[0] = ex.getRequestURI().getRawQuery();
            // body[0] is read at request time, so each load call can set a new answer before
            // asking.
            byte[] b = body[0].getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 answer, not its character count.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        try {
            proxy(s.getAddress().getPort());
            // The fragment starts with a comma so it can be appended after video_url; substring(1)
            // drops that comma to make it the only field.
            String t = ",\"tracking_urls\":[\"http://127.0.0.1:8089/track\"]";
            assertEquals("loaded", load(body, "{\"video_url\":\"v\"" + t + "}"));
            // The app name and time zone passed to getPrerollData must arrive as the app_name and
            // tz query parameters.
            assertEquals("app_name=tunekast&tz=UTC", query[0]);
            assertEquals("loaded", load(body, "{\"video_url\":\"v\",\"tracking_urls\":[]}"));
            // An empty or missing tracking list still counts as a valid pre-roll.
            assertEquals("loaded", load(body, "{\"video_url\":\"v\"}"));
            List<Throwable> uncaught = new ArrayList<>();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            // Exceptions thrown on other threads during the show are collected instead of killing
            // the run, and the old handler is put back in finally.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
            try {
                ad.show();
                // The stop is sent twice; a second stop must add no second closed event and throw
                // nothing.
                for (int n = 0; n < 2; n++) {
                    activity.sendBroadcast(new Intent(VideoPrerollActivity.VIDEO_STOP_ACTION).putExtra("success", true));
                    Station.idle(200);
                }
            } finally {
                Thread.setDefaultUncaughtExceptionHandler(handler);
            }
            assertEquals(List.of("loaded", "opened", "closed"), events);
            assertEquals(List.of(), uncaught);
            // Without a usable video_url, or without valid JSON, the load must fail, with or
            // without tracking URLs.
            assertEquals("failed", load(body, "{\"video_url\":\"\"" + t + "}"));
            assertEquals("failed", load(body, "{\"video_url\":\"\"}"));
            assertEquals("failed", load(body, "{" + t.substring(1) + "}"));
            assertEquals("failed", load(body, "no json"));
        } finally {
            s.stop(0);
        }
    }

    /**
     * Sets the server's answer, asks for the pre-roll and returns the single outcome, checking
     * that isAdLoaded agrees with it.
     */
    private String load(String[] body, String answer) throws Exception {
        body[0] = answer;
        events.clear();
        if (ad == null) {
            activity = Robolectric.buildActivity(RoboActivity.class).setup().get();
            ad = new WideOrbitInterstitialAd(activity);
            ad.initialize(activity, () -> false);
            ad.setListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    events.add("loaded");
                }

                @Override
                public void onAdOpened() {
                    events.add("opened");
                }

                @Override
                public void onAdClosed() {
                    events.add("closed");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    events.add("failed");
                }
            });
        }
        ad.getPrerollData(activity, "tunekast", "UTC");
        // Waits for the first callback; the size check below then makes sure no second outcome
        // came with it.
        Station.waitFor("no load result", () -> !events.isEmpty());
        assertEquals(1, events.size());
        assertEquals(events.get(0).equals("loaded"), ad.isAdLoaded());
        return (String) events.get(0);
    }

    private static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }
}
