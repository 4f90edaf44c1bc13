package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.PageMasterItem;

/** Block data that records whether a click of its cell paused the radio or an episode. */
public class WebViewBlockData extends VereticalUiBlockData {

    /**
     * Both flags start false, so a new block data has no pause on record.
     */
    private boolean radioWasPaused;
    private boolean episodeWasPaused;

    public WebViewBlockData(BlockItemController controller, PageMasterItem pageItem) {
        super(controller, pageItem);
    }

    public boolean isRadioWasPaused() {
        return radioWasPaused;
    }

    public void setRadioWasPaused(boolean radioWasPaused) {
        this.radioWasPaused = radioWasPaused;
    }

    public boolean isEpisodeWasPaused() {
        return episodeWasPaused;
    }

    public void setEpisodeWasPaused(boolean episodeWasPaused) {
        this.episodeWasPaused = episodeWasPaused;
    }
}
