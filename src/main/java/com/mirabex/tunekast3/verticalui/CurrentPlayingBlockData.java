package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.PageMasterItem;

/** Data of the current-playing block; stationType 0 shows the current master, 3 the podcast app. */
public class CurrentPlayingBlockData extends VereticalUiBlockData {

    private int stationType;

    public CurrentPlayingBlockData(BlockItemController controller, PageMasterItem pageItem) {
        super(controller, pageItem);
    }

    /** Reads the station type, follows the CurrentPlayingManager and sets the state (1 waiting, 2 ready). */
    public void prepare() {
        stationType = getController().getMainActivity().getStationProfile().getStationType();
        CurrentPlayingManager manager = getController().getMainActivity().getCurrentPlayingManager();
        if (manager != null) {
            // Points the manager at the current adapter so that later changes refill this list's
            // lines.
            manager.setAdapter(getController().getFactory().getAdapter());
        }
        // Station type 3 is ready at once. Other types wait (state 1) until the manager has
        // something to show; with no manager the state stays 1.
        setState(stationType == 3 || (manager != null && manager.getLastLoaded() != null) ? 2 : 1);
    }

    public int getStationType() {
        return stationType;
    }
}
