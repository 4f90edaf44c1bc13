/*
 * Asks the injected DataManager for the station profile at a url and, once it arrives, has the
 * main activity apply it. Errors and timeouts are only logged, so the current station stays in
 * place.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.activities.DataManager;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;

import java.net.SocketTimeoutException;

import roboguice.RoboGuice;

/** Switches the app to another station: loads its profile and applies it to the main screen. */
public class ChangeMultistationHelper {

    public void ChangeStationTo(String url, final Activity activity, HandlerWrapper handler, Object unused) {
        RoboGuice.getInjector(activity).getInstance(DataManager.class).loadStationProfile(url,
                new DataCallback<StationProfile>() {
                    @Override
                    public void onReady(StationProfile profile) {
                        // The profile can arrive after the activity began closing; it is then
                        // dropped. The cast requires the activity to be a MainActivity.
                        if (!activity.isFinishing()) {
                            ((MainActivity) activity).applyStationProfile(profile);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        LogFactory.get().e(ChangeMultistationHelper.class, "station not changed", e);
                    }

                    @Override
                    public void onTimeout(SocketTimeoutException e) {
                        // Timeouts are handled the same way as other errors.
                        onError(e);
                    }
                });
    }
}
