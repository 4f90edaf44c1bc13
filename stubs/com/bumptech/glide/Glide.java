// Stand-in for Glide (its .aar needs androidx libraries no reachable registry serves): entry point of RequestManager.
package com.bumptech.glide;

import android.view.View;

/** Hands out the request manager that clears image views. */
public final class Glide {

    private static final RequestManager MANAGER = new RequestManager();

    private Glide() {
    }

    /**
     * The view is ignored and one shared manager is returned, unlike real Glide, which gives a
     * manager tied to the lifecycle of the view's fragment or activity.
     */
    public static RequestManager with(View view) {
        return MANAGER;
    }
}
