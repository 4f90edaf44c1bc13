/*
 * Maps live stream events in filter context 0 to category 10 UI codes: 50 while buffering, 10 on
 * start and resume, 30 on pause and stop. Any stop, whatever its context, also stops the
 * NielsenHelper when one has been set.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.NielsenHelper;

/** The live stream (context 0): radio UI category 10. */
public class MediaServiceRadioFilter extends MediaServiceFilter {
    /**
     * Null until setNielsenHelper is called; onStop checks for null before using it.
     */
    private NielsenHelper nielsenHelper;

    public MediaServiceRadioFilter(AudioServiceController controller) {
        super(controller, 0);
    }

    public void setNielsenHelper(NielsenHelper nielsenHelper) {
        this.nielsenHelper = nielsenHelper;
    }

    @Override
    protected boolean onBuffering() {
        controller.updateUi(10, 50);
        return true;
    }

    @Override
    protected boolean onStart() {
        controller.updateUi(10, 10);
        return true;
    }

    @Override
    protected boolean onStop(int stopContext, int position) {
        if (nielsenHelper != null) {
            nielsenHelper.stop(controller.getAppContext());
        }
        controller.updateUi(10, 30);
        return true;
    }

    @Override
    public boolean onPauseNative(int position) {
        controller.updateUi(10, 30);
        return true;
    }

    @Override
    public boolean onResumeNative() {
        controller.updateUi(10, 10);
        return true;
    }
}
