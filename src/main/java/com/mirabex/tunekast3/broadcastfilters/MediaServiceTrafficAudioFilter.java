/*
 * Claims start and stop events of traffic audio in filter context 8 without any UI update. When
 * the audio ends by itself, the playback state saved in TrafficHelper is taken out, its stored
 * state and traffic id are cleared, and the controller restores the saved state.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.utils.TrafficHelper;

/** Traffic audio (context 8): when it ends, the audio that played before it comes back. */
public class MediaServiceTrafficAudioFilter extends MediaServiceFilter {

    public MediaServiceTrafficAudioFilter(AudioServiceController controller) {
        super(controller, 8);
    }

    @Override
    protected boolean onStart() {
        return true;
    }

    @Override
    protected boolean onStop(int stopContext, int position) {
        if (endedByItself(stopContext)) {
            TrafficHelper trafficHelper = controller.getTrafficHelper();
            // Read before the fields are cleared, so the saved state can still be passed to
            // restoreCurrent.
            Object stored = trafficHelper.getServiceState();
            trafficHelper.setServiceState(null);
            trafficHelper.setCurrentTrafficId(null);
            controller.restoreCurrent(stored);
        }
        return true;
    }
}
