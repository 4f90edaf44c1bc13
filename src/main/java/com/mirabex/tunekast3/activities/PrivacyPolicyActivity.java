/*
 * Shows the page named by the extra "SHARED_LICENCE_URL" instead of "content_url", under the
 * privacy title string.
 */
package com.mirabex.tunekast3.activities;

import com.mirabex.tunekast3.R;

/** Shows the policy page of extra "SHARED_LICENCE_URL". */
public class PrivacyPolicyActivity extends WebContentActivity {

    @Override
    protected String getContentUrl() {
        return getIntent().getStringExtra("SHARED_LICENCE_URL");
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.act_privacy_title);
    }
}
