/*
 * Robolectric tests that drive the audio service controller through the AudioSupport helpers. Each
 * test builds a controller from a station file, sometimes with keys overridden, and calls its
 * public methods. It then runs real time and the main looper together until an expected broadcast
 * event or server request shows up. Events are strings such as "start 4" or "stop 0/0" taken from
 * local broadcasts, and started lists the media file of each start in order; every start call
 * clears both along with the request log. Private members are reached through Robolectric's
 * ReflectionHelpers.
 */
package com.mirabex.tunekast3.controllers;

import static com.mirabex.tunekast3.controllers.AudioSupport.events;
import static com.mirabex.tunekast3.controllers.AudioSupport.play;
import static com.mirabex.tunekast3.controllers.AudioSupport.requested;
import static com.mirabex.tunekast3.controllers.AudioSupport.start;
import static com.mirabex.tunekast3.controllers.AudioSupport.started;
import static com.mirabex.tunekast3.controllers.AudioSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.axhive.utils.RunnableWithParams;
import com.mirabex.tunekast3.Station;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/** The rules the audio jobs rest on: start sequence, stale answers, playlist, ids, tracking, store and restore. */
@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {

    @Test
    public void newsAndPreRollWaitForTheirIntervalsAndFailedNewsLeadsToTheStream() throws Exception {
        // Edits come in key, value pairs: breaking news points at a file the server lacks and the
        // pre-roll is switched off with an empty URL.
        AudioServiceController c = start("station.json", "breaking_news_url", Station.URL + "missing.json", "preroll_audio_url", "");
        c.playRadio();
        until("start 0");
        // The missing file must have been asked for, yet no context 4 start may appear, so the
        // failed news leads straight to the stream start seen above.
        assertTrue(requested("GET /missing.json") && !events.contains("start 4"));

        c = start("station.json");
        c.playRadio();
        // Waiting for "start 4" before "start 0" checks that the news plays ahead of the stream in
        // a full sequence.
        until("start 4");
        until("start 0");
        c.pauseRadio();
        until("stop 0/0");
        // Clearing the logs here means the checks below only see what the second playRadio does.
        Station.requests().clear();
        events.clear();
        c.playRadio();
        until("start 0");
        // The short 2000 ms wait is used because these requests must not come; the request list is
        // the failure message so a wrong request is visible.
        assertTrue(Station.requests().toString(), !requested("GET /breaking_news.json", 2000) && !requested("GET /preroll.json", 2000));
        assertFalse(events.contains("start 4") || events.contains("start 2"));
    }

    @Test
    public void answersOfCancelledRequestsAreIgnored() throws Exception {
        AudioServiceController c = start("station.json");
        c.playRadio();
        // Posting puts the pause on the main looper, so it runs in the first step of play below,
        // after playRadio has returned.
        new Handler(Looper.getMainLooper()).post(c::pauseRadio);
        play(1500);
        assertTrue(requested("GET /breaking_news.json"));
        // Exactly these two UI updates and nothing else: the news answer that still arrives must
        // bring no start broadcast.
        assertEquals("[ui 10/50, ui 10/30]", events.toString());
        assertFalse(c.isRadioPlaying());
        // Playing again must still reach the news start, so the ignored answer leaves the
        // controller usable.
        c.playRadio();
        until("start 4");
    }

    @Test
    public void adsWizzPreRollSendsStartQuartilesAndComplete() throws Exception {
        AudioServiceController c = start("station.json", "breaking_news_url", "",
                "preroll_audio_url", Station.URL + "preroll_adwizz.json");
        c.playRadio();
        until("start 0");
        // Waiting for the complete hit first means every tracking request is in the log before it
        // is collected.
        assertTrue(requested("GET /track?ad=complete"));
        assertEquals("[preroll.mp3, stream.mp3]", started.toString());
        List<String> tracked = new ArrayList<>();
        for (String r : Station.requests()) {
            if (r.startsWith("GET /track?ad=")) {
                // "GET /track?ad=" is 14 characters, so the substring keeps only the event name.
                tracked.add(r.substring(14));
            }
        }
        // Sorting by name happens to give playback order, e.g. midpoint, thirdQuartile,
        // firstQuartile becomes firstQuartile, midpoint, thirdQuartile; start and complete stay
        // fixed at both ends.
        tracked.subList(1, 4).sort(null); // the quartile hits (separate threads) may arrive in any order
        assertEquals("[start, firstQuartile, midpoint, thirdQuartile, complete]", tracked.toString());
    }

    @Test
    public void streamAlertIsCalledOnlyInTheUs() throws Exception {
        // With no stream URLs, news or pre-roll, the geo lookup is the only thing that can decide
        // about the stream alert.
        AudioServiceController c = start("station.json", "breaking_news_url", "", "preroll_audio_url", "",
                "stream_urls", new JSONArray());
        ((Properties) ReflectionHelpers.getField(Station.inject(Config.class), "properties"))
                .setProperty("geoIpUrl", Station.URL + "geoip_de.json");
        c.playRadio();
        until("ui 10/100");
        // The DE geo answer must be fetched, and no stream alert request may follow within 2 s.
        assertTrue(requested("GET /geoip_de.json") && !requested("GET /stream_alert", 2000));
    }

    @Test
    public void playlistWrapsAtBothEnds() throws Exception {
        AudioServiceController c = start("station.json");
        ArrayList<DownloadItem> items = new ArrayList<>();
        // The ids hold a second b; the expected results below match a playlist of a, b, c, so the
        // repeat takes no place of its own.
        for (String id : new String[] {"a", "b", "c", "b"}) {
            items.add(item(id));
        }
        c.addEpisodesToPlayList(items);
        String[] got = new String[1];
        RunnableWithParams<AudioServiceController.SwitchEpisodeInfo> cb = new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>() {
            @Override
            public void run() {
                // The controller hands the switch info to the callback, which keeps the id of the
                // episode it would switch to.
                got[0] = getParam().nextEpisode.getId();
            }
        };
        c.setCurrentEpisode(items.get(2));
        // Forward from c, the last entry, wraps round to a.
        c.switchToNextOrPreviousEpisode(cb, true);
        // got is read only after a short play step of the main looper.
        play(25);
        assertEquals("a", got[0]);
        c.setCurrentEpisode(items.get(0));
        // Backward from a, the first entry, wraps round to c.
        c.switchToNextOrPreviousEpisode(cb, false);
        play(25);
        assertEquals("c", got[0]);
        c.removeEpisodeFormPlaylist("c");
        // With c removed the playlist is a, b, so backward from a now wraps to b.
        c.switchToNextOrPreviousEpisode(cb, false);
        play(25);
        assertEquals("b", got[0]);
        c.clearEpisodesPlaylist();
        // An empty playlist allows no switch.
        assertFalse(c.isCanSwitchToNextOrPreviousEpisode(true));
    }

    @Test
    public void sliderIdsGainAndLoseTheirPrefix() throws Exception {
        SliderMasterItem si = new SliderMasterItem();
        si.setSliderCellId("ep1");
        assertEquals("sliderep1", AudioServiceController.sliderIdToPodcastSliderId(si));
        si.setSliderCellId("");
        // An empty cell id makes the audio URL the source of the id.
        si.setCellAtnUrl("http://h/a b.mp3");
        // The URL is form-encoded before the "slider" prefix is added: ':' becomes %3A, '/'
        // becomes %2F and the space becomes '+'.
        assertEquals("sliderhttp%3A%2F%2Fh%2Fa+b.mp3", AudioServiceController.sliderIdToPodcastSliderId(si));
    }

    @Test
    public void trackingUrlsRotateModuloTheListSize() throws Exception {
        AudioServiceController c = start("station.json");
        // Setting the private counter to 5, beyond the three URLs, shows the index is taken modulo
        // the list size.
        ReflectionHelpers.setField(c, "currentTrackingUrl", 5);
        List<String> urls = Arrays.asList("u0", "u1", "u2");
        StringBuilder got = new StringBuilder();
        for (int n = 0; n < 4; n++) {
            got.append((String) ReflectionHelpers.callInstanceMethod(c, "getNextTrackingUrl", ClassParameter.from(List.class, urls)));
        }
        // 5 mod 3 gives u2, then 6, 7 and 8 give u0, u1 and u2, so the counter moves on by one per
        // call.
        assertEquals("u2u0u1u2", got.toString());
        // An empty list gives an empty string rather than a division by zero.
        assertEquals("", ReflectionHelpers.callInstanceMethod(c, "getNextTrackingUrl", ClassParameter.from(List.class, new ArrayList<String>())));
    }

    @Test
    public void storedEpisodeAndNewsComeBackAsEpisodeAndStream() throws Exception {
        // The pre-roll is off so started holds only the episode and news files.
        AudioServiceController c = start("station.json", "preroll_audio_url", "");
        c.changeEpisodeUrl("ep1", Station.URL + "audio/episode1.mp3", null, 1);
        c.playEpisode(false);
        until("start 1");
        // The stored state is an opaque object that is only handed back to restoreCurrent.
        Object saved = c.storeCurrent();
        c.stopEpisode();
        until("stop 1/0");
        c.restoreCurrent(saved);
        // Two "start 1" events are needed because the first came from playEpisode.
        until("start 1", 2);
        assertEquals("[episode1.mp3, episode1.mp3]", started.toString());

        c.stopEpisode();
        c.playRadio();
        until("start 4");
        saved = c.storeCurrent();
        c.pauseRadio();
        until("stop 4/0");
        // Restoring a state stored during the news brings back the stream, so started gains
        // stream.mp3 and no second news.mp3.
        c.restoreCurrent(saved);
        until("start 0");
        assertEquals("[episode1.mp3, episode1.mp3, news.mp3, stream.mp3]", started.toString());
    }

    @Test
    public void weatherErrorsReachTheListenerAndStopEndsTheSequence() throws Exception {
        AudioServiceController c = start("station.json");
        List<String> seen = new ArrayList<>();
        WeatherAudioListener l = new WeatherAudioListener() {
            public void onFailReceiveLocation(Integer reason) {
                seen.add("location " + reason);
            }

            public void onFailReceiveWeather() {
                seen.add("weather");
            }

            public void onErrorFromService(String message) {
                seen.add("service");
            }

            public void setStoredAudioServiceState(Object state) {
            }

            public void onAudioStopped() {
                seen.add("stopped");
            }
        };
        // An empty location must be reported through onFailReceiveLocation before any audio
        // starts.
        c.startWeatherAudio("", l);
        c.startWeatherAudio("Boston", l);
        until("start 6");
        // Stopping the weather audio must reach the listener's onAudioStopped.
        c.stopWeatherAudio();
        until("stop 6/0");
        // Pointing the weather URL at a file the server lacks makes the next start fail in the
        // weather step.
        Station.inject(com.mirabex.tunekast3.activities.DataManager.class).getStationProfile().getJson()
                .put("weather_audio_url", Station.URL + "missing.json");
        c.startWeatherAudio("Boston", l);
        // Up to 400 steps of 25 ms, about 10 s, until three callbacks have come.
        for (int n = 0; n < 400 && seen.size() < 3; n++) {
            play(25);
        }
        // The order follows the three calls: empty location, stop, then the missing weather file;
        // onErrorFromService is never expected.
        assertEquals("[location 1, stopped, weather]", seen.toString());
    }

    /**
     * Only the episode id is set, which is all the playlist test reads.
     */
    private static DownloadItem item(String id) {
        Episode e = new Episode();
        e.setId(id);
        DownloadItem d = new DownloadItem();
        d.setEpisode(e);
        return d;
    }
}
