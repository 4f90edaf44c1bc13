/*
 * Launcher screen. onCreate sets up the player bar and two local receivers, then either reuses the
 * held station profile (when restoring state with a live audio controller) or loads it from config
 * "stationProfileUrl". Applying a profile disposes any running controller, configures it again and
 * prepares it, redraws the header, player bar and block list, and starts the radio on auto-start.
 * A failed load falls back to the stored profile, or shows an error when there is none. The
 * receivers turn item clicks and menu clicks into playback or new screens.
 */
package com.mirabex.tunekast3.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.inject.Inject;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.verticalui.BlockFactory;
import com.mirabex.tunekast3.verticalui.CurrentPlayingManager;
import com.mirabex.tunekast3.verticalui.VereticalUiBlockData;
import com.mirabex.tunekast3.verticalui.WebViewBlockData;

import java.net.SocketTimeoutException;

/** Launcher: loads the station profile, sets up the audio controller, and shows the list and the player bar. */
public class MainActivity extends BaseActivity {
    public static final String ACTION_ITEM_CLICKED = "com.mirabex.KGFWAM.sliderOrCurrentMasterItemClicked";
    public static final String ACTION_MENU_CLICKED = "com.mirabex.KGFWAM.menuItemClicked";
    public static final String EXTRA_MENU_NAME = "com.mirabex.KGFWAM.menuItemExtras";
    /**
     * Request code matched in onActivityResult; a successful result with it is sent again as a
     * menu click.
     */
    public static final int REQUEST_LOGIN = 1499;

    @Inject
    private AudioServiceController audioServiceController;
    @Inject
    private ObjectManagerHelper objectManagerHelper;
    @Inject
    private StorageDAO storageDAO;
    @Inject
    private Config config;
    private CurrentPlayingManager currentPlayingManager;
    private boolean currentPlayingStarted;
    private NewRadioPlayer radioPlayer;
    private RecyclerView listView;
    private BlockFactory factory;
    private TextView messageView;
    private StationProfile stationProfile;

    /**
     * Kept as fields so that onDestroy unregisters the same instances that onCreate registered.
     */
    private final BroadcastReceiver itemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            openItem(intent);
        }
    };

    private final BroadcastReceiver menuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            openMenu(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection happens inside super.onCreate, so uiManager, dataManager and config are usable
        // from here on.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        listView = findViewById(R.id.main_list);
        messageView = findViewById(R.id.main_message);
        currentPlayingManager = new CurrentPlayingManager(this);
        radioPlayer = new NewRadioPlayer(this, findViewById(R.id.player_bar));
        uiManager.registerPlayer(NewRadioPlayer.PLAYER_ID, radioPlayer);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.registerReceiver(itemReceiver, new IntentFilter(ACTION_ITEM_CLICKED));
        lbm.registerReceiver(menuReceiver, new IntentFilter(ACTION_MENU_CLICKED));

        StationProfile stored = dataManager.getStationProfile();
        // The loaded profile is reused only on recreation from saved state and only while the
        // controller has a context and is not closed; a first start, or a dead controller, always
        // fetches again.
        if (savedInstanceState != null && stored != null && isControllerRunning()) {
            showStationProfile(stored);
            return;
        }
        dataManager.loadStationProfile(config.getProperty("stationProfileUrl"), new DataCallback<StationProfile>() {
            @Override
            public void onReady(StationProfile profile) {
                // The answer can arrive after the screen was destroyed or is finishing; then the
                // views are left alone.
                if (!isClosed()) {
                    applyStationProfile(profile);
                }
            }

            @Override
            public void onError(Exception e) {
                loadFailed();
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                loadFailed();
            }
        });
    }

    /**
     * The stored profile is whatever the last successful load saved, so an offline start still
     * shows the station it had before.
     */
    private void loadFailed() {
        if (isClosed()) {
            return;
        }
        StationProfile stored = dataManager.getStationProfile();
        if (stored != null) {
            applyStationProfile(stored);
        } else {
            messageView.setText(R.string.act_load_error);
        }
    }

    private boolean isControllerRunning() {
        // The controller counts as running only when it has an app context and is not closed.
        return audioServiceController.getAppContext() != null && !audioServiceController.isClosed();
    }

    /** (Re)configures the audio controller for the profile, rebuilds the screen and starts the radio when the profile says so. */
    public void applyStationProfile(StationProfile profile) {
        // Disposing first means a reload does not leave the earlier controller set-up running
        // beside the new one.
        if (isControllerRunning()) {
            audioServiceController.dispose();
        }
        // The helper is configured before the Builder prepares it, and both happen before
        // showStationProfile so the player bar binds to the new set-up.
        objectManagerHelper.configure(createInitializer(profile));
        ObjectManagerHelper.Builder.create(this, objectManagerHelper, 3).setStorageDAO(storageDAO).prepareAll();
        showStationProfile(profile);
        if (profile.isAutoStart()) {
            audioServiceController.playRadio();
        }
    }

    private AudioServiceController.ControllerInitializer createInitializer(StationProfile p) {
        // For station type 3 the slider master is passed where other types pass the stream URLs;
        // the other arguments are the same in both branches. For example, a type 1 profile sends
        // getStreamUrls().
        if (p.getStationType() == 3) {
            return new AudioServiceController.ControllerInitializer(3, p.getSliderMaster(), p.getPrerollAudioUrl(),
                    p.getBreakingNewsUrl(), p.getStreamAlertUrl(), p.isAutoStart(), 0, null, null, null,
                    p.isPodcastPreRoll(), p.getPodcastPreRollTimeout(), p.getTrackerUrl());
        }
        return new AudioServiceController.ControllerInitializer(p.getStationType(), p.getStreamUrls(),
                p.getPrerollAudioUrl(), p.getBreakingNewsUrl(), p.getStreamAlertUrl(), p.isAutoStart(), 0, null, null,
                null, p.isPodcastPreRoll(), p.getPodcastPreRollTimeout(), p.getTrackerUrl());
    }

    /**
     * Can run more than once per screen, such as a restore followed by a reload, so it resets
     * state instead of adding to it.
     */
    private void showStationProfile(StationProfile profile) {
        stationProfile = profile;
        messageView.setVisibility(View.GONE);
        findViewById(R.id.screen_header).setBackgroundColor(uiManager.getThemeColor());
        TextView title = findViewById(R.id.screen_title);
        title.setTypeface(uiManager.getCustomFont(0).getTypeface());
        title.setText(profile.getStationName());
        radioPlayer.setStationProfile(profile);
        // currentPlayingStarted records whether start ran, so stop is called only on a started
        // manager and only one manager session runs at a time.
        if (currentPlayingStarted) {
            currentPlayingManager.stop();
        }
        currentPlayingManager.start(profile);
        currentPlayingStarted = true;
        // A new factory and adapter are built on every call; resumePausedAudio reads the blocks of
        // the latest adapter.
        factory = new BlockFactory(this);
        listView.setLayoutManager(factory.getLayoutManager());
        listView.setAdapter(factory.createAdapter(profile.getPageItems()));
    }

    private void openItem(Intent intent) {
        String type = intent.getStringExtra("action_type");
        String url = intent.getStringExtra("action_url");
        // An item without "action_url" does nothing, whatever its type.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Routing by "action_type": "video_episode" opens the video player, which finishes when
        // playback ends; "audio" plays the URL as an episode at once; any other type, null
        // included, opens the URL as a web page with all extras of the click copied.
        if ("video_episode".equals(type)) {
            Intent video = new Intent(this, VideoActivity.class);
            video.putExtra(VideoActivity.URI_PARAMETER, url);
            video.putExtra(VideoActivity.FINISH_ON_COMPLETION_PARAMETER, true);
            startActivity(video);
        } else if ("audio".equals(type)) {
            audioServiceController.changeEpisodeUrl(null, url, null, 1);
            audioServiceController.playEpisode(true);
        } else {
            Intent page = new Intent(this, WebContentActivity.class);
            page.putExtras(intent);
            page.putExtra("content_url", url);
            startActivity(page);
        }
    }

    private void openMenu(Intent intent) {
        String name = intent.getStringExtra(EXTRA_MENU_NAME);
        Intent screen = new Intent();
        screen.putExtras(intent);
        // Song info and settings open with every extra of the click. Any other menu name needs
        // "nxt_scrn_url", or nothing opens.
        if (MenuActions.SONG_INFO_NAME.equals(name)) {
            screen.setClass(this, SongInfoActivity.class);
        } else if (MenuActions.SETTINGS_NAME.equals(name)) {
            screen.setClass(this, SettingsActivity.class);
        } else {
            String url = intent.getStringExtra("nxt_scrn_url");
            if (TextUtils.isEmpty(url)) {
                return;
            }
            screen.setClass(this, WebContentActivity.class);
            screen.putExtra("content_url", url);
            // A log-in result comes back as a copy of the web screen's own intent, "login_token"
            // included (see onActivityResult). Removing these extras keeps the opened page from
            // offering log-in again, and the page title falls through to "nxt_scrn_title" or later
            // keys.
            screen.removeExtra("login_token");
            screen.removeExtra("login_title");
        }
        startActivity(screen);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result, or one without data, is ignored.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null) {
            // The copy keeps every extra but drops the component and takes the menu action, so
            // menuReceiver sends it through openMenu like an ordinary menu click.
            Intent message = new Intent(data);
            message.setComponent(null);
            message.setAction(ACTION_MENU_CLICKED);
            LocalBroadcastManager.getInstance(this).sendBroadcast(message);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing is resumed until a profile has configured the controller.
        if (isControllerRunning()) {
            audioServiceController.updateViewAfterResume();
            resumePausedAudio();
        }
    }

    /** Plays again the radio or episode that a web-view or carousel cell paused when its item opened. */
    private void resumePausedAudio() {
        if (factory == null) {
            return;
        }
        // Only web-view blocks carry the paused flags; other block types are skipped.
        for (VereticalUiBlockData block : factory.getAdapter().getBlocks()) {
            if (block instanceof WebViewBlockData) {
                WebViewBlockData data = (WebViewBlockData) block;
                // Radio comes first: a block with both flags set resumes only the radio. Either
                // way both flags are cleared, so each pause is resumed once.
                if (data.isRadioWasPaused()) {
                    audioServiceController.playRadio();
                } else if (data.isEpisodeWasPaused()) {
                    audioServiceController.playEpisode(false);
                }
                data.setRadioWasPaused(false);
                data.setEpisodeWasPaused(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(itemReceiver);
        lbm.unregisterReceiver(menuReceiver);
        uiManager.unregisterPlayer(NewRadioPlayer.PLAYER_ID, radioPlayer);
        if (currentPlayingStarted) {
            currentPlayingManager.stop();
        }
        // The controller is disposed only when the screen is really finishing. A destroy for a
        // configuration change keeps it alive, which is what lets onCreate reuse the profile on
        // restore.
        if (isFinishing() && isControllerRunning()) {
            audioServiceController.dispose();
        }
        super.onDestroy();
    }

    public AudioServiceController getAudioServiceController() {
        return audioServiceController;
    }

    public CurrentPlayingManager getCurrentPlayingManager() {
        return currentPlayingManager;
    }

    public StationProfile getStationProfile() {
        // Before any profile is shown this falls back to DataManager's cached or stored profile,
        // which may also be null.
        return stationProfile != null ? stationProfile : dataManager.getStationProfile();
    }

    public HandlerWrapper getHandlerWrapper() {
        return handlerWrapper;
    }
}
