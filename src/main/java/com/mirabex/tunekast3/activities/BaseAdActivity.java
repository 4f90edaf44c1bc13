/*
 * Base for screens that show ads and track the player. Its onCreate creates a BroadcastManager and
 * a group key named after the concrete class, and onDestroy unregisters every receiver added
 * through that manager. addAdRequest delays an ad request until the audio controller reports a
 * stopped state or a bounded wait ends. Subclasses supply the banner view and container by
 * overriding the two null-returning hooks. The class also offers a spinning load indicator and a
 * touch-area helper.
 */
package com.mirabex.tunekast3.activities;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

/** Base of the screens that may show ads and follow the player. */
public abstract class BaseAdActivity extends BaseActivity {
    /**
     * Delay between player checks; with AD_CHECK_MAX_TRIES this bounds the wait.
     */
    private static final long AD_CHECK_DELAY = 250;
    private static final int AD_CHECK_MAX_TRIES = 12;

    @Inject
    protected AudioServiceController audioServiceController;
    @Inject
    protected InterstitialController interstitialController;
    @Inject
    protected AdBannerRequestController adBannerRequestController;
    @Inject
    protected StorageDAO storageDAO;
    @Inject
    protected UiCalculations uiCalculations;
    protected BroadcastManager broadcastManager;
    protected BroadcastGroupAdapter broadcastGroupAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate so that onLoad or onRestore, which run inside it, can
        // register receivers.
        broadcastManager = new BroadcastManager(this);
        broadcastGroupAdapter = new BroadcastGroupAdapter(getMyName());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterAll();
        super.onDestroy();
    }

    /** Runs the request after onCreate, once the player is stopped (or after about 3 s at most). */
    protected void addAdRequest(final Runnable request) {
        // The first check is posted at once and every later one is delayed. tries only counts when
        // the player is not stopped, since the || short-circuits. Trace with the player never
        // stopping: checks run at 0, 250, and so on up to 2750 ms; the twelfth check makes tries
        // 12, so the request runs after 2.75 s.
        handlerWrapper.post(new Runnable() {
            private int tries;

            @Override
            public void run() {
                if (isPlayerStopped() || ++tries >= AD_CHECK_MAX_TRIES) {
                    request.run();
                } else {
                    handlerWrapper.postDelayed(this, AD_CHECK_DELAY);
                }
            }
        });
    }

    protected boolean isPlayerStopped() {
        int state = audioServiceController.getRawAudioServiceState();
        // Raw states 0 and 3 are the only ones treated as stopped.
        return state == 0 || state == 3;
    }

    /**
     * Simple class name of the runtime subclass, used as the name of this screen's broadcast
     * group.
     */
    protected String getMyName() {
        return getClass().getSimpleName();
    }

    /**
     * The container is shown only when getAdView returns a banner and is hidden otherwise; with
     * the default hooks nothing happens because there is no container.
     */
    protected void initializeAdBanner() {
        ViewGroup container = getAdBannerContainer();
        if (container != null) {
            container.setVisibility(getAdView() != null ? View.VISIBLE : View.GONE);
        }
    }

    protected AdBannerRequestController.AdBannerWrapper getAdView() {
        return null;
    }

    public ViewGroup getAdBannerContainer() {
        return null;
    }

    /**
     * Reads the ad properties stored as JSON under "SHARED_PAGE_MASTER_AD_PROPERTIES" in the
     * default preferences.
     */
    protected AdRequestProperties createAdBannerProperties() {
        return (AdRequestProperties) JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES",
                AdRequestProperties.class, preferences);
    }

    protected void showIndicator(ImageView indicator) {
        indicator.setVisibility(View.VISIBLE);
        // The pivot is the view's centre (0.5 of its own size on each axis), so the indicator
        // spins in place; one linear turn per second, repeated until hideIndicator clears it.
        RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        indicator.startAnimation(rotation);
    }

    protected void hideIndicator(ImageView indicator) {
        indicator.clearAnimation();
        indicator.setVisibility(View.GONE);
    }

    /** Makes the whole area forward its touches to the target view. */
    protected void expandTouchArea(final View area, final View target) {
        // Posted so it runs after the next layout pass; before layout getWidth and getHeight
        // return 0 and the delegate rectangle would be empty.
        area.post(new Runnable() {
            @Override
            public void run() {
                // The rectangle is in the area's own coordinates and covers it entirely, so a
                // touch anywhere inside is forwarded to the target.
                area.setTouchDelegate(new TouchDelegate(new Rect(0, 0, area.getWidth(), area.getHeight()), target));
            }
        });
    }
}
