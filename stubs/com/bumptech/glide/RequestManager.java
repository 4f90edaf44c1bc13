// Stand-in for Glide's RequestManager (not served by a reachable registry): clears the image of a view.
package com.bumptech.glide;

import android.view.View;
import android.widget.ImageView;

/** Removes the image shown by an ImageView; other views hold no Glide image. */
public class RequestManager {

    /**
     * This stub only sets an ImageView's drawable to null, while real Glide cancels any pending
     * load for the view and frees resources loaded for it.
     */
    public void clear(View view) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
    }
}
