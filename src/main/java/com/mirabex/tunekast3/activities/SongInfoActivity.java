/*
 * Shows details for one song. It fetches a SongInfo from a URL, fills text views, cover art and a
 * numbered track list, and shows the audio-sample, video-sample and buy buttons only for the links
 * the data carries. Sample playback runs through the shared audio service controller. A broadcast
 * receiver for player UI updates sets the sample button's label and the audioSampleIsPlaying flag
 * that the button's click handler reads. The SongInfo is backed up through storageDAO in onSave
 * and reloaded in onRestore; when savedInstanceState is present, onCreate reads URL and title from
 * it instead of the intent. Key or touch input resets the auto-close timer that onResume starts.
 */
package com.mirabex.tunekast3.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.ui.ShareController;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;

import roboguice.inject.InjectView;

public class SongInfoActivity extends BaseAdActivity {
	/**
	 * Image cache bound under the name "current_master". It is activated in onResume and has its
	 * loads cancelled in onPause, and it loads the cover art at screen width.
	 */
	@Inject
	@Named("current_master")
	private AtlasCache oneImageAtlasCache;

	@InjectView(R.id.header_back_button_area)
	private ViewGroup backButtonArea;
	@InjectView(R.id.audiosample_button)
	private Button audiosampleButton;
	@InjectView(R.id.videosample_button)
	private Button videoSampleButton;
	@InjectView(R.id.buy_button)
	private Button buyButton;
	@InjectView(R.id.header_back_button)
	private ImageView headerBackButton;
	@InjectView(R.id.header_title_textview)
	private TextView headerTitleTextView;
	@InjectView(R.id.song_info_imageview)
	private ImageView songInfoImageView;
	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;
	@InjectView(R.id.song_title_textview)
	private TextView songTitleTextView;
	@InjectView(R.id.artist_title_textview)
	private TextView artistTitleTextView;
	@InjectView(R.id.album_title_textview)
	private TextView albumTitleTextView;
	@InjectView(R.id.album_songs_title_textview)
	private TextView albumSongsTitleTextView;
	@InjectView(R.id.song_textview)
	private TextView songTextView;
	@InjectView(R.id.artist_textview)
	private TextView artistTextView;
	@InjectView(R.id.album_textview)
	private TextView albumTextView;
	@InjectView(R.id.songinfo_empty_layout)
	private ViewGroup songinfoEmptyLayout;
	@InjectView(R.id.songinfo_main_layout)
	private ViewGroup mainLayout;
	@InjectView(R.id.songinfo_toolbar)
	private LinearLayout songInfoToolbar;
	@InjectView(R.id.song_info_layout)
	private LinearLayout songInfoLayout;
	@InjectView(R.id.ad_banner_container)
	private RelativeLayout adBannerContainer;

	/**
	 * Song currently shown. It is replaced by the fetched result in onReady and by stored data in
	 * onRestore, and the three click handlers read it at click time.
	 */
	@Inject
	private SongInfo songInfo;

	private ShareController shareController;
	/**
	 * Song info endpoint, taken from the "nxt_scrn_url" extra on a fresh start or from the
	 * restored SongInfo on recreation.
	 */
	private String url;

	/**
	 * Mirrors the last sample-button broadcast and decides whether a click on the audio sample
	 * button stops or starts playback.
	 */
	private boolean audioSampleIsPlaying = false;
	protected boolean radioWasPlaying = false;
	private BroadcastReceiver audioUiControllerReceiver;

	/**
	 * Banner slot built in onCreate; it is null before that, which getAdView checks for.
	 */
	private AdManager.AdBannerPlace adPlace;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation with no stored SongInfo there is nothing to rebuild, so the screen closes
		// before inflating its layout.
		if (savedInstanceState != null && storageDAO.hasEmptyRestore(SongInfo.class)) {
			finish();
			return;
		}

		setContentView(R.layout.songinfo_layout);
		audioSampleIsPlaying = false;

		if (!audioServiceController.isRadioStopped()) {
			radioWasPlaying = true;
		} else {
			radioWasPlaying = false;
		}

		// All buttons and the toolbar start hidden; initializeSongInfoUi reveals each one only
		// when its matching URL is non-empty.
		songInfoToolbar.setVisibility(View.GONE);
		videoSampleButton.setVisibility(View.GONE);
		audiosampleButton.setText(R.string.audio_sample_button);
		audiosampleButton.setVisibility(View.GONE);
		buyButton.setVisibility(View.GONE);

		String title;
		if (savedInstanceState == null) {
			url = getIntent().getStringExtra("nxt_scrn_url");
			title = getIntent().getStringExtra("nxt_scrn_title");
		} else {
			url = songInfo.getUrl();
			title = songInfo.getLine2();
		}
		headerTitleTextView.setText(title);
		headerTitleTextView.setTypeface(getUiManager().getCustomFont(0).getTypeface(), android.graphics.Typeface.NORMAL);

		RelativeLayout headerlayout = findViewById(R.id.header_layout);
		if (headerlayout != null) {
			// Scales the header to the top-bar height dimension; skipped when the layout has no
			// header view.
			uiCalculations.calculateAndSetup(R.dimen.p_new_top_bar_height, CalculationTypes.Height, headerlayout);
		}

		// The indicator stays up until the fetch succeeds, because only onReady hides it.
		showIndicator(indicatorImageView);

		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				finish();
			}
		});

		audiosampleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The flag is not changed here; the receiver updates it when the service
				// broadcasts the new state. An empty audio URL makes a start click do nothing.
				if (audioSampleIsPlaying) {
					audioServiceController.stopEpisode();
				} else {
					if (StringUtils.isNotEmpty(songInfo.getAudioUrl())) {
						audioServiceController.changeEpisodeUrl(null, songInfo.getAudioUrl(), null, 1);
						audioServiceController.playEpisode(true);
					}
				}
			}
				});

		videoSampleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Opens the in-app video screen with the sample URI and asks it to finish when
				// playback completes.
				if (StringUtils.isNotEmpty(songInfo.getVideoUrl())) {
					Intent intent = new Intent();
					intent.putExtra("uri", songInfo.getVideoUrl());
					intent.putExtra("finish_on_completion", true);
					intent.setClass(SongInfoActivity.this, VideoActivity.class);
					intent.setPackage(getPackageName());
					MirabexAppUtils.openActivity(SongInfoActivity.this, VideoActivity.class, intent);
				}
			}
				});

		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The buy link opens in the browser through the app utility; nothing happens when
				// it is empty.
				if (StringUtils.isNotEmpty(songInfo.getMercSongUrl())) {
					MirabexAppUtils.openBrowser(SongInfoActivity.this, songInfo.getMercSongUrl());
				}
			}
		});

		// Asynchronous fetch; the views are filled in its callback, not here.
		initializeSongInfo();
		expandTouchArea(backButtonArea, headerBackButton);

		// Creates the "song_info" banner place in the ad container and requests its banner.
		adPlace = adBannerRequestController.createPlace("song_info", "banner", this, adBannerContainer);
		adBannerRequestController.createBannerForPlace(adPlace);
		initializeAdBanner();

		// Registers the receiver that keeps the sample button label in sync with the player.
		broadcastManager.getAndRegister(broadcastGroupAdapter, getAudioUiControllerReceiver(), getIntentFilter());
	}

	private IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.mirabex.KGFWAMPlayerUi.Update");
		return intentFilter;
	}

	/**
	 * Builds the receiver on first call and returns the same instance on every later call.
	 */
	public BroadcastReceiver getAudioUiControllerReceiver() {
		if (audioUiControllerReceiver == null) {
			audioUiControllerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					int category = UiController.Category.fromIntent(intent);
					int action = UiController.Action.fromIntent(intent);
					// 20 is the audio sample button category
					if (category == 20) {
						// Actions 10 and 25 show the playing label. Action 50 shows the buffering
						// label but still sets the flag, so a click during buffering stops
						// playback. Actions 20 and 30 restore the default label and clear the
						// flag, and any other action is ignored.
						switch (action) {
							case 10:
								audiosampleButton.setText(R.string.audio_sample_button_playing_text);
								audioSampleIsPlaying = true;
								break;
							case 20:
								audiosampleButton.setText(R.string.audio_sample_button);
								audioSampleIsPlaying = false;
								break;
							case 25:
								audiosampleButton.setText(R.string.audio_sample_button_playing_text);
								audioSampleIsPlaying = true;
								break;
							case 30:
								audiosampleButton.setText(R.string.audio_sample_button);
								audioSampleIsPlaying = false;
								break;
							case 50:
								audiosampleButton.setText(R.string.audio_sample_button_buffering_text);
								audioSampleIsPlaying = true;
								break;
						}
					}
				}
			};
		}
		return audioUiControllerReceiver;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pending cover-art loads are dropped while the screen is paused; onResume reactivates the
		// cache.
		oneImageAtlasCache.cancelAll();
		// The sample is stopped only when the activity is finishing, so an ordinary pause, such as
		// opening the video screen, leaves playback running.
		if (isFinishing()) {
			audioServiceController.stopEpisode();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		oneImageAtlasCache.activate();
		autoCloseController.startTimer();
	}

	// ------------------------- Autoclose Screen Function
	// --------------------------

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// Any key input restarts the auto-close countdown before normal dispatch.
		autoCloseController.reset();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {
		autoCloseController.reset();
		return super.dispatchTouchEvent(event);
	}

	@Override
    protected void onSave() {
        // Stores the current song so that onRestore and the empty-restore check in onCreate can
        // find it after recreation.
        storageDAO.backupData(SongInfo.class, songInfo);
    }

    @Override
    protected void onRestore() {
        super.onRestore();
        songInfo = (SongInfo) storageDAO.restoreData(SongInfo.class);
    }

    @Override
	protected AdBannerRequestController.AdBannerWrapper getAdView() {
		// Returns null until onCreate has created the ad place.
		return adPlace != null ? adPlace.getWrapper() : null;
	}

	@Override
	public ViewGroup getAdBannerContainer() {
		return adBannerContainer;
	}

	@Override
	protected AdRequestProperties createAdBannerProperties() {
		// Ad request settings are read from JSON kept in shared preferences under this key.
		return (AdRequestProperties) JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES", AdRequestProperties.class, preferences);
	}

	private void initializeSongInfo() {
		mirabexHttpUtils.getSongInfo(url, handlerWrapper, new DataCallback<SongInfo>() {
			@Override
			public void onReady(final SongInfo songInfo) {
				// The request URL is copied onto the fetched object so that a later save and
				// restore gives back the endpoint for onCreate.
				SongInfoActivity.this.songInfo = songInfo;
				SongInfoActivity.this.songInfo.setUrl(url);
				hideIndicator(indicatorImageView);
				initializeSongInfoUi();
				// Reports the page name from the response as the analytics screen name.
				GoogleAnalytics.sendScreenName(SongInfoActivity.this, SongInfoActivity.this.songInfo.getPageName());
			}

			@Override
			public void onError(final Exception exception) {
				LogFactory.get().e(SongInfoActivity.class, "getSongInfo(...) error ", exception);
			}

			@Override
			public void onTimeout(final SocketTimeoutException exception) {
				// A timeout shows a connection-error toast; other errors are only logged.
				CustomToast.showToast(SongInfoActivity.this, getString(R.string.connection_error));
				LogFactory.get().e(SongInfoActivity.class, "timeout exception", exception);
			}
		});
	}

	private void initializeSongInfoUi() {
		if (StringUtils.isNotEmpty(songInfo.getVideoUrl())) {
			videoSampleButton.setVisibility(View.VISIBLE);
			songInfoToolbar.setVisibility(View.VISIBLE);
		}

		if (StringUtils.isNotEmpty(songInfo.getAudioUrl())) {
			audiosampleButton.setVisibility(View.VISIBLE);
			songInfoToolbar.setVisibility(View.VISIBLE);
		}

		if (StringUtils.isNotEmpty(songInfo.getMercSongUrl())) {
			buyButton.setVisibility(View.VISIBLE);
			songInfoToolbar.setVisibility(View.VISIBLE);
		}
		songInfoLayout.setVisibility(View.VISIBLE);

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		final int width = displayMetrics.widthPixels;
		// The cover is requested at screen width. On load the image view is made square at that
		// width, so a 1080-pixel-wide screen gives 1080 by 1080. A null drawable leaves the view
		// unchanged.
		oneImageAtlasCache.loadOrGetDrawable(songInfo.getCoverArt(), null, null, width, null, false, null, new AtlasCache.LoadDrawableCallback() {
				@Override
				public void loaded(Drawable drawable, Object obj) {
					if (drawable != null) {
						ViewGroup.LayoutParams layoutParams = songInfoImageView.getLayoutParams();
						layoutParams.width = width;
						layoutParams.height = width;
						songInfoImageView.setLayoutParams(layoutParams);
					songInfoImageView.setImageDrawable(drawable);
				}
			}
		}, handlerWrapper.getHandler());

		songTitleTextView.setText(songInfo.getLine1());
		songTextView.setText(songInfo.getLine2());
		headerTitleTextView.setText(songInfo.getLine2());
		artistTitleTextView.setText(songInfo.getLine3());
		artistTextView.setText(songInfo.getLine4());
		albumTitleTextView.setText(songInfo.getLine5());
		albumTextView.setText(songInfo.getLine6());
		albumSongsTitleTextView.setText(songInfo.getLine7());

		int themeColor = uiManager.getThemeColor();
		songTitleTextView.setTextColor(themeColor);
		artistTitleTextView.setTextColor(themeColor);
		albumTitleTextView.setTextColor(themeColor);
		albumSongsTitleTextView.setTextColor(themeColor);

		// Each track is appended after the existing children of songInfoLayout as a numbered row
		// starting at 1, so with three songs the rows read "1. ", "2. " and "3. " followed by the
		// song names.
		if (songInfo.getSize() > 0) {
			for (int i = 0; i < songInfo.getSize(); i++) {
				String song = songInfo.getSong(i);
				TextView textView = (TextView) getLayoutInflater().inflate(R.layout.song_text, null);
				uiManager.setDefaultFontForView(textView);
				textView.setText((i + 1) + ". " + song);
				songInfoLayout.addView(textView);
			}
		}
	}

	/**
	 * A disabled button shows dark gray text; enableButton restores the main red.
	 */
	private void disableButton(Button button) {
		button.setEnabled(false);
		button.setTextColor(getResources().getColor(R.color.color_dark_gray));
	}

	private void enableButton(Button button) {
		button.setEnabled(true);
		button.setTextColor(getResources().getColor(R.color.color_main_red));
	}

	public void openShareMenu() {
		// While a menu is open, a second call only logs a warning. Otherwise a menu is built in
		// the empty layout from the station's display name, sharing URL and logo.
		if (shareController != null && shareController.isOpen()) {
			LogFactory.get().w(SongInfoActivity.class, "Share menu is open!");
		} else {
			RelativeLayout shareParentLayout = findViewById(R.id.songinfo_empty_layout);
			String name = dataManager.getStationProfile().getDisplayStationName();
			String url = dataManager.getStationProfile().getAppSharingUrl();
			String logoUrl = dataManager.getStationProfile().getLogoUrl();
			shareController = uiManager.createShareMenu(this, handlerWrapper, shareParentLayout,
					1, null, logoUrl, url, null, name, null, null);
		}
	}

	/**
	 * Clears the reference so that the next openShareMenu builds a new menu.
	 */
	public void closeShareMenu() {
		uiManager.removeShareMenu();
		shareController = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes activity results to the share controller registered with the UI manager, if there
		// is one.
		ShareController sc = (ShareController) uiManager.playerOfClass(UiManager.PLAYER_SHARE, ShareController.class);
		if (sc != null) {
			sc.onActivityResult(requestCode, resultCode, data);
		}
	}
}
