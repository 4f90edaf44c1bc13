/*
 * Robolectric tests that start MainActivity against the Station test setup and check the vertical
 * main list: the title from the station profile, the player bar, and clicks on each of the five
 * cell kinds. start waits until cells of all five kinds and three RSS lines are in the list. find
 * walks the view tree under main_list to pick cells by class, and assertOpened takes the next
 * started activity intent and compares its class and one URL extra. Playback is moved on by
 * advancing the main looper's clock in play, and untilStream repeats that until the media reports
 * context 0 in state 1.
 */
package com.mirabex.tunekast3.verticalui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.Station;
import com.mirabex.tunekast3.activities.DataManager;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SettingsActivity;
import com.mirabex.tunekast3.activities.SongInfoActivity;
import com.mirabex.tunekast3.activities.VideoActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.CurrentMaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** The main screen as the launcher starts it: profile, radio, player bar and the five cell kinds. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The cell classes start waits for; the list must hold at least one view of each.
     */
    private static final List<Class<?>> KINDS = Arrays.asList(VerticalViewCurrentPlayingCell.class, VerticalViewCarouselCell.class,
            VerticalViewWebViewCell.class, VerticalViewMoreCell.class, VerticalViewTextRssCell.class);
    /**
     * Kept so tests can drive the activity lifecycle, e.g. pause and resume.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity a;

    @Test
    public void startLoadsProfileShowsFiveCellKindsAndPlayerBarDrivesTheStream() throws Exception {
        start();
        assertEquals("TuneKast Radio", text(a.findViewById(R.id.screen_title)));
        // Starting the screen must have stored the loaded profile in the default preferences.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(a).getString(DataManager.KEY_STATION_PROFILE, null));
        untilStream();
        MediaServiceFacade media = a.getAudioServiceController().getMediaServiceFacade();
        assertEquals(Station.URL + "audio/stream.mp3", media.getUrl());
        assertEquals(1, media.getState());
        assertEquals("Playing", text(a.findViewById(R.id.player_status)));
        a.findViewById(R.id.player_button).performClick();
        // One second of looper time lets the click's effect reach the player bar.
        play(1);
        assertFalse(a.getAudioServiceController().isRadioPlaying());
        assertEquals("Stopped", text(a.findViewById(R.id.player_status)));
        assertEquals("Play", text(a.findViewById(R.id.player_button)));
        a.findViewById(R.id.player_button).performClick();
        play(1);
        assertTrue(a.getAudioServiceController().isRadioPlaying());
        assertEquals("Pause", text(a.findViewById(R.id.player_button)));
    }

    @Test
    public void currentPlayingShowsBreakingNewsWhileItPlaysThenMasterAndOpensIt() throws Exception {
        start();
        VerticalViewCurrentPlayingCell cell = find(VerticalViewCurrentPlayingCell.class).get(0);
        // While the media context is 4, the current playing cell must show the breaking news
        // title.
        Station.waitFor("no breaking news", () -> a.getAudioServiceController().getMediaServiceFacade().getContext() == 4);
        assertEquals("Breaking news", cell.getDisplayableItem().playDisplayableGetTitle());
        // Four seconds of looper time on, the cell is expected to show the master's title instead.
        play(4);
        assertEquals("The Morning Show", cell.getDisplayableItem().playDisplayableGetTitle());
        cell.performClick();
        assertOpened(WebContentActivity.class, "content_url", "show.html");
    }

    @Test
    public void carouselShowsImageTitleCounterAndPausesRadioBeforeOpening() throws Exception {
        start();
        untilStream();
        List<VerticalViewCarouselCell> cells = find(VerticalViewCarouselCell.class);
        String[] counters = new String[cells.size()];
        for (int i = 0; i < counters.length; i++) {
            counters[i] = text(cells.get(i).getCounterView());
        }
        // Each carousel cell shows its position out of the three items.
        assertArrayEquals(new String[] {"1 / 3", "2 / 3", "3 / 3"}, counters);
        assertEquals("Studio video", text(cells.get(2).getTitleView()));
        Station.waitFor("no carousel image", () -> cells.get(2).getImageView().getDrawable() instanceof BitmapDrawable);
        // The width is taken from the served image once it has been loaded into a BitmapDrawable.
        assertEquals(64, ((BitmapDrawable) cells.get(2).getImageView().getDrawable()).getBitmap().getWidth());
        cells.get(0).performClick();
        assertOpened(WebContentActivity.class, "content_url", "traffic.html");
        // The first item opens a page and leaves the radio playing; the third opens a video,
        // pauses the radio and marks that it did.
        assertTrue(a.getAudioServiceController().isRadioPlaying());
        cells.get(2).performClick();
        assertFalse(a.getAudioServiceController().isRadioPlaying());
        assertTrue(((CarouselBlockData) cells.get(2).getData().getData()).isRadioWasPaused());
        assertOpened(VideoActivity.class, VideoActivity.URI_PARAMETER, "video/sample.mp4");
    }

    @Test
    public void radioPausedByACarouselItemPlaysAgainWhenTheMainScreenComesBack() throws Exception {
        start();
        untilStream();
        find(VerticalViewCarouselCell.class).get(2).performClick();
        assertFalse(a.getAudioServiceController().isRadioPlaying());
        // Pausing and resuming the screen is how the return to the main screen is simulated; the
        // radio the carousel paused must play again.
        screen.pause().resume();
        untilStream();
        // A radio paused by the user, not by a carousel item, must stay paused across the same
        // resume.
        a.getAudioServiceController().pauseRadio();
        screen.pause().resume();
        play(2);
        assertFalse(a.getAudioServiceController().isRadioPlaying());
    }

    @Test
    public void webViewOpensPageAndStationDirectSwitchesToThePodcastApp() throws Exception {
        start();
        List<VerticalViewWebViewCell> cells = find(VerticalViewWebViewCell.class);
        cells.get(0).performClick();
        assertOpened(WebContentActivity.class, "content_url", "show.html");
        cells.get(1).performClick();
        MediaServiceFacade media = a.getAudioServiceController().getMediaServiceFacade();
        // The second web view cell switches the app in place: the title changes and the media
        // plays in context 9 with state 1.
        Station.waitFor("podcast app not playing", () -> "TuneKast Podcasts".equals(text(a.findViewById(R.id.screen_title)))
                && media.getContext() == 9 && media.getState() == 1);
        assertEquals("Episode 1", text(a.findViewById(R.id.player_title)));
        assertEquals("Episode 1", find(VerticalViewCurrentPlayingCell.class).get(0).getDisplayableItem().playDisplayableGetTitle());
        // No new activity may have been started for the switch.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void playerBarStopsAndStartsThePodcastAppAndFollowsItsMessages() throws Exception {
        start();
        find(VerticalViewWebViewCell.class).get(1).performClick();
        MediaServiceFacade media = a.getAudioServiceController().getMediaServiceFacade();
        View button = a.findViewById(R.id.player_button);
        View status = a.findViewById(R.id.player_status);
        Station.waitFor("podcast app not playing", () -> media.getContext() == 9 && text(status).equals("Playing"));
        button.performClick();
        Station.waitFor("bar not stopped", () -> text(status).equals("Stopped"));
        assertEquals(0, media.getState());
        assertEquals("Play", text(button));
        button.performClick();
        Station.waitFor("bar not playing", () -> text(status).equals("Playing"));
        assertTrue(media.getContext() == 9 && media.getState() == 1);
        assertEquals("Pause", text(button));
    }

    @Test
    public void moreCellsOpenTheirScreensAndLoginComesFirstWithoutToken() throws Exception {
        start();
        List<VerticalViewMoreCell> cells = find(VerticalViewMoreCell.class);
        // Each row holds the expected screen class, the extra that carries the URL and the file
        // relative to Station.URL.
        Object[][] expected = {{WebContentActivity.class, "content_url", "weather.html"},
                {WebContentActivity.class, "content_url", "traffic.html"},
                {SongInfoActivity.class, "nxt_scrn_url", "song_info.json"}};
        for (int i = 0; i < expected.length; i++) {
            cells.get(i).performClick();
            assertOpened((Class<?>) expected[i][0], (String) expected[i][1], (String) expected[i][2]);
        }
        cells.get(3).performClick();
        Station.idle(100);
        // Settings is checked by class name only.
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        cells.get(4).performClick();
        // Without a stored token the fifth cell first starts the login page for a result with
        // request code 1499.
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1499, login.requestCode);
        assertEquals(Station.URL + "login.html", login.intent.getStringExtra("content_url"));
        // Discards the next started intent so the one checked after the login result is the
        // members page.
        shadowOf(a).getNextStartedActivity();
        WebContentActivity page = Robolectric.buildActivity(WebContentActivity.class, login.intent).setup().get();
        ((ViewGroup) page.findViewById(R.id.web_content_actions)).getChildAt(0).performClick();
        shadowOf(a).receiveResult(login.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertOpened(WebContentActivity.class, "content_url", "members.html");
        // After login the other cells still open their pages directly.
        cells.get(0).performClick();
        assertOpened(WebContentActivity.class, "content_url", "weather.html");
    }

    @Test
    public void loginIsSkippedWhenTokenStored() throws Exception {
        // commit writes synchronously, so the token is stored before the main screen starts.
        PreferenceManager.getDefaultSharedPreferences(Station.inject(android.app.Application.class)).edit()
                .putString("stored_login_token_member", "{\"token\":\"t1\"}").commit();
        start();
        find(VerticalViewMoreCell.class).get(4).performClick();
        assertOpened(WebContentActivity.class, "content_url", "members.html");
    }

    @Test
    public void textRssShowsItemsAndOpensPageOrYoutubeVideo() throws Exception {
        start();
        List<VerticalViewTextRssCell> cells = find(VerticalViewTextRssCell.class);
        assertEquals("New morning lineup", text(cells.get(0).findViewById(R.id.vertical_view_rss_content)));
        assertEquals("Mon, 01 Jul 2024 08:00:00 GMT", text(cells.get(0).findViewById(R.id.vertical_view_rss_pubdate)));
        cells.get(0).performClick();
        assertOpened(WebContentActivity.class, "content_url", "show.html");
        // The third RSS item holds a video and opens the video screen instead of a page.
        cells.get(2).performClick();
        assertOpened(VideoActivity.class, VideoActivity.URI_PARAMETER, "video/sample.mp4");
    }

    @Test
    public void currentPlayingIsNotBoundAgainForAnEqualItem() throws Exception {
        start();
        play(4);
        VerticalViewCurrentPlayingCell cell = find(VerticalViewCurrentPlayingCell.class).get(0);
        Object shown = cell.getDisplayableItem();
        // The manager's last loaded master is kept to detect when a new one has been loaded.
        CurrentMaster master = a.getCurrentPlayingManager().getLastLoaded();
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(MediaPlayerService.METADATA_RECEIVED));
        // A metadata broadcast makes the manager load the master again; the wait ends once a new
        // object has arrived.
        Station.waitFor("current master not loaded again", () -> a.getCurrentPlayingManager().getLastLoaded() != master);
        Station.idle(200);
        // The cell must still hold the very same item, so an equal master does not bind the cell
        // again.
        assertSame(shown, cell.getDisplayableItem());
    }

    private void start() throws Exception {
        Station.start();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        a = screen.get();
        // Waits for three RSS lines and a view of each kind in KINDS among all VerticalItemView
        // cells.
        Station.waitFor("not all five cell kinds and RSS lines shown", () -> find(VerticalViewTextRssCell.class).size() == 3
                && find(VerticalItemView.class).stream().map(Object::getClass).collect(Collectors.toSet()).containsAll(KINDS));
    }

    /** Lets the media play for the given seconds (the clock of the main looper moves on). */
    private static void play(int seconds) throws InterruptedException {
        // Each second gives other work 200 ms through Station.idle and then moves the main looper
        // clock on by one second.
        for (int i = 0; i < seconds; i++) {
            Station.idle(200);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /** Plays on until the stream itself plays (after the breaking news and the pre-roll). */
    private void untilStream() throws InterruptedException {
        AudioServiceController audio = a.getAudioServiceController();
        MediaServiceFacade media = audio.getMediaServiceFacade();
        // At most ten seconds of looper time, ending early once context 0 plays in state 1.
        for (int i = 0; i < 10 && !(media.getContext() == 0 && media.getState() == 1); i++) {
            play(1);
        }
        // The check still runs if the loop gave up, so a stream that never started fails here.
        assertTrue(audio.isRadioPlaying());
    }

    private void assertOpened(Class<?> screen, String extra, String file) throws InterruptedException {
        Station.idle(100);
        // Takes the next intent from the activity's queue, so each call checks a new start.
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        assertEquals(Station.URL + file, opened.getStringExtra(extra));
    }

    /**
     * The search is depth-first, so list indexes follow the order of the cells in the layout.
     */
    private <T> List<T> find(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(a.findViewById(R.id.main_list), type, found);
        return found;
    }

    private static <T> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // A matching ViewGroup is searched further, so nested matches are found too.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
