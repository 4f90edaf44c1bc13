/*
 * start records the station's current-master url, registers a local broadcast receiver once, and
 * loads the current master over HTTP. Each later broadcast either sets or clears a breaking-news
 * item or loads the master again. Every change calls changed, which asks the adapter set through
 * setAdapter to rebind the current-master lines, and those lines read getLastLoaded, so breaking
 * news hides the loaded master until its finish broadcast. After stop, changes no longer reach the
 * adapter; a later start registers the receiver again.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.axhive.logging.LogFactory;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.SocketTimeoutException;

import roboguice.RoboGuice;

/**
 * Keeps what the current-playing block shows: the station's current master, loaded again on every metadata
 * broadcast, or the breaking news while it plays.
 */
public class CurrentPlayingManager {

    private final MainActivity activity;
    /**
     * Current-master url of the active station; when it is empty, load requests nothing.
     */
    private String url;
    private CurrentMaster loaded;
    private CurrentMaster breakingNews;
    private MainScreenRecyclerAdapter adapter;
    /**
     * Keeps the receiver from being registered twice or unregistered when it was never registered.
     */
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without this extra get -1 and fall through to the else branch, which reloads
            // the master.
            int type = intent.getIntExtra("CurrentMasterIntentType", -1);
            if (type == CurrentMasterFactory.INTENT_BREAKING_NEWS) {
                // toMaster gives null for a null item or a JSON failure, which has the same effect
                // as a finish broadcast.
                breakingNews = toMaster(CurrentMasterFactory.fromBreakingNews(intent.getStringExtra("BREAING_NEWS_DATA")));
                changed();
            } else if (type == CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH) {
                breakingNews = null;
                changed();
            } else {
                load();
            }
        }
    };

    public CurrentPlayingManager(MainActivity activity) {
        this.activity = activity;
    }

    public void start(StationProfile profile) {
        // loaded is reset only when the url changes, so restarting on the same station keeps
        // showing the last master while it reloads.
        if (!TextUtils.equals(url, profile.getCurrentMasterUrl())) {
            url = profile.getCurrentMasterUrl();
            loaded = null;
        }
        if (!started) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver,
                    new IntentFilter(MediaPlayerService.METADATA_RECEIVED));
            started = true;
        }
        load();
    }

    public void stop() {
        if (started) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
            started = false;
        }
    }

    /** The item shown now: the breaking news while it plays, else the last loaded current master. */
    public CurrentMaster getLastLoaded() {
        return breakingNews != null ? breakingNews : loaded;
    }

    /** The list whose current-playing lines are updated on changes. */
    public void setAdapter(MainScreenRecyclerAdapter adapter) {
        this.adapter = adapter;
    }

    private static CurrentMaster toMaster(CurrentMasterFactory.CurrentPlayingDisplayableItem item) {
        if (item == null) {
            return null;
        }
        try {
            // Wraps the breaking-news item as the single entry of an "items" array, so it is shown
            // through the same CurrentMaster type as a loaded master.
            JSONObject json = new JSONObject().put("action_type", item.playDisplayableGetCellAtmType())
                    .put("action_url", item.playDisplayableGetCellAtmUrl())
                    .put("title", item.playDisplayableGetTitle())
                    .put("description", item.playDisplayableGetDescription())
                    .put("img_url", item.playDisplayableGetCellImageUrl())
                    .put("img_md5", item.playDisplayableGetCellImageMd5());
            return new CurrentMaster(new JSONObject().put("items", new JSONArray().put(json)));
        } catch (JSONException e) {
            return null;
        }
    }

    private void load() {
        // With no url nothing is requested, and loaded keeps its value.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        RoboGuice.getInjector(activity).getInstance(MirabexHttpUtils.class).getCurrentMaster(url,
                activity.getHandlerWrapper(), new DataCallback<CurrentMaster>() {
                    @Override
                    public void onReady(CurrentMaster master) {
                        // loaded is replaced even while breaking news plays; it is shown once the
                        // news ends.
                        loaded = master;
                        changed();
                    }

                    @Override
                    public void onError(Exception e) {
                        // On failure the previously loaded master stays shown.
                        LogFactory.get().e(CurrentPlayingManager.class, "current master not loaded", e);
                    }

                    @Override
                    public void onTimeout(SocketTimeoutException e) {
                        onError(e);
                    }
                });
    }

    /** Fills the current-playing lines again (also when the podcast app changes its slider item). */
    public void changed() {
        // Nothing is rebound before start, after stop, or before an adapter has been set.
        if (started && adapter != null) {
            adapter.updateLines(BlockFactory.LineTypes.TYPE_CURRENT_MASTER);
        }
    }
}
