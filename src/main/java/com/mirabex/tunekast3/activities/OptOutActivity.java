/*
 * Shows the policy page from "content_url" through the inherited web screen and adds up to two
 * action buttons. Unless "using_external_policy_system" is true, one button stores preference
 * "opt_out" = 1 and confirms it. When both "external_url" and "external_name" are non-empty, a
 * second button named by the latter loads that URL into the same web view.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.mirabex.tunekast3.R;

/** Shows the policy page of extra "content_url"; for the internal system it records the opt-out ("opt_out" = 1). */
public class OptOutActivity extends WebContentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra counts as false, so by default the internal opt-out button is shown.
        if (!getIntent().getBooleanExtra("using_external_policy_system", false)) {
            addAction(getString(R.string.act_opt_out_button), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    preferences.edit().putInt("opt_out", 1).apply();
                    showMessage(getString(R.string.act_opt_out_done));
                }
            });
        }
        final String externalUrl = getIntent().getStringExtra("external_url");
        String externalName = getIntent().getStringExtra("external_name");
        // Both extras must be non-empty; either one alone adds no button.
        if (!TextUtils.isEmpty(externalUrl) && !TextUtils.isEmpty(externalName)) {
            addAction(externalName, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.loadUrl(externalUrl);
                }
            });
        }
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.act_opt_out_title);
    }
}
