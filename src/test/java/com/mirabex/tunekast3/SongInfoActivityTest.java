package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SongInfoActivity;
import com.mirabex.tunekast3.activities.VideoActivity;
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

@RunWith(RobolectricTestRunner.class)
public class SongInfoActivityTest {
    private ActivityController<SongInfoActivity> ctl;

    private SongInfoActivity open(String url) throws Exception {
        Station.loadProfile("station.json");
        ctl = Robolectric.buildActivity(SongInfoActivity.class,
                new Intent().putExtra("nxt_scrn_url", url).putExtra("nxt_scrn_title", "Song")).setup();
        Station.idle(1500);
        return ctl.get();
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
        assertEquals(View.GONE, v(a, R.id.indicator_image_view).getVisibility());
        assertEquals("Blue Morning", text(a, R.id.header_title_textview));
        assertEquals("The Harbor Band", text(a, R.id.artist_textview));
        int theme = Station.inject(UiManager.class).getThemeColor();
        assertEquals(theme, ((TextView) v(a, R.id.album_songs_title_textview)).getCurrentTextColor());
        ViewGroup songs = (ViewGroup) v(a, R.id.song_info_layout);
        assertEquals("1. Blue Morning", ((TextView) songs.getChildAt(7)).getText().toString());
        assertEquals("3. Late Train", ((TextView) songs.getChildAt(9)).getText().toString());
        ImageView cover = (ImageView) v(a, R.id.song_info_imageview);
        assertNotNull(cover.getDrawable());
        assertEquals(a.getResources().getDisplayMetrics().widthPixels, cover.getLayoutParams().width);
        for (int id : new int[] {R.id.audiosample_button, R.id.videosample_button, R.id.buy_button}) {
            assertEquals(View.VISIBLE, v(a, id).getVisibility());
        }
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("screen: Song info")));
    }

    @Test
    public void buttonsShowOnlyForTheirUrl() throws Exception {
        SongInfoActivity a = open(Station.URL + "song_info_buy_only.json");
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
        try (ServerSocket silent = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            open("http://127.0.0.1:" + silent.getLocalPort() + "/song_info.json");
            Station.idle(15500);
        }
        assertEquals(a.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }
}
