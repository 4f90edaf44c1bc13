/*
 * Asks the station's server to delete the account. It hides the web page, shows a progress
 * message, and posts a form with the single field "delete_token" (taken from the intent extra) to
 * the profile's delete-account URL. When an answer arrives, a done or failed message replaces the
 * progress message. The request needs a station profile held or stored by DataManager.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/** Posts extra "delete_token" to the station's delete-account URL and shows whether the answer's result is "ok". */
public class DeleteAccountActivity extends WebContentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inherited web view may already be loading the intent's "content_url", so it is
        // hidden and only messages are shown.
        webView.setVisibility(View.GONE);
        showMessage(getString(R.string.act_delete_account_progress));
        List<Pair> values = new ArrayList<>();
        values.add(new Pair("delete_token", getIntent().getStringExtra("delete_token")));
        // The screen's own handlerWrapper is passed, with this activity as its ClosableEntity.
        mirabexHttpUtils.postForm(dataManager.getStationProfile().getDeleteAccountUrl(), values, handlerWrapper,
                new DataCallback<String>() {
                    @Override
                    public void onReady(String answer) {
                        boolean ok;
                        try {
                            // Only a JSON object whose "result" is exactly "ok" counts as success:
                            // {"result":"ok"} gives done, while {"result":"OK"}, a missing
                            // "result" (optString gives "") or text that is not JSON gives failed.
                            ok = "ok".equals(new JSONObject(answer).optString("result"));
                        } catch (JSONException e) {
                            ok = false;
                        }
                        showMessage(getString(ok ? R.string.act_delete_account_done : R.string.act_delete_account_failed));
                    }

                    @Override
                    public void onError(Exception e) {
                        showMessage(getString(R.string.act_delete_account_failed));
                    }

                    @Override
                    public void onTimeout(SocketTimeoutException e) {
                        showMessage(getString(R.string.act_delete_account_failed));
                    }
                });
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.act_delete_account_title);
    }
}
