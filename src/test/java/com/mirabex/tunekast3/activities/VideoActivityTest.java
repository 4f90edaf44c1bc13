/*
 * Robolectric tests of VideoActivity's pre-roll handling. Each test builds the activity from an
 * Intent and, through start(), waits until it launches VideoPrerollActivity, sets its own video
 * URI, or finishes. Before each test the station profile is reloaded, HTTP traffic is routed
 * through a proxy on localhost and the recorded request list is cleared. Afterwards the proxy
 * properties are removed so they don't carry into other tests. Pre-roll outcomes are driven either
 * by running a real VideoPrerollActivity and firing its VideoView listeners, or by sending
 * VIDEO_STOP_ACTION directly; assertPlays then checks the main video.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.Station;
import com.mirabex.tunekast3.utils.preferences.InterstitialPreferences;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * Main video URI. assertPlays compares the VideoView's URI against it, so every test that
     * expects playback must open this same URI.
     */
    private static final String VIDEO = Station.URL + "video/sample.mp4";

    @Before
    public void gateway() throws Exception {
        Station.loadProfile("station.json");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8089");
        // Clearing the list here keeps request checks from matching calls made by an earlier test.
        Station.requests().clear();
    }

    @After
    public void restore() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void songInfoVideoShowsPrerollFromGatewayThenVideoAndTracks() throws Exception {
        SongInfoActivity s = Robolectric.buildActivity(SongInfoActivity.class,
                new Intent().putExtra("nxt_scrn_url", Station.URL + "song_info.json")).setup().get();
        // The test waits for the sample button instead of clicking at once, because the button
        // only becomes visible after the song info from the URL has been handled.
        Station.waitFor("no video sample button", () -> s.findViewById(R.id.videosample_button).isShown());
        s.findViewById(R.id.videosample_button).performClick();
        // The click starts VideoActivity with an Intent. start() builds the activity from that
        // Intent and waits for its pre-roll decision.
        VideoActivity a = start(shadowOf(s).getNextStartedActivity());
        Intent pre = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPrerollActivity.class.getName(), pre.getComponent().getClassName());
        assertEquals(Station.URL + "video/preroll.mp4", pre.getStringExtra("uri"));
        // While the pre-roll is pending, the main video has no URI and the back key does not
        // finish the activity.
        assertNull(video(a).getVideoURIString());
        a.onBackPressed();
        assertFalse(a.isFinishing());

        VideoPrerollActivity p = Robolectric.buildActivity(VideoPrerollActivity.class, pre).setup().get();
        ShadowVideoView pv = video(p);
        // The shadow VideoView never prepares media itself, so the test hands the listener an
        // already prepared MediaPlayer and then reports completion.
        pv.getOnPreparedListener().onPrepared(VideoPrerollActivityTest.prepared(pv.getVideoURIString()));
        pv.getOnCompletionListener().onCompletion(null);
        List<String> requests = Station.requests();
        // Both tracking events must reach the gateway. waitFor polls for them rather than checking
        // the list once.
        Station.waitFor("tracking URLs not called", () -> requests.contains("GET /track?event=wo_complete")
                && requests.contains("GET /track?event=wo_impression"));
        // After the successful pre-roll the waiting VideoActivity plays the main video. When that
        // video completes, the activity sets RESULT_OK and finishes.
        assertPlays(a);
        video(a).getOnCompletionListener().onCompletion(null);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void prerollAgainOnlyAfterResetTimeout() throws Exception {
        VideoActivity a = start(new Intent().putExtra("uri", VIDEO).putExtra("PREROLL_VIDEO_TYPE", 0)
                .putExtra("PREROLL_VIDEO_RESET_TIMEOUT", 60));
        assertEquals(Station.URL + "video/preroll.mp4", shadowOf(a).getNextStartedActivity().getStringExtra("uri"));
        // This timestamp is taken before the success broadcast. A stored last-play time at or
        // after it shows that the broadcast updated InterstitialPreferences.
        long before = System.currentTimeMillis();
        a.sendBroadcast(new Intent(VideoPrerollActivity.VIDEO_STOP_ACTION).putExtra("success", true));
        // Gives the activity time to act on the broadcast before playback is checked.
        Station.idle(300);
        assertPlays(a);
        assertTrue(Station.inject(InterstitialPreferences.class).videoEpisodePreRollVideoLastPlayTime().get() >= before);

        // Same reset timeout but type 1. The pre-roll played moments ago, so no
        // VideoPrerollActivity is started and the video plays at once.
        VideoActivity b = start(new Intent().putExtra("uri", VIDEO).putExtra("PREROLL_VIDEO_TYPE", 1)
                .putExtra("PREROLL_VIDEO_RESET_TIMEOUT", 60));
        assertNull(shadowOf(b).getNextStartedActivity());
        assertPlays(b);
    }

    @Test
    public void failedPrerollStartsTheVideoAndTheRetriedOneIsNotShownOverIt() throws Exception {
        // Two wideorbit providers fill the video ad slot, app_name a then b. After a fails, b is
        // requested, and the test spots that request by its app_name.
        Station.loadProfile("station.json").getAdSettings().put("ad_before_video/video", new JSONArray(
                "[{\"provider\":\"wideorbit\",\"app_name\":\"a\"},{\"provider\":\"wideorbit\",\"app_name\":\"b\"}]"));
        VideoActivity a = start(new Intent().putExtra("uri", VIDEO));
        assertEquals(VideoPrerollActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The first pre-roll reports failure, and the main video must start without waiting for
        // the retry.
        a.sendBroadcast(new Intent(VideoPrerollActivity.VIDEO_STOP_ACTION).putExtra("success", false));
        List<String> requests = Station.requests();
        Station.waitFor("no retried pre-roll", () -> requests.stream().anyMatch(r -> r.contains("app_name=b")));
        Station.idle(300);
        // Once the retry has had time to finish, no second pre-roll activity may be launched over
        // the video that is already playing.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertPlays(a);
    }

    @Test
    public void statusCodesStartTheVideo() throws Exception {
        // Proxy port 1 makes the ad requests fail. The interstitial controller logs a receive
        // failure and then NO_MORE_PROVIDERS, while the video still starts.
        System.setProperty("http.proxyPort", "1");
        assertPlays(start(new Intent().putExtra("uri", VIDEO)));
        Station.waitFor("no second ad status", () -> ShadowLog.getLogsForTag("InterstitialController").size() > 1);
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("InterstitialController");
        assertTrue(log.get(0).msg.startsWith("Fail to receive"));
        assertTrue(log.get(1).msg.startsWith("NO_MORE_PROVIDERS"));
    }

    @Test
    public void otherTypePlaysAtOnceAndBroadcastsStartStop() throws Exception {
        final List<String> sent = new ArrayList<>();
        IntentFilter f = new IntentFilter(VideoActivity.VIDEO_START_ACTION);
        f.addAction(VideoActivity.VIDEO_STOP_ACTION);
        // Records every local start and stop broadcast, so the final check can require each one
        // exactly once and in order.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, f);
        // Type 7 skips the pre-roll: no activity is started and the video plays straight away.
        ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, new Intent()
                .putExtra("uri", VIDEO).putExtra("PREROLL_VIDEO_TYPE", 7)).setup();
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        assertPlays(c.get());
        ((VideoView) c.get().findViewById(R.id.video_view)).seekTo(5000);
        // A full lifecycle round trip must keep playback running and restore the 5000 ms position.
        c.pause().stop().restart().start().resume();
        assertPlays(c.get());
        assertEquals(5000, ((VideoView) c.get().findViewById(R.id.video_view)).getCurrentPosition());
        video(c.get()).getOnCompletionListener().onCompletion(null);
        // On this path, completion sets RESULT_OK but leaves the activity open; only the back
        // press ends it.
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        assertFalse(c.get().isFinishing());
        c.get().onBackPressed();
        c.pause();
        // The stop broadcast is expected after the pause that follows the back press. The idle
        // call lets queued local broadcasts arrive before the list is compared.
        Station.idle(100);
        assertEquals(List.of(VideoActivity.VIDEO_START_ACTION, VideoActivity.VIDEO_STOP_ACTION), sent);

        // Without a uri extra the activity finishes at once, which start() accepts as its third
        // outcome.
        assertTrue(start(new Intent().putExtra("PREROLL_VIDEO_TYPE", 7)).isFinishing());
    }

    /**
     * Returns once the activity has launched a pre-roll, set a video URI or begun finishing.
     * peekNextStartedActivity leaves the started Intent in place for the caller to read.
     */
    private static VideoActivity start(Intent i) throws Exception {
        VideoActivity a = Robolectric.buildActivity(VideoActivity.class, i).setup().get();
        Station.waitFor("neither pre-roll nor video started", () -> shadowOf(a).peekNextStartedActivity() != null
                || video(a).getVideoURIString() != null || a.isFinishing());
        return a;
    }

    private static ShadowVideoView video(Activity a) {
        return shadowOf((VideoView) a.findViewById(R.id.video_view));
    }

    /**
     * Playback means the URI equals VIDEO and the shadow is in START state, not merely that some
     * URI was assigned.
     */
    private static void assertPlays(VideoActivity a) {
        assertEquals(VIDEO, video(a).getVideoURIString());
        assertEquals(ShadowVideoView.START, video(a).getCurrentVideoState());
    }
}
