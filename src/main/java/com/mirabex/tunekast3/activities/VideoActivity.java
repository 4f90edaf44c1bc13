/*
 * Plays the video named by the intent's uri extra, with an interstitial pre-roll shown before it
 * when the pre-roll settings call for one. onCreate sets up a full-screen window, sends the local
 * start broadcast and passes checkAndShowPreRollVideo to addAdRequest. That method either asks
 * interstitialController for a pre-roll or calls startVideo directly. adStatusListener then starts
 * the video when the pre-roll closes, fails or has no providers. The isStarted flag is set by the
 * first startVideo call and makes later calls return early. The ad listener, onBackPressed and
 * onResume also read it.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.Status;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.Calendar;

import roboguice.inject.InjectView;

public class VideoActivity extends BaseAdActivity
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    /**
     * Intent extra key for the video URI string; when it is absent or empty, startVideo finishes
     * the activity instead of playing.
     */
    public static final String URI_PARAMETER = "uri";

    /**
     * finish activity after completion video
     */
    public static final String FINISH_ON_COMPLETION_PARAMETER = "finish_on_completion";

    public static final String VIDEO_ACTIVITY_PRE_ROLL_VIDEO_TAG = "VideoActivityPreRollVideo";

    /**
     * start video action
     */
    public static final String VIDEO_START_ACTION = "com.mirabex.KGFWAM.VideoActivity.StartAction";

    /**
     * stop video action
     */
    public static final String VIDEO_STOP_ACTION = "com.mirabex.KGFWAM.VideoActivity.StopAction";
    public static final String PREROLL_VIDEO_PARAMETERS = "PREROLL_VIDEO_PARAMETERS";
    /**
     * Key of an int extra that picks pre-roll handling: -1, the default, always requests a
     * pre-roll; 0 or 1 request one only after the restart delay has passed; any other value plays
     * the video with no pre-roll.
     */
    public static final String PREROLL_VIDEO_TYPE = "PREROLL_VIDEO_TYPE";
    /**
     * Key of an int extra with the minimum number of seconds between pre-rolls for types 0 and 1.
     */
    public static final String PREROLL_VIDEO_RESET_TIMEOUT = "PREROLL_VIDEO_RESET_TIMEOUT";
    @Inject
    private ParserFactory parserFactory;
    @InjectView(R.id.video_view) private VideoView videoView;
    @InjectView(R.id.video_progressbar) private View progressBar;
    @InjectView(R.id.video_textview) private TextView progressTextView;
    @InjectView(R.id.video_close) private View closeButton;
    private Uri mUri;
    private boolean finishOnCompletion;
    /**
     * Set true by the first startVideo call; reset only in onCreate.
     */
    private boolean isStarted;
    /**
     * Playback position in milliseconds, saved in onPause and sought back to in onResume.
     */
    private int stopPosition;
    private int prerollVideoType = -1;
    /**
     * Held in seconds and multiplied by 1000 before it is compared with elapsed milliseconds.
     */
    private long prerollVideoRestartDelay = 0L;
    /**
     * Created by requestPreRollVideo and reused by the listener when it requests another
     * interstitial after a failure.
     */
    private AdManager.AdInterstitialPlace prerollVideoPlace;

    @Override
    public void onCreate(Bundle icicle) {
        // Window features are requested before super.onCreate and setContentView, because Android
        // requires requestWindowFeature to run before any content is added.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Window window = getWindow();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        window.setFormat(PixelFormat.TRANSLUCENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(icicle);
        setContentView(R.layout.video_activity);
        isStarted = false;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VIDEO_START_ACTION));

        // The close button stays hidden until startVideo shows it, and the progress bar stays
        // visible until onPrepared hides it.
        closeButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        LogFactory.get().i(VideoActivity.class, "show ad video");
        prerollVideoType = getIntent().getIntExtra(PREROLL_VIDEO_TYPE, -1);
        // Read with getIntExtra, so the sender must put an int; with no extra the delay is 0 and
        // any positive elapsed time passes the check.
        prerollVideoRestartDelay = getIntent().getIntExtra(PREROLL_VIDEO_RESET_TIMEOUT, 0);
        // The pre-roll decision runs as the Runnable handed to addAdRequest, not directly in
        // onCreate.
        addAdRequest(new Runnable() {
            @Override
            public void run() {
                checkAndShowPreRollVideo();
            }
        });
    }

    private void checkAndShowPreRollVideo() {
        if (prerollVideoType == -1) {
            requestPreRollVideo();
        } else if (prerollVideoType == 1 ||
                prerollVideoType == 0) {

            // show the pre-roll again only after the restart delay has passed
            Long lastVideoLoad = interstitialController.prefs().videoEpisodePreRollVideoLastPlayTime().get();
            Calendar cal = Calendar.getInstance();
            long currentTime = cal.getTimeInMillis();
            long diff = currentTime - lastVideoLoad;

            // Example: a delay of 30 gives 30000 ms; if the last pre-roll closed 45000 ms ago a
            // new one is requested, and if it closed 20000 ms ago the video starts at once.
            if (diff > prerollVideoRestartDelay * 1000L) {
                requestPreRollVideo();
            } else {
                startVideo();
            }

        } else {
            startVideo();
        }
    }

    /**
     * Records the current time as the last pre-roll time, only for types 0 and 1, the same types
     * that read it back in checkAndShowPreRollVideo.
     */
    private void saveStartPreRollTimeIfNeeded() {
        if (prerollVideoType == 1 ||
                prerollVideoType == 0) {
            Calendar cal = Calendar.getInstance();
            long currentTime = cal.getTimeInMillis();
            interstitialController.prefs().videoEpisodePreRollVideoLastPlayTime().set(currentTime);
        }
    }

    /**
     * Send request for retrieving Pre-roll Video
     */
    private void requestPreRollVideo() {

        // Results for this place arrive later through adStatusListener, which either displays the
        // pre-roll or starts the video.
        prerollVideoPlace = interstitialController.createAdInterstitialPlace("ad_before_video", "video", this);
        interstitialController.createInterstitial(prerollVideoPlace, adStatusListener);
    }

    private void startVideo() {
        // A video already started is not started again, e.g. when a retried pre-roll ends.
        if (isStarted) {
            return;
        }
        isStarted = true;
        closeButton.setVisibility(View.VISIBLE);
        String uri = "";

        // With no extras at all, uri stays empty and finishOnCompletion stays false, so the
        // activity finishes.
        if (getIntent().getExtras() != null) {
            uri = getIntent().getExtras().getString(URI_PARAMETER);
            finishOnCompletion = getIntent().getExtras().getBoolean(FINISH_ON_COMPLETION_PARAMETER, false);
        }

        if (TextUtils.isEmpty(uri)) {
            LogFactory.get().i(VideoActivity.class, "video url is empty - finish");
            this.finish();
        } else {
            LogFactory.get().i(VideoActivity.class, "video url=" + uri);
            videoView.setKeepScreenOn(true);
            progressBar.setKeepScreenOn(true);
            closeButton.setKeepScreenOn(true);

            // Finishing here leads to onPause with isFinishing true, which stops playback and
            // sends the stop broadcast.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VideoActivity.this.finish();
                }
            });

            mUri = Uri.parse(uri);
            // Listeners are attached before setVideoURI so that onPrepared and onCompletion are
            // received for this URI.
            videoView.setOnCompletionListener(VideoActivity.this);
            videoView.setOnPreparedListener(VideoActivity.this);
            videoView.setVideoURI(mUri);

            MediaController mediaController = new MediaController(VideoActivity.this);
            videoView.setMediaController(mediaController);
            videoView.requestFocus();
            // VideoView accepts start before preparation and begins playback once the media is
            // prepared.
            videoView.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until the video has started, so it cannot leave the activity during the
        // pre-roll phase.
        if (isStarted) {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isPlayerStopped() {
        // The player counts as stopped only when the audio service's raw state is 0 or 3 and the
        // video view is not playing.
        int rawState = audioServiceController.getRawAudioServiceState();
        boolean isNotPlaying = rawState == 0
                || rawState == 3;
        return isNotPlaying && !videoView.isPlaying();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Playback is paused on every pause and its position kept. On resume, VideoView.resume
        // reopens the same URI and a started video goes on from that position.
        stopPosition = videoView.getCurrentPosition();
        videoView.pause();
        // The player is released and the stop action broadcast only when the activity is really
        // finishing, not on an ordinary pause.
        if (isFinishing()) {
            videoView.stopPlayback();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VIDEO_STOP_ACTION));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.resume();
        // Before startVideo has run there is no position to restore, so the view is not started
        // during the pre-roll phase.
        if (isStarted) {
            videoView.seekTo(stopPosition);
            videoView.start();
        }
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogFactory.get().i(VideoActivity.class, "Error");
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // RESULT_OK is set on every completion, while the activity closes only when the
        // finish_on_completion extra was true.
        setResult(RESULT_OK);
        if (finishOnCompletion) {
            this.finish();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        LogFactory.get().i(VideoActivity.class, "Prepared");
        progressBar.setVisibility(View.GONE);
        progressTextView.setVisibility(View.GONE);
    }

    /**
     * listener for Advertising Events
     */
    private AdStatusListener adStatusListener = new AdStatusListener() {
        @Override
        public int onStatusChanged(int status, Object... args) {
            // 101 asks to display the interstitial, 100 is returned for every other status
            int result = 100;
            // Statuses 6 and 9 start the video; 2 and 4 start it and request another interstitial;
            // 1 only sets the return value; 5 and any other status are only logged.
            switch (status) {
                case 1: {
                    LogFactory.get().i(InterstitialController.class, Status.print(status)
                        + ": Video Interstitial " + getMyName()
                        + " received, display");
                    // a pre-roll received after the video has started is not shown over it
                    result = isStarted ? 100 : 101;
                    break;
                }
                case 5: {
                    LogFactory.get().i(InterstitialController.class, Status.print(status)
                        + ": Ad Video Interstitial started at "
                        + getMyName());
                    break;
                }
                case 6: {
                    LogFactory.get().i(InterstitialController.class, Status.print(status)
                        + ": Ad Video Interstitial closed at "
                        + getMyName());
                    // The time is saved before the video starts, so the next launch with type 0 or
                    // 1 measures its delay from the moment this pre-roll closed.
                    saveStartPreRollTimeIfNeeded();
                    startVideo();
                    break;
                }
                case 9: {
                    LogFactory.get().i(InterstitialController.class, Status.print(status)
                        + ": No more ad providers - show video at "
                        + getMyName());
                    startVideo();
                    break;
                }
                case 2: {
                    LogFactory.get().i(InterstitialController.class, "Fail to receive Video Interstitial (" + getMyName() + ")");
                    // The video starts immediately on failure, and another interstitial is
                    // requested for the same place. Its pre-roll is not shown over the video.
                    startVideo();
                    interstitialController.createInterstitial(prerollVideoPlace, adStatusListener);
                    break;
                }
                case 4: {
                    LogFactory.get().i(InterstitialController.class, Status.print(status)
                        + ": Fail to show Video Interstitial at "
                        + getMyName());
                    startVideo();
                    // Handled like status 2: the video starts and a new interstitial is requested
                    // for the same place.
                    interstitialController.createInterstitial(prerollVideoPlace, adStatusListener);
                    break;
                }
                default:
                    LogFactory.get().i(InterstitialController.class, Status.print(status)
                        + ": Video Interstitial " + getMyName()
                        + ", status does not processed");
            }
            return result;
        }
    };

    @Override
    protected String getMyName() {
        // Name written into the ad log lines of the listener.
        return "VideoActivity";
    }
}
