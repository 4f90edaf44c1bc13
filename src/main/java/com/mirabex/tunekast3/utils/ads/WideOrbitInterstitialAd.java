/*
 * Fetches a preroll video description over HTTP, decides whether it can be shown, and reports the
 * result through an AdListener; show() then plays it in VideoPrerollActivity and waits for a stop
 * broadcast to learn how playback ended. The expected order is constructor, setListener,
 * initialize, getPrerollData, and show only after onAdLoaded. The order matters because the
 * callbacks call listener without a null check, injection in initialize supplies mirabexHttpUtils,
 * and show reads preroll directly. preroll and adLoaded are the state shared between loading and
 * showing, and tracking URLs from the preroll are requested only after a successful play.
 */
package com.mirabex.tunekast3.utils.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.mirabex.tunekast3.activities.VideoPrerollActivity;
import com.mirabex.tunekast3.models.WideOrbitPreroll;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;

import org.json.JSONObject;

import roboguice.RoboGuice;

class WideOrbitInterstitialAd {

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    public static final String WIDE_ORBIT_AD_BROADCAST = "com.mirabex.tunekast3.utils.ads.WIDE_ORBIT_AD_RESULT";

    private final String BASE_URL = "http://console.amperwave.net/gateway/getmediavast.php";
    /**
     * Last response from getPrerollData, stored even when it fails validation; show() takes the
     * video URI and the tracking URLs from it.
     */
    private WideOrbitPreroll preroll = null;
    private Context context;
    private AdListener listener;
    private ClosableEntity entity;
    private HandlerWrapper handlerWrapper;
    private AdLoggerHelper logger;

    /**
     * True only from the moment a valid preroll arrives until the next getPrerollData call, which
     * resets it first.
     */
    private boolean adLoaded = false;

    /**
     * Only stores the context and creates the logger; initialize must still run before any
     * request, since it performs injection and creates handlerWrapper.
     */
    public WideOrbitInterstitialAd(Context context) {

        this.context = context;
        logger = new AdLoggerHelper(getClass());
    }

    public void initialize(Context context, ClosableEntity entity) {
        this.context = context;
        this.entity = entity;

        // Injection fills mirabexHttpUtils. getPrerollData() and the tracking requests in show()
        // need it, so this must run before either.
        RoboGuice.injectMembers(context, this);
        // handlerWrapper posts to the main looper and is passed to both the preroll request and
        // each tracking request.
        handlerWrapper = new HandlerWrapper(this.context.getApplicationContext(), new Handler(Looper.getMainLooper()), this.entity);
    }

    /**
     * The request timeout
     */
    private int adRequestTimeoutMillis = 60000;

    public void getPrerollData(Context context, String appName, String timeZone) {
        // Until this request gives a valid preroll, no ad counts as loaded.
        adLoaded = false;
        // adRequestTimeoutMillis is read when this call is made, so setAdRequestTimeoutMillis
        // affects only requests started afterwards; the default is 60000 ms.
        mirabexHttpUtils.getWideOrbitPreroll(BASE_URL, appName, timeZone, handlerWrapper, new DataCallback<WideOrbitPreroll>() {
            @Override
            public void onReady(WideOrbitPreroll data) {
                preroll = data;

                // Validity depends only on the video URL being non-null and non-empty; missing or
                // empty tracking URLs are logged but do not block the ad. Example: a set video URL
                // with a zero-length tracking array enters the empty check, takes the else of the
                // video test so prerollIsValid becomes true, then logs the tracking error.
                boolean prerollIsValid = false;

                if (preroll != null) {
                    if (preroll.getVideoUrl() != null && preroll.getTrackingUrls() != null) {
                        if (preroll.getVideoUrl().isEmpty() || preroll.getTrackingUrls().length < 1) {
                            if (preroll.getVideoUrl().isEmpty())
                                logger.e("There's no video URL, the preroll will not be displayed.");
                            else
                                prerollIsValid = true;
                            if (preroll.getTrackingUrls().length < 1)
                                logger.e("There's no tracking URLs, the preroll will not be displayed.");
                        } else {
                            prerollIsValid = true;
                        }
                    } else {
                        // Reached when either value is null; a null tracking array still allows
                        // the ad when the video URL is non-empty.
                        if (preroll.getVideoUrl() == null)
                            logger.e("There's no video URL, the preroll will not be displayed.");
                        else
                            prerollIsValid = (!preroll.getVideoUrl().isEmpty());

                        if (preroll.getTrackingUrls() == null)
                            logger.e("There's no tracking URLs, the preroll will not be displayed.");
                    }
                } else {
                    logger.e("Unable to get response, the preroll will not be displayed.");
                }

                if (prerollIsValid) {
                    adLoaded = true;
                    listener.onAdLoaded();
                } else {
                    // The same LoadAdError is used for every failure in this class, so listeners
                    // cannot tell an invalid response, an error, a timeout or a failed play apart.
                    listener.onAdFailedToLoad(new LoadAdError(307, "LISTENER_ON_FAIL_TO_RECEIVE", "", null, null));
                }
            }

            @Override
            public void  onError(Exception e) {
                listener.onAdFailedToLoad(new LoadAdError(307, "LISTENER_ON_FAIL_TO_RECEIVE", "", null, null));
                logger.e("Failed to get response, the preroll will not be displayed.");
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                listener.onAdFailedToLoad(new LoadAdError(307, "LISTENER_ON_FAIL_TO_RECEIVE", "", null, null));
                logger.e("The request is timed out, the preroll will not be displayed.");
            }
        }, adRequestTimeoutMillis);
    }

    public void show() {

        // The video is handed to the activity as the "uri" extra; preroll must already be set or
        // this line throws a NullPointerException.
        final Intent videoActIntent = new Intent(context, VideoPrerollActivity.class);
        videoActIntent.putExtra("uri", preroll.getVideoUrl());

        BroadcastReceiver dataReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context aContext, Intent intent) {
                // One stop broadcast answers one show().
                context.unregisterReceiver(this);
                boolean playedMoreThanHalf = intent.getBooleanExtra("success", false);
                if (playedMoreThanHalf) {
                    // Tracking hits are sent only after a successful play. Each tracking URL is one
                    // params entry (none without tracking URLs); the responses are only logged.
                    new AsyncTask<String, Integer, String>() {
                        @Override
                        protected String doInBackground(String... params) {
                            for (String url : params) {
                                // Each URL gets its own callback, so every logged tracking message
                                // names the URL it belongs to.
                                mirabexHttpUtils.getJSONData(url, handlerWrapper, new DataCallback<JSONObject>() {
                                    @Override
                                    public void onReady(JSONObject data) {
                                        if (data != null) {
                                            logger.i("Got tracking response for " + url);
                                        }
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        logger.e("Tracking response for " + url +" failed");
                                    }

                                    @Override
                                    public void onTimeout(SocketTimeoutException e) {
                                        logger.e("Tracking response for " + url +" timed out");
                                    }
                                });
                            }

                            return "";
                        }
                    }.execute(preroll.getTrackingUrls() != null ? preroll.getTrackingUrls() : new String[0]);

                    // onAdClosed follows as soon as the tracking task has been started, without
                    // waiting for tracking results.
                    listener.onAdClosed();
                    logger.i("Preroll successfully displayed");
                } else {
                    logger.e("Failed to display preroll");
                    listener.onAdFailedToLoad(new LoadAdError(307, "LISTENER_ON_FAIL_TO_RECEIVE", "", null, null));
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mirabex.KGFWAM.VideoActivity.StopAction");
        // The receiver is registered before the activity is opened so that a stop broadcast from
        // the activity cannot arrive unheard.
        MirabexAppUtils.registerReceiver(context, dataReceiver, filter);

        try {
            MirabexAppUtils.openActivity(context, VideoPrerollActivity.class, videoActIntent);

        } catch (Exception e) {
            // If the activity cannot be opened, a stop broadcast with success false is sent to the
            // receiver above, which then unregisters itself and reports the failure through
            // onAdFailedToLoad.
            Intent aIntent = new Intent();
            aIntent.setAction("com.mirabex.KGFWAM.VideoActivity.StopAction");
            aIntent.putExtra("success", false);
            context.sendBroadcast(aIntent);
        }

        // Called after the launch attempt in both cases, including when opening the activity
        // failed.
        listener.onAdOpened();
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    public int getAdRequestTimeoutMillis() {
        return adRequestTimeoutMillis;
    }

    public void setAdRequestTimeoutMillis(int adRequestTimeoutMillis) {
        this.adRequestTimeoutMillis = adRequestTimeoutMillis;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }
}
