/*
 * Common base of the app's screens: it creates per-screen helpers, lets RoboGuice inject shared
 * services, and turns creation into one of two hooks. onCreate calls onRestore when a saved state
 * exists and onLoad otherwise, and onSave runs after the platform saves state. The auto-close
 * timer is cancelled on pause and on destroy, and isClosed reports the screen gone once it is
 * destroyed or finishing.
 */
package com.mirabex.tunekast3.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.inject.Inject;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;

import roboguice.activity.RoboActivity;

/** Base of every screen: injected app services, auto-close timer and the save/restore hooks. */
public abstract class BaseActivity extends RoboActivity implements ClosableEntity {
    protected SharedPreferences preferences;
    @Inject
    protected UiManager uiManager;
    @Inject
    protected DataManager dataManager;
    @Inject
    protected MirabexHttpUtils mirabexHttpUtils;
    @Inject
    protected AdIdProviderHelper adIdProviderHelper;
    protected AutoCloseController autoCloseController;
    protected HandlerWrapper handlerWrapper;
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These fields are set before super.onCreate, so they already exist while the RoboGuice
        // base runs and when the hooks below are called.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        autoCloseController = new AutoCloseController(this);
        // The activity itself is passed as the ClosableEntity, so the wrapper is given isClosed()
        // below.
        handlerWrapper = new HandlerWrapper(this, new Handler(Looper.getMainLooper()), this);
        super.onCreate(savedInstanceState);
        // The hooks run inside this onCreate, after injection but before any code a subclass puts
        // after its own super.onCreate call, such as setContentView.
        if (savedInstanceState != null) {
            onRestore();
        } else {
            onLoad();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSave();
    }

    @Override
    protected void onPause() {
        super.onPause();
        autoCloseController.cancelTimer();
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so isClosed() already reports true during the rest of the
        // teardown.
        destroyed = true;
        autoCloseController.cancelTimer();
        super.onDestroy();
    }

    @Override
    public boolean isClosed() {
        return destroyed || isFinishing();
    }

    public UiManager getUiManager() {
        return uiManager;
    }

    protected void onLoad() {
    }

    protected void onSave() {
    }

    protected void onRestore() {
    }
}
