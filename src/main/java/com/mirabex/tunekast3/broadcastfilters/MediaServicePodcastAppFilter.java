/*
 * Adapts the episode filter to the podcast app player: filter context 9, UI category 25 and its
 * own pause and resume codes. Pausing stores the position through the controller, a stop leaves
 * the position as it is, and a natural end asks the controller to switch episodes and plays the
 * next DownloadItem it reports, again in context 9.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.axhive.utils.RunnableWithParams;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.DownloadItem;

/** The podcast app's player (context 9): UI category 25, stored position, the next item when one ends. */
public class MediaServicePodcastAppFilter extends MediaServiceEpisodeFilter {

    public MediaServicePodcastAppFilter(AudioServiceController controller) {
        super(controller, 9, 25);
    }

    @Override
    public boolean onPauseNative(int position) {
        controller.storePodcastAppCurrentPosition(true);
        controller.updateUi(category, 30);
        return true;
    }

    @Override
    public boolean onResumeNative() {
        controller.updateUi(category, 10);
        return true;
    }

    @Override
    protected void onEpisodeStopped(boolean ended, int position) {
        // stopEpisode stores the position before it stops
    }

    @Override
    protected void onEpisodeEnded() {
        // The switch result arrives as the runnable's parameter; when it carries no next episode
        // nothing more is played.
        controller.switchToNextOrPreviousEpisode(new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>() {
            @Override
            public void run() {
                DownloadItem next = getParam().nextEpisode;
                if (next != null) {
                    controller.playDownloadItem(next, null, 9, true);
                }
            }
        }, true);
    }
}
