package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/** The alarm's intro audio (context 7): when it ends the alarm goes on (as an error when it failed). */
public class MediaServiceAlarmIntroFilter extends MediaServiceFilter {

    public MediaServiceAlarmIntroFilter(AudioServiceController controller) {
        super(controller, 7);
    }

    @Override
    protected boolean onStart() {
        // Start counts as handled without any UI update.
        return true;
    }

    @Override
    protected boolean onStop(int stopContext, int position) {
        // A stop by call or to give way leaves the alarm as it is. A natural end continues the
        // alarm, with true passed only when the intro failed.
        if (endedByItself(stopContext)) {
            controller.continueAlarmIntro(stopContext == STOP_ON_ERROR);
        }
        return true;
    }
}
