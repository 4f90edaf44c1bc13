/*
 * Robolectric tests of the song info screen against the station server at Station.URL. Each test
 * goes through open(), which loads station.json, builds the activity with the screen URL and title
 * extras, and waits until the load settles. The tests then check the views, the audio sample
 * button's text and player state, the buy and share intents, a timeout toast and recreation. The
 * ctl field keeps the controller of the last opened screen so a test can recreate or destroy it.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SongInfoActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.ui.UiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SongInfoActivityTest {
    private ActivityController<SongInfoActivity> ctl;

    /** Opens the screen; waits until the song info is shown or missing.json was asked for (not on other servers). */
    private SongInfoActivity open(String url) throws Exception {
        Station.loadProfile("station.json");
        List<String> requests = Station.requests();
        // Cleared so the missing.json check below sees only the requests made by this screen.
        requests.clear();
        ctl = Robolectric.buildActivity(SongInfoActivity.class,
                new Intent().putExtra("nxt_scrn_url", url).putExtra("nxt_scrn_title", "Song")).setup();
        // Without the last clause, a URL on another server, such as the silent socket below, would
        // never meet the condition and the wait would fail after about 20 s.
        Station.waitFor("no answer to " + url, () -> shown(ctl.get()) || requests.contains("GET /missing.json") || !url.startsWith(Station.URL));
        // Gives the screen a little more time to handle the answer after the wait ends.
        Station.idle(100);
        return ctl.get();
    }

    private static boolean shown(SongInfoActivity a) {
        // A hidden loading indicator is the sign that content arrived; on an error it stays
        // visible, as the error test checks.
        return v(a, R.id.indicator_image_view).getVisibility() == View.GONE;
    }

    private static View v(SongInfoActivity a, int id) {
        return a.findViewById(id);
    }

    private static String text(SongInfoActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void loadsAndShowsTheSongInfo() throws Exception {
        SongInfoActivity a = open(Station.URL + "song_info.json");
        assertEquals("Blue Morning", text(a, R.id.header_title_textview));
        assertEquals("The Harbor Band", text(a, R.id.artist_textview));
        int theme = Station.inject(UiManager.class).getThemeColor();
        assertEquals(theme, ((TextView) v(a, R.id.album_songs_title_textview)).getCurrentTextColor());
        ViewGroup songs = (ViewGroup) v(a, R.id.song_info_layout);
        // Track rows start at child 7, so track n is child 6 + n: track 1 at 7 and track 3 at 9.
        // The recreation test's count of 10 is these 7 children plus 3 tracks.
        assertEquals("1. Blue Morning", ((TextView) songs.getChildAt(7)).getText().toString());
        assertEquals("3. Late Train", ((TextView) songs.getChildAt(9)).getText().toString());
        ImageView cover = (ImageView) v(a, R.id.song_info_imageview);
        Station.waitFor("no cover", () -> cover.getDrawable() != null);
        assertEquals(a.getResources().getDisplayMetrics().widthPixels, cover.getLayoutParams().width);
        for (int id : new int[] {R.id.audiosample_button, R.id.videosample_button, R.id.buy_button}) {
            assertEquals(View.VISIBLE, v(a, id).getVisibility());
        }
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("screen: Song info")));
    }

    @Test
    public void buttonsShowOnlyForTheirUrl() throws Exception {
        SongInfoActivity a = open(Station.URL + "song_info_buy_only.json");
        // With this response the toolbar and buy button show and both sample buttons stay gone, so
        // each button follows its own URL.
        assertEquals(View.VISIBLE, v(a, R.id.songinfo_toolbar).getVisibility());
        assertEquals(View.VISIBLE, v(a, R.id.buy_button).getVisibility());
        assertEquals(View.GONE, v(a, R.id.audiosample_button).getVisibility());
        assertEquals(View.GONE, v(a, R.id.videosample_button).getVisibility());
    }

    @Test
    public void errorKeepsTheIndicatorAndTimeoutShowsAToast() throws Exception {
        SongInfoActivity a = open(Station.URL + "missing.json");
        assertEquals(View.VISIBLE, v(a, R.id.indicator_image_view).getVisibility());
        assertEquals(View.GONE, v(a, R.id.songinfo_toolbar).getVisibility());
        assertNull(ShadowToast.getLatestToast());
        // Port 0 lets the system pick a free port. The socket never accepts, so connections wait
        // in its backlog of 5 and the request gets no answer until it times out.
        try (ServerSocket silent = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            open("http://127.0.0.1:" + silent.getLocalPort() + "/song_info.json");
            // Polls up to 300 times at 100 ms each, about 30 s, for the timeout toast while the
            // socket is still open.
            for (int n = 0; n < 300 && ShadowToast.getLatestToast() == null; n++) {
                Station.idle(100);
            }
        }
        assertEquals(a.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audioSamplePlaysAsAnEpisodeAndStops() throws Exception {
        Station.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        AudioServiceController asc = Station.inject(AudioServiceController.class);
        // The raw values are compared the way the failure messages describe them: state 1 for the
        // radio start, then context 1 with state 1 for the sample.
        Station.waitFor("radio not started", () -> asc.getRawAudioServiceState() == 1);
        SongInfoActivity a = open(Station.URL + "song_info.json");
        TextView button = (TextView) v(a, R.id.audiosample_button);
        button.performClick();
        Station.waitFor("sample not playing", () -> asc.getRawAudioServiceContext() == 1 && asc.getRawAudioServiceState() == 1);
        assertEquals(a.getString(R.string.audio_sample_button_playing_text), button.getText().toString());
        // A second click stops the sample: the label returns and the raw state drops to 0.
        button.performClick();
        Station.idle(500);
        assertEquals(a.getString(R.string.audio_sample_button), button.getText().toString());
        assertEquals(0, asc.getRawAudioServiceState());
        button.performClick();
        Station.waitFor("sample not playing again", () -> asc.getRawAudioServiceState() == 1);
        // Leaving and destroying the screen while the sample plays must also bring the state back
        // to 0.
        v(a, R.id.header_back_button).performClick();
        ctl.pause().stop().destroy();
        Station.idle(500);
        assertEquals(0, asc.getRawAudioServiceState());
    }

    @Test
    public void audioButtonFollowsCategory20() throws Exception {
        SongInfoActivity a = open(Station.URL + "song_info.json");
        TextView button = (TextView) v(a, R.id.audiosample_button);
        // Each row is category, action and expected label. The category 10 row keeps the buffering
        // label of the row before it, so only category 20 broadcasts change the button. Among
        // those, action 50 gives buffering, actions 10, 25 and 40 give playing, and actions 20 and
        // 30 give the plain label.
        int[][] steps = {{20, 50, R.string.audio_sample_button_buffering_text}, {10, 10, R.string.audio_sample_button_buffering_text},
                {20, 10, R.string.audio_sample_button_playing_text}, {20, 20, R.string.audio_sample_button},
                {20, 25, R.string.audio_sample_button_playing_text}, {20, 40, R.string.audio_sample_button_playing_text},
                {20, 30, R.string.audio_sample_button}};
        for (int[] step : steps) {
            LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(AudioServiceController.ACTION_UPDATE_PLAYER_UI)
                    .putExtra(AudioServiceController.EXTRA_CATEGORY, step[0]).putExtra(AudioServiceController.EXTRA_ACTION, step[1]));
            // The local broadcast is delivered on the main looper, so the looper must be idled
            // before the label is read.
            Station.idle(50);
            assertEquals(a.getString(step[2]), button.getText().toString());
        }
    }

    @Test
    public void buyOpensTheBrowser() throws Exception {
        SongInfoActivity a = open(Station.URL + "song_info.json");
        v(a, R.id.buy_button).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Station.URL + "buy.html", i.getDataString());
    }

    @Test
    public void shareMenuSharesTheStationAndCloses() throws Exception {
        SongInfoActivity a = open(Station.URL + "song_info.json");
        ViewGroup parent = (ViewGroup) v(a, R.id.songinfo_empty_layout);
        int n = parent.getChildCount();
        // The second call must not add another menu: the count grows by exactly one.
        a.openShareMenu();
        a.openShareMenu();
        assertEquals(n + 1, parent.getChildCount());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Share menu is open!")));
        ViewGroup menu = (ViewGroup) parent.getChildAt(n);
        assertEquals("Share TuneKast Radio 89.1", ((TextView) menu.getChildAt(0)).getText().toString());
        // Child 1 is the share entry. It starts a chooser wrapping a send intent that holds the
        // station name and the show page URL.
        menu.getChildAt(1).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("TuneKast Radio 89.1 " + Station.URL + "show.html", send.getStringExtra(Intent.EXTRA_TEXT));
        // A successful chooser result closes the menu and restores the original child count.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(n, parent.getChildCount());
        a.openShareMenu();
        a.closeShareMenu();
        assertEquals(n, parent.getChildCount());
    }

    @Test
    public void recreationRestoresAndReloads() throws Exception {
        open(Station.URL + "song_info.json");
        // The recreated instance loads the content again, so the test waits for it as it would for
        // a fresh open.
        SongInfoActivity b = ctl.recreate().get();
        Station.waitFor("not reloaded", () -> shown(b));
        assertEquals("Blue Morning", text(b, R.id.header_title_textview));
        assertEquals(10, ((ViewGroup) v(b, R.id.song_info_layout)).getChildCount());
    }

    @Test
    public void recreationWithAnEmptyBackupCloses() throws Exception {
        open(Station.URL + "missing.json");
        // After a failed load there is nothing to restore, and the recreated screen finishes
        // itself.
        assertTrue(ctl.recreate().get().isFinishing());
    }
}
