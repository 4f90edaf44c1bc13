/*
 * Clips the image to a rounded rectangle built from the radius, the four corner switches and the
 * current size. Each setter and each size change rebuilds the shared Path and invalidates the
 * view, and onDraw clips to that Path only when the radius is positive.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** ImageView drawn with rounded corners (clipped by a Path); each corner can be switched off. */
public class RoundedImageView extends ImageView {

    private final Path path = new Path();
    private final RectF rect = new RectF();
    /**
     * Indexed like addRoundRect's corners: 0 top left, 1 top right, 2 bottom right, 3 bottom left.
     * All are on by default.
     */
    private final boolean[] corners = {true, true, true, true};
    private float radius;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        updatePath();
    }

    /** Corners in Path order: top left, top right, bottom right, bottom left. */
    public void setCornersEnabled(boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
        corners[0] = topLeft;
        corners[1] = topRight;
        corners[2] = bottomRight;
        corners[3] = bottomLeft;
        updatePath();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePath();
    }

    private void updatePath() {
        float[] radii = new float[8];
        for (int i = 0; i < 4; i++) {
            // Each corner takes an x and a y radius, so a disabled corner gets 0 for both; with
            // only corners 0 and 1 on, only the top edge is rounded.
            radii[i * 2] = corners[i] ? radius : 0;
            radii[i * 2 + 1] = radii[i * 2];
        }
        path.reset();
        // Before layout the size is 0 by 0, which gives an empty path; onSizeChanged rebuilds it
        // once real bounds exist.
        rect.set(0, 0, getWidth(), getHeight());
        path.addRoundRect(rect, radii, Path.Direction.CW);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radius <= 0) {
            super.onDraw(canvas);
            return;
        }
        // Saving and restoring keeps the clip from affecting any later drawing on this canvas.
        int save = canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
