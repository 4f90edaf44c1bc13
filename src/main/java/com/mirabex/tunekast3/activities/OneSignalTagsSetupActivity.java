/*
 * Lists the station's notification topics as checkboxes, read from the profile's JSON array
 * "onesignal_tags". Each box starts from and writes a boolean preference named "onesignal_tag_"
 * plus the topic, so choices last across visits. The inherited web view is hidden; a missing
 * profile or an empty list only shows a message.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;

import org.json.JSONArray;

/** Lets the user pick the station's notification topics (profile array "onesignal_tags"), kept in preferences. */
public class OneSignalTagsSetupActivity extends WebContentActivity {
    public static final String TAG_KEY_PREFIX = "onesignal_tag_";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView.setVisibility(View.GONE);
        StationProfile profile = dataManager.getStationProfile();
        // No profile, no key, or a value that is not an array all give null here and end in the
        // "none" message.
        JSONArray tags = profile == null ? null : profile.getJson().optJSONArray("onesignal_tags");
        if (tags == null || tags.length() == 0) {
            showMessage(getString(R.string.act_notifications_none));
            return;
        }
        for (int i = 0; i < tags.length(); i++) {
            // For example, tags ["news","sports"] give keys "onesignal_tag_news" and
            // "onesignal_tag_sports". Duplicate tags produce two boxes sharing one key.
            final String key = TAG_KEY_PREFIX + tags.optString(i);
            CheckBox box = new CheckBox(this);
            box.setText(tags.optString(i));
            // A topic never chosen before starts unchecked.
            box.setChecked(preferences.getBoolean(key, false));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // Each change is written at once with apply(), so no save step is needed when
                    // the screen closes.
                    preferences.edit().putBoolean(key, checked).apply();
                }
            });
            actionsLayout.addView(box);
        }
        actionsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.act_notifications_title);
    }
}
