package com.mirabex.tunekast3.activities;

/** Shows the measurement opt-out page of extra "content_url" under the title of extra "content_title". */
public class NielsenSetupActivity extends WebContentActivity {
}
