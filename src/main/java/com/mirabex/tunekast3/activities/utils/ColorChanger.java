/*
 * Builds a filled rectangular GradientDrawable in one colour, giving the radius only to the
 * corners whose flags are true and 0 to the others.
 */
package com.mirabex.tunekast3.activities.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/** Builds plain coloured backgrounds. */
public class ColorChanger {

    /** A filled rectangle whose chosen corners (top-left, top-right, bottom-right, bottom-left) are rounded. */
    public static Drawable buildRoundedDrawable(Context context, float radius, int color,
            boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        float tl = topLeft ? radius : 0;
        float tr = topRight ? radius : 0;
        float br = bottomRight ? radius : 0;
        float bl = bottomLeft ? radius : 0;
        // setCornerRadii takes four x/y pairs clockwise from top-left, so each corner's value
        // appears twice; e.g. radius 8 with only topLeft and bottomRight set gives
        // {8,8,0,0,8,8,0,0}.
        drawable.setCornerRadii(new float[]{tl, tl, tr, tr, br, br, bl, bl});
        return drawable;
    }
}
