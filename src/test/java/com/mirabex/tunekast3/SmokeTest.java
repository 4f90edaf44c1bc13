package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.mirabex.tunekast3.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {

    @Test
    public void settingsShowsHeader() throws Exception {
        Station.loadProfile("station.json");
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(a.getString(R.string.settings_screen_title), text(a, R.id.header_title_textview));
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
