package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.ImageView;

import com.axhive.cache.atlas.AtlasCache;
import com.mirabex.tunekast3.R;

import java.util.Map;
import java.util.WeakHashMap;

/** Loads the cells' images through the atlas caches (one per line style, one for the carousel). */
public class VerticalUiController {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One atlas per line style, created on first request and kept for the controller's lifetime.
     */
    private final SparseArray<AtlasCache> atlases = new SparseArray<>();
    /**
     * Weak keys let dropped image views be collected; the same view is found again when it is
     * recycled.
     */
    private final Map<ImageView, String> requested = new WeakHashMap<>();
    private final Map<ImageView, Drawable> shown = new WeakHashMap<>();
    private AtlasCache carouselAtlas;

    public VerticalUiController(Context context) {
        this.context = context;
    }

    public AtlasCache getAtlasForViewStyle(int style) {
        AtlasCache atlas = atlases.get(style);
        if (atlas == null) {
            atlas = new AtlasCache(context, "vertical_ui_" + style);
            atlases.put(style, atlas);
        }
        return atlas;
    }

    public AtlasCache getCarouselMasterAtlasCache() {
        if (carouselAtlas == null) {
            carouselAtlas = new AtlasCache(context, "carousel_master");
        }
        return carouselAtlas;
    }

    /**
     * Loads the image at url into view unless the view already shows (or awaits) the image of this logical name
     * and md5 (the atlas keeps it under the logical name, or the url when there is no md5). width/height (null:
     * any) bound the decoded size; showLoading puts the loading image up while it loads.
     */
    public void checkAndLoadImage(String logicalName, String url, String md5, final ImageView view, AtlasCache atlas,
                                  Integer width, Integer height, boolean showLoading) {
        // All three parts must match to skip the load. A null md5 becomes "null" in the key, e.g.
        // "a|null|u".
        final String key = logicalName + "|" + md5 + "|" + url;
        // Skips when the same key is still loading (nothing shown yet) or its drawable is still on
        // the view. If the view's drawable was replaced since, the image is loaded again.
        if (key.equals(requested.get(view)) && (shown.get(view) == null || shown.get(view) == view.getDrawable())) {
            return;
        }
        requested.put(view, key);
        // Forgets the old drawable so it cannot satisfy the check above for the new key.
        shown.remove(view);
        if (TextUtils.isEmpty(url)) {
            // The key stays recorded, so a repeated call with the same empty url returns early.
            view.setImageDrawable(null);
            return;
        }
        if (showLoading) {
            view.setImageResource(R.drawable.loading);
        }
        // Without an md5 the atlas keys the image by url. A null width is passed as 0; height is
        // passed as given.
        atlas.loadOrGetDrawable(url, TextUtils.isEmpty(md5) ? url : logicalName, md5, width != null ? width : 0, height,
                false, null, new AtlasCache.LoadDrawableCallback() {
            @Override
            public void loaded(Drawable drawable, Object param) {
                // A late result for a key the view no longer wants is dropped, e.g. after the view
                // was recycled for another line.
                if (key.equals(requested.get(view))) {
                    if (drawable != null) {
                        view.setImageDrawable(drawable);
                        shown.put(view, drawable);
                    } else {
                        // A failed load forgets the request so the next call tries again.
                        requested.remove(view);
                    }
                }
            }
        }, handler);
    }
}
