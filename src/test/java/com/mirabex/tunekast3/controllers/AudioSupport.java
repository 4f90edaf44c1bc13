package com.mirabex.tunekast3.controllers;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.Station;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts the audio controller for a station file as MainActivity does, and records what it broadcasts. */
final class AudioSupport {
    /** "ui 10/30", "start 4", "stop 2/1" ... in the order the app saw them. */
    static final List<String> events = new CopyOnWriteArrayList<>();
    /** The URL of each media start. */
    static final List<String> started = new CopyOnWriteArrayList<>();

    private AudioSupport() {
    }

    /** Loads the station file (its keys changed by key, value pairs) and starts the controller as MainActivity does. */
    static AudioServiceController start(String file, Object... edits) throws Exception {
        // Edits come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException at
        // edits[i + 1].
        StationProfile p = Station.loadProfile(file);
        for (int i = 0; i < edits.length; i += 2) {
            p.getJson().put((String) edits[i], edits[i + 1]);
        }
        // Cleared before the controller starts, so the lists hold only this run's output.
        Station.requests().clear();
        events.clear();
        started.clear();
        Context app = RuntimeEnvironment.getApplication();
        IntentFilter f = new IntentFilter(AudioServiceController.ACTION_UPDATE_PLAYER_UI);
        f.addAction(MediaPlayerService.START_NATIVE_ACTION);
        f.addAction(MediaPlayerService.STOP_NATIVE_ACTION);
        f.addAction(MediaPlayerService.PAUSE_NATIVE_ACTION);
        f.addAction(MediaPlayerService.RESUME_NATIVE_ACTION);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String a = i.getAction();
                if (AudioServiceController.ACTION_UPDATE_PLAYER_UI.equals(a)) {
                    // -1 marks a missing extra.
                    events.add("ui " + i.getIntExtra(AudioServiceController.EXTRA_CATEGORY, -1) + "/"
                            + i.getIntExtra(AudioServiceController.EXTRA_ACTION, -1));
                } else {
                    if (MediaPlayerService.START_NATIVE_ACTION.equals(a)) {
                        // Records the facade's URL with the audio folder cut off, e.g.
                        // "stream.mp3".
                        started.add(Station.inject(MediaServiceFacade.class).getUrl().replace(Station.URL + "audio/", ""));
                    }
                    // The word after the last dot, without "_NATIVE" and lower-cased, names the
                    // event.
                    String name = a.substring(a.lastIndexOf('.') + 1).replace("_NATIVE", "").toLowerCase();
                    // stop_context is added only when present, giving "stop 2/1" but "start 4".
                    events.add(name + " " + i.getIntExtra("context", -1)
                            + (i.hasExtra("stop_context") ? "/" + i.getIntExtra("stop_context", -1) : ""));
                }
            }
        }, f);
        ObjectManagerHelper helper = Station.inject(ObjectManagerHelper.class);
        // Station type 3 is built from the slider master and other types from the stream URLs; the
        // remaining arguments are the same.
        helper.configure(p.getStationType() == 3
                ? new AudioServiceController.ControllerInitializer(3, p.getSliderMaster(), p.getPrerollAudioUrl(),
                        p.getBreakingNewsUrl(), p.getStreamAlertUrl(), p.isAutoStart(), 0, null, null, null,
                        p.isPodcastPreRoll(), p.getPodcastPreRollTimeout(), p.getTrackerUrl())
                : new AudioServiceController.ControllerInitializer(p.getStationType(), p.getStreamUrls(),
                        p.getPrerollAudioUrl(), p.getBreakingNewsUrl(), p.getStreamAlertUrl(), p.isAutoStart(), 0,
                        null, null, null, p.isPodcastPreRoll(), p.getPodcastPreRollTimeout(), p.getTrackerUrl()));
        ObjectManagerHelper.Builder.create(app, helper, 3).setStorageDAO(Station.inject(StorageDAO.class)).prepareAll();
        // Lets the setup work settle before the controller is looked up.
        Station.idle(100);
        return Station.inject(AudioServiceController.class);
    }

    /** Lets real time and the main looper's clock (media playback) run together for about the given time. */
    static void play(long millis) throws InterruptedException {
        // Each 25 ms step sleeps so background threads can answer, then moves the looper clock by
        // the same amount. A time of 0 runs no step.
        for (long t = 0; t < millis; t += 25) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    /** Plays until the event is seen; fails after 15 s. */
    static void until(String event) throws InterruptedException {
        until(event, 1);
    }

    /** Plays until the event has been seen the given number of times; fails after 15 s. */
    static void until(String event, int times) throws InterruptedException {
        // 600 steps of 25 ms make the 15 s limit.
        for (int n = 0; java.util.Collections.frequency(events, event) < times; n++) {
            if (n == 600) {
                throw new AssertionError("no " + event + " in " + events);
            }
            play(25);
        }
    }

    /** The events happened in this order (others may come between). */
    static boolean inOrder(String... wanted) {
        // Greedy subsequence match: each wanted event is looked for after the previous match.
        int k = 0;
        for (String e : events) {
            if (k < wanted.length && e.equals(wanted[k])) {
                k++;
            }
        }
        return k == wanted.length;
    }

    /** The server got (within about 10 s) a request starting with this line, e.g. "GET /track?". */
    static boolean requested(String start) throws Exception {
        return requested(start, 10000);
    }

    /** The same within about the given time (short where the request must not come). */
    static boolean requested(String start, long millis) throws Exception {
        // Returns as soon as a match shows up, and false only after the full wait, with the looper
        // moving all along.
        for (long t = 0; t < millis; t += 25) {
            for (String r : Station.requests()) {
                if (r.startsWith(start)) {
                    return true;
                }
            }
            play(25);
        }
        return false;
    }
}
