/*
 * Builds a bottom-aligned panel with a title, a share button and a close button, and adds it to
 * the given RelativeLayout. UiManager creates it, calls open and keeps it registered under
 * PLAYER_SHARE. The close button and onActivityResult both go back through
 * uiManager.removeShareMenu, which drops that registration and calls close. menu is non-null
 * exactly while the panel is attached.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

/** Share menu laid over a RelativeLayout: shares the station name and sharing URL through a chooser. */
public class ShareController {
    public static final int REQUEST_SHARE = 8080;

    private final Activity activity;
    private final UiManager uiManager;
    private final RelativeLayout parent;
    private final String stationName;
    private final String sharingUrl;
    private View menu;

    public ShareController(Activity activity, UiManager uiManager, RelativeLayout parent, String stationName, String sharingUrl) {
        this.activity = activity;
        this.uiManager = uiManager;
        this.parent = parent;
        // Null name and URL become empty strings, so the title and the share text never contain
        // "null".
        this.stationName = stationName == null ? "" : stationName;
        this.sharingUrl = sharingUrl == null ? "" : sharingUrl;
    }

    void open() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xF0FFFFFF);
        // 16 dp converted to pixels; at a density of 2.0 this gives 32 px on every side.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(activity);
        title.setText(activity.getString(R.string.act_share_title, stationName));
        title.setTextColor(uiManager.getThemeColor());
        layout.addView(title);
        layout.addView(button(R.string.act_share_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        }));
        layout.addView(button(R.string.act_close_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiManager.removeShareMenu();
            }
        }));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        parent.addView(layout, params);
        menu = layout;
    }

    private Button button(int text, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    void share() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, stationName);
        // Trimming drops the joining space when either part is empty: a name "" and a URL "u" give
        // "u".
        send.putExtra(Intent.EXTRA_TEXT, (stationName + " " + sharingUrl).trim());
        activity.startActivityForResult(Intent.createChooser(send, activity.getString(R.string.act_share_chooser)), REQUEST_SHARE);
    }

    void close() {
        // A second call does nothing because menu is already null.
        if (menu != null) {
            parent.removeView(menu);
            menu = null;
        }
    }

    public boolean isOpen() {
        return menu != null;
    }

    /** The menu closes once the chooser it started returns. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SHARE) {
            uiManager.removeShareMenu();
        }
    }
}
