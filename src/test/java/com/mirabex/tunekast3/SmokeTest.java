package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.SettingsActivity;
import com.mirabex.tunekast3.activities.SongInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {

    @Before
    public void setUp() throws Exception {
        Station.start();
    }

    @Test
    public void settingsShowsHeader() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Settings", ((TextView) a.findViewById(R.id.header_title_textview)).getText().toString());
    }

    @Test
    public void songInfoLoads() throws Exception {
        Intent i = new Intent().putExtra("nxt_scrn_url", "http://127.0.0.1:8089/song_info.json").putExtra("nxt_scrn_title", "Song");
        SongInfoActivity a = Robolectric.buildActivity(SongInfoActivity.class, i).setup().get();
        for (int n = 0; n < 40; n++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        System.out.println(((TextView) a.findViewById(R.id.header_title_textview)).getText());
        System.out.println(((TextView) a.findViewById(R.id.song_textview)).getText());
    }
}
