/*
 * Drives all app audio through one MediaServiceFacade: the live stream, podcast episodes, the
 * slider-based podcast app, pre-roll ads, breaking news, weather audio, the alarm intro, traffic
 * reports, and a separate MediaPlayer for alarms. runNextPlay is the hub: it reads the
 * breaking-news and pre-roll states in StateController, starts a request or playback for whichever
 * is due, and every async result posts back through handlerWrapper and calls runNextPlay again
 * until the stream or podcast app starts. Playback events from the service arrive as local
 * broadcasts in mediaServiceReceiver and go to MediaServiceFilter lists keyed by the event's play
 * context. configure must store a ControllerInitializer before initialize builds state from it,
 * and dispose tears it down; restartService snapshots playback, disposes, rebuilds and restores.
 */
package com.mirabex.tunekast3.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAdBeforeStreamFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAlarmIntroFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceBreakingNewsFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceEpisodeFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServicePodcastAppFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceRadioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceTrafficAudioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceWeatherAudioFilter;
import com.mirabex.tunekast3.models.AdsWizzAdServiceData;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.GeoIpInfo;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.AlarmIntroHelper;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.Pair;
import com.mirabex.tunekast3.utils.SimpleDataCallback;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.AdCompanionController;
import com.mirabex.tunekast3.utils.ads.InstreamaticModuleListener;
import com.mirabex.tunekast3.utils.ads.PrerollAudioHelper;
import com.mirabex.tunekast3.utils.preferences.InterstitialPreferences;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.mirabex.tunekast3.utils.weather.WeatherHelper;
import com.mirabex.tunekast3.utils.weather.WeatherState;
import com.axhive.apachehttp.client.config.RequestConfig;
import com.axhive.apachehttp.client.methods.CloseableHttpResponse;
import com.axhive.apachehttp.client.methods.HttpGet;
import com.axhive.apachehttp.impl.client.CloseableHttpClient;
import com.axhive.apachehttp.impl.client.HttpClientBuilder;
import com.axhive.apachehttp.impl.client.LaxRedirectStrategy;
import com.axhive.apachehttp.impl.conn.BasicHttpClientConnectionManager;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;

/**
 * One instance per Guice injector. The managed-object lifecycle runs configure, then initialize,
 * then dispose; isInitialized and isClosed report the isClosed flag that initialize clears and
 * dispose sets.
 */
@Singleton
public class AudioServiceController implements ClosableEntity, ObjectManager.ManagedObject {

	/**
	 * Player window content passed to playNative for breaking news and for the stream pre-roll;
	 * the podcast pre-roll passes an empty string instead.
	 */
	@InjectResource(R.string.default_play_context)
	private String defaultPlayContext;

	/**
	 * Registered with adCompanionController in initialize. A close click on the companion window
	 * stops the pre-roll through stopPreRollPlaying, which flags a follow-up runNextPlay when a
	 * stream pre-roll (state 4) was playing.
	 */
	private AdCompanionController.ServiceListener adCompanionListener = new AdCompanionController.ServiceListener() {
		@Override
		public void onWindowCloseClick() {
			stopPreRollPlaying();
		}
	};

	private static final boolean SHOW_EMPTY_BANNER = false;

	/**
	 * updateUi broadcasts ACTION_UPDATE_PLAYER_UI with the category and action extras, and
	 * audioServiceReceiver, registered for the same action, hands them to UiManager.
	 */
	public static final String
		ACTION_UPDATE_PLAYER_UI = "com.mirabex.KGFWAMPlayerUi.Update",
		EXTRA_CATEGORY = "UiCategoryExtra",
		EXTRA_ACTION = "UiActionExtra";

	/**
	 * Minimum gap in milliseconds between two service restarts. Example: a restart at time t
	 * followed by a request at t+1000 gives dTime 1000, which is not above 1300, so the second one
	 * is skipped; a request at t+1500 restarts.
	 */
	public static final int MAX_RESTART_SERVICE_DELLAY = 1300;
	/**
	 * Wall-clock milliseconds of the last restartService call; 0 before the first one, so the
	 * first restart request always passes the gap check.
	 */
	private long lastResetServiceTime = 0;

	/**
	 * Preference keys for the last podcast-app item id and its playback position, read in
	 * initialize and written by storePodcastAppCurrentPosition.
	 */
	public static final String SHARED_PODCAST_APP_LAST_ID = "SHARED_PODCAST_APP_LAST_ID";
	public static final String SHARED_PODCAST_APP_LAST_POSITION = "SHARED_PODCAST_APP_LAST_POSITION";
	/**
	 * Delay and period in milliseconds of the timer that saves the podcast-app position while it
	 * plays.
	 */
	public static final long STORE_PODCAST_APP_POSITION_PERIOD = 1000;

	/**
	 * Own copy of the stream URLs: initialize clears it and adds the initializer's list, dispose
	 * clears it, and startLive copies it again before handing it to the facade.
	 */
	private List<String> streamUrlList = new ArrayList<String>();
	/**
	 * Set when a video start pauses the radio or the podcast app; the video stop branch of
	 * mediaServiceReceiver calls runNextPlay while it is true. pauseRadio clears it when it stops
	 * a news or pre-roll sequence.
	 */
	private boolean streamInterrupt = false;

	/**
	 * Counter behind getNextRequestId; ids handed out start at 1.
	 */
	private int nextRequestId = 0;
	/**
	 * Round-robin cursor for getNextTrackingUrl.
	 */
	private int currentTrackingUrl = 0;
	/**
	 * Player for alarm sounds, separate from the media service. isMediaPlayerPrepeared tracks
	 * prepareAsync completion, isMediaPlayerStoping cancels a pending delayed play, and
	 * isMediaPLayerLoop picks loop or single play for the retry in waitAndRun.
	 */
	private MediaPlayer additionalMediaPLayer;
	private boolean isMediaPlayerPrepeared = false;
	private boolean isMediaPlayerStoping = false;
	private boolean isMediaPLayerLoop = false;

	private String trackerUrl;
	private boolean podcastPreRoll;
	/**
	 * In seconds; runNextPlay multiplies it by 1000 for StateController's instream interval.
	 */
	private int podcastPreRollTimeout;
	private int passTritonStreamUrlKey;
	private String tritonMountKey;
	private String tritonBroadcasterKey;
	private String tritonStrtionNameKey;

	private boolean useTriton;

	private String currentUiState = null;

	/**
	 * Each callback picks UI category 25 when the current episode has play context 1 and category
	 * 10 otherwise. On error and on completion, an episode continues through playEpisode(false);
	 * anything else continues through runNextPlay.
	 */
	private InstreamaticModuleListener instrematicListener = new InstreamaticModuleListener() {
		@Override
		public void onStarted() {
			if (episodeInfo != null && episodeInfo.playContext == 1) {
				updateUi(25, 10);
			} else {
				updateUi(10, 10);
			}
		}

		@Override
		public void onError() {
			if (episodeInfo != null && episodeInfo.playContext == 1) {
				updateUi(25, 30);
				playEpisode(false);
			} else {
				updateUi(10, 30);
				LogFactory.get().i("AudioServiceController", "1st runnextPlay");
				runNextPlay();
			}
		}

		@Override
		public void onPrepare() {
			if (episodeInfo != null && episodeInfo.playContext == 1) {
				updateUi(25, 50);
			} else {
				updateUi(10, 50);
			}
		}

		@Override
		public void onCompleted() {
			// Stamped with elapsedRealtime, the same clock the other last-request times in
			// StateController use.
			stateController.setLastRequestInstreamaticTime(SystemClock.elapsedRealtime());
			log("playercontext = " + MediaPlayerService.contextToString(mediaServiceFacade.getContext()));
			if (episodeInfo != null && episodeInfo.playContext == 1) {
				updateUi(25, 30);
				playEpisode(false);
			} else {
				updateUi(10, 30);
				LogFactory.get().i("AudioServiceController", "2nd runnextPlay");
				runNextPlay();
			}
		}

		@Override
		public void onReady() {
		}
	};

	/**
	 * Locks the candidate list itself, the same monitor used by addEpisodesPlaylistCandidate,
	 * createPodcastListFromSlider and playEpisode.
	 */
	public void clearEpisodesPlaylistCandidate() {
		synchronized (episodesPlaylistCandidate) {
			episodesPlaylistCandidate.clear();
		}
	}

	public boolean isPodcastPreRoll() {
		return podcastPreRoll;
	}

	public int getPodcastPreRollTimeout() {
		return podcastPreRollTimeout;
	}

	public int getPassTritonStreamUrlKey() {
		return passTritonStreamUrlKey;
	}

	public void setPassTritonStreamUrlKey(int passTritonStreamUrlKey) {
		this.passTritonStreamUrlKey = passTritonStreamUrlKey;
	}

	public String getTritonMountKey() {
		return tritonMountKey;
	}

	public void setTritonMountKey(String tritonMountKey) {
		this.tritonMountKey = tritonMountKey;
	}

	public String getTritonBroadcasterKey() {
		return tritonBroadcasterKey;
	}

	public void setTritonBroadcasterKey(String tritonBroadcasterKey) {
		this.tritonBroadcasterKey = tritonBroadcasterKey;
	}

	public String getTritonStrtionNameKey() {
		return tritonStrtionNameKey;
	}

	public void setTritonStrtionNameKey(String tritonStrtionNameKey) {
		this.tritonStrtionNameKey = tritonStrtionNameKey;
	}

	/**
	 * Turns every episode of a podcast into a DownloadItem that carries the podcast-level name,
	 * image, pre-roll and interstitial data, tagged with sliderType as track name. A null podcast
	 * or episode list adds nothing. Items wait here and are merged into the playlist by
	 * playEpisode when it starts a new or non-paused episode; duplicate ids are filtered at that
	 * merge, not here.
	 */
	public void addEpisodesPlaylistCandidate(PodcastEpisode episode, String sliderType) {

		synchronized (episodesPlaylistCandidate) {
			if (episode != null && episode.getEpisodes() != null) {
				for (Episode e : episode.getEpisodes()) {
					DownloadItem item = new DownloadItem();
					item.setEpisode(e);
					item.setPodcastId(episode.getPodcastId());
					item.setPodcastDescription(episode.getPodcastDescription());
					item.setPodcastName(episode.getPodcastName());
					item.setPodcastImgUrl(episode.getImgUrl());
					item.setPodcastImgMd5(episode.getImgUrlMd5());
					item.setPodcastImgHeight(episode.getImgHeight());
					item.setPodcastImgWidth(episode.getImgWidth());
					item.setTrackName(sliderType);
					item.setPodcastPreRollAudioUrl(episode.getPreRollAudioUrl());
					item.setPodcastPreRollVideoPeriod(episode.getPreRollVideoRestartTimeout());
					item.setPodcastPreRollAudioVideoState(episode.getPreRollVideoPreRollAudio());
					item.setAdInterstitialData(episode.extractPreRollVideoData());
					episodesPlaylistCandidate.add(item);
				}
			}
		}
	}

	/**
	 * episodesSet guards against duplicate ids: the first item with an id is kept in its list
	 * position and later ones are dropped. Locks on this, the monitor shared with the other
	 * playlist methods; playEpisode calls it while already holding the candidate-list lock.
	 */
	public void addEpisodesToPlayList(ArrayList<DownloadItem> items) {
		synchronized (this) {
			for (DownloadItem item : items) {
				if (episodesSet.add(item.getId())) {
					episodesPlaylist.getItems().add(item);
				}
			}
		}
	}

	/**
	 * Index -1 marks no position; switchToNextOrPreviousEpisode recomputes the index from
	 * currentEpisode anyway.
	 */
	public void clearEpisodesPlaylist() {
		synchronized (this) {
			episodesSet.clear();
			episodesPlaylist.getItems().clear();
			episodePlaylistIndex = -1;
		}
	}

	/**
	 * Removes the id from both the list and the set so they stay in step; an id left in the set
	 * would make addEpisodesToPlayList skip that item later.
	 */
	public void removeEpisodeFormPlaylist(String id) {
		synchronized (this) {
			episodesPlaylist.removeItemWithId(id);
			episodesSet.remove(id);
		}
	}


	/**
	 * Builds a playable item from a slider cell. The episode id gets the "slider" prefix from
	 * sliderIdToPodcastSliderId, which podcastSliderIdToSliderId strips again. Podcast-level
	 * fields are set to empty strings. Returns null for a null cell.
	 */
	public static DownloadItem sliderItemToDownloadItem(SliderMasterItem si) {
		if (si == null) return null;
		DownloadItem di = new DownloadItem();
		Episode ed = new Episode();
		ed.setAudioUrl(si.getCellAtnUrl());
		ed.setEpisodeTitle(si.getLine1());
		ed.setEpisodeDescription(si.getLine2());
		ed.setId(AudioServiceController.sliderIdToPodcastSliderId(si));
		ed.setLoadComplete(true);
		di.setEpisode(ed);
		di.setPodcastId("");
		di.setPodcastDescription("");
		di.setPodcastName("");

		String url = si.getCellAtnImg();
		String imd5 = si.getCellImgMd5();
		String height = si.getCellAtnImgHeigh();
		String width = si.getCellAtnImgWidth();

		// Image fields come from the attention image; when its URL is empty, URL, height and width
		// fall back to the cell image.
		if (TextUtils.isEmpty(url)) {
			url = si.getCellImg();
			imd5 = si.getCellImgMd5();
			height = si.getCellImgHeight();
			width = si.getCellImgWidth();
		}

		di.setPodcastImgUrl(url);
		di.setPodcastImgMd5(imd5);
		di.setPodcastImgHeight(height);
		di.setPodcastImgWidth(width);
		di.setTrackName("");

		return di;
	}

	/**
	 * Reverse of sliderItemToDownloadItem; the item must carry an episode, and its id must have
	 * the six-character prefix that podcastSliderIdToSliderId removes.
	 */
	public static SliderMasterItem downloadsItemToSliderItem(DownloadItem di ) {
		if (di == null) return null;
		SliderMasterItem si = new SliderMasterItem();
		Episode ed = di.getEpisode();
		si.setCellAtnUrl(ed.getAudioUrl());
		si.setLine1(ed.getEpisodeTitle());
		si.setLine2(ed.getEpisodeDescription());
		si.setSliderCellId(AudioServiceController.podcastSliderIdToSliderId(di.getId()));
		si.setCellAtnImg(di.getPodcastImgUrl());
		si.setCellAtnImgMd5(di.getPodcastImgMd5());
		si.setCellAtnImgHeigh(di.getPodcastImgHeight());
		si.setCellAtnImgWidth(di.getPodcastImgWidth());
		return si;
	}

	/**
	 * Overwritten by initialize from the initializer's value.
	 */
	private boolean autoStartAudio = true;

	public boolean isAutoStartAudio() {
		return autoStartAudio;
	}

	public void setAutoStartAudio(boolean autoStartAudio) {
		this.autoStartAudio = autoStartAudio;
	}

	public static final int NEWS_CONTEXT_START_PLAY = 0;
	public static final int NEWS_CONTEXT_WAS_ERROR = 1;
	public static final int NEWS_CONTEXT_PREVIOUS_ENDS = 2;


	public DownloadItem getCurrentEpisode() {
		return currentEpisode;
	}

	public void setCurrentEpisode(DownloadItem currentEpisode) {
		this.currentEpisode = currentEpisode;
	}

	/**
	 * Set by playDownloadItem; read to find the playlist position when switching episodes and to
	 * get the id saved with the podcast-app position.
	 */
	private DownloadItem currentEpisode = null;

	/**
	 * The index is recomputed from the current episode on every call, so playlist edits since the
	 * last switch are taken into account. Moving wraps at both ends. Example: next from the last
	 * of 3 items gives 0. With an empty list, nextEpisode is null.
	 */
	public void switchToNextOrPreviousEpisode(RunnableWithParams<SwitchEpisodeInfo> callback, boolean next) {

		DownloadItem current, nextEpisode;

		// A current episode that is missing from the list counts as index 0 before moving. Example
		// with 3 items and a missing current episode: next gives 1, previous gives 0-1=-1, which
		// wraps to 2.
		synchronized (this) {
			if (currentEpisode != null) {
				int ind = episodesPlaylist.getItemIndexById(currentEpisode.getId());
				if (ind < 0 ) {
					episodePlaylistIndex = 0;
				} else {
					episodePlaylistIndex = ind;
				}
			} else {
				episodePlaylistIndex = 0;
			}

			current = currentEpisode;

			if (next) {
				++episodePlaylistIndex;
				if (episodePlaylistIndex >= episodesPlaylist.size()) {
					episodePlaylistIndex = 0;
				}
			} else {
				--episodePlaylistIndex;
				if (episodePlaylistIndex < 0) {
					episodePlaylistIndex = episodesPlaylist.size() - 1;
				}
			}

			if (episodePlaylistIndex >= 0 && episodePlaylistIndex < episodesPlaylist.size()) {
				nextEpisode = episodesPlaylist.getItems().get(episodePlaylistIndex);
			} else {
				nextEpisode = null;
			}
		}

		// The callback is posted through handlerWrapper instead of run inline, so it runs after
		// the lock is released, on the handler's thread.
		callback.setParam(new SwitchEpisodeInfo(current, nextEpisode));
		handlerWrapper.post(callback);
	}

	/**
	 * Same index arithmetic as switchToNextOrPreviousEpisode, without changing
	 * episodePlaylistIndex. Any non-empty playlist gives true in both directions because the
	 * wrapped index lands in 0..size-1; an empty one gives false (next: 1 wraps to 0, not below 0;
	 * previous: -1 wraps to size-1 = -1).
	 */
	public boolean isCanSwitchToNextOrPreviousEpisode(boolean next) {
		boolean res = false;

		synchronized (this) {
			int ind = 0;
			if (currentEpisode != null) {
				int epInd = episodesPlaylist.getItemIndexById(currentEpisode.getId());
				if (epInd >= 0) {
					ind = epInd;
				}
			}

			if (next) {
				++ind;
				if (ind >= episodesPlaylist.size()) {
					ind = 0;
				}
			} else {
				--ind;
				if (ind < 0) {
					ind = episodesPlaylist.size() - 1;
				}
			}

			if (ind >= 0 && ind < episodesPlaylist.size()) {
				res = true;
			}
		}

		return res;
	}

	/**
	 * Context 1 also saves the item as the notification player's last podcast. The item id becomes
	 * the episode id that isEpisodeSame later compares with the facade's stored value.
	 */
	public void playDownloadItem(DownloadItem ei, String  prerollUrl, int context, boolean reset) {
		if (context == 1) {
			NotificationPlayer.saveLastPlayerType(appContext, 1);
			NotificationPlayer.saveLastPlayerPodcast(appContext, ei);
		}

		// A finished, error-free download whose file exists plays from the local path; anything
		// else streams the episode's remote audio URL.
		if (ei.isDownloadComplete() &&
				!ei.hasDownloadErrors() &&
				ei.checkFileExist()) {
			changeEpisodeUrl(ei.getId(), ei.getFilePath(), prerollUrl, context);
		} else {
			changeEpisodeUrl(ei.getId(), ei.getEpisode().getAudioUrl(), prerollUrl, context);
		}
		setCurrentEpisode(ei);
		playEpisode(reset);
	}

	/**
	 * An unknown id falls back to index 0, so the playlist must hold at least one item, as index 0
	 * is read without a size check. Playback starts with context 1 and reset true while the lock
	 * on this is held.
	 */
	public void switchAndStartItemFromList(String id) {
		DownloadItem item;

		synchronized (this) {
			episodePlaylistIndex = episodesPlaylist.getItemIndexById(id);
			if (episodePlaylistIndex < 0) {
				episodePlaylistIndex = 0;
			}
			item = episodesPlaylist.getItems().get(episodePlaylistIndex);

			playDownloadItem(item, item.getPodcastPreRollAudioUrl(), 1, true);
		}
	}

	/**
	 * Created in initialize around a main-looper Handler; async results from HTTP requests, the
	 * facade and the timers are posted through it. dispose disposes it.
	 */
	private HandlerWrapper handlerWrapper;
	private boolean isClosed;
	@Inject
	private ObjectManagerHelper managerHelper;
	/**
	 * Stored by configure and read by initialize, which dereferences it, so configure must have
	 * received a ControllerInitializer first.
	 */
	private ControllerInitializer audioParams;
	@Override
	public int getName() {
		return 0;
	}

	/**
	 * Settings passed to configure. The Triton keys and trackerUrl have no getters; the outer
	 * class reads these fields directly.
	 */
	public static class ControllerInitializer {

		private int stationType;
		private List<String> streamUrlList;
		private String prerollAudioUrl;
		private String breakingNewsUrl;
		private String streamAlertUrl;
		private SliderMaster sliderMaster;
		private boolean autoStartAudio;
		private int passTritonUrl;
		private String tritonMountKey;
		private String tritonBroadcastKey;
		private String tritonStationNameKey;
		private boolean podcastPreRoll;
		private int podcastPreRollTimeout;
		private String trackerUrl;

		public boolean isPodcastPreRoll() {
			return podcastPreRoll;
		}

		public void setPodcastPreRoll(boolean podcastPreRoll) {
			this.podcastPreRoll = podcastPreRoll;
		}

		public int  getPodcastPreRollTimeout() {
			return podcastPreRollTimeout;
		}

		public void setPodcastPreRollTimeout(int podcastPreRollTimeout ) {
			this.podcastPreRollTimeout = podcastPreRollTimeout;
		}

		public int getStationType() {
			return stationType;
		}

		public SliderMaster getSliderMaster() {
			return sliderMaster;
		}

		public String getBreakingNewsUrl() {
			return breakingNewsUrl;
		}

		public String getPrerollAudioUrl() {
			return prerollAudioUrl;
		}

		public String getStreamAlertUrl() {
			return streamAlertUrl;
		}

		public boolean isAutoStartAudio() {
			return autoStartAudio;
		}

		public List<String> getStreamUrlList() {
			return streamUrlList;
		}

		/**
		 * Stream variant: keeps the given URL list and leaves sliderMaster null.
		 */
		public ControllerInitializer(
				int stationType,
				List<String> streamUrlList,
				String prerollAudioUrl,
				String breakingNewsUrl,
				String streamAlertUrl,
				boolean autoStartAudio,
				int passTritonUrl,
				String tritonMountKey,
				String tritonBroadcastKey,
				String tritonStationNameKey,
			    boolean podcastPreRoll,
			    int podcastPreRollTimeout,
				String trackerUrl) {
			this.stationType = stationType;
			this.streamUrlList = streamUrlList;
			this.prerollAudioUrl = prerollAudioUrl;
			this.breakingNewsUrl = breakingNewsUrl;
			this.streamAlertUrl = streamAlertUrl;
			this.sliderMaster = null;
			this.autoStartAudio = autoStartAudio;
			this.passTritonUrl = passTritonUrl;
			this.tritonMountKey = tritonMountKey;
			this.tritonBroadcastKey = tritonBroadcastKey;
			this.tritonStationNameKey = tritonStationNameKey;
			this.podcastPreRoll = podcastPreRoll;
			this.podcastPreRollTimeout = podcastPreRollTimeout;
			this.trackerUrl = trackerUrl;
		}

		/**
		 * Slider variant: uses an empty URL list and the given sliderMaster.
		 */
		public ControllerInitializer(
				int stationType,
				SliderMaster sliderMaster,
				String prerollAudioUrl,
				String breakingNewsUrl,
				String streamAlertUrl,
				boolean autoStartAudio,
				int passTritonUrl,
				String tritonMountKey,
				String tritonBroadcastKey,
				String tritonStationNameKey,
				boolean podcastPreRoll,
				int podcastPreRollTimeout,
				String trackerUrl
		) {
			this.stationType = stationType;
			this.streamUrlList = new ArrayList<String>();
			this.prerollAudioUrl = prerollAudioUrl;
			this.breakingNewsUrl = breakingNewsUrl;
			this.streamAlertUrl = streamAlertUrl;
			this.sliderMaster = sliderMaster;
			this.autoStartAudio = autoStartAudio;
			this.passTritonUrl = passTritonUrl;
			this.tritonMountKey = tritonMountKey;
			this.tritonBroadcastKey = tritonBroadcastKey;
			this.tritonStationNameKey = tritonStationNameKey;
			this.podcastPreRoll = podcastPreRoll;
			this.podcastPreRollTimeout = podcastPreRollTimeout;
			this.trackerUrl = trackerUrl;
		}
	}

	/**
	 * Handed to the callback of switchToNextOrPreviousEpisode. currentEpisode can be null;
	 * nextEpisode is null when the playlist is empty.
	 */
	public static class SwitchEpisodeInfo {
		public DownloadItem currentEpisode;
		public DownloadItem nextEpisode;

		public SwitchEpisodeInfo(DownloadItem currentEpisode, DownloadItem nextEpisode) {
			this.currentEpisode = currentEpisode;
			this.nextEpisode = nextEpisode;
		}
	}

	@Inject
	public Config config;
	@Inject
	private WeatherHelper weatherHelper;
	/**
	 * Episode playlist; episodesSet holds the same ids for duplicate checks and must be updated
	 * together with it.
	 */
	private DownloadMaster episodesPlaylist = new DownloadMaster();
	private HashSet<String> episodesSet = new HashSet<String>();
	private int episodePlaylistIndex = 0;
	/**
	 * Items queued by addEpisodesPlaylistCandidate and createPodcastListFromSlider; guarded by its
	 * own monitor.
	 */
	private ArrayList<DownloadItem> episodesPlaylistCandidate = new ArrayList<DownloadItem>();
	private SliderMaster sliderMaster = null;
	public void log(String msg) {
		LogFactory.get().i(AudioServiceController.class, msg);
	}
	private void log_e(String msg) {
		LogFactory.get().e(AudioServiceController.class, msg);
	}
	private void log_e(String msg, Throwable e) {
		LogFactory.get().e(AudioServiceController.class, msg, e);
	}

	/**
	 * Names contexts 0, 1, 2, 4 and 9; every other value, such as 6, 7 or 8, prints as "Unknown"
	 * with the number, e.g. 6 gives "Unknown(6)".
	 */
	public static String contextToStr(int context) {
		String t;
		switch (context) {
			case 1:     t = "Episode";break;
			case 9:     t = "PodcastApp";break;
			case 0:     t = "Stream";break;
			case 2:     t = "PreRoll";break;
			case 4:     t = "News";break;
			default:    t = "Unknown";break;
		}
		return t + "(" + context + ")";
	}

	/**
	 * Routes service broadcasts to the filters registered for the intent's "context" extra.
	 * Filters are tried in registration order and the first one returning true ends the dispatch.
	 * A missing extra gives -1, and an unregistered context gives a null list, so those events
	 * reach no filter.
	 */
	private BroadcastReceiver mediaServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// dispose nulls the facade, so broadcasts still arriving after it are dropped here.
			if (mediaServiceFacade == null) {
				return;
			}

			String action = intent.getAction();
			int context = intent.getIntExtra("context", -1);
			int stopContext = intent.getIntExtra("stop_context", -1);

			ArrayList<MediaServiceFilter> serviceFilters = mediaServiceFilters.get(context);

			boolean result;

			if (MediaPlayerService.BUFFERING_NATIVE_ACTION.equals(action)) {
				if (serviceFilters != null) {
					for (MediaServiceFilter f : serviceFilters) {
						result = f.onBufferingNative();
						if (result) {
							log("Buffering native. by:" + f.getName());
							break;
						}
					}
				}
			} else if (MediaPlayerService.BUFFERING_CLIB_ACTION.equals(action)) {
				if (serviceFilters != null) {
					for (MediaServiceFilter f : serviceFilters) {
						result = f.onBufferingClib();
						if (result) {
							log("Buffering clib. by:" + f.getName());
							break;
						}
					}
				}
			} else if (MediaPlayerService.STREAM_BUFERRING_ACTION.equals(action)) {
				if (serviceFilters != null) {
					int bufferPercent = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0);
					for (MediaServiceFilter f : serviceFilters) {
						result = f.onStreamBuffering(bufferPercent);
						if (result) {
							log("Stream Buffering percent (" + Integer.toString(bufferPercent) + ") :" + f.getName() +
								" isBuffering " + isBuffering() + " isPlayeng " + isPlaying() + " isStopped " + isStopped() + " isPaused " + isPaused());
							break;
						}
					}
				}
			} else if (MediaPlayerService.BUFFERING_TRITON_ACTION.equals(action)) {
				if (serviceFilters != null) {
					for (MediaServiceFilter f : serviceFilters) {
						result = f.onBufferingTriton();
						if (result) {
							log("Buffering native. by:" + f.getName());
							break;
						}
					}
				}
			}  else if (MediaPlayerService.START_NATIVE_ACTION.equals(action)) {
				if (serviceFilters != null) {
					testingHelper.test(6110, serviceFilters);
					for (MediaServiceFilter f : serviceFilters) {
						result = f.onStartNative();
						if (result) {
							log("Start native. by:" + f.getName());
							break;
						}
					}
				}
			} else if (MediaPlayerService.STOP_NATIVE_ACTION.equals(action)) {
				if (serviceFilters != null) {
					int position = intent.getIntExtra("native_position", -1);
					testingHelper.test(6111, serviceFilters, stopContext, position);
					for (MediaServiceFilter f : serviceFilters) {
						result = f.onStopNative(stopContext, position);
						if (result) {
							log("Stop native. by:" + f.getName());
							break;
						}
					}
				}
			} else if (MediaPlayerService.PAUSE_NATIVE_ACTION.equals(action)) {
				if (serviceFilters != null) {
					int position = intent.getIntExtra("native_position", -1);
					testingHelper.test(6112, serviceFilters, position);
					for (MediaServiceFilter f : serviceFilters) {
						result = f.onPauseNative(position);
						if (result) {
							log("Pause native. by:" + f.getName());
							break;
						}
					}
				}
			} else if (MediaPlayerService.RESUME_NATIVE_ACTION.equals(action)) {
				if (serviceFilters != null) {
					testingHelper.test(6113, serviceFilters);
					for (MediaServiceFilter f : serviceFilters) {
						result = f.onResumeNative();
						if (result) {
							log("Resume native. by:" + f.getName());
							break;
						}
					}
				}
			} else if (MediaPlayerService.START_TRITON_ACTION.equals(action)) {
				if (serviceFilters != null) {
					testingHelper.test(6110, serviceFilters);
					for (MediaServiceFilter f : serviceFilters) {
						result = f.onStartTriton();
						if (result) {
							log("Start native. by:" + f.getName());
							break;
						}
					}
				}
			} else if (MediaPlayerService.STOP_TRITON_ACTION.equals(action)) {
				if (serviceFilters != null) {
					int position = intent.getIntExtra("native_position", -1);
					testingHelper.test(6111, serviceFilters, stopContext, position);
					for (MediaServiceFilter f : serviceFilters) {
						result = f.onStopTriton(stopContext, position);
						if (result) {
							log("Stop native. by:" + f.getName());
							break;
						}
					}
				}
			} else if (MediaPlayerService.BUFFER_UPDATE_ACTION.equals(intent.getAction())) {
				if (serviceFilters != null) {
					int percent = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0);
					for (MediaServiceFilter f : serviceFilters) {
						result = f.onBufferingPercentNative(percent);
						if (result) break;
					}
				}
			} else if (MediaPlayerService.START_CLIB_ACTION.equals(action)) {
				if (serviceFilters != null) {
					testingHelper.test(6114, serviceFilters);
					for (MediaServiceFilter f : serviceFilters) {
						result = f.onStartClib();
						if (result) {
							log("Start clib. by:" + f.getName());
							break;
						}
					}
				}
			} else if (MediaPlayerService.STOP_CLIB_ACTION.equals(action)) {
				if (serviceFilters != null) {
					testingHelper.test(6115, serviceFilters, stopContext);
					for (MediaServiceFilter f : serviceFilters) {
						result = f.onStopClib(stopContext);
						if (result) {
							log("Stop clib. by:" + f.getName());
							break;
						}
					}
				}
			} else if (MediaPlayerService.RECONNECTED_STREAM_ACTION.equals(action)) {
				// Reconnects, errors, restart requests and video start/stop are handled here
				// directly and do not go through the filters.
				log("Reconnect stream, context=" + contextToStr(context));
				testingHelper.test(6116, serviceFilters, context);
				updateUi(10, 60);
			} else if ("com.mirabex.tunekast3.errorNotifyStop".equals(action)) {
				log("Error - notify stop action - call stream_error broadcast, context=" + context);
				if (intent.getBooleanExtra("SHOW_ERROR_MESSAGE", true)) {
					log("receive stream error, and show error message");
					testingHelper.test(6117, serviceFilters, context);
					CustomToast.showToast(appContext, appContext.getString(R.string.stream_error_message));
					updateUi(10, 100);
				} else {
					log("receive stream error, but no need to show message");
				}
				callStreamAlertUrl();
			} else if (MediaPlayerService.NEED_RESTART_ACTION.equals(action)) {
				// Uses wall-clock time like restartService, which stores lastResetServiceTime
				// before doing anything else.
				long dTime = Calendar.getInstance().getTimeInMillis() - lastResetServiceTime;
				testingHelper.test(6118, serviceFilters, dTime, context);
				if (dTime > MAX_RESTART_SERVICE_DELLAY) {
					restartService();
				} else {
					log("Need restart service, but the previous restart has been recently (" + dTime + ")");
				}
			} else if ("com.mirabex.KGFWAM.VideoActivity.StartAction".equals(action)) {
				log("video started, context=" + contextToStr(context));
				testingHelper.test(6119, serviceFilters);
				// Radio is paused and flagged so the video stop resumes it; an episode in context
				// 1 is stopped without the flag, so it is not resumed; the podcast app is paused
				// and flagged.
				if (isPlaying()) {
					if (isRadio()) {
						log("stop radio");
						pauseRadio();
						streamInterrupt = true;
					} else {
						int serviceContext = getRawAudioServiceContext();
						if (serviceContext == 1) {
							log("stop episode");
							stopEpisode();
						} else if (serviceContext == 9) {
							log("pause podcast app");
							streamInterrupt = true;
							pauseEpisode();
						}
					}
				}
			} else if ("com.mirabex.KGFWAM.VideoActivity.StopAction".equals(action)) {
				log("video stopped, context=" + contextToStr(context));
				testingHelper.test(6120, serviceFilters);
				// The flag is not cleared here; runNextPlay decides again through breaking news
				// and pre-roll checks before the stream restarts.
				if (isStreamInterrupt()) {
					log("resume radio or podcast app after video");
					LogFactory.get().i("AudioServiceController", "3rd runnextPlay");
					runNextPlay();
				}
			}
		}
	};

	/**
	 * Created and registered in initialize on the Settings.System content URI with descendants,
	 * and unregistered in dispose.
	 */
	private SettingsContentObserver mSettingsContentObserver;

	/**
	 * Pauses playback when the music stream volume reaches 0 and restarts it when the volume comes
	 * back, but only if this observer did the pausing, tracked by isObserverMute.
	 */
	public class SettingsContentObserver extends ContentObserver {

		boolean isObserverMute = false;
		int prevSystemVolume = -1;

		public SettingsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);

			// Radio is checked first, and isRadioPlaying is also true while a breaking-news or
			// pre-roll sequence is in progress.
			if (streamVolume == 0) {
				if (isRadioPlaying()) {
                    isObserverMute = true;
                    pauseRadio();
                } else if (isEpisodePlaying()) {
					pauseEpisode();
                    isObserverMute = true;
                }
			} else {
                // playRadio goes through runNextPlay, so a news or pre-roll check can run before
                // the stream restarts; an episode resumes with callEpisodePlay(false).
                if (isObserverMute) {
                    if (isRadioStopped()) {
                        playRadio();
                    } else if (isEpisodeStopped()) {
                        callEpisodePlay(false);
                    }
                    isObserverMute = false;
                }
			}
			prevSystemVolume = systemVolume;

			LogFactory.get().i(AudioServiceController.class, "volume = " + streamVolume + " selfchange = " + selfChange);
		}
	}

	/**
	 * The first block calls uiManager directly with the category pair 10 and 25; the second also
	 * broadcasts through updateUi when an episode is playing. Buffering maps to action 50, playing
	 * to 10, and otherwise 30.
	 */
	public void updateViewAfterResume() {
		if ((isPlaying() || isBuffering()) && (isRadioPlaying() || isPodcastApp())) {
			if (isBuffering()) {
				uiManager.receiveMessage(10, 50, null);
				uiManager.receiveMessage(25, 50, null);
			} else {
				uiManager.receiveMessage(10, 10, null);
				uiManager.receiveMessage(25, 10, null);
			}
		} else {
			uiManager.receiveMessage(10, 30, null);
			uiManager.receiveMessage(25, 30, null);
		}

		if (isEpisode() && isEpisodePlaying()) {
			if (isBuffering()) {
				updateUi(10, 50);
				updateUi(25, 50);
			} else {
				updateUi(10, 10);
				updateUi(25, 10);
			}
		}
	}

	/**
	 * Filter for audioServiceReceiver, separate from the service-event filter.
	 */
	private IntentFilter getUiIntentFilter() {
		IntentFilter result = new IntentFilter();
		result.addAction(ACTION_UPDATE_PLAYER_UI);
		return result;
	}

	/**
	 * The timestamp is stored first so a restart request arriving meanwhile falls inside the 1300
	 * ms gap.
	 */
	private void restartService() {
		lastResetServiceTime = Calendar.getInstance().getTimeInMillis();

		ObjectManagerHelper mh = managerHelper;
		StorageDAO sdao = storageDAO;
		Context ctx = appContext;

		// storeCurrent must run before dispose, because dispose nulls mediaServiceFacade, which
		// storeCurrent reads.
		Object saved = storeCurrent();
		this.dispose();

		//Let helper initialize service
		ObjectManagerHelper.Builder.create(ctx, mh, 3)
				.setStorageDAO(sdao)
				.prepareAll();

		restoreCurrent(saved);

		// restoreCurrent has already restarted any saved playback before this UI update is sent.
		updateUi(20, 30);
	}

	/**
	 * Looks up the device's geo-IP country and requests streamAlertUrl on a new thread only when
	 * the country code is "US", compared without case. Timeouts, errors and null data are only
	 * logged.
	 */
	private void callStreamAlertUrl() {

		mirabexHttpUtils.getGeoIpInfo_telize(handlerWrapper, new DataCallback<GeoIpInfo>() {
			@Override
			public void onTimeout(SocketTimeoutException timeoutException) {
				log_e("Try notify StreamAlert: get geiIp Timeout", timeoutException);
			}

			@Override
			public void onReady(GeoIpInfo data) {
				if (data != null) {
					if (data.getCountryCode() != null && "US".equalsIgnoreCase(data.getCountryCode())) {

						log("Try notify StreamAlert: stream alert url:" + streamAlertUrl + ", info:" + data);
						Runnable r = new Runnable() {
							@Override
							public void run() {
								log("Try notify StreamAlert: call stream alert url");
								MirabexHttpUtils.downloadString(streamAlertUrl);
							}
						};
						Thread t = new Thread(r, "NotifyStreamAlert");
						t.start();

					} else {
						log("Try notify StreamAlert: county code is not US, info:" + data);
					}
				} else {
					log_e("Try notify StreamAlert: received data is null");
				}
			}

			@Override
			public void onError(Exception error) {
				log_e("Try notify StreamAlert: get geiIp Error", error);
			}
		});


	}

	
	/**
	 * Filters grouped by the play context each one reports through getFilterContext.
	 */
	private HashMap<Integer, ArrayList<MediaServiceFilter>> mediaServiceFilters = new HashMap<>();

	/**
	 * Adding the same filter twice makes it run twice per event. Lists are created on first use;
	 * unregistering leaves an empty list in the map.
	 */
	public void registerMediaServiceFilter(MediaServiceFilter filter) {
		if (filter != null) {
			Integer context = filter.getFilterContext();
			ArrayList<MediaServiceFilter> list = mediaServiceFilters.get(context);
			if (list == null) {
				list = new ArrayList<>();
				mediaServiceFilters.put(context, list);
			}
			list.add(filter);
		}
	}

	/**
	 * ArrayList.remove(Object) takes out the first matching entry only.
	 */
	public void unregisterMediaServiceFilter(MediaServiceFilter filter) {
		if (filter != null) {
			Integer context = filter.getFilterContext();
			ArrayList<MediaServiceFilter> list = mediaServiceFilters.get(context);
			if (list != null) {
				list.remove(filter);
			}
		}
	}

	/**
	 * The map is cleared first, so a second initialize does not register duplicates. Order of
	 * registration is dispatch order within a context. The radio filter is given nielsenHelper
	 * after registration, which works because the list holds the same object.
	 */
	public void initializeMediaServiceFilters() {
		mediaServiceFilters.clear();
		MediaServiceRadioFilter radioFilter = new MediaServiceRadioFilter(this);
		registerMediaServiceFilter(radioFilter);
		radioFilter.setNielsenHelper(nielsenHelper);
		registerMediaServiceFilter(new MediaServiceEpisodeFilter(this));
		registerMediaServiceFilter(new MediaServicePodcastAppFilter(this));
		registerMediaServiceFilter(new MediaServiceAdBeforeStreamFilter(this));
		registerMediaServiceFilter(new MediaServiceBreakingNewsFilter(this));
		registerMediaServiceFilter(new MediaServiceWeatherAudioFilter(this));
		registerMediaServiceFilter(new MediaServiceAlarmIntroFilter(this));
		registerMediaServiceFilter(new MediaServiceTrafficAudioFilter(this));
	}

	/**
	 * Listener and sequence for the weather audio; storeCurrent and restoreCurrent save and put
	 * back these references, not copies.
	 */
	private WeatherAudioListener weatherAudioListener = null;
	private WeatherState weatherState = new WeatherState();

	private boolean mediaServiceReceiverIsRegister = false; // need to prevent unregistered broadcast receivr exception

	/**
	 * Actions registered here but without a branch in mediaServiceReceiver, such as the Triton
	 * pause and resume actions, are received and ignored.
	 */
	private IntentFilter getIntentFilter() {
		IntentFilter result = new IntentFilter();
		result.addAction(MediaPlayerService.BUFFERING_NATIVE_ACTION);
		result.addAction(MediaPlayerService.START_NATIVE_ACTION);
		result.addAction(MediaPlayerService.STOP_NATIVE_ACTION);
		result.addAction(MediaPlayerService.PAUSE_NATIVE_ACTION);
		result.addAction(MediaPlayerService.RESUME_NATIVE_ACTION);

		result.addAction(MediaPlayerService.BUFFERING_TRITON_ACTION);
		result.addAction(MediaPlayerService.START_TRITON_ACTION);
		result.addAction(MediaPlayerService.STOP_TRITON_ACTION);
		result.addAction(MediaPlayerService.PAUSE_TRITON_ACTION);
		result.addAction(MediaPlayerService.RESUME_TRITON_ACTION);

		result.addAction(MediaPlayerService.BUFFER_UPDATE_ACTION);
		result.addAction(MediaPlayerService.BUFFERING_CLIB_ACTION);
		result.addAction(MediaPlayerService.STREAM_BUFERRING_ACTION);
		result.addAction(MediaPlayerService.START_CLIB_ACTION);
		result.addAction(MediaPlayerService.STOP_CLIB_ACTION);
		result.addAction(MediaPlayerService.RECONNECTED_STREAM_ACTION);
		result.addAction("com.mirabex.tunekast3.errorNotifyStop");
		result.addAction(MediaPlayerService.NEED_RESTART_ACTION);

		result.addAction("com.mirabex.KGFWAM.VideoActivity.StartAction");
		result.addAction("com.mirabex.KGFWAM.VideoActivity.StopAction");

		return result;
	}

	/**
	 * Extras are merged into the same intent, so an extra using the EXTRA_CATEGORY or EXTRA_ACTION
	 * key would replace the given category or action.
	 */
	public void updateUi(int category, int action, Bundle extras) {
		Intent intent = new Intent(ACTION_UPDATE_PLAYER_UI);
		intent.putExtra(EXTRA_CATEGORY, category);
		intent.putExtra(EXTRA_ACTION, action);
		if (extras != null) {
			intent.putExtras(extras);
		}
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}
	public void updateUi(int category, int action) {
		updateUi(category, action, null);
	}

	/**
	 * Missing extras arrive as -1.
	 */
	private BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			int category = intent.getIntExtra(AudioServiceController.EXTRA_CATEGORY, -1);
			int action = intent.getIntExtra(AudioServiceController.EXTRA_ACTION, -1);

			uiManager.receiveMessage(category, action, intent.getExtras());
		}
	};

	private String streamAlertUrl;

	/**
	 * Facade states used here: 1 playing, 2 buffering, 3 paused, 0 stopped. Every state query
	 * returns false when the facade is null.
	 */
	public boolean isPlaying() {
		boolean result = (mediaServiceFacade != null && mediaServiceFacade.getState() == 1);
		return result;
	}

	public boolean isBuffering() {
		boolean result = (mediaServiceFacade != null && mediaServiceFacade.getState() == 2);
		return result;
	}

	public boolean isPaused() {
		boolean result = (mediaServiceFacade != null && mediaServiceFacade.getState() == 3);
		return result;
	}

	public boolean isStopped() {
		boolean result = (mediaServiceFacade != null && mediaServiceFacade.getState() == 0);
		return result;
	}

	public boolean isPlayingOrBuffering() {
		boolean result = false;

		if (mediaServiceFacade != null) {
			int state = mediaServiceFacade.getState();
			result = (state == 1 || state == 2);
		}

		return result;
	}

	public boolean isPausedOrStopped() {
		boolean result = false;

		if (mediaServiceFacade != null) {
			int state = mediaServiceFacade.getState();
			result = (state == 3 || state == 0);
		}

		return result;
	}

	/**
	 * True while pre-roll (2), breaking news (4) or weather (6) plays or buffers.
	 */
	public boolean isPlayingNotRadio() {
		boolean playingPreRoll = mediaServiceFacade.getContext() == 2;
		boolean playingNews = mediaServiceFacade.getContext() == 4;

		boolean playingWeather = mediaServiceFacade.getContext() == 6;

		boolean result = (mediaServiceFacade != null &&
			(isPlaying() || isBuffering()) &&
			(playingPreRoll || playingNews || playingWeather));

		return result;
	}

	public boolean getRawIsMediaServiceAvalable() {
		boolean result = (mediaServiceFacade != null);
		return result;
	}

	/**
	 * Returns 0, the stopped value, when the facade is null or has no service accessor, so
	 * stopAnyAudio and stopEpisode treat a missing service as stopped.
	 */
	public int getRawAudioServiceState() {
		int result = 0;

		if (mediaServiceFacade != null && mediaServiceFacade.isServiceAccessorExist()) {
			result = mediaServiceFacade.getState();
		}

		return result;
	}

	public boolean isEpisodeOrPodcastApp() {
		boolean result = (mediaServiceFacade != null &&
				(mediaServiceFacade.getContext() == 1 || mediaServiceFacade.getContext() == 9));
		return result;
	}

	public boolean isEpisode() {
		boolean result = false;
		if (mediaServiceFacade != null) {
			result = MediaPlayerService.isEpisodeContext(mediaServiceFacade.getContext());
		}

		return result;
	}

	public boolean isPodcastApp() {
		boolean result = false;
		if (mediaServiceFacade != null) {
			result = MediaPlayerService.isPodcastAppContext(mediaServiceFacade.getContext());
		}

		return result;
	}

	/**
	 * Returns 0 when the facade is null, the same value as the stream context, so callers check
	 * the state before trusting it.
	 */
	public int getRawAudioServiceContext() {
		int result = 0;

		if (mediaServiceFacade != null) {
			result = mediaServiceFacade.getContext();
		}

		return result;
	}

	@Override
	public boolean isInitialized() {
		return !isClosed;
	}

	/**
	 * Only stores and logs the initializer; any other object type fails the cast with a
	 * ClassCastException.
	 */
	@Override
	public void configure(Context ctx, Object initializerData) {
		audioParams = (ControllerInitializer) initializerData;
		if (audioParams == null) {
			log("configure: audioParams == null");			
		} else {
			if (audioParams.stationType == 0) {
				if (audioParams.getStreamUrlList() == null) {
					log("configure: audioParams.getStreamUrlList() == null");					
				} else {
					log("configure: audioParams.getStreamUrlList().size() = " + audioParams.getStreamUrlList().size());					
				}
			} else {
				if (audioParams.sliderMaster == null) {
					log("configure: Slider master == null");
				} else {
					log("configure: Slider master size: " + audioParams.sliderMaster.getSliderMasterItems().size());
				}
			}
		}

	}

	/**
	 * The flags are not used; all values come from the stored initializer.
	 */
	@Override
	public void initialize(Context ctx, int flags) {
		initialize(
				audioParams.getStationType(),
				ctx,
				audioParams.getStreamUrlList(),
				audioParams.getSliderMaster(),
				audioParams.getPrerollAudioUrl(),
				audioParams.getBreakingNewsUrl(),
				audioParams.getStreamAlertUrl(),
				audioParams.isAutoStartAudio(),
				audioParams.isPodcastPreRoll(),
				audioParams.getPodcastPreRollTimeout(),
				audioParams.trackerUrl);
	}


	/**
	 * Passed to the facade's initialize.
	 */
	private boolean useOldPlayer = false;
	private void initialize(int stationType, Context context, List<String> streamUrlList, SliderMaster sliderMaster, String prerollAudioUrl, String breakingNewsUrl, String streamAlertUrl, boolean autoStartAudio, boolean podcastPreRoll, int podcastPreRollTimeout, String trackerUrl) {

		this.stationType = stationType;
		this.autoStartAudio = autoStartAudio;

		// Filters first, before any receiver is registered, so events arriving after registration
		// find their filters.
		initializeMediaServiceFilters();

		// Only the application context is kept, so the controller does not hold on to the caller's
		// context.
		appContext = context.getApplicationContext();
		isClosed = false;

		// A new wrapper per initialize; dispose disposes the previous one.
		handlerWrapper = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()), this);

		this.streamUrlList.clear();
		if (streamUrlList != null) {
			log("initialize: streamUrlList.size() = " + streamUrlList.size());
			this.streamUrlList.addAll(streamUrlList);
		} else {
			log("initialize: streamUrlList == null");
		}

		this.sliderMaster = sliderMaster;

		this.prerollAudioUrl = prerollAudioUrl;
		this.breakingNewsUrl = breakingNewsUrl;
		this.streamAlertUrl = streamAlertUrl;
		breakingNews = null;
		preRollAudioData = null;

		// Makes the first podcast-app start look for the last saved item id instead of the first
		// slider item.
		podcastAppNeedRestore = true;

		// The Triton keys are copied only when the config enables it; otherwise they keep their
		// earlier values.
		useTriton = Boolean.parseBoolean(config.getProperty("useTriton"));
		if (useTriton) {
			passTritonStreamUrlKey = audioParams.passTritonUrl;
			tritonBroadcasterKey = audioParams.tritonBroadcastKey;
			tritonMountKey = audioParams.tritonMountKey;
			tritonStrtionNameKey = audioParams.tritonStationNameKey;
		}

		this.podcastPreRoll = podcastPreRoll;
		this.podcastPreRollTimeout = podcastPreRollTimeout;

		this.trackerUrl = trackerUrl;

		// The last podcast-app item and position survive app restarts through default shared
		// preferences.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		lastPodcastAppEpisodeId = prefs.getString(SHARED_PODCAST_APP_LAST_ID, null);
		lastPodcastAppPosition = prefs.getInt(SHARED_PODCAST_APP_LAST_POSITION, 0);

		adCompanionController.registerServiceListener(adCompanionListener);

		// Per-session news and pre-roll states are reset after load, while the last request times
		// keep their loaded values.
		stateController.setAppContext(appContext);
		stateController.load();
		stateController.setBreakingNewsState(0);
		stateController.setPreRollAudioState(0);
		stateController.setBreakingNewsPlayed(false);
		stateController.setAudioAdPlayed(false);

		// elapsedRealtime counts from boot, so a loaded time greater than now comes from before a
		// reboot. Example: a loaded 500000 ms with now at 20000 ms is reset to 0, so the interval
		// check does not wait on a stale time.
		if (SystemClock.elapsedRealtime() < stateController.getLastRequestBreakingNewsTime()) {
			stateController.setLastRequestBreakingNewsTime(0);
		}

		if (SystemClock.elapsedRealtime() < stateController.getLastRequestPreRollAudioTime()) {
			stateController.setLastRequestPreRollAudioTime(0);
		}

		// The injected facade is used when present; after dispose has nulled it, a new one comes
		// from the RoboGuice injector.
		if (mediaServiceFacade == null) {
			mediaServiceFacade = RoboGuice.getInjector(appContext).getInstance(MediaServiceFacade.class);
		}

		mediaServiceFacade.initialize(appContext, handlerWrapper, useOldPlayer);
		// Once the service is ready, station type 0 starts in context 0 and type 3 in context 9;
		// other types leave the start context unchanged.
		mediaServiceFacade.isReadyAsync(new Runnable() {
			@Override
			public void run() {
				if (stationType == 0) {
					mediaServiceFacade.setServiceStartContext(0);
				} else if (stationType == 3) {
					mediaServiceFacade.setServiceStartContext(9);
				}
			}
		}, handlerWrapper);

		// Stored in a static field, which is also what the static playClickSound uses.
		audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

		// mediaServiceReceiverIsRegister is set right after both registrations so dispose
		// unregisters both together.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(appContext);
		lbm.registerReceiver(mediaServiceReceiver, getIntentFilter());
		lbm.registerReceiver(audioServiceReceiver, getUiIntentFilter());
		mediaServiceReceiverIsRegister = true;

		// For station type 3, fills the candidate list from the slider; the returned item is not
		// used here. sliderMaster must not be null.
		if (stationType == 3) {
			createPodcastListFromSlider(null);
		}

		nielsenHelper.initializeSdk(appContext, new NielsenHelper.NielsenEventListener() {
			@Override
			public void onEvent(long eventCode, int eventType, String description) {
				LogFactory.get().i(NielsenHelper.class, "Nielsen (" + eventType + ") " + description);
			}
		});

		// File copying runs on its own thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				checkAndCopyAudioFilesFromAssets();

			}}).start();


		// new Handler() binds to the calling thread's Looper, so initialize must run on a thread
		// that has one.
		mSettingsContentObserver = new SettingsContentObserver(new Handler());
		appContext.getContentResolver().registerContentObserver(
				android.provider.Settings.System.CONTENT_URI,	true, mSettingsContentObserver);

		log("Initialize");
	}

	/**
	 * The timers are stopped and audio is stopped first, while the facade still exists, since
	 * stopAnyAudio reads it; the handler, Nielsen and facade are shut down after that.
	 */
	@Override
	public void dispose() {
		stopStorePodacstAppPositionTimer();
		stopTimerForPeriodicallyBreakingNewsUIUpdate();
		stopAnyAudio();

		if (handlerWrapper != null) {
			handlerWrapper.dispoce();
		}
		if (nielsenHelper != null) {
			nielsenHelper.stop(appContext);
		}
		if (mediaServiceFacade != null) {
			mediaServiceFacade.onDestroy();
			mediaServiceFacade = null;
		}

		if (additionalMediaPLayer != null) {
			additionalMediaPLayer.stop();
			additionalMediaPLayer.release();
			additionalMediaPLayer = null;
		}

		isClosed = true;

		isMediaPlayerPrepeared = false;

		if (stateController != null) {
			stateController.clearOnResume();
		}

		// Guarded by the flag so dispose without a prior initialize does not unregister receivers
		// that were never registered.
		if (mediaServiceReceiverIsRegister) {
			LocalBroadcastManager.getInstance(appContext).unregisterReceiver(mediaServiceReceiver);
			LocalBroadcastManager.getInstance(appContext).unregisterReceiver(audioServiceReceiver);

			mediaServiceReceiverIsRegister = false;
		}
		if (streamUrlList != null) {
			streamUrlList.clear();
		}

		// Clears both episode URLs and pre-roll states; episode ids and play contexts keep their
		// values.
		if (episodeInfo != null) {
			episodeInfo.changeEpisode(null);
			episodeInfo.changePrerollStateAndUrl(null);
		}
		if (previousEpisodeInfo != null) {
			previousEpisodeInfo.changeEpisode(null);
			previousEpisodeInfo.changePrerollStateAndUrl(null);
		}
		prerollAudioUrl = null;
		breakingNewsUrl = null;
		preRollAudioData = null;
		streamInterrupt = false;
		isMediaPlayerPrepeared = false;
		isMediaPlayerStoping = false;
		isMediaPLayerLoop = false;

		if (appContext != null) {
			if (appContext.getContentResolver() != null) {
				appContext.getContentResolver().unregisterContentObserver(mSettingsContentObserver);
			}
		}
	}
	@Inject
	private StorageDAO storageDAO;

	/**
	 * Snapshot of what was playing, produced by storeCurrent and consumed by restoreCurrent,
	 * restartService and the weather and traffic flows. storeCurrent sets at most one of isStream,
	 * isPodcast, isPodcastApp and isWeather.
	 */
	private class StoreData {
		private boolean isPlaying = false;
		private boolean isStream = false;
		private boolean isCurrentPlaying = false;
		private boolean isPodcast = false;
		private boolean isPodcastApp = false;
		private boolean isWeather = false;

		private int currentPlayingItemId = -1;
		private int serviceState;
		private int serviceContext;

		private WeatherAudioListener weatherAudioListener = null;
		private WeatherState weatherState = null;

		private String podcastUrl = null;
		private String podcastId = null;
		private String episodePrerollUrl = null;
	}

	/**
	 * Pre-roll progress of the current episode, driven by playEpisode: NOT_REQUESTED moves to
	 * PROCESS while a request runs, or straight to COMPLETE when no request is needed; PROCESS
	 * ends in SUCCESS or ERROR; SUCCESS moves to STARTED while the ad plays, then COMPLETE; ERROR
	 * moves to COMPLETE.
	 */
	public static class EpisodeInfo {
		public static final int PREROLL_NOT_REQUESTED = 0;
		public static final int PREROLL_REQUEST_PROCESS = 1;
		public static final int PREROLL_REQUEST_ERROR = 2;
		public static final int PREROLL_REQUEST_SUCCESS = 3;
		public static final int PREROLL_REQUEST_STARTED = 4;
		public static final int PREROLL_REQUEST_COMPLETE = 5;

		private String episodeUrl;
		private String episodeId;
		private int prerollRequest = PREROLL_NOT_REQUESTED;
		private PrerollAudio prerollAudio;
		private String prerollUrl;
		private int playContext;



		public String getEpisodeUrl() {
			return episodeUrl;
		}

		public String getEpisodeId() {
			return episodeId;
		}

		public void setEpisodeId(String episodeId) {
			this.episodeId = episodeId;
		}

		/**
		 * Resetting to NOT_REQUESTED makes the next playEpisode decide about the pre-roll again.
		 */
		public void changePrerollStateAndUrl(String prerollUrl) {
			this.prerollUrl = prerollUrl;
			this.prerollRequest = PREROLL_NOT_REQUESTED;
			prerollAudio = null;
		}

		private void changeEpisode(String url) {
			this.episodeUrl = url;
		}

		public PrerollAudio getPrerollAudio() {
			return prerollAudio;
		}

		public void setPrerollAudio(PrerollAudio prerollAudio) {
			this.prerollAudio = prerollAudio;
		}

		public String getPrerollUrl() {
			return prerollUrl;
		}

		public int getPrerollRequest() {
			return prerollRequest;
		}

		public void setPrerollRequest(int prerollRequest) {
			this.prerollRequest = prerollRequest;
		}

		/**
		 * Field-by-field copy; the PrerollAudio object is shared, not duplicated.
		 */
		public void copy(EpisodeInfo old) {
			this.episodeId = old.episodeId;
			this.episodeUrl = old.episodeUrl;
			this.prerollRequest = old.prerollRequest;
			this.prerollAudio = old.prerollAudio;
			this.prerollUrl = old.prerollUrl;
			this.playContext = old.playContext;
		}
	}


	/**
	 * Needs a non-null facade, and for contexts 1 and 9 reads episodeInfo. Buffering counts as
	 * playing. Pre-roll (2) and news (4) are saved as stream, so a restore restarts the radio
	 * through playRadio instead of replaying the ad or news. Context 6 keeps references to the
	 * live weather state and listener; contexts such as 7 and 8 set no kind flag, so restore logs
	 * them as unknown.
	 */
	public Object storeCurrent() {
		int context = mediaServiceFacade.getContext();
		int state = mediaServiceFacade.getState();

		log("StoreCurrent, context :" + context + ", state:" + state);
		StoreData saveData = new StoreData();

		saveData.isPlaying = (state == 2 || state == 1);

		saveData.currentPlayingItemId = -1;

		saveData.weatherState = new WeatherState();
		saveData.podcastUrl = null;
		saveData.episodePrerollUrl = null;
		saveData.podcastId = null;

		switch (context) {
			case 0:
				saveData.isStream = true;
				break;
			case 1: {
				saveData.isPodcast = true;
				saveData.podcastUrl = episodeInfo.getEpisodeUrl();
				saveData.episodePrerollUrl = episodeInfo.getPrerollUrl();
				saveData.podcastId = episodeInfo.getEpisodeId();
				break;
			}
			case 6:
				saveData.isWeather = true;
				saveData.weatherState = weatherState;
				saveData.weatherAudioListener = weatherAudioListener;
				break;
			case 9: {
				saveData.isPodcastApp = true;
				saveData.podcastUrl = episodeInfo.getEpisodeUrl();
				saveData.episodePrerollUrl = episodeInfo.getPrerollUrl();
				saveData.podcastId = episodeInfo.getEpisodeId();
				break;
			}
			case 2:
			case 4:
				saveData.isStream = true;
				break;
			default:
				break;
		}

		return saveData;
	}

	/**
	 * For saved playing audio, the matching source restarts. For saved stopped audio, only a
	 * podcast episode's URL, id and pre-roll data are put back without playing, and a weather
	 * sequence is restored and advanced with next(0); a stopped stream or podcast-app snapshot is
	 * only logged.
	 */
	public void restoreCurrent(Object store) {
		if (store == null || !(store instanceof StoreData)) {
			log("Restore Current: restore data is null.");
		} else {
			StoreData saveData = (StoreData )store;
			log("RestoreCurrent, state:" + saveData.serviceState + ", context:" + saveData.serviceContext);

			if (saveData.isPlaying) {
				if (saveData.isPodcast) {
					log("Restore Current: start Podcast (url=" + saveData.podcastUrl + ").");

					episodeInfo.episodeUrl = saveData.podcastUrl;
					episodeInfo.prerollAudio = null;
					episodeInfo.prerollRequest = EpisodeInfo.PREROLL_NOT_REQUESTED;
					episodeInfo.playContext = 1;
					episodeInfo.prerollUrl = saveData.episodePrerollUrl;
					episodeInfo.episodeId = saveData.podcastId;

					playEpisode(false);
				} else if (saveData.isPodcastApp) {
					log("Restore Current: start PodcastApp (url=" + saveData.podcastUrl + ").");

					episodeInfo.episodeUrl = saveData.podcastUrl;
					episodeInfo.playContext = 9;
					episodeInfo.prerollAudio = null;
					episodeInfo.prerollRequest = EpisodeInfo.PREROLL_NOT_REQUESTED;
					episodeInfo.prerollUrl = saveData.episodePrerollUrl;
					episodeInfo.episodeId = saveData.podcastId;

					playEpisode(false);

				} else if (saveData.isStream) {
					log("Restore Current: start Radio.");
					playRadio();
				} else if (saveData.isWeather) {
					log("Restore Current: start Weather audio.");
					weatherAudioListener = saveData.weatherAudioListener;
					weatherState = saveData.weatherState;
					playNextWeatherAudio();
				} else {
					log("Restore Current: can`t restore, unknown play state, state:" + saveData.serviceState + ", context:" + saveData.serviceContext);
				}
			} else {
				log("Restore Current: audio was stopped.");
				if (saveData.isPodcast) {
					log("Restore Current: start Podcast (url=" + saveData.podcastUrl + ").");

					episodeInfo.episodeUrl = saveData.podcastUrl;
					episodeInfo.prerollAudio = null;
					episodeInfo.prerollRequest = EpisodeInfo.PREROLL_NOT_REQUESTED;
					episodeInfo.prerollUrl = saveData.episodePrerollUrl;
					episodeInfo.episodeId = saveData.podcastId;

				} else if (saveData.isWeather) {
					log("Restore Current: start Weather audio.");
					weatherAudioListener = saveData.weatherAudioListener;
					weatherState = saveData.weatherState;
					weatherState.next(0);
				} else {
					log("Restore Current: can`t restore, unknown play state, state:" + saveData.serviceState + ", context:" + saveData.serviceContext);
				}
			}
		}
	}

	public WeatherAudioListener getWeatherAudioListener() {
		return weatherAudioListener;
	}

	/**
	 * Requests weather audio for a location; failures go to the listener. On success the sequence
	 * is reset, filled and positioned with next(0). A finished sequence is reported as an error;
	 * otherwise the current playback is stored in the listener before playNextWeatherAudio starts,
	 * so the snapshot describes what played before the weather.
	 */
	public void startWeatherAudio(String location, WeatherAudioListener listener) {
		weatherAudioListener = listener;

		weatherHelper.requestWeatherAudio(this.appContext, location, handlerWrapper, new RunnableWithParams<Integer>() {
			@Override
			public void run() {
				weatherAudioListener.onFailReceiveLocation(getParam());
			}
		}, new Runnable() {
			@Override
			public void run() {
				weatherAudioListener.onFailReceiveWeather();
			}

		}, new RunnableWithParams<String>() {
			@Override
			public void run() {
				weatherAudioListener.onErrorFromService(getParam());
			}

		}, new RunnableWithParams<WeatherHelper.WeatherDataHolder>() {
			@Override
			public void run() {
				weatherState.reset();
				weatherState.setWeather(getParam().weather);
				weatherState.prerollAudio = getParam().prerollAudio;
				weatherState.next(0);

				if (weatherState.finished) {
					weatherAudioListener.onErrorFromService("Fail to start weather sequence");
				} else {
					Object current = storeCurrent();
					weatherAudioListener.setStoredAudioServiceState(current);
					playNextWeatherAudio();
				}
			}

		});
	}

	private AlarmIntroHelper.AlarmIntroListener alarmIntroListener = null;

	/**
	 * An empty intro URL reports an error through continueAlarmIntro(true) at once. For a stream
	 * station the stream URLs are handed to the facade before the intro plays natively in context
	 * 7.
	 */
	public void playPlarmIntro(AlarmIntroHelper.AlarmIntroListener listener) {
		String url = alarmIntroHelper.getAlarmIntroUrl(appContext);
		alarmIntroListener = listener;

		if (!TextUtils.isEmpty(url)) {
			if (stationType == 0) {
				mediaServiceFacade.prepareStream(streamUrlList);
			}
			mediaServiceFacade.playNative("", url, 0, 7, false);
		} else {
			continueAlarmIntro(true);
		}
	}

	/**
	 * Advances through the weather sequence until an item with a non-empty URL starts in context
	 * 6, skipping empty ones. When nothing starts, the listener gets onAudioStopped.
	 */
	public void playNextWeatherAudio() {
		boolean result = false;
		boolean get;
		do {
			get = weatherState.next(1);
			if (!weatherState.finished && get) {
				String url = weatherState.currentUrl();

				if (!TextUtils.isEmpty(url)) {
					mediaServiceFacade.playNative("", url, 0, 6, false);
					result = true;
				} else { // empty audio url, skip to next
					get = weatherState.next(4);
				}
			}
		} while (!result && get && !weatherState.finished);

		if (!result) {
			weatherAudioListener.onAudioStopped();
		}
	}

	public void continueAlarmIntro(boolean isError) {
		if (alarmIntroListener != null) {
			if (isError) {
				alarmIntroListener.onError();
			} else {
				alarmIntroListener.onComplete();
			}
		} else {
			log_e("Alarm intro : onAlarmIntroFinished is null");
		}
	}

	/**
	 * Only acts when weather audio is playing or buffering; weatherHelper's request counter is
	 * bumped before the native player stops.
	 */
	public void stopWeatherAudio() {
		if (isWeatherAudioPlay()) {
			weatherHelper.incrementRequestCounter();
			mediaServiceFacade.stopNative(0, false);
		}
	}

	public void stopAlarmIntro() {
		if (isAlarmIntoPlay()) {
			mediaServiceFacade.stopNative(0, false);
		}
	}

	/**
	 * Posted through handlerWrapper, so runNextPlay runs on the handler's thread; nothing happens
	 * in TV mode.
	 */
	public void playRadio() {
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				if (!uiManager.isTvMode()) {
					LogFactory.get().i("AudioServiceController", "11th runnextPlay");
					runNextPlay();
				}
			}
		});
	}
	
	/**
	 * After a pre-roll, the saved "complete" tracking URL is sent once and then cleared, and the
	 * companion banner is closed before the episode plays.
	 */
	public void callEpisodePlay(final boolean fromPreroll) {
		handlerWrapper.post(new Runnable() {
			
			@Override
			public void run() {
				if (fromPreroll) {
					if (prerollFinishTrackUrl != null) {
						callPrerollTrackUrl(prerollFinishTrackUrl, true);
						prerollFinishTrackUrl = null;
					}
					closeAdCompanion();
				}
				playEpisode(false);
			}
		});
	}
	
	/**
	 * Returns true when breaking news takes over playback: a new request, a request in progress
	 * (1), received news (2) that now starts, or news playing (4). A failed request (3) is moved
	 * to finished (6) and returns false, as does finished, a not-yet-due interval, or any other
	 * state, so runNextPlay goes on.
	 */
	private boolean checkOrStartBreakingNews() {
		boolean result = false;

		int state = stateController.getBreakingNewsState();
		switch (state) {
			case 0:
				log("Action: not requested news");
				setBreakingNewsPlaying(false);
				boolean isItTimeToBreakingNews = stateController.isItTimeToBreakingNews();
				if (!isItTimeToBreakingNews) {
					log("Action: need`t request news - time not ends. Need wait( " + (SystemClock.elapsedRealtime() - stateController.getLastRequestBreakingNewsTime()) + " ), delay = " + stateController.getRequestIntervalForBreakingNews());
				} else {
					log("Action: request news times: ( " + (SystemClock.elapsedRealtime() - stateController.getLastRequestBreakingNewsTime()) + " ), delay = " + stateController.getRequestIntervalForBreakingNews());
					stateController.setBreakingNewsState(1);
					loadnAndStartBreakingNews();
					result = true;
				}
				break;
			case 2:
				log("Action: news received - play news");
				playBreakingNews();
				result = true;
				break;
			case 1:
				log("Action: news in process");
				result = true;
				break;
			// Finished news stays at 6 until something such as initialize or clearOnResume resets
			// it; this method leaves it there.
			case 6:
				log("Action: finish with news");
				break;
			case 3:
				log("Action: fail to receive news");
				stateController.setBreakingNewsState(6);
				break;
			case 4:
				log("Action: news playing");
				result = true;
				break;

		}

		log("NextPlay: Breaking news - ok");
		return result;
	}

	/**
	 * Returns true when the pre-roll audio takes over (requested, playing or about to play),
	 * so the stream must not be started now.
	 */
	private boolean checkPreRoll() {
		boolean preRollBusy = false;
		log("NextPlay: Pre roll audio");
		int state = stateController.getPreRollAudioState();

		// A request in progress (1), a finished ad (6) and a not-yet-due interval return false, so
		// runNextPlay goes on to its start step; a failed request (3) is moved to 6 first.
		switch (state) {
			case 0:
				log("Action: audio ad - not requested");
				boolean isItTimeToPreRollAudio = stateController.isItTimeToPreRollAudio();
				if (isItTimeToPreRollAudio) {
					log("Action: audio ad - request times( " + (SystemClock.elapsedRealtime() - stateController.getLastRequestPreRollAudioTime()) + " ), delay = " + stateController.getRequestIntervalForPreRollAudio());
					stateController.setPreRollAudioState(1);
					requestPreRollAudio();
					preRollBusy = true;
				} else {
					log("Action: need`t ad audio - time not ends. Need wait( " + (SystemClock.elapsedRealtime() - stateController.getLastRequestPreRollAudioTime()) + " ), delay = " + stateController.getRequestIntervalForPreRollAudio());
				}
				break;
			case 2:
				log("Action: audio ad - received - play");
				playStreamPreRollAudio();
				preRollBusy = true;
				break;
			case 1:
				log("Action: audio ad - in process");
				break;
			case 6:
				log("Action: audio ad - finished");
				break;
			case 3:
				log("Action: audio ad - fail to receive");
				stateController.setPreRollAudioState(6);
				break;
			case 4:
				log("Action: audio ad is playing");
				preRollBusy = true;
				break;

		}
		return preRollBusy;
	}
	/**
	 * Starts the live stream once the facade reports ready, or reports an error when there are no
	 * URLs to play.
	 */
	private void startLive() {
		if (streamUrlList == null) {
			log("runNextPlay: streamUrlList == null");
		} else {
			log("runNextPlay: streamUrlList.size() = " + streamUrlList.size());
		}

		boolean useTritonStream = Boolean.parseBoolean(config.getProperty("useTriton"));
		// An empty list is an error unless Triton is enabled in config and passTritonStreamUrlKey
		// is 0. The error path stops both players and Nielsen and sends the error action that
		// mediaServiceReceiver turns into a toast and a stream alert call.
		if ((streamUrlList == null || streamUrlList.isEmpty()) && (passTritonStreamUrlKey != 0 || !useTritonStream)) {
			log("Radio url is mepty!");
			updateUi(10, 30);
			mediaServiceFacade.stopNative(false);
			mediaServiceFacade.stop(false);
			nielsenHelper.stop(appContext);
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.mirabex.tunekast3.errorNotifyStop"));
		} else {
			if (mediaServiceFacade != null) {
				log("NextPlay: was all, facade!=null, urls not empty - call play after sync.");

				mediaServiceFacade.isReadyAsync(new Runnable() {
					@Override
					public void run() {
						if (mediaServiceFacade != null) {
							log("NextPlay: START PLAY STREAM");
							// A fresh copy is handed to the facade, so later clears of
							// streamUrlList do not change it.
							ArrayList<String> list = new ArrayList<>(streamUrlList.size());
							list.addAll(streamUrlList);

							mediaServiceFacade.play(list, 0, true, useTriton, tritonMountKey, tritonBroadcasterKey, tritonStrtionNameKey, passTritonStreamUrlKey);
							NotificationPlayer.saveLastPlayerType(appContext, 0);
						} else {
							log("NextPlay: can`t start stream - facade == null");
						}
					}
				}, handlerWrapper);

			}
		}
	}

	/**
	 * While podcastAppNeedRestore is true the list is rebuilt around the last saved item id;
	 * otherwise the first audio item is used.
	 */
	public DownloadItem podcastPlayerGetFirstItemToPlay() {
		return podcastAppNeedRestore ? createPodcastListFromSlider(lastPodcastAppEpisodeId) : createPodcastListFromSlider(null);
	}

	/**
	 * Needs a non-empty slider; an empty or null one follows the same error path as startLive.
	 * Once ready, a podcast-app episode already loaded in context 9 continues; otherwise the
	 * current episode stops and the first or last-saved slider item plays from the start of the
	 * podcast-app flow.
	 */
	private void startPodcastApp() {
		if (sliderMaster == null) {
			log("runNextPlay: sliderMaster == null");
		} else {
			log("runNextPlay: sliderMaster.size() = " + sliderMaster.getSliderMasterItems().size());
		}

		if (sliderMaster == null || sliderMaster.getSliderMasterItems().size() <= 0) {
			log("Podcasts url is mepty!");
			updateUi(10, 30);
			mediaServiceFacade.stopNative(false);
			mediaServiceFacade.stop(false);
			nielsenHelper.stop(appContext);
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.mirabex.tunekast3.errorNotifyStop"));
		} else {
			if (mediaServiceFacade != null) {
				log("NextPlay: was all, facade!=null, urls not empty - call play after sync.");

				mediaServiceFacade.isReadyAsync(new Runnable() {
					@Override
					public void run() {
						if (getRawAudioServiceContext() == 9 && !TextUtils.isEmpty(episodeInfo.getEpisodeUrl())) {
							NotificationPlayer.saveLastPlayerType(appContext, 9);
							NotificationPlayer.saveLastPlayerPodcast(appContext, currentEpisode);

							playEpisode(false);
						} else {
							stopEpisode();
							DownloadItem current = podcastPlayerGetFirstItemToPlay();
							// A slider without audio items has nothing to play.
							if (current == null) {
								updateUi(10, 30);
								return;
							}

							NotificationPlayer.saveLastPlayerType(appContext, 9);
							NotificationPlayer.saveLastPlayerPodcast(appContext, current);

							// A null pre-roll URL sends playEpisode down the no-pre-roll path to
							// COMPLETE.
							playDownloadItem(current, null, 9, false);
						}
					}
				}, handlerWrapper);

			}
		}
	}

	/**
	 * Both constants are 10, so one listener registered under 10 decides both for runNextPlay and
	 * for playEpisode.
	 */
	public interface BeforeActionsListener {
		int ACTION_PLAY_STREAM = 10;
		int ACTION_PLAY_PODCAST = 10;
		boolean canExecuteAction(int actionType);
	}

	/**
	 * Keyed by action id; registering again under the same id replaces the earlier listener.
	 */
	private HashMap<Integer, BeforeActionsListener> beforeActionListeners = new HashMap<>();
	public void registerBeforeActionsListener(int actionID, BeforeActionsListener l) {
		synchronized (this) {
			beforeActionListeners.put(actionID, l);
		}
	}

	public void unregisterListener(int actionID) {
		synchronized (this) {
			beforeActionListeners.remove(actionID);
		}
	}

	/**
	 * Reads the map without the lock that registration takes. With no listener registered, the
	 * action is allowed.
	 */
	private boolean checkBeforeAction(int action) {
		boolean result;

		BeforeActionsListener listener = beforeActionListeners.get(action);
		if (listener != null) {
			result = listener.canExecuteAction(action);
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Order: the before-action gate, the instream interval, breaking news, pre-roll, then the
	 * stream or podcast app, which starts only when nothing is playing or buffering. Example: news
	 * due → state 1 and request; the response sets 2 and calls back here, which plays the news
	 * (4); when news ends, state 6 and another call moves on to the pre-roll check and then the
	 * stream.
	 */
	public void runNextPlay() {
		log("--NextPlay--");

		if (!checkBeforeAction(BeforeActionsListener.ACTION_PLAY_STREAM)) {
			log("Action was canceled: play stream");
			return;
		}

		stateController.setUpdateIntervalForInstreamtic(podcastPreRollTimeout * 1000);
		LogFactory.get().i("InstreamaticAA", "runNextPlay");
		// With Triton enabled, the news and pre-roll steps are both skipped.
		if (useTriton || !checkOrStartBreakingNews()) {
			log("NextPlay: breaking news - WAS");

			if (stateController.isAdVideoDisplayed()) {
				stateController.isBreakingNewsPlayed();
			}
			stateController.isAdVideoDisplayed();
			StationLoaderHelper.isFirstStart(appContext);

			if (!useTriton && checkPreRoll()) {
				log("NextPlay: Pre roll audio - not used!");
			} else if (mediaServiceFacade != null && !isPlayingOrBuffering()) {
				if (!mediaServiceFacade.isServiceAccessorExist()) {
					mediaServiceFacade.restartService();
				}

				log("Action: play radio or podcasts!");
				// Station type 0 is the live stream; every other type takes the podcast-app path.
				if (stationType == 0) {
					startLive();
				} else {
					startPodcastApp();
				}
			}

		}

	}

	/**
	 * Restore state for the podcast app, loaded in initialize and written by
	 * storePodcastAppCurrentPosition; stopEpisode sets the restore flag again when the podcast app
	 * stops.
	 */
	private boolean podcastAppNeedRestore = false;
	private String lastPodcastAppEpisodeId = null;
	private int lastPodcastAppPosition = 0;

	/**
	 * Example: cell id "42" gives "slider42"; with an empty cell id, an attention URL "a b" gives
	 * "slidera+b" through URLEncoder's form encoding.
	 */
	public static String sliderIdToPodcastSliderId(SliderMasterItem si) {
		String r;
		if (TextUtils.isEmpty(si.getSliderCellId())) {
			r = "slider" + URLEncoder.encode(si.getCellAtnUrl());
		} else {
			r = "slider" + si.getSliderCellId();
		}

		return r;
	}

	/**
	 * Drops the six characters of "slider"; ids shorter than six characters throw
	 * StringIndexOutOfBoundsException.
	 */
	public static String podcastSliderIdToSliderId(String podcastSliderId) {
		String r = podcastSliderId.substring(6);
		return r;
	}

	/**
	 * Clears the playlist and refills the candidate list with every slider cell of type "audio",
	 * compared without case. Returns the item whose id matches uniquId without case, otherwise the
	 * first audio item, or null when there is none. Example: items A, B, C with uniquId B returns
	 * B; with an unknown id it returns A.
	 */
	private DownloadItem createPodcastListFromSlider(String uniquId) {
		DownloadItem result = null;
		DownloadItem first = null;
		clearEpisodesPlaylist();


		// An empty or null id means no search: the first audio item is returned.
		boolean findExisted = !TextUtils.isEmpty(uniquId);

		synchronized (episodesPlaylistCandidate) {
			episodesPlaylistCandidate.clear();

			for(SliderMasterItem si : sliderMaster.getSliderMasterItems()) {

				if ("audio".equalsIgnoreCase(si.getCellAtnType())) {

					DownloadItem di = AudioServiceController.sliderItemToDownloadItem(si);
					episodesPlaylistCandidate.add(di);

					if (first == null) {
						// result keeps the first audio item as the fallback while the search
						// continues.
						if (findExisted) {
							if (result == null) {
								result = di;
							}
							findExisted  = !uniquId.equalsIgnoreCase(di.getId());

							if (!findExisted) {
								first = di;
							}

						} else {
							first = di;
						}
					}
				}
			}
		}
		if (first == null) {
			if (result != null) {
				first = result;
			}
		}
		return first;
	}

	/**
	 * An empty URL marks the news as failed (3) and goes through playRadio, where runNextPlay
	 * moves 3 to 6 and continues. Otherwise the request gets a fresh request id, and responses are
	 * acted on only while that id is still current, so a newer request or resetCurrentRequestId
	 * from pauseRadio makes late answers be ignored.
	 */
	private void loadnAndStartBreakingNews() {
		log("loadnAndStartBreakingNews");

		if (StringUtils.isNotEmpty(breakingNewsUrl)) {
			log("breakign news url:" + breakingNewsUrl);
			updateUi(10, 50);
			synchronized (this) {
				final int requestId = setNextCurrentRequestId();
				
				OnDataReady<BreakingNews> readyBreakingNews = new OnDataReady<BreakingNews>() {

					@Override
					public void onReady(BreakingNews data) {
						log("receive breaking news: " + data);
						synchronized (AudioServiceController.this) {
							// State changes and the next runNextPlay are posted through
							// handlerWrapper rather than run in this callback.
							if (requestId == getCurrentRequestId()) {
								if (data != null) {
									breakingNews = data;
									
									// The server interval is in seconds; e.g. 300 becomes 300000
									// ms.
									stateController.setUpdateIntervalForBreakingNews(data.getInterval() * 1000);
									
									currentBreakingNews = 0;
									handlerWrapper.post(new Runnable() {
										
										@Override
										public void run() {
											log("receive breaking news: call next play");
											stateController.setBreakingNewsState(2);
											LogFactory.get().i("AudioServiceController", "12th runnextPlay");
											runNextPlay();
										}
									});
								} else {
									log_e("Breaking news: receive null");
									
									handlerWrapper.post(new Runnable() {
										
										@Override
										public void run() {
											stateController.setBreakingNewsState(3);
											LogFactory.get().i("AudioServiceController", "13th runnextPlay");
											runNextPlay();
										}
									});
								}
							}
						}
						
					}
				};
				
				mirabexHttpUtils.getBreakingNews(breakingNewsUrl, handlerWrapper, new DataCallback<BreakingNews>() {
					
					@Override
					public void onTimeout(SocketTimeoutException e) {
						log_e("Breaking news url timout " + e);
						synchronized (AudioServiceController.this) {
							if (requestId == getCurrentRequestId()) {
								handlerWrapper.post(new Runnable() {

									@Override
									public void run() {
										stateController.setBreakingNewsState(3);
										LogFactory.get().i("AudioServiceController", "14th runnextPlay");
										runNextPlay();
									}
								});
							}
						}						
					}
					
					@Override
					public void onReady(BreakingNews data) {
						readyBreakingNews.onReady(data);
					}
					
					@Override
					public void onError(Exception error) {
						log_e("Breaking news url error "+error);
						synchronized (AudioServiceController.this) {
							if (requestId == getCurrentRequestId()) {
								handlerWrapper.post(new Runnable() {

									@Override
									public void run() {
										stateController.setBreakingNewsState(3);
										LogFactory.get().i("AudioServiceController", "15th runnextPlay");
										runNextPlay();
									}
								});
							}
						}						
					}
				});
			}
		} else {
			log("breaking news url is null");
			stateController.setBreakingNewsState(3);
			playRadio();
		}
	}
	/**
	 * Id of the only request whose response is still acted on; -1 after resetCurrentRequestId,
	 * which no id handed out from 1 upward matches.
	 */
	private int currentRequestId;

	private synchronized int getCurrentRequestId() {
		return currentRequestId;
	}
	
	private synchronized int setNextCurrentRequestId() {
		currentRequestId = getNextRequestId();
		return currentRequestId;
	}
	
	private synchronized void resetCurrentRequestId() {
		currentRequestId = -1;
	}
	
	private synchronized int getNextRequestId() {
		nextRequestId++;
		return nextRequestId;
	}

	public void setBreakingNewsPlaying(boolean newsBannerPlaying) {
		stateController.setBreakingNewsPlayed(newsBannerPlaying);
	}

	private BreakingNews breakingNews;
	private String breakingNewsUrl;
	private int currentBreakingNews = 0;

	/**
	 * Every 1000 ms, after a first delay of 1000 ms, re-broadcasts the item currently playing
	 * through handlerWrapper. It shows index currentBreakingNews-1 because playBreakingNews moves
	 * the index past the item it started; e.g. after item 0 starts, the index is 1 and the timer
	 * shows item 0. When news is no longer processing the timer is cancelled, but the rest of that
	 * tick still runs.
	 */
	private synchronized void startTimerForPeriodicallyBreakingNewsUIUpdate() {

		log("startTimerForPeriodicallyBreakingNewsUIUpdate");

		stopTimerForPeriodicallyBreakingNewsUIUpdate();
		log("startTimerForPeriodicallyBreakingNewsUIUpdate#2");

		timerForPeriodicallyBreakingNewsUIUpdate = new Timer(
				"timerForPeriodicallyBreakingNewsUIUpdate");
		timerForPeriodicallyBreakingNewsUIUpdate.schedule(new TimerTask() {

			@Override
			public void run() {
				handlerWrapper.post(new Runnable() {

					@Override
					public void run() {
						log("updating breaking news UI");

						if (stateController != null && !stateController.isProcessingBreakingNews()) {
							log("currently not breaking news - stopping timer");
							stopTimerForPeriodicallyBreakingNewsUIUpdate();
						}

						BreakingNewsItem breakingNewsItem = null;

						if (breakingNews == null
								|| (currentBreakingNews - 1) >= breakingNews
										.itemsCount() || (currentBreakingNews - 1) < 0) {

							log("breakingNews = null or (currentBreakingNews-1) >= breakingNews.itemsCount or (currentBreakingNews-1) < 0");
						} else {
							breakingNewsItem = breakingNews
									.itemAt(currentBreakingNews - 1);
						}

						if (breakingNewsItem != null
								&& !TextUtils.isEmpty(breakingNewsItem
										.getAudioUrl())) {
							Intent intent = new Intent(
									MediaPlayerService.METADATA_RECEIVED);
							intent.putExtra(
									"CurrentMasterIntentType",
									CurrentMasterFactory.INTENT_BREAKING_NEWS);
							intent.putExtra("BREAING_NEWS_DATA", breakingNewsItem.getJsonData(getAppContext()));
							LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

							log("sending breaking news update UI");
						} else {
							log("breakingNewsItem = null or item.audioUrl is empty");
						}
					}
				});
			}
		}, BREAKING_NEWS_UI_UPDATE_PERIOD, BREAKING_NEWS_UI_UPDATE_PERIOD);
	}

	public synchronized void stopTimerForPeriodicallyBreakingNewsUIUpdate() {
		log("stopTimerForPeriodicallyBreakingNewsUIUpdate");

		if (timerForPeriodicallyBreakingNewsUIUpdate != null) {
			timerForPeriodicallyBreakingNewsUIUpdate.cancel();
			timerForPeriodicallyBreakingNewsUIUpdate = null;
			log("stopped TimerForPeriodicallyBreakingNewsUIUpdate");
		}
	}

	/**
	 * Timer for the breaking-news UI refresh; null when not running.
	 */
	private Timer timerForPeriodicallyBreakingNewsUIUpdate;
	private static final long BREAKING_NEWS_UI_UPDATE_PERIOD = 1000; // every 1
																		// seconds

	public void playBreakingNews() {
		// Starts the first item from currentBreakingNews onward that has an audio URL, in context
		// 4, and broadcasts its data. Every loop pass moves the index one further. Example: items
		// [no audio, audio] from index 0: the first is skipped, the second plays, and the index
		// ends at 2. With nothing to play, the news is finished at once; null news passes -1 so no
		// finish time is saved.
		log("playBreakingNews");
		if (mediaServiceFacade != null) {
			int itemIndex = 0;
			boolean playedSuccessfully = false;

			stateController.setBreakingNewsState(4);

			boolean isMoreNews = true;
			BreakingNewsItem breakingNewsItem = null;

			while (!playedSuccessfully && isMoreNews) {
				if (breakingNews != null
						&& currentBreakingNews < breakingNews.itemsCount()) {

					breakingNewsItem = breakingNews.itemAt(currentBreakingNews);
					itemIndex = currentBreakingNews;

					if (breakingNewsItem != null && !TextUtils.isEmpty(breakingNewsItem.getAudioUrl())) {

						log("play breaking news item: " + breakingNewsItem.getAudioUrl());
						if (stationType == 0) {
							mediaServiceFacade.prepareStream(streamUrlList);
						}

						mediaServiceFacade.playNative(defaultPlayContext, breakingNewsItem.getAudioUrl(), 0, 4, true);

						Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED);
						intent.putExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_BREAKING_NEWS);
						intent.putExtra("BREAING_NEWS_DATA", breakingNewsItem.getJsonData(appContext));
						LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

						playedSuccessfully = true;
					}
				} else {
					isMoreNews = false;
				}

				currentBreakingNews++;
			}

			if (playedSuccessfully) {
				log("Play breaking news index=" + itemIndex + ", audio url=" + breakingNewsItem.getAudioUrl());
			} else {
				// no news to play at all
				if (breakingNews == null) {
					log("no breaking news");
					onBreakingNewsFinishPlaying(-1, false, true);
				} else {
					onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, true);
				}
			}
		}
	}

	public int getEpisodePreRollState() {
		return episodeInfo.getPrerollRequest();
	}
	
	public EpisodeInfo getEpisodeInfo() {
		return episodeInfo;
	}

	public EpisodeInfo getPreviousEpisodeInfo() {
		return previousEpisodeInfo;
	}

	/**
	 * A failed pre-roll request counts as complete here.
	 */
	public boolean isEpisodeAdComplete() {
		int s = episodeInfo.getPrerollRequest();
		return (s == EpisodeInfo.PREROLL_REQUEST_COMPLETE || s == EpisodeInfo.PREROLL_REQUEST_ERROR);
	}
	
	public MediaServiceFacade getMediaServiceFacade() {
		return mediaServiceFacade;
	}

	/**
	 * While breaking news or pre-roll is in progress, the pending request id is invalidated, the
	 * states are cleared and native playback stops. Otherwise, when radio plays: an ad, news or
	 * weather playing natively is paused and a playing news or ad state (4) is moved to finished
	 * (6), and the plain stream is stopped after clearing the states.
	 */
	public void pauseRadio() {
		log("pauseRadio");

		if (stateController.isProcessingBreakingNews() || stateController.isProcessingPreRollAudio()) {
			log("stopping (episode / radio / ad) radio.");
			resetCurrentRequestId();
			stateController.clearOnResume();
			updateUi(10, 30);
			streamInterrupt = false;
			mediaServiceFacade.stopNative(0, false);
		} else {
			if (mediaServiceFacade != null) {
				if (!mediaServiceFacade.isServiceAccessorExist()) {
					mediaServiceFacade.restartService();
				}

				if (isRadioPlaying()) {
					log("pauseRadio: radio is playing");
					if (isPlayingNotRadio()) {
						log("pauseRadio: radio not stopping.");
						mediaServiceFacade.pauseNative(false);
						if (stateController.getBreakingNewsState() == 4) {
							stateController.setBreakingNewsState(6);
						}
						if (stateController.getPreRollAudioState() == 4) {
							stateController.setPreRollAudioState(6);
						}
					} else {
						stateController.clearOnResume();
						mediaServiceFacade.stop(0, false, useTriton);
					}
				}
			}
		}
	}

	/**
	 * changeEpisodeUrl copies the current info into previousEpisodeInfo before overwriting it.
	 */
	private EpisodeInfo episodeInfo = new EpisodeInfo();
	private EpisodeInfo previousEpisodeInfo = new EpisodeInfo();
	@Inject
	private PrerollAudioHelper prerollAudioHelper;
	
	/**
	 * Called again and again through handler posts; each call acts on the episode's pre-roll
	 * state. Example with a pre-roll URL that is due: NOT_REQUESTED starts the request (PROCESS);
	 * success sets SUCCESS and posts this method, which starts the ad (STARTED); when the ad is
	 * done, COMPLETE plays the episode. Without a URL, or before the interval ends, the state goes
	 * straight to COMPLETE.
	 */
	public void playEpisode(final boolean reset) {
		if (!checkBeforeAction(BeforeActionsListener.ACTION_PLAY_PODCAST)) {
			log("Action was canceled: play episode");
			return;
		}
		log("playEpisode");
		if (StringUtils.isNotEmpty(episodeInfo.getEpisodeUrl())) {
			log("playEpisode: url = " + episodeInfo.getEpisodeUrl());
			if (mediaServiceFacade != null) {

				stateController.clearOnResume();
				// A paused episode with the same id whose pre-roll was already decided resumes
				// where it paused instead of going through the pre-roll steps.
				boolean newEpisode = episodeInfo.getPrerollRequest() == EpisodeInfo.PREROLL_NOT_REQUESTED;
				boolean isEpisodeSame = isEpisodeSame();
				boolean isPaused = isPaused();

				// Locks the candidate list and, nested inside, this through addEpisodesToPlayList.
				if (!(isEpisodeSame && isPaused && !newEpisode)) {
					// prepare playlist from candidate first

					synchronized (episodesPlaylistCandidate) {
						if (episodesPlaylistCandidate.size() > 0) {
							addEpisodesToPlayList(episodesPlaylistCandidate);
							episodesPlaylistCandidate.clear();
						}
					}

					int preRollState = episodeInfo.getPrerollRequest();
					switch (preRollState) {
						case EpisodeInfo.PREROLL_NOT_REQUESTED:

							String url = episodeInfo.getPrerollUrl();

							// Whatever plays in the radio contexts, or in contexts 1 or 9, is
							// stopped before the new episode.
							if (isRadioPlaying()) {

								mediaServiceFacade.stop(2, false, useTriton);
								nielsenHelper.stop(appContext);
							} else if (mediaServiceFacade.getContext() == 1 || mediaServiceFacade.getContext() == 9){
								mediaServiceFacade.stopNative(2, false);
							}

							// The facade's episode audio URL is set to the episode id, which
							// isEpisodeSame compares against.
							mediaServiceFacade.setEpisodeAudioUrl(episodeInfo.getEpisodeId());

							updateUi(20, 30);
							updateUi(20, 800);
							if (!TextUtils.isEmpty(url)) {

								// Episode pre-rolls share StateController's pre-roll interval with
								// the stream.
								if (stateController.isItTimeToPreRollAudio()) {
									episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_PROCESS);
									prerollAudioHelper.requestPrerollAudio(url, handlerWrapper, new Runnable() {
										// on error
										@Override
										public void run() {
											log("playEpisode: request preroll fail, start episode audio");
											episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_ERROR);
											handlerWrapper.post(new Runnable() {

												@Override
												public void run() {
													playEpisode(reset);
												}
											});

										}
									}, new RunnableWithParams<PrerollAudio>() { // on OK

										@Override
										public void run() {
											log("playEpisode: receive preroll audio, start preroll");
											episodeInfo.setPrerollAudio(getParam());
											episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_SUCCESS);
											// Seconds to milliseconds as long; e.g. 600 gives
											// 600000.
											stateController.setUpdateIntervalForPreRollAudio(getParam().getAudioInterval() * 1000L);
											handlerWrapper.post(new Runnable() {
												
												@Override
												public void run() {
													playEpisode(reset);
												}
											});
										}
									});
									updateUi(20, 50);
								} else {
									log("playEpisode: request preroll isn't needed now, start episode audio");
									episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_COMPLETE);

									handlerWrapper.post(new Runnable() {

										@Override
										public void run() {
											playEpisode(reset);
										}
									});
								}
							} else {
								log("playEpisode: request preroll fail - url is null, start episode audio");
								episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_COMPLETE);
								handlerWrapper.post(new Runnable() {

									@Override
									public void run() {
										playEpisode(reset);
									}
								});
							}

							break;
						// While the request runs, further calls do nothing; the request's
						// callbacks post the next call.
						case EpisodeInfo.PREROLL_REQUEST_PROCESS:
							log("playEpisode: wait for preroll request");
							break;
						case EpisodeInfo.PREROLL_REQUEST_SUCCESS:
							log("playEpisode: received preroll - start preroll");
							playPodcastPreRollAudio(reset);
							break;
						case EpisodeInfo.PREROLL_REQUEST_ERROR:
							log("playEpisode: fail, to get preroll - play episode");
							episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_COMPLETE);
							doPlayEpisode(reset);
							updateUi(20, 30);
							updateUi(20, 801);
							break;
						// Plays the episode without changing the state or setting the episode id
						// on the facade, unlike the COMPLETE case.
						case EpisodeInfo.PREROLL_REQUEST_STARTED:
							log("playEpisode: preroll complete - play preroll");
							doPlayEpisode(reset);
							updateUi(20, 30);
							updateUi(20, 800);
							break;
						case EpisodeInfo.PREROLL_REQUEST_COMPLETE:
							log("playEpisode: preroll complete - play episode");
							mediaServiceFacade.setEpisodeAudioUrl(episodeInfo.getEpisodeId());
							doPlayEpisode(reset);
							updateUi(20, 30);
							updateUi(20, 801);
							break;
					}
				} else {
					// Resumes the native player at its paused position.
					log("playEpisode: resume native");
					mediaServiceFacade.resumeNative(false);
				}
			}
		} else {
			log("playEpisode: url is empty!");
		}
	}

	/**
	 * Set by the quartile tracker when the third quartile passes; sent and cleared by
	 * callEpisodePlay or onPreRollAudioFinished.
	 */
	private String prerollFinishTrackUrl = null;

	/**
	 * Sends a GET with the episode id, status "1" and the current time in whole seconds on a new
	 * thread; results are only logged.
	 */
	private void trackPodcastPlay() {
		String urlStr = this.trackerUrl;

		long timestamp = System.currentTimeMillis();
		// Milliseconds to seconds, e.g. 12345678 gives 12345.
		timestamp = timestamp / 1000;

		ArrayList<Pair> values = new ArrayList<>();
		values.add(new Pair("podkast_episode_id", episodeInfo.getEpisodeId()));
		values.add(new Pair("status", "1"));
		values.add(new Pair("timestamp", String.valueOf(timestamp)));

		new Thread(new Runnable() {
			@Override
			public void run() {

				mirabexHttpUtils.uploadStringOverGet(urlStr, values, new RunnableWithParams<String>() {
					@Override
					public void run() {
						LogFactory.get().i(AudioServiceController.class, "tracking Podcast success with message: " + getParam());
					}
				}, new Runnable() {
					@Override
					public void run() {
						LogFactory.get().i(AudioServiceController.class, "tracking Podcast failed");
					}
				});
			}
		}).start();
	}

	/**
	 * Starts the episode in the native player from its saved position, and for the podcast app
	 * also sends the slider id to the UI and starts the position timer.
	 */
	private void doPlayEpisode(boolean reset) {
		LogFactory.get().i("AudioServiceController", "doPlayEpisode");

		historyController.setCurrentPlayingEpisodeId(episodeInfo.getEpisodeId());
		int position = historyController.getEpsiodePosition(episodeInfo.getEpisodeId());

		// No saved position (-1) plays from 0; reset also stores 0 as the saved position.
		if (position == -1) {
			position = 0;
		}

		if (reset) {
			historyController.savePosition(episodeInfo.getEpisodeId(), 0);
			position = 0;
		}

		// The testing helper may replace episodeInfo with different data here.
		episodeInfo = testingHelper.prepareTestData(6130, episodeInfo);

		int episodeState = mediaServiceFacade.getState();

		LogFactory.get().i(AudioServiceController.class, "playEpisode stopContext = " + episodeState);

		// Only plays that start at position 0, including reset ones, are tracked.
		if (position == 0) {
			trackPodcastPlay();
		}

		// The podcast app resumes from lastPodcastAppPosition, saved by the timer and preferences,
		// unless reset asks for 0; other contexts use the history position.
		if (episodeInfo.playContext == 9) {
			int lastPosition;
			if (reset) {
				lastPosition = position;
			} else {
				lastPosition = lastPodcastAppPosition;
			}

			Bundle args = new Bundle();
			args.putString("EXTRA_SLIDER_ID", episodeInfo.episodeId);

			updateUi(25, 1000, args);

			mediaServiceFacade.setEpisodeAudioUrl(episodeInfo.getEpisodeId());
			mediaServiceFacade.playNative("", episodeInfo.getEpisodeUrl(), lastPosition, episodeInfo.playContext, false);
			startStorePodacstAppPositionTimer();
		} else {
			mediaServiceFacade.playNative("", episodeInfo.getEpisodeUrl(), position, episodeInfo.playContext, false);
		}
	}

	/**
	 * -1 means no position and is not saved.
	 */
	public void saveLastEpisodePosition(int position) {
		if (position != -1) {
			historyController.savePositionForCurrentEpisode(position);
		}
	}

	/**
	 * Only touches the player when the facade's stored id matches the current episode: playing
	 * pauses, buffering stops. The StateController states are cleared in every case.
	 */
	public void pauseEpisode() {
		log("pauseEpisode");
		if (mediaServiceFacade != null) {
			if (!mediaServiceFacade.isServiceAccessorExist()) {
				mediaServiceFacade.restartService();
			}
			if (isEpisodeSame()) {
				log("pauseEpisode: same episode");
				if (isPlaying()) {
					log("pauseEpisode: pause episode");
					mediaServiceFacade.pauseNative(false);
				} else if (isBuffering()) {
					log("pauseEpisode: stop episode");
					mediaServiceFacade.stopNative(false);
				}
			} else {
				log("pauseEpisode: not same episodes");
			}
			stateController.clearOnResume();
		}
	}

	/**
	 * Reads the native position and the current item's id. Nothing is written while the id is
	 * empty; with storeValue false only the id is saved and the stored position stays as it was.
	 * commit writes synchronously.
	 */
	public synchronized void storePodcastAppCurrentPosition(boolean storeValue) {
		lastPodcastAppPosition = mediaServiceFacade.getNativePosition();
		String uid = null;
		if (currentEpisode != null) {
			uid = currentEpisode.getId();
		}

		lastPodcastAppEpisodeId = uid;

		if (!TextUtils.isEmpty(lastPodcastAppEpisodeId)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			SharedPreferences.Editor edt = prefs.edit();
			edt.putString(SHARED_PODCAST_APP_LAST_ID, lastPodcastAppEpisodeId);
			if (storeValue) {
				edt.putInt(SHARED_PODCAST_APP_LAST_POSITION, lastPodcastAppPosition);
			}
			edt.commit();
		}
	}

	private Timer storePodacstAppPositionTimer;

	/**
	 * Runs on the Timer's own thread every 1000 ms after a first delay of 1000 ms. In context 9
	 * the position is saved only while playing (state 1); any other context cancels the timer from
	 * inside its own task.
	 */
	public void startStorePodacstAppPositionTimer() {
		synchronized (this) {
			stopStorePodacstAppPositionTimer();
			storePodacstAppPositionTimer = new Timer("StorePositionTimer");
			storePodacstAppPositionTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					int context = AudioServiceController.this.getRawAudioServiceContext();
					int state  = AudioServiceController.this.getRawAudioServiceState();
					if (context == 9) {
						if (state == 1) {
							storePodcastAppCurrentPosition(true);
						}
					} else {
						stopStorePodacstAppPositionTimer();
					}
				}
			}, STORE_PODCAST_APP_POSITION_PERIOD, STORE_PODCAST_APP_POSITION_PERIOD);
		}
	}

	public void stopStorePodacstAppPositionTimer() {
		synchronized (this) {
			if (storePodacstAppPositionTimer != null) {
				storePodacstAppPositionTimer.cancel();
				storePodacstAppPositionTimer = null;
			}
		}
	}
	
	/**
	 * Nothing happens while the service is stopped or in a context other than 1 or 9.
	 */
	public void stopEpisode() {
		log("stopEpisode");
		int episodeState = getRawAudioServiceState();
		int episodeContext = getRawAudioServiceContext();
		if (episodeState != 0) {
			if (episodeContext == 1) {
				log("do stop episode");
				mediaServiceFacade.stopNative(0, false);
				changeEpisodeUrl("", "", "", episodeInfo.playContext);
				mediaServiceFacade.setEpisodeAudioUrl("");

				stateController.clearOnResume();
			} else if (episodeContext == 9) {
				log("do stop podcast app");
				// The position is saved while the facade still holds it, and the restore flag
				// makes the next podcast-app start return to this item.
				storePodcastAppCurrentPosition(true);
				podcastAppNeedRestore = true;
				mediaServiceFacade.stopNative(0, false);
				changeEpisodeUrl("", "", "", episodeInfo.playContext);
				mediaServiceFacade.setEpisodeAudioUrl("");

				stateController.clearOnResume();
			}
		}
	}

	/**
	 * Clears the pre-roll progress so the next playEpisode decides about the pre-roll again.
	 */
	public void changeEpisodeUrl(String episodeId, String episodeUrl, String prerollUrl, int context) {
		previousEpisodeInfo.copy(episodeInfo);
		episodeInfo.changeEpisode(episodeUrl);
		episodeInfo.playContext = context;
		episodeInfo.changePrerollStateAndUrl(prerollUrl);
		episodeInfo.setEpisodeId(episodeId);
	}

	/**
	 * Same flag as isRadioInterrupted.
	 */
	public boolean isStreamInterrupt() {
		return streamInterrupt;
	}

	public boolean isRadioInterrupted() {
		return streamInterrupt;
	}

	public void setStreamInterrupt(boolean streamInterrupt) {
		this.streamInterrupt = streamInterrupt;
	}

	public boolean isRadio() {
		boolean isRadio = (mediaServiceFacade != null && MediaPlayerService.isRadioContext(mediaServiceFacade.getContext()));
		return isRadio;
	}

	/**
	 * Also true while breaking news or a pre-roll is being processed, even if the service is not
	 * playing yet, e.g. during a request. Logs on every call.
	 */
	public boolean isRadioPlaying() {
		boolean isRadioPlaying = false;
		if (mediaServiceFacade != null) {
			boolean isRadio = (mediaServiceFacade.getContext() == 0);
			boolean isRadioFromAd = (mediaServiceFacade.getContext() == 2);
			boolean isRadioPlayNews = (mediaServiceFacade.getContext() == 4);
			log("========================= isPlaying=" + isPlaying() + " isBuffering="+isBuffering()+" adBeforeStream=" + isRadioFromAd + "breakingNews" + isRadioPlayNews + " stream=" + isRadio);
			isRadioPlaying = ((isPlaying() || isBuffering()) && (isRadioFromAd || isRadio || isRadioPlayNews)) || stateController.isProcessingBreakingNews() || stateController.isProcessingPreRollAudio();
		}

		return isRadioPlaying;
	}

	/**
	 * Paused or stopped in the stream, pre-roll or news context.
	 */
	public boolean isRadioStopped() {
		boolean isRadioStopped = false;

		if (mediaServiceFacade != null) {
			boolean isRadio = (mediaServiceFacade.getContext() == 0);
			boolean isRadioFromAd = (mediaServiceFacade.getContext() == 2);
			boolean isRadioPlayNews = (mediaServiceFacade.getContext() == 4);

			isRadioStopped = ((isPaused() || isStopped()) && (isRadioPlayNews || isRadioFromAd || isRadio));
		}

		return isRadioStopped;
	}

	public boolean isEpisodePlaying() {
		boolean result = false;

		if (mediaServiceFacade != null) {
			boolean isEpisode = (mediaServiceFacade.getContext() == 1 || mediaServiceFacade.getContext() == 9);
			result = ((isPlaying() || isBuffering()) && isEpisode);
		}

		return result;
	}

	public boolean isEpisodePlayOrPaused() {
		boolean result = false;

		if (mediaServiceFacade != null) {
			boolean isEpisode = (mediaServiceFacade.getContext() == 1 || mediaServiceFacade.getContext() == 9);
			result = ((isPlaying() || isBuffering() || isPaused()) && isEpisode);
		}

		return result;
	}

	public boolean isEpisodeStopped() {
		boolean result = false;

		if (mediaServiceFacade != null) {
			boolean isEpisode = (mediaServiceFacade.getContext() == 1 || mediaServiceFacade.getContext() == 9);
			result = ((isStopped() || isPaused()) && isEpisode);
		}

		return result;
	}

	public String getEpisodeAudioUrl() {
		String result = null;

		if (mediaServiceFacade != null) {
			result = mediaServiceFacade.getEpisodeAudioUrl();
		}

		return result;
	}

	/**
	 * Compares the current episode id with the facade's stored value, ignoring case; an empty
	 * value on either side gives false.
	 */
	public boolean isEpisodeSame() {
		String currentUrl = "";

		if (mediaServiceFacade != null) {
			currentUrl = mediaServiceFacade.getEpisodeAudioUrl();
		}

		boolean result = (StringUtils.isNotEmpty(episodeInfo.getEpisodeId()) && StringUtils.isNotEmpty(currentUrl)
				&& episodeInfo.getEpisodeId().equalsIgnoreCase(currentUrl));
		return result;
	}

	public String getCurrentServiceUrl() {
		String result = "";

		if (mediaServiceFacade != null) {
			result = mediaServiceFacade.getUrl();
		}

		return result;
	}

	public int getEpisodeDuration() {
		int result = 0;

		if (mediaServiceFacade != null) {
			result = mediaServiceFacade.getNativeDuration();
		}

		return result;
	}

	public int getEpisodePosition() {
		int result = 0;

		if (mediaServiceFacade != null) {
			result = mediaServiceFacade.getNativePosition();
		}

		return result;
	}

	public void seekPlayingPosition(int newPosition) {
		log("Seeking #1 to " + newPosition);
		if (mediaServiceFacade != null) {
			log("Seeking #2 to " + newPosition);
			mediaServiceFacade.seekNative(newPosition);
		}
	}

	public int getMaxVolume() {
		int result = 0;

		if (audioManager != null) {
			result = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}

		return result;
	}

	public int getVolume() {
		int result = 0;

		if (audioManager != null) {
			result = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}

		return result;
	}

	/**
	 * Flag 0 sets the volume without asking AudioManager to show its UI.
	 */
	public void setVolume(int prog) {
		if (audioManager != null) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prog, 0);
		}
	}

	public boolean isWeatherAudioPlay() {
		boolean result = false;

		if (mediaServiceFacade != null) {
			boolean isWeather = (mediaServiceFacade.getContext() == 6);
			result = ((isPlaying() || isBuffering()) && isWeather);
		}

		return result;
	}

	public boolean isAlarmIntoPlay() {
		boolean result = false;

		if (mediaServiceFacade != null) {
			boolean isAlarm = (mediaServiceFacade.getContext() == 7);
			result = ((isPlaying() || isBuffering()) && isAlarm);
		}

		return result;
	}

	public boolean isWeatherAudioPaused() {
		boolean result = false;

		if (mediaServiceFacade != null) {
			boolean isWeather = (mediaServiceFacade.getContext() == 6);
			result = (isPaused() && isWeather);
		}

		return result;
	}

	/**
	 * Static, set by initialize; playClickSound needs an earlier initialize.
	 */
	private static AudioManager audioManager;

	public static void playClickSound() {
		audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, -1.0f);
	}

	/**
	 * Replaces any earlier alarm player. Prefers the file of that name in the app's external
	 * alarms folder, which checkAndCopyAudioFilesFromAssets fills, and otherwise opens the asset.
	 * runOnLoaded runs when async preparation completes. A missing asset releases the player and
	 * returns; later errors are logged and leave the player unprepared.
	 */
	public void prepareAlarm(String uri, final Runnable runOnLoaded) {
		if (additionalMediaPLayer != null) {
			additionalMediaPLayer.release();
		}
		additionalMediaPLayer = new MediaPlayer();

		isMediaPlayerPrepeared = false;
		AssetFileDescriptor afd = null;
		File dir = new File(appContext.getExternalFilesDir(null).getAbsolutePath() + "/alarms/");
		File file = new File(dir, uri);

		if (!file.exists()) {
			try {
				afd = appContext.getAssets().openFd(uri);

			} catch (IOException e) {
				log_e("prepare alarm : can`t open file from assets.", e);
				additionalMediaPLayer.release();
				additionalMediaPLayer = null;
				return;
			}
		}
		// Plays on the alarm stream, whose level setAlarmVolume sets.
		additionalMediaPLayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		additionalMediaPLayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				isMediaPlayerPrepeared = true;
				if (runOnLoaded != null) {
					runOnLoaded.run();
				}
			}
		});
		additionalMediaPLayer.setLooping(false);
		// Try to open the file

		try {
			if(file.exists()) {
				additionalMediaPLayer.setDataSource(file.getPath());
			} else {
				additionalMediaPLayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			additionalMediaPLayer.prepareAsync();

		} catch (Exception e) {
			log_e("prepare alarm : can`t open play from assets.", e);
		}
	}

	/**
	 * volume is a fraction of the alarm maximum, truncated; e.g. 0.5 with a maximum of 7 gives 3.
	 */
	public void setAlarmVolume(float volume) {
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		int alarmVolume = (int)(volume * maxVolume);

		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarmVolume, 0);
	}

	/**
	 * Retry step posted 200 ms later by the play methods. It returns once the player is gone; a
	 * stop request made while unprepared cancels exactly one pending play; otherwise the last
	 * requested mode is tried again.
	 */
	private Runnable waitAndRun = new Runnable() {
		@Override
		public void run() {
			if (additionalMediaPLayer == null) {
				return;
			}
			if (isMediaPlayerStoping) {
				isMediaPlayerStoping = false;
			} else {
				if (isMediaPLayerLoop)
					playAlarmLoop();
				else
					playAlarmOnce();
			}
		}
	};

	/**
	 * Switching from loop to single play stops the player, which starts a new preparation, and
	 * retries after 200 ms; the retry finds the player not looping and starts it from 0.
	 */
	public void playAlarmOnce() {
		isMediaPLayerLoop = false;
		if (isMediaPlayerPrepeared) {
			if (additionalMediaPLayer.isLooping()) {
				additionalMediaPLayer.setLooping(false);
				stopPlayAlarm();
				handlerWrapper.postDelayed(waitAndRun, 200);
			} else {
				additionalMediaPLayer.seekTo(0);
				additionalMediaPLayer.start();
			}
		} else {
			handlerWrapper.postDelayed(waitAndRun, 200);
		}
	}

	/**
	 * Mirrors playAlarmOnce for looping; an already-looping, prepared player just starts.
	 */
	public void playAlarmLoop() {
		isMediaPLayerLoop = true;
		if (isMediaPlayerPrepeared) {

			if (!additionalMediaPLayer.isLooping()) {
				additionalMediaPLayer.setLooping(true);
				stopPlayAlarm();
				handlerWrapper.postDelayed(waitAndRun, 200);
			} else {
				additionalMediaPLayer.start();
			}
		} else {
			handlerWrapper.postDelayed(waitAndRun, 200);
		}
	}

	/**
	 * MediaPlayer needs a new preparation after stop before it can start again, so the prepared
	 * flag drops until the new prepareAsync finishes. Stopping while unprepared instead sets the
	 * flag that waitAndRun checks.
	 */
	public void stopPlayAlarm() {
		if (isMediaPlayerPrepeared) {
			isMediaPlayerPrepeared = false;
			if (additionalMediaPLayer != null) {
				additionalMediaPLayer.stop();
				additionalMediaPLayer.prepareAsync();
			}
		} else {
			isMediaPlayerStoping = true;
		}
	}

	private PrerollAudio preRollAudioData;
	private String prerollAudioUrl;

	public StateController getStateController() {
		return stateController;
	}

	public String getPrerollAudioUrl() {
		return prerollAudioUrl;
	}

	@Inject
	private MediaServiceFacade mediaServiceFacade;

	/**
	 * Requires a non-null facade.
	 */
	public boolean isServiceReady() {

		return mediaServiceFacade.isReady();
	}

	private Context appContext;

	public Context getAppContext() {
		return appContext;
	}

	/**
	 * The URLs are given to the facade only after it reports ready, through dataHandler.
	 */
	public void prepareStream(HandlerWrapper dataHandler, final List<String> urls) {
		mediaServiceFacade.isReadyAsync(new Runnable() {
			@Override
			public void run() {
				mediaServiceFacade.prepareStream(urls);
			}
		}, dataHandler);
	}

	public boolean isPrerollAudio() {
		return (getRawAudioServiceContext() == 2);
	}

	public TestingHelper getTestingHelper() {
		return testingHelper;
	}

	/**
	 * Copies two bundled sound files into the alarms folder that prepareAlarm reads first; runs on
	 * the thread started in initialize.
	 */
	private void checkAndCopyAudioFilesFromAssets() {
		String pathname = appContext.getExternalFilesDir(null).getAbsolutePath() + "/alarms/";
		File dir = new File(pathname);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(pathname, "beep.mp3");
		try {
			saveStreamToFile(true, appContext.getResources().getAssets().open("beep.mp3"), file);
		} catch (Exception e) {
			LogFactory.get().e(AudioServiceController.class, "Fail to open beep.mp3", e);
		}

		file = new File(pathname, "command_not_available.mp3");
		try {
			saveStreamToFile(true, appContext.getResources().getAssets().open("command_not_available.mp3"), file);
		} catch (Exception e) {
			LogFactory.get().e(AudioServiceController.class, "Fail to open command_not_available.mp3", e);
		}
	}

	public static boolean saveStreamToFile(boolean override, InputStream in, File file) {
		// Returns false when opening the file or copying fails, true when the copy finishes or is
		// skipped. Copies in 1024-byte chunks.
		boolean successfully = true;

		// With override true, an existing file is kept. With false, it is always rewritten. Both
		// streams are closed after copying, and the input stream also when nothing is copied.
		if(!override || !file.exists()) {
			try {
				FileOutputStream fout = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int num = 0;

				try {
					while ((num = in.read(buffer)) != -1) {
						fout.write(buffer, 0, num);
					}
				} catch (Exception e) {
					successfully = false;
					LogFactory.get().e(AudioServiceController.class, "Save file error", e);
				} finally {
					fout.close();
					in.close();
				}
			} catch (Exception e) {
				LogFactory.get().e(AudioServiceController.class, "Create / open file error", e);
				successfully = false;
			}
		} else {
			try {
				in.close();
			} catch (IOException e) {
				LogFactory.get().e(AudioServiceController.class, "Close stream error", e);
			}
		}

		return successfully;
	}

	/**
	 * Only acts while audio plays or buffers. Stream, pre-roll and news go through pauseRadio; an
	 * episode in context 1 is paused; the podcast app is stopped, which saves its position;
	 * weather and traffic are stopped. Other contexts, such as the alarm intro (7), are only
	 * logged.
	 */
	public void stopAnyAudio() {
		int serviceState = getRawAudioServiceState();
		if (serviceState == 1 || serviceState == 2) {
			int context = getRawAudioServiceContext();
			switch (context) {
				case 0:
				case 2:
				case 4: {
					pauseRadio();
					break;
				}
				case 1: {
					pauseEpisode();
					break;
				}
				case 6: {
					stopWeatherAudio();
					break;
				}
				case 8: {
					trafficHelper.updateRequestGenerator();
					stopTraffic(false);
					break;
				}
				case 9: {
					stopEpisode();
					break;
				}
				default:
					log_e("Stop-any-audio, unknown context : " + context + ", playState : " + serviceState);
			}
		}
	}

	/**
	 * Like the news request, uses a fresh request id and ignores answers that are no longer
	 * current. An empty URL marks the ad as finished (6) with no request. Every outcome sets a
	 * state and posts runNextPlay.
	 */
	private void requestPreRollAudio() {
		log("requestPreRollAudio.");

		if (StringUtils.isNotEmpty(prerollAudioUrl)) {
			log("request breaking news url=" + prerollAudioUrl);
			updateUi(10, 50);
			updateUi(25, 50);
			synchronized (this) {

				// The testing helper may rewrite the stored pre-roll URL before the request.
				final int requestId = setNextCurrentRequestId();
				log("Requesting pre roll");
				prerollAudioUrl = testingHelper.prepareTestData(TestingHelper.DATA_PREROLL_AUDIO_URL, prerollAudioUrl, this);
				mirabexHttpUtils.getPrerollAudio(prerollAudioUrl, handlerWrapper, new DataCallback<PrerollAudio>() {
					@Override
					public void onTimeout(SocketTimeoutException e) {
						log("Requesting pre-roll - onTimeout");
						synchronized (AudioServiceController.this) {
							if (requestId == getCurrentRequestId()) {
								log_e("Preroll audio url timout" + e);

								handlerWrapper.post(new Runnable() {

									@Override
									public void run() {
										stateController.setPreRollAudioState(3);
										LogFactory.get().i("AudioServiceController", "4th runnextPlay");
										runNextPlay();
									}
								});
							}
						}
					}


					@Override
					public void onReady(final PrerollAudio data) {
						log("Requesting pre-roll - onReady");

						synchronized (AudioServiceController.this) {
							if (requestId == getCurrentRequestId()) {
								if (data != null) {
									log("received pre roll audio: " + preRollAudioData);
									preRollAudioData = data;
									stateController.setUpdateIntervalForPreRollAudio(preRollAudioData.getAudioInterval() * 1000L);

									String audioServiceName = preRollAudioData.getAdServiceName();
									// An empty service name counts the same as "mirabex": the
									// plain audio URL is used when present.
									boolean mirabex = StringUtils.isEmpty(audioServiceName) || StringUtils.equals("mirabex", audioServiceName);

									if (mirabex && StringUtils.isNotEmpty(data.getAudioUrl())) {
										preRollAudioData.setAdsWizzAdServiceData(null); //reset prev
										handlerWrapper.post(new Runnable() {

											@Override
											public void run() {
												stateController.setPreRollAudioState(2);
												log("Requesting pre-roll - ready - call play");
												LogFactory.get().i("AudioServiceController", "5th runnextPlay");
												runNextPlay();
											}
										});
									} else if (StringUtils.equals("adwizz", audioServiceName) && StringUtils.isNotEmpty(preRollAudioData.getAdServiceUrl())) {
										// The "adwizz" service needs a second request for the ad
										// data; no data or no media marks the ad as failed (3),
										// otherwise received (2).
										String adWizzUrl = preRollAudioData.getAdServiceUrl();
										mirabexHttpUtils.getAdsWizzAdServiceData(adWizzUrl, handlerWrapper, new SimpleDataCallback<AdsWizzAdServiceData>() {
											@Override
											public void run() {
												AdsWizzAdServiceData data = getParam();
												preRollAudioData.setAdsWizzAdServiceData(data);

												if (data == null || !data.hasMedia()) {
													log("Pre roll audio: receive null");
													handlerWrapper.post(new Runnable() {

														@Override
														public void run() {
															stateController.setPreRollAudioState(3);
															LogFactory.get().i("AudioServiceController", "7th runnextPlay");
															runNextPlay();
														}
													});
												} else {
													handlerWrapper.post(new Runnable() {

														@Override
														public void run() {
															stateController.setPreRollAudioState(2);
															log("Requesting pre-roll - ready - call play");
															LogFactory.get().i("AudioServiceController", "6th runnextPlay");
															runNextPlay();
														}
													});
												}
											}
										});
									} else {
										log("Pre roll audio: receive null");
										handlerWrapper.post(new Runnable() {

											@Override
											public void run() {
												stateController.setPreRollAudioState(3);
												LogFactory.get().i("AudioServiceController", "8th runnextPlay");
												runNextPlay();
											}
										});
									}
								} else {
									log("Pre roll audio: receive null");
									handlerWrapper.post(new Runnable() {
										
										@Override
										public void run() {
											stateController.setPreRollAudioState(3);
											LogFactory.get().i("AudioServiceController", "9th runnextPlay");
											runNextPlay();
										}
									});
								}
							} else {
								// Stale answer from an older request; no state changes.
								log("requestId != getCurrentRequestId(). requestId="+requestId+", getCurrentRequestId="+getCurrentRequestId());
							}
						}
					}
					
					@Override
					public void onError(Exception error) {
						log("Requesting pre-roll - onError");
						synchronized (AudioServiceController.this) {
							log_e("Preroll audio url error" + error);
							if (requestId == getCurrentRequestId()) {
								handlerWrapper.post(new Runnable() {
									
									@Override
									public void run() {
										stateController.setPreRollAudioState(3);
										LogFactory.get().i("AudioServiceController", "10th runnextPlay");
										runNextPlay();
									}
								});
							} else {
								log_e("Preroll audio url error and requests not equals! requestId="+requestId+", getCurrentRequestId="+getCurrentRequestId());
							}
						}
						
					}
				});
			}
		} else {
			handlerWrapper.post(new Runnable() {

				@Override
				public void run() {
					log("Requesting pre-roll - url is empty, call play");
					stateController.setPreRollAudioState(6);
					LogFactory.get().i("AudioServiceController", "11th runnextPlay");
					runNextPlay();				
				}
			});
		}

	}

	private void openAdCompanion(String adCompanionUrl, String adCompanionClickUrl, String adCompanionClickTrackingUrl) {
		adCompanionController.open(adCompanionUrl, adCompanionClickUrl, adCompanionClickTrackingUrl);
	}

	private void closeAdCompanion() {
		adCompanionController.close();
	}

	@Inject
	private AdCompanionController adCompanionController;

	/**
	 * Plays the stream pre-roll in context 2 and marks it playing (4). The finish callback runs
	 * only when nothing could be played; it marks the ad finished (6) and resumes the radio.
	 */
	private void playStreamPreRollAudio() {
		log("Play pre roll - for stream");

		playPreRollAudio(preRollAudioData, new Runnable() {
			
			@Override
			public void run() {
				stateController.setPreRollAudioState(6);
				playRadio();
			}
		}, defaultPlayContext, 2, true);
	}

	/**
	 * STARTED is set before playback so isPrerollPlaying and getCurrentPreRollData see the
	 * episode's ad. The ad plays in the episode's own context, and startPreRoll false leaves the
	 * stream pre-roll state alone. The finish callback runs only when nothing could be played, and
	 * then plays the episode.
	 */
	private void playPodcastPreRollAudio(final boolean reset) {

		log("Play pre roll - for podcast episode");

		episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_STARTED);
		playPreRollAudio(episodeInfo.getPrerollAudio(), new Runnable() {
			@Override
			public void run() {
				episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_COMPLETE);

				doPlayEpisode(reset);
				updateUi(20, 30);
				updateUi(20, 801);

			}
		}, "", episodeInfo.playContext, false);
	}

	/**
	 * Plays the ad-service media when the service is "adwizz" and data with media exists,
	 * otherwise the plain audio URL, otherwise calls onFinished. A required banner ("1") that is
	 * missing also calls onFinished without playing. The ad-service path sends its "start" event;
	 * the plain path sends one tracking URL picked round-robin.
	 */
	private void playPreRollAudio(final PrerollAudio prerollAudio, final Runnable onFinished, String playerWindowContent, int serviceContext, boolean startPreRoll) {
		log("Play pre roll");

		if (mediaServiceFacade != null && prerollAudio != null) {
			String adServiceName = prerollAudio.getAdServiceName();

			boolean audioUrlAcceptable = StringUtils.isNotEmpty(prerollAudio.getAudioUrl());
			boolean companionAcceptable = StringUtils.isNotEmpty(prerollAudio.getCompanionBannerUrl());
			boolean needCompanion = StringUtils.equals("1",prerollAudio.getAudioBannerReq());

			AdsWizzAdServiceData adWizzAudioData = prerollAudio.getAdsWizzAdServiceData();

			// The ad-service data is used only when the service name is also "adwizz", so leftover
			// data under another name does not take this branch.
			if (StringUtils.equals("adwizz", adServiceName) && adWizzAudioData != null && adWizzAudioData.hasMedia()) {
				log("Play pre roll - adwizz - playing");
				if (needCompanion && !adWizzAudioData.hasCompanion()) {
					log("Play pre roll - adwizz - no banner for req 1 - finish");
					onFinished.run();
					return;
				}
				if (startPreRoll) {
					stateController.setPreRollAudioState(4);
				}
				if (stationType == 0) {
					mediaServiceFacade.prepareStream(streamUrlList);
				}
				mediaServiceFacade.playNative(playerWindowContent, adWizzAudioData.getMediaFileUrl(), 0, serviceContext, true);
				if (adWizzAudioData.hasCompanion()) {
					log("Play pre roll - adwizz - opening companion");
					openAdCompanion(adWizzAudioData.getCompanionUrl(), adWizzAudioData.getCompanionClickUrl(), adWizzAudioData.getCompanionClickTrackingUrl());
				}

				String trackUrl = adWizzAudioData.getTrackingEvents().get("start");
				if (trackUrl != null && StringUtils.isNotEmpty(trackUrl)) {
					callPrerollTrackUrl(trackUrl, true);
				}
			} else if (audioUrlAcceptable) {
				log("play pre roll url: " + prerollAudio.getAudioUrl());
				// The banner check on the plain path applies only when the service name is
				// "mirabex"; an empty name skips it.
				if (needCompanion && StringUtils.equals("mirabex", adServiceName) && !companionAcceptable) {
					log("play pre roll url - mirabex - no banner for req 1 - finish");
					onFinished.run();
					return;
				}
				if (startPreRoll) {
					stateController.setPreRollAudioState(4);
				}

				if (stationType == 0) {
					mediaServiceFacade.prepareStream(streamUrlList);
				}
				mediaServiceFacade.playNative(playerWindowContent, prerollAudio.getAudioUrl(), 0, serviceContext, true);
				if (companionAcceptable && StringUtils.equals("mirabex", adServiceName)) {
					openAdCompanion(prerollAudio.getCompanionBannerUrl(), prerollAudio.getCompanionBannerClickUrl(), "");
				}

				callPrerollTrackUrl(getNextTrackingUrl(prerollAudio.getAudioTrackingUrls()), false);
			} else {
				log("play pre roll url is null - finish");
				onFinished.run();
			}
		} else {
			log("Play pre roll: no pre roll data or service is null - call finish pre roll");
			onFinished.run();
		}
	}

	/**
	 * When a stream pre-roll (4) is stopped, the flag makes onPreRollAudioFinished mark it
	 * finished and run the next play, instead of resetting it to not requested.
	 */
	private void stopPreRollPlaying() {
		log("Stop pre roll");

		if (mediaServiceFacade != null) {
			if (stateController.getPreRollAudioState() == 4) {
				shouldPlayNextOnPrerollStop = true;
			}
			mediaServiceFacade.stopNative(true);
		}
	}

	public void resetStartSequence() {
		log("resetStartSequence");
		stateController.clearOnResume();
	}

	/**
	 * True for a stream pre-roll in state 4 or an episode pre-roll in STARTED.
	 */
	public boolean isPrerollPlaying() {
		return stateController.getPreRollAudioState() == 4 || (episodeInfo != null && episodeInfo.getPrerollRequest() == EpisodeInfo.PREROLL_REQUEST_STARTED);
	}

	/**
	 * The episode's pre-roll while it is STARTED, otherwise the stream pre-roll data.
	 */
	private PrerollAudio getCurrentPreRollData() {
		PrerollAudio result = preRollAudioData;

		if (episodeInfo != null && episodeInfo.getPrerollRequest() == EpisodeInfo.PREROLL_REQUEST_STARTED) {
			result = episodeInfo.getPrerollAudio();
		}

		return result;
	}

	/**
	 * Stamps the pre-roll time, and for ad-service data starts a polling thread that sends
	 * quartile events. Example: duration 20000 ms gives 5000, 10000 and 15000 ms and a poll of
	 * max(100, 50) = 100 ms; 1000 ms gives a poll of 50 ms. Stages fire in order, one per pass
	 * without sleeping between them. The third quartile saves the "complete" URL and ends the
	 * thread, as does the pre-roll no longer playing.
	 */
	public void onPreRollAudioStarted() {
		log("onPreRollAudioStarted");

		stateController.setLastRequestPreRollAudioTime(SystemClock.elapsedRealtime());

		PrerollAudio preRollAudio = getCurrentPreRollData();
		AdsWizzAdServiceData data = preRollAudio != null ? preRollAudio.getAdsWizzAdServiceData() : null;

		if (data != null) {

			final String firstQuartile = data.getTrackingEvents().get("firstQuartile");
			final String midPoint = data.getTrackingEvents().get("midpoint");
			final String thirdQuartile = data.getTrackingEvents().get("thirdQuartile");

			int duration = mediaServiceFacade.getNativeDuration();
			log("Play pre roll - adwizz - media duration is " + Integer.toString(duration));

			// Quarter points are integer divisions of the duration in milliseconds; a duration of
			// 0 puts all three at 0, so they fire one after another on the first passes.
			final int firstQuartileTime = duration / 4;
			final int midPointTime = duration / 2;
			final int thirdQuartileTime = firstQuartileTime + midPointTime;
			final long periodToCheck = Math.max(firstQuartileTime / 50, 50);
			Runnable trackQuartilesRunnable = new Runnable() {
				@Override
				public void run() {
					boolean finish = false;
					int doneStage = 0; //0 - nothing, 1- firstQuartile, 2-midpoint, 3-thirdQuartile
					int playerPosition = 0;

					while (!finish) {
						if (!isPrerollPlaying()) {
							finish = true;
							log("Play pre roll - adwizz - not playing, position tracking end");
						} else {

							playerPosition = mediaServiceFacade.getNativePosition();

							if (playerPosition >= thirdQuartileTime && doneStage == 2){
								log("Play pre roll - adwizz - 3rd quartile - " + (playerPosition - thirdQuartileTime) + "ms delay");
								if (thirdQuartile != null) {
									handlerWrapper.post(new Runnable() {
										@Override
										public void run() {
											callPrerollTrackUrl(thirdQuartile, true);
										}
									});
								}
								// The "complete" event is not sent here; callEpisodePlay or
								// onPreRollAudioFinished sends it when the ad ends.
								prerollFinishTrackUrl = data.getTrackingEvents().get("complete");
								finish = true;
							} else if (playerPosition >= midPointTime && doneStage == 1) {
								log("Play pre roll - adwizz - midpoint - " + (playerPosition - midPointTime) + "ms delay");
								if (midPoint != null) {
									handlerWrapper.post(new Runnable() {
										@Override
										public void run() {
											callPrerollTrackUrl(midPoint, true);
										}
									});
								}
								doneStage = 2;
							} else if (playerPosition >= firstQuartileTime && doneStage == 0) {
								log("Play pre roll - adwizz - 1st quartile - " + (playerPosition - firstQuartileTime) + "ms delay");
								if (firstQuartile != null) {
									handlerWrapper.post(new Runnable() {
										@Override
										public void run() {
											callPrerollTrackUrl(firstQuartile, true);
										}
									});
								}
								doneStage = 1;
							} else {
								try {
									Thread.sleep(periodToCheck);
								} catch (InterruptedException ignore) {}
							}
						}
					}
				}
			};
			Thread trackQuartilesThread = new Thread(trackQuartilesRunnable);
			trackQuartilesThread.start();
		}
	}

	/**
	 * Set by stopPreRollPlaying and cleared in onPreRollAudioFinished once the next play runs.
	 */
	private boolean shouldPlayNextOnPrerollStop = false;
	/**
	 * A manual stop returns the ad to not requested (0) unless stopPreRollPlaying flagged it, in
	 * which case it is finished (6). A natural end sends the "complete" event, closes the banner
	 * and marks 6. needRunNextPlay posts playRadio; shouldPlayRadio or the flag calls runNextPlay
	 * at once; both can happen in one call.
	 */
	public void onPreRollAudioFinished(long finishPlayTime, boolean needRunNextPlay, boolean shouldPlayRadio, boolean isManualStop) {

		log("onPreRollAudioFinished, will call next: " + needRunNextPlay + ", will runNext: " + shouldPlayRadio);

		if (isManualStop) {
			if (!shouldPlayNextOnPrerollStop) {
				stateController.setPreRollAudioState(0);
			} else {
				stateController.setPreRollAudioState(6);
			}
		} else {
			if (prerollFinishTrackUrl != null) {
				callPrerollTrackUrl(prerollFinishTrackUrl, true);
				prerollFinishTrackUrl = null;
			}
			closeAdCompanion();
			stateController.setPreRollAudioState(6);
		}

		LogFactory.get().i("AudioServiceController", "9th runnextPlay");

		if (needRunNextPlay) {
			playRadio();
		}

		if (shouldPlayRadio || shouldPlayNextOnPrerollStop) {
			shouldPlayNextOnPrerollStop = false;
			runNextPlay();
		}
	}

	/**
	 * Drops the news data, and with a time of 0 or more stores it as the last request time so the
	 * next news interval counts from here; -1 stores nothing. Broadcasts the finish to the UI,
	 * marks news finished (6), then continues like onPreRollAudioFinished.
	 */
	public void onBreakingNewsFinishPlaying(long finishPlayTime, boolean needRunNextPlay, boolean shouldPlayRadio) {
		breakingNews = null;

		log("onBreakingNewsFinishPlaying, will call next: " + needRunNextPlay + ", will runNext: " + shouldPlayRadio);

		if (finishPlayTime >= 0) {
			log("onBreakingNewsFinishPlaying: save time (" + finishPlayTime + ")");
			stateController.setLastRequestBreakingNewsTime(finishPlayTime);
		} else {
			log("onBreakingNewsFinishPlaying: don`t save time >= 0 = " + finishPlayTime);
		}

		Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED);
		intent.putExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH);

		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

		stateController.setBreakingNewsState(6);

		LogFactory.get().i("AudioServiceController", "10th runnextPlay");
		if (needRunNextPlay) {
			playRadio();
		}

		if (shouldPlayRadio) {
			runNextPlay();
		}
	}

	/**
	 * Sends a GET on a new thread and only logs a non-200 status or an error. newConnectionmanager
	 * true uses a fresh connection manager per call; false uses the shared one created on first
	 * use.
	 */
	private void callPrerollTrackUrl(final String url, final boolean newConnectionmanager) {
		if (StringUtils.isNotEmpty(url)) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						if (connectionManager == null) {
							connectionManager = new BasicHttpClientConnectionManager();
						}

						// 20 s to connect, 30 s between data, and LaxRedirectStrategy follows
						// redirects.
						CloseableHttpClient client = HttpClientBuilder.create()
								.setConnectionManager(newConnectionmanager ? new BasicHttpClientConnectionManager() : connectionManager)
								.setDefaultRequestConfig(RequestConfig.custom().setSocketTimeout(30 * 1000)
										.setConnectTimeout(20 * 1000)
										.setRedirectsEnabled(true)
										.build())
								.setRedirectStrategy(new LaxRedirectStrategy())
								.build();

						HttpGet get = new HttpGet(url);
						CloseableHttpResponse response = client.execute(get);

						if (response.getStatusLine() == null || response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
							log_e("callPrerollTrackUrl status != 200");
						}

						client.close();
					} catch (Exception ignore) {
						log_e("callPrerollTrackUrl  error", ignore);
					}
				}
			};
			Thread t = new Thread(r);
			t.start();
		}
	}

	private BasicHttpClientConnectionManager connectionManager;

	/**
	 * Round-robin pick: with 3 URLs the calls return the first, second, third and then the first
	 * again. An empty list returns "", which callPrerollTrackUrl skips. Math.abs keeps the index
	 * non-negative.
	 */
	private synchronized String getNextTrackingUrl(List<String> trackUrls) {
		String result = "";

		if (trackUrls.size() > 0) {
			result = trackUrls.get(Math.abs(currentTrackingUrl)%trackUrls.size());
			currentTrackingUrl = Math.abs(currentTrackingUrl + 1) % trackUrls.size();
		}

		return result;
	}

	@Inject
	private UiManager uiManager;
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private StateController stateController;
	@Inject
	private AlarmIntroHelper alarmIntroHelper;
	@Inject
	private InterstitialPreferences interstitialPreferences;
	@Inject
	private EpisodeHistoryController historyController;
	@Inject
	private NielsenHelper nielsenHelper;
	@Inject
	private TestingHelper testingHelper;
	@Inject
	private TrafficHelper trafficHelper;

	public WeatherState getWeatherState() {
		return weatherState;
	}

	public void isReadyAsync(final Runnable onReady, final HandlerWrapper handler) {
		mediaServiceFacade.isReadyAsync(onReady, handler);
	}

	/**
	 * Releases and nulls the alarm player; a pending waitAndRun then returns early. An unprepared
	 * player is not stopped, only flagged.
	 */
	public void shutdownAlarm() {
		if (additionalMediaPLayer != null) {
			if (isMediaPlayerPrepeared) {
				additionalMediaPLayer.stop();
			} else {
				isMediaPlayerStoping = true;
			}
			additionalMediaPLayer.release();
			additionalMediaPLayer = null;
		}
	}

	/**
	 * Needs a non-empty id and URL. If traffic is already the context, the same id restarts from
	 * 0, with the native player stopped first when it is stopped or paused, and a different id
	 * switches the current id. From any other context, the current playback is saved in
	 * trafficHelper before traffic starts in context 8.
	 */
	public void playTraffic(boolean isAllTraffic, final String trafficId, final String audioUrl) {
		if (mediaServiceFacade != null && !TextUtils.isEmpty(trafficId) && !TextUtils.isEmpty(audioUrl)) {
			trafficHelper.setPlayAll(isAllTraffic);
			int context = mediaServiceFacade.getContext();
			int state = mediaServiceFacade.getState();


			boolean isTraffic = (context == 8);
			boolean nowWait = (state == 0 || state == 3);

			if (isTraffic) {
				String currentTrafficID = trafficHelper.getCurrentTrafficId();
				if (trafficId.equalsIgnoreCase(currentTrafficID)) {
					if (nowWait) {
						mediaServiceFacade.stopNative(0, false);
					}
					mediaServiceFacade.playNative("", audioUrl, 0, 8, false);
				} else {
					trafficHelper.setCurrentTrafficId(trafficId);
					mediaServiceFacade.playNative("", audioUrl, 0, 8, false);
				}
			} else {
				trafficHelper.setServiceState(storeCurrent());
				trafficHelper.setCurrentTrafficId(trafficId);
				mediaServiceFacade.playNative("", audioUrl, 0, 8, false);
			}
		}
	}

	/**
	 * True in traffic context 8 while playing or buffering.
	 */
	public boolean isPlayTraffic() {
		boolean result = false;

		if (mediaServiceFacade != null) {
			int context = mediaServiceFacade.getContext();
			int state = mediaServiceFacade.getState();

			result = (context == 8);
			boolean nowWait = (state == 0 || state == 3);

			if (result) {
				if (nowWait) {
					result = false;
				}
			}
		}

		return result;
	}

	public boolean isPlayTrafficWithId(final String id) {
		boolean result = false;

		if (mediaServiceFacade != null && !TextUtils.isEmpty(id)) {
			int context = mediaServiceFacade.getContext();
			int state = mediaServiceFacade.getState();

			result = (context == 8);
			boolean nowWait = (state == 0 || state == 3);

			String currentId = trafficHelper.getCurrentTrafficId();

			if (result) {
				if (!nowWait && id.equalsIgnoreCase(currentId)) {
					result = true;
				} else {
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * Only acts on traffic that is playing or buffering; justPause stops with stop context 2,
	 * otherwise 0.
	 */
	public void stopTraffic(boolean justPause) {
		if (mediaServiceFacade != null) {

			int context = mediaServiceFacade.getContext();
			int state = mediaServiceFacade.getState();

			boolean isTraffic = (context == 8);
			boolean nowPlaying = (state == 2 || state == 1);

			if (isTraffic) {
				if (nowPlaying) {
					if (justPause) {
						mediaServiceFacade.stopNative(2, false);
					} else {
						mediaServiceFacade.stopNative(0, false);
					}
				}
			}
		}
	}

	public TrafficHelper getTrafficHelper() {
		return trafficHelper;
	}

	/**
	 * Float division keeps the fraction before truncation, e.g. 3 of 7 gives 42.
	 */
	public int getVolumePercent() {
		int result = 0;

		if (audioManager != null) {
			float maxV = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			result = (int) ((audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxV) * 100);
		}

		return result;
	}

	/**
	 * 0 runs the live stream in runNextPlay; any other value runs the podcast app, and 3 also
	 * builds the slider list and sets podcast start context 9 in initialize.
	 */
	private int stationType;

	/**
	 * False after initialize, true after dispose.
	 */
	@Override
	public boolean isClosed() {
		return isClosed;
	}


}
