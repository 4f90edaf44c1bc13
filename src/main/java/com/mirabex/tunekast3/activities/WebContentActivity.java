/*
 * Web screen that the other screens extend. onCreate inflates a header, a web view, a message line
 * and an action row, sets the title from getScreenTitle, and loads getContentUrl, both of which
 * subclasses may override. An intent extra "login_token" adds a log-in button whose handler saves
 * a random token, records its key in a string-set index, and finishes with RESULT_OK and a copy of
 * the incoming intent. The action row stays hidden until addAction adds a button.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Shows the page of extra "content_url"; opened with "login_token" (the login type) it also offers a log-in action. */
public class WebContentActivity extends BaseActivity {
    /**
     * Prefix of each per-type token key, and also the exact key of the set that indexes those
     * keys.
     */
    public static final String LOGIN_TOKENS_KEY = "stored_login_token_";

    protected WebView webView;
    protected TextView messageView;
    protected LinearLayout actionsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_content_activity);
        webView = findViewById(R.id.web_content_view);
        messageView = findViewById(R.id.web_content_message);
        actionsLayout = findViewById(R.id.web_content_actions);
        findViewById(R.id.screen_header).setBackgroundColor(uiManager.getThemeColor());
        TextView title = findViewById(R.id.screen_title);
        title.setTypeface(uiManager.getCustomFont(0).getTypeface());
        title.setText(getScreenTitle());
        findViewById(R.id.screen_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // With a WebViewClient set, links the page follows load inside this view instead of being
        // handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        String url = getContentUrl();
        // With no URL the view stays blank; subclasses such as the delete-account screen rely on
        // this.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        final String loginType = getIntent().getStringExtra("login_token");
        if (!TextUtils.isEmpty(loginType)) {
            addAction(getString(R.string.act_log_in), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logIn(loginType);
                }
            });
        }
    }

    protected String getContentUrl() {
        return getIntent().getStringExtra("content_url");
    }

    protected String getScreenTitle() {
        // The first non-empty extra in this order wins; for example, an intent with only
        // "nxt_scrn_title" and "line2" shows the former. With none of them the title is empty.
        for (String key : new String[]{"content_title", "login_title", "nxt_scrn_title", "next_screen_title", "line2", "line3"}) {
            String value = getIntent().getStringExtra(key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    protected Button addAction(CharSequence text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        actionsLayout.addView(button);
        // Called for every button; making the row visible here keeps it hidden on screens that
        // never add an action.
        actionsLayout.setVisibility(View.VISIBLE);
        return button;
    }

    protected void showMessage(CharSequence text) {
        messageView.setText(text);
        messageView.setVisibility(View.VISIBLE);
    }

    /** Stores {"token": ...} under "stored_login_token_<type>", lists that key, and returns the request to the caller. */
    private void logIn(String loginType) {
        // For example, type "member" stores the token under "stored_login_token_member" and adds
        // that key to the set kept under "stored_login_token_".
        String key = LOGIN_TOKENS_KEY + loginType;
        String token = new JSONObject(Collections.singletonMap("token", UUID.randomUUID().toString())).toString();
        // The set returned by getStringSet must not be changed in place, so a copy is edited and
        // written back.
        Set<String> keys = new HashSet<>(preferences.getStringSet(LOGIN_TOKENS_KEY, new HashSet<String>()));
        keys.add(key);
        // One editor writes both the token and the index together, so the index never lists a key
        // whose token was left unwritten.
        preferences.edit().putString(key, token).putStringSet(LOGIN_TOKENS_KEY, keys).apply();
        // The result carries every extra of the intent that opened this screen, "login_token"
        // included, which is what the caller's onActivityResult forwards.
        setResult(RESULT_OK, new Intent(getIntent()));
        finish();
    }
}
