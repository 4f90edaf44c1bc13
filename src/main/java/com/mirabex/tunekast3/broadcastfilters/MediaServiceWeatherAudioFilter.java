/*
 * Handles weather audio in filter context 6, claiming buffering and start with no action. An item
 * that ends or fails asks the controller for the next weather audio; a stop by call notifies the
 * weather listener if there is one, and a stop to give way does neither.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;

/** Weather audio (context 6): an item that ends (or fails) leads to the next; a stop ends the sequence. */
public class MediaServiceWeatherAudioFilter extends MediaServiceFilter {

    public MediaServiceWeatherAudioFilter(AudioServiceController controller) {
        super(controller, 6);
    }

    @Override
    protected boolean onBuffering() {
        return true;
    }

    @Override
    protected boolean onStart() {
        return true;
    }

    @Override
    protected boolean onStop(int stopContext, int position) {
        WeatherAudioListener listener = controller.getWeatherAudioListener();
        if (endedByItself(stopContext)) {
            controller.playNextWeatherAudio();
        } else if (stopContext == STOP_BY_CALL && listener != null) {
            listener.onAudioStopped();
        }
        return true;
    }
}
