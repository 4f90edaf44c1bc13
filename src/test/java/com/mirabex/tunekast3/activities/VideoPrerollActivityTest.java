/*
 * Robolectric tests of how VideoPrerollActivity reports its outcome. Each run opens the activity
 * with a uri extra through open(), fires the shadow VideoView's prepared, error or completion
 * listeners by hand, and destroys it. assertReported then reads the application's broadcast log
 * and expects exactly one VIDEO_STOP_ACTION whose success and displayed extras match the outcome,
 * so the log is cleared between runs. prepared() is shared with VideoActivityTest to feed the
 * prepared listener a player that is ready to start.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPrerollActivityTest {
    private static final String PREROLL = Station.URL + "video/preroll.mp4";

    /**
     * Sets the data source and prepares synchronously, so the returned player can be started by
     * the activity's prepared listener.
     */
    static MediaPlayer prepared(String uri) throws Exception {
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(uri);
        mp.prepare();
        return mp;
    }

    @Test
    public void playsPrerollAndReportsSuccess() throws Exception {
        Station.start();
        ActivityController<VideoPrerollActivity> c = open(PREROLL);
        ShadowVideoView v = shadowOf((VideoView) c.get().findViewById(R.id.video_view));
        assertEquals(PREROLL, v.getVideoURIString());
        MediaPlayer mp = prepared(PREROLL);
        v.getOnPreparedListener().onPrepared(mp);
        // The prepared listener starts the player. The back press that follows is ignored while
        // the pre-roll runs.
        assertTrue(mp.isPlaying());
        c.get().onBackPressed();
        assertFalse(c.get().isFinishing());
        v.getOnCompletionListener().onCompletion(mp);
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        // The report is checked only after destroy, the last step of the activity's lifecycle.
        c.pause().stop().destroy();
        assertReported(true);
    }

    @Test
    public void failureReportedOnce() throws Exception {
        Station.start();
        // Destroyed before any listener fired, the activity reports a failure.
        open(PREROLL).pause().stop().destroy();
        assertReported(false);

        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        ActivityController<VideoPrerollActivity> c = open(PREROLL);
        ShadowVideoView v = shadowOf((VideoView) c.get().findViewById(R.id.video_view));
        v.getOnErrorListener().onError(null, 1, 0);
        // A completion that arrives after an error must add neither a second report nor a success.
        v.getOnCompletionListener().onCompletion(null);
        c.pause().stop().destroy();
        assertReported(false);

        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // An empty uri makes the activity finish at once, and it still reports failure exactly
        // once.
        c = open("");
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        assertReported(false);
    }

    private static ActivityController<VideoPrerollActivity> open(String uri) throws Exception {
        ActivityController<VideoPrerollActivity> c = Robolectric.buildActivity(VideoPrerollActivity.class,
                new Intent().putExtra("uri", uri)).setup();
        Station.idle(100);
        return c;
    }

    private static void assertReported(boolean success) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(VideoPrerollActivity.VIDEO_STOP_ACTION, sent.get(0).getAction());
        // The default value is the opposite of the expected one, so a missing extra fails the
        // assertion.
        assertEquals(success, sent.get(0).getBooleanExtra("success", !success));
        assertEquals(success, sent.get(0).getBooleanExtra("displayed", !success));
    }
}
