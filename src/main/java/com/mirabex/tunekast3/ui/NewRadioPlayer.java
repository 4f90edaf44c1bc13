/*
 * Drives a title, a status line and one play/pause button from the station profile and the audio
 * service messages. Until setStationProfile is called the button does nothing, because toggle
 * ignores clicks while no profile is set. setStationProfile reads the current playback state from
 * AudioServiceController once, and receiveMessage keeps the labels in step after that. The status
 * and button texts change only through show.
 */
package com.mirabex.tunekast3.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.models.StationProfile;

import java.util.List;

/** Player bar of the main screen: play/pause of the stream (station type 0) or the podcast app (type 3). */
public class NewRadioPlayer extends UiController {
    public static final int PLAYER_ID = 25;

    private final MainActivity activity;
    private final AudioServiceController audioServiceController;
    private final TextView titleView;
    private final TextView statusView;
    private final Button button;
    private StationProfile profile;

    public NewRadioPlayer(MainActivity activity, View bar) {
        this.activity = activity;
        audioServiceController = activity.getAudioServiceController();
        titleView = bar.findViewById(R.id.player_title);
        statusView = bar.findViewById(R.id.player_status);
        button = bar.findViewById(R.id.player_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        // Starts with the stopped look until a profile or a message says otherwise.
        show(false, R.string.act_player_stopped);
    }

    public void setStationProfile(StationProfile stationProfile) {
        profile = stationProfile;
        // stationProfile must not be null; it is dereferenced here and later by isPodcastApp.
        titleView.setText(profile.getStationName());
        // For type 3 the bar counts as playing only when the controller is in podcast-app mode and
        // playing or buffering. For other types only the radio state counts.
        boolean playing = isPodcastApp() ? audioServiceController.isPodcastApp() && audioServiceController.isPlayingOrBuffering()
                : audioServiceController.isRadioPlaying();
        show(playing, playing ? R.string.act_player_playing : R.string.act_player_stopped);
    }

    private boolean isPodcastApp() {
        return profile.getStationType() == 3;
    }

    public SliderMaster getSlider() {
        // Null while no profile is set, which getSliderItemByIdOrFirst turns into a null item.
        return profile == null ? null : profile.getSliderMaster();
    }

    /** The item whose podcast-app id ("slider" + cell id) equals id, else the first item; null when none. */
    public static SliderMasterItem getSliderItemByIdOrFirst(SliderMaster slider, String id) {
        List<SliderMasterItem> items = slider == null ? null : slider.getSliderMasterItems();
        if (items == null || items.isEmpty()) {
            return null;
        }
        for (SliderMasterItem item : items) {
            if (AudioServiceController.sliderIdToPodcastSliderId(item).equals(id)) {
                return item;
            }
        }
        // When no item's id matches, the first item is used, so action 1000 shows a title whenever
        // the slider has items.
        return items.get(0);
    }

    @Override
    public void receiveMessage(int category, int action, Bundle extras) {
        // Only categories 10 and 25 (the latter equals PLAYER_ID) are handled; every other message
        // is ignored.
        if (category != 10 && category != 25) {
            return;
        }
        switch (action) {
            case 10:
            case 60:
                show(true, R.string.act_player_playing);
                break;
            case 50:
                show(true, R.string.act_player_buffering);
                break;
            case 30:
                show(false, R.string.act_player_stopped);
                break;
            case 100:
                show(false, R.string.act_player_error);
                break;
            case 1000:
                // A missing extras bundle passes null as the id. The current-playing manager is
                // told of the change even when no item is found.
                SliderMasterItem item = getSliderItemByIdOrFirst(getSlider(), extras == null ? null : extras.getString("EXTRA_SLIDER_ID"));
                if (item != null) {
                    titleView.setText(item.getLine1());
                }
                activity.getCurrentPlayingManager().changed();
                break;
            default:
                break;
        }
    }

    private void show(boolean playing, int status) {
        statusView.setText(status);
        button.setText(playing ? R.string.act_player_pause : R.string.act_player_play);
    }

    private void toggle() {
        if (profile == null) {
            return;
        }
        if (isPodcastApp()) {
            // A click while the podcast app plays or buffers stops the episode rather than
            // pausing.
            if (audioServiceController.isPodcastApp() && audioServiceController.isPlayingOrBuffering()) {
                audioServiceController.stopEpisode();
                return;
            }
        } else if (audioServiceController.isRadioPlaying()) {
            audioServiceController.pauseRadio();
            return;
        }
        // Reached when nothing of this station's type is playing: any other audio is stopped
        // first, then playRadio is called for both station types.
        audioServiceController.stopAnyAudio();
        audioServiceController.playRadio();
    }
}
