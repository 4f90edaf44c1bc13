/*
 * Plays the intent's uri extra as a full-screen pre-roll and reports the outcome through a
 * VIDEO_STOP_ACTION broadcast. onCreate passes startVideo to addAdRequest, startVideo attaches
 * listeners and sets the URI, and onPrepared starts the media player. onCompletion sends success
 * and displayed flags built from hasNoErrors and played, then finishes. If the activity is
 * destroyed before completion, onDestroy sends both flags as false.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class VideoPrerollActivity extends BaseAdActivity
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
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
    public static final String PREROLL_VIDEO_TYPE = "PREROLL_VIDEO_TYPE";
    public static final String PREROLL_VIDEO_RESET_TIMEOUT = "PREROLL_VIDEO_RESET_TIMEOUT";
    @Inject
    private ParserFactory parserFactory;
    @InjectView(R.id.video_view) private VideoView videoView;
    @InjectView(R.id.video_progressbar) private View progressBar;
    @InjectView(R.id.video_textview) private TextView progressTextView;
    private Uri mUri;
    private boolean finishOnCompletion;
    private boolean isStarted;
    private MediaPlayer mediaPlayer;

    /**
     * Cleared by the error listener; once false, both result flags sent in onCompletion are false.
     */
    private boolean hasNoErrors = true;
    /**
     * Set only in onCompletion; onDestroy reads it to decide whether it still has to send a
     * failure result.
     */
    private boolean played = false;

    @Override
    public void onCreate(Bundle icicle) {
        // Window features are requested before super.onCreate and setContentView, as Android
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(icicle);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Window window = getWindow();
        window.setFormat(PixelFormat.TRANSLUCENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_preroll_activity);
        isStarted = false;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VIDEO_START_ACTION));

        progressBar.setVisibility(View.VISIBLE);
        LogFactory.get().i(VideoPrerollActivity.class, "show ad video");
        // The video setup runs as the Runnable handed to addAdRequest.
        addAdRequest(new Runnable() {
            @Override
            public void run() {
                startVideo();
            }
        });
    }

    private void startVideo() {
        isStarted = true;
        String uri = "";

        // With no extras or an empty uri the activity finishes unplayed, and onDestroy then sends
        // the failure broadcast.
        if (getIntent().getExtras() != null) {
            uri = getIntent().getExtras().getString(URI_PARAMETER);
            finishOnCompletion = getIntent().getExtras().getBoolean(FINISH_ON_COMPLETION_PARAMETER, false);
        }

        if (TextUtils.isEmpty(uri)) {
            LogFactory.get().i(VideoPrerollActivity.class, "video url is empty - finish");
            this.finish();
        } else {
            LogFactory.get().i(VideoPrerollActivity.class, "video url=" + uri);
            videoView.setKeepScreenOn(true);
            progressBar.setKeepScreenOn(true);

            mUri = Uri.parse(uri);
            videoView.setOnCompletionListener(VideoPrerollActivity.this);
            videoView.setOnPreparedListener(VideoPrerollActivity.this);
            // Any playback error marks the run as failed; returning false leaves the error to
            // VideoView's default handling.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    hasNoErrors = false;
                    return false;
                }
            });
            // No start call follows; playback begins in onPrepared once the media is ready.
            videoView.setVideoURI(mUri);
            videoView.requestFocus();
        }
    }

    @Override
    protected boolean isPlayerStopped() {
        int rawState = audioServiceController.getRawAudioServiceState();
        boolean isNotPlaying = rawState == 0
                || rawState == 3;
        return isNotPlaying && !videoView.isPlaying();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Playback is released on every pause; onResume calls videoView.resume to reopen the URI.
        videoView.stopPlayback();
        // The local stop broadcast pairs with the start broadcast sent in onCreate and goes out
        // only when finishing.
        if (isFinishing()) {
            videoView.stopPlayback();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VIDEO_STOP_ACTION));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.resume();
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogFactory.get().i(VideoPrerollActivity.class, "Error");
        hasNoErrors = false;
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        played = true;

        setResult(RESULT_OK);
        Intent intent = new Intent();
        intent.setAction(VIDEO_STOP_ACTION);
        // Example: a clean run sends success true and displayed true; after an error both are
        // false.
        intent.putExtra("success", hasNoErrors && played);
        intent.putExtra("displayed", hasNoErrors);
        // Sent with Context.sendBroadcast rather than LocalBroadcastManager, so only receivers
        // registered through the context get this result.
        sendBroadcast(intent);
        this.finish();
    }

    @Override
    protected void onDestroy() {
        // Covers leaving before completion, including an empty uri, so a result is broadcast in
        // either case.
        if (!played) {
            Intent intent = new Intent();
            intent.setAction(VIDEO_STOP_ACTION);
            intent.putExtra("success", false);
            intent.putExtra("displayed", false);
            sendBroadcast(intent);
        }
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        LogFactory.get().i(VideoPrerollActivity.class, "Prepared");
        mediaPlayer = mp;
        progressTextView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        // Playback is started on the MediaPlayer passed in, after the progress views are hidden.
        mp.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Full-screen flags are applied again after a configuration change so the window stays
        // full screen.
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected String getMyName() {
        return "VideoPrerollActivity";
    }

    @Override
    public void onBackPressed() {
        // back press is ignored while the preroll video is shown
    }
}
