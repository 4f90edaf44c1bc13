/*
 * Robolectric tests that drive each public job of AudioServiceController: radio, episodes, the
 * podcast slider playlist, weather audio, alarm, alarm intro, traffic, video interruption, volume
 * and restart. AudioSupport's start() loads a station profile with optional key/value overrides
 * and returns the controller. The test then checks recorded event strings in events, the played
 * file names in started, and gateway calls through requested(). until() waits for an event string,
 * inOrder() checks a sequence, and play() lets playback run for the given milliseconds. Tests
 * clear events before an until() so that it matches a new event rather than an earlier one.
 */
package com.mirabex.tunekast3.controllers;

import static com.mirabex.tunekast3.controllers.AudioSupport.events;
import static com.mirabex.tunekast3.controllers.AudioSupport.inOrder;
import static com.mirabex.tunekast3.controllers.AudioSupport.play;
import static com.mirabex.tunekast3.controllers.AudioSupport.requested;
import static com.mirabex.tunekast3.controllers.AudioSupport.start;
import static com.mirabex.tunekast3.controllers.AudioSupport.started;
import static com.mirabex.tunekast3.controllers.AudioSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.axhive.utils.RunnableWithParams;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.Station;
import com.mirabex.tunekast3.activities.VideoActivity;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.utils.AlarmIntroHelper;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Each public job of the audio engine, from the controller's call to the media stand-in's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {
    private static final String AUDIO = Station.URL + "audio/";

    /** A station without breaking news and pre-roll: the stream starts at once. */
    private static AudioServiceController plainRadio() throws Exception {
        // The pairs after the file name override profile keys; empty values for both URLs remove
        // breaking news and pre-roll.
        return start("station.json", "breaking_news_url", "", "preroll_audio_url", "");
    }

    @Test
    public void radioPlaysNewsThenPreRollThenStreamAndPauseStopsIt() throws Exception {
        AudioServiceController c = start("station.json");
        c.playRadio();
        until("start 0");
        // Passing events.toString() as the message shows the whole recorded sequence if the order
        // differs.
        assertTrue(events.toString(), inOrder("ui 10/50", "start 4", "stop 4/1", "start 2", "stop 2/1", "start 0", "ui 10/10"));
        assertTrue(requested("GET /breaking_news.json") && requested("GET /preroll.json"));
        assertTrue(requested("GET /track?event=preroll&n=1"));
        c.pauseRadio();
        until("stop 0/0");
        // Pausing the radio fully stops the stream, and the last recorded event is ui 10/30.
        assertTrue(c.isRadioStopped());
        assertEquals("ui 10/30", events.get(events.size() - 1));
    }

    @Test
    public void emptyStreamListShowsErrorAndCallsStreamAlert() throws Exception {
        AudioServiceController c = start("station.json", "breaking_news_url", "", "preroll_audio_url", "",
                "stream_urls", new JSONArray());
        c.playRadio();
        until("ui 10/100");
        // An empty stream_urls list gives the stream error toast and calls both geoip and
        // stream_alert on the gateway.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.stream_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(requested("GET /geoip") && requested("GET /stream_alert"));
    }

    @Test
    public void episodePlaysItsPreRollThenItselfPausesResumesAndEndsOnce() throws Exception {
        AudioServiceController c = plainRadio();
        // The episode has its own pre-roll JSON. The pre-roll and the episode each produce a start
        // 1 event, hence the count of 2 in until().
        c.changeEpisodeUrl("ep1", AUDIO + "episode1.mp3", Station.URL + "preroll.json", 1);
        c.playEpisode(true);
        until("start 1", 2);
        play(1000);
        assertTrue(requested("GET /track?event=preroll&n=1") && requested("GET /track?podkast_episode_id=ep1&status=1"));
        c.pauseEpisode();
        until("ui 20/20");
        EpisodeHistoryController history = Station.inject(EpisodeHistoryController.class);
        // After about 1000 ms of playback, the pause must have saved at least 900 ms of position,
        // which leaves slack for timing.
        assertTrue(history.getEpsiodePosition("ep1") >= 900);
        // playEpisode(false) continues without replaying the pre-roll, since started holds only
        // two names at the end. The two stop 1/1 events belong to the pre-roll and the finished
        // episode, whose saved position is then reset to 0.
        c.playEpisode(false);
        until("ui 20/25");
        until("stop 1/1", 2);
        play(1000);
        assertEquals("[preroll.mp3, episode1.mp3]", started.toString());
        assertEquals(0, history.getEpsiodePosition("ep1"));
    }

    @Test
    public void episodePlaylistSwitchesToTheNextItemAndStops() throws Exception {
        AudioServiceController c = plainRadio();
        c.addEpisodesPlaylistCandidate(new PodcastEpisode(new JSONObject("{'podcast_id': 'p', 'episodes': ["
                + "{'id': 'ep1', 'audio_url': '" + AUDIO + "episode1.mp3'}, {'id': 'ep2', 'audio_url': '" + AUDIO + "episode2.mp3'}]}")), "t");
        c.changeEpisodeUrl("ep1", AUDIO + "episode1.mp3", null, 1);
        c.playEpisode(true);
        until("start 1");
        // The callback receives the switch info and starts the next episode by its id. Clearing
        // events afterwards makes the next until() wait for the new start.
        c.switchToNextOrPreviousEpisode(new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>() {
            @Override
            public void run() {
                c.switchAndStartItemFromList(getParam().nextEpisode.getId());
            }
        }, true);
        events.clear();
        until("start 1");
        assertEquals("[episode1.mp3, episode2.mp3]", started.toString());
        play(500);
        events.clear();
        c.stopEpisode();
        until("ui 20/30");
        // Stopping saves ep2's position: at least 400 ms after 500 ms of play.
        assertTrue(c.isStopped() && Station.inject(EpisodeHistoryController.class).getEpsiodePosition("ep2") >= 400);
    }

    @Test
    public void podcastAppPlaysSliderAudioAsPlaylistAndRestoresLastPosition() throws Exception {
        AudioServiceController c = start("station_podcast.json");
        c.playRadio();
        // In the podcast app, playRadio plays the slider audio items as a playlist: episode1 ends,
        // then episode2 starts.
        until("start 9");
        assertEquals(AUDIO + "episode1.mp3", c.getCurrentServiceUrl());
        until("stop 9/1");
        until("start 9");
        assertEquals(AUDIO + "episode2.mp3", c.getCurrentServiceUrl());
        play(1600);
        // The id of the item being played is kept in default shared preferences, which is what
        // lets a new controller resume it.
        assertEquals("sliderep2", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(AudioServiceController.SHARED_PODCAST_APP_LAST_ID, null));
        c.stopEpisode();
        c.dispose();
        // A fresh controller resumes the remembered item at its saved position rather than
        // starting the list over.
        c = start("station_podcast.json");
        c.playRadio();
        until("start 9");
        assertEquals(AUDIO + "episode2.mp3", c.getCurrentServiceUrl());
        assertTrue(c.getEpisodePosition() >= 900);
        c.stopEpisode();
        c.dispose();
        c = start("station_podcast.json");
        // With every slider item's cell_atn_type changed to web1, playRadio is only expected to
        // reach a ui 10/30 event.
        for (SliderMasterItem si : Station.inject(com.mirabex.tunekast3.activities.DataManager.class).getStationProfile()
                .getSliderMaster().getSliderMasterItems()) {
            si.getJson().put("cell_atn_type", "web1");
        }
        c.playRadio();
        until("ui 10/30");
    }

    @Test
    public void weatherAudioPlaysItsSequenceThenReportsStopped() throws Exception {
        AudioServiceController c = plainRadio();
        List<String> seen = new ArrayList<>();
        c.startWeatherAudio("Boston", new Listener(seen));
        // Bounded loop of up to 20 steps of 500 ms, ending early once the listener reports
        // stopped.
        for (int n = 0; n < 20 && !seen.contains("stopped"); n++) {
            play(500);
        }
        assertTrue(requested("GET /weather_audio.json?location=Boston"));
        assertEquals("[preroll.mp3, weather1.mp3, weather2.mp3]", started.toString());
        // The listener sees the stored state first and the stop last, with no location, weather or
        // service error in between.
        assertEquals("[stored, stopped]", seen.toString());
    }

    @Test
    public void alarmPlaysOnceAndInLoopFromTheAlarmsFolderAndStops() throws Exception {
        AudioServiceController c = plainRadio();
        File beep = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "alarms/beep.mp3");
        // The beep file appears in the app's alarms folder some time after the controller starts.
        // This loop waits up to 40 steps of 25 ms for it.
        for (int n = 0; n < 40 && !beep.exists(); n++) {
            play(25);
        }
        assertTrue(beep.exists());
        boolean[] loaded = new boolean[1];
        c.prepareAlarm("beep.mp3", () -> loaded[0] = true);
        // The alarm is played and stopped at once. After the wait, the load callback has run and
        // the player is not playing.
        c.playAlarmOnce();
        c.stopPlayAlarm();
        play(400);
        assertTrue(loaded[0]);
        // Reads the controller's private alarm player so its playing and looping flags can be
        // checked directly.
        android.media.MediaPlayer mp = ReflectionHelpers.getField(c, "additionalMediaPLayer");
        assertFalse(mp.isPlaying());
        c.setAlarmVolume(1f);
        AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Alarm volume 1f sets the alarm stream to its maximum.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM));
        c.playAlarmOnce();
        assertTrue(mp.isPlaying() && !mp.isLooping());
        c.playAlarmLoop();
        play(400);
        assertTrue(mp.isPlaying() && mp.isLooping());
        c.stopPlayAlarm();
        assertFalse(mp.isPlaying());
        c.shutdownAlarm();
        // Shutdown clears the field that held the alarm player.
        assertEquals(null, ReflectionHelpers.getField(c, "additionalMediaPLayer"));

        assertTrue(beep.delete());
        // With beep.mp3 deleted from the folder, prepareAlarm falls back to the bundled asset. The
        // transform turns the asset's file descriptor into asset@offset so the data source can be
        // compared, and reset() in finally keeps it from affecting other tests.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try {
            c.prepareAlarm("beep.mp3", null);
            long offset = RuntimeEnvironment.getApplication().getAssets().openFd("beep.mp3").getStartOffset();
            mp = ReflectionHelpers.getField(c, "additionalMediaPLayer");
            assertEquals(DataSource.toDataSource("asset@" + offset), shadowOf(mp).getDataSource());
        } finally {
            DataSource.reset();
        }
    }

    @Test
    public void alarmIntroPlaysInContext7AndContinuesTheAlarm() throws Exception {
        AudioServiceController c = plainRadio();
        List<String> seen = new ArrayList<>();
        AlarmIntroHelper.AlarmIntroListener l = new AlarmIntroHelper.AlarmIntroListener() {
            @Override
            public void onComplete() {
                seen.add("complete");
            }

            @Override
            public void onError() {
                seen.add("error");
            }
        };
        // The first intro plays alarm_intro.mp3 to its end and reports complete. The second is
        // stopped by hand and adds no callback. Without alarm_intro_url, the call reports error
        // before it returns.
        c.playPlarmIntro(l);
        until("start 7");
        assertEquals(AUDIO + "alarm_intro.mp3", c.getCurrentServiceUrl());
        until("stop 7/1");
        c.playPlarmIntro(l);
        until("start 7");
        c.stopAlarmIntro();
        until("stop 7/0");
        Station.inject(com.mirabex.tunekast3.activities.DataManager.class).getStationProfile().getJson().remove("alarm_intro_url");
        c.playPlarmIntro(l);
        assertEquals("[complete, error]", seen.toString());
    }

    @Test
    public void trafficInterruptsTheRadioAndGivesItBack() throws Exception {
        AudioServiceController c = plainRadio();
        c.playRadio();
        until("start 0");
        c.playTraffic(false, "t1", AUDIO + "traffic.mp3");
        until("start 8");
        // Traffic is tracked by id: t1 is playing and t2 is not.
        assertTrue(c.isPlayTraffic() && c.isPlayTrafficWithId("t1") && !c.isPlayTrafficWithId("t2"));
        events.clear();
        until("start 0");
        // When the traffic item ends by itself, the radio stream starts again right after it.
        assertTrue(events.toString(), inOrder("stop 8/1", "start 0"));
        c.playTraffic(false, "t1", AUDIO + "traffic.mp3");
        until("start 8");
        // An explicit stop ends traffic without giving the radio back. play(300) leaves time for
        // any restart to show.
        c.stopTraffic(false);
        until("stop 8/0");
        play(300);
        assertFalse(c.isPlayTraffic());
        assertFalse(c.isPlayingOrBuffering());
    }

    @Test
    public void videoPausesTheRadioAndResumesItWhenClosed() throws Exception {
        AudioServiceController c = plainRadio();
        c.playRadio();
        until("start 0");
        // A type 2 video stops the radio stream and marks it interrupted. Closing the video starts
        // the stream again.
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class,
                new Intent().putExtra(VideoActivity.URI_PARAMETER, Station.URL + "video/sample.mp4")
                        .putExtra(VideoActivity.PREROLL_VIDEO_TYPE, 2)).setup();
        until("stop 0/0");
        assertTrue(c.isRadioInterrupted());
        events.clear();
        video.get().finish();
        video.pause().stop().destroy();
        until("start 0");
        assertTrue(c.isPlaying());
    }

    @Test
    public void videoStopsAnEpisodeAndPausesThePodcastAppUntilItCloses() throws Exception {
        AudioServiceController c = plainRadio();
        c.changeEpisodeUrl("ep1", AUDIO + "episode1.mp3", null, 1);
        c.playEpisode(true);
        until("start 1");
        ActivityController<VideoActivity> video = openVideo();
        // An episode is stopped rather than marked interrupted.
        until("stop 1/0");
        assertFalse(c.isRadioInterrupted());
        video.get().finish();
        video.pause().stop().destroy();
        c.dispose();
        c = start("station_podcast.json");
        c.playRadio();
        until("start 9");
        video = openVideo();
        // In the podcast app, playback is paused instead, and it resumes on the same item once the
        // video is destroyed.
        until("pause 9");
        assertTrue(c.isRadioInterrupted() && c.isPaused());
        video.get().finish();
        video.pause().stop().destroy();
        until("resume 9");
        assertTrue(c.isPlaying() && c.getCurrentServiceUrl().equals(AUDIO + "episode1.mp3"));
    }

    @Test
    public void videoDefersItsAdDecisionWhileTheRadioBuffersAndPlaysUntilItStops() throws Exception {
        AudioServiceController c = plainRadio();
        // the stream takes half a second to prepare: the video opens while the radio buffers
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 500));
        c.playRadio();
        Station.waitFor("radio not buffering", c::isBuffering);
        ShadowVideoView view = shadowOf((VideoView) openVideo().get().findViewById(R.id.video_view));
        until("start 0");
        // While the radio buffers and then plays, the video holds back and has no URI. It only
        // gets one after the radio stops, which the loop allows up to 20 steps of 25 ms.
        assertNull(view.getVideoURIString());
        c.pauseRadio();
        until("stop 0/0");
        for (int n = 0; n < 20 && view.getVideoURIString() == null; n++) {
            play(25);
        }
        assertEquals(Station.URL + "video/sample.mp4", view.getVideoURIString());
    }

    @Test
    public void volumeZeroPausesTheRadioAndRaisingItResumes() throws Exception {
        AudioServiceController c = plainRadio();
        c.setVolume(5);
        assertEquals(5, c.getVolume());
        // getVolumePercent is volume times 100 over the maximum in integer arithmetic; with a
        // maximum of 15, 500 / 15 gives 33.
        assertEquals(500 / c.getMaxVolume(), c.getVolumePercent());
        c.playRadio();
        until("start 0");
        c.setVolume(0);
        // The controller sees volume changes through the system settings notification, so each
        // setVolume is followed by notifyChange.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        // Volume 0 stops the stream, and raising it to 3 starts it again.
        until("stop 0/0");
        events.clear();
        c.setVolume(3);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        until("start 0");
        assertTrue(c.isPlaying());
    }

    @Test
    public void restartRequestRestartsTheControllerAndTheRadio() throws Exception {
        AudioServiceController c = plainRadio();
        c.playRadio();
        until("start 0");
        events.clear();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        lbm.sendBroadcast(new Intent(MediaPlayerService.NEED_RESTART_ACTION));
        lbm.sendBroadcast(new Intent(MediaPlayerService.NEED_RESTART_ACTION));
        until("start 0");
        play(500);
        // Two restart requests in a row must lead to a single restart: ui 20/30 appears once, and
        // play(500) gives time for a second one to show.
        assertTrue(events.toString(), inOrder("stop 0/0", "ui 20/30", "start 0") && events.indexOf("ui 20/30") == events.lastIndexOf("ui 20/30"));
        assertTrue(c.isInitialized() && c.isPlaying());
    }

    /**
     * Opens a type 2 video on the sample file, the setup used by the video interruption tests.
     */
    private static ActivityController<VideoActivity> openVideo() {
        return Robolectric.buildActivity(VideoActivity.class, new Intent().putExtra(VideoActivity.URI_PARAMETER,
                Station.URL + "video/sample.mp4").putExtra(VideoActivity.PREROLL_VIDEO_TYPE, 2)).setup();
    }

    /**
     * Records each weather listener callback as a short string so its order can be compared.
     */
    private static final class Listener implements WeatherAudioListener {
        private final List<String> seen;

        Listener(List<String> seen) {
            this.seen = seen;
        }

        @Override
        public void onFailReceiveLocation(Integer reason) {
            seen.add("location " + reason);
        }

        @Override
        public void onFailReceiveWeather() {
            seen.add("weather");
        }

        @Override
        public void onErrorFromService(String message) {
            seen.add("service " + message);
        }

        @Override
        public void setStoredAudioServiceState(Object state) {
            seen.add("stored");
        }

        @Override
        public void onAudioStopped() {
            seen.add("stopped");
        }
    }
}
