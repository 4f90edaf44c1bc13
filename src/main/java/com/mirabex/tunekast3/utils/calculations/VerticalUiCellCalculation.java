package com.mirabex.tunekast3.utils.calculations;

import android.view.View;
import android.view.ViewGroup;

/** Sizes of a vertical list cell, in pixels. */
public class VerticalUiCellCalculation {
    private final int margin;

    public VerticalUiCellCalculation(int margin) {
        this.margin = margin;
    }

    public int getMargin() {
        return margin;
    }

    /** Gives the view the cell margin on its left and right sides. */
    void apply(View view) {
        // Views whose params carry no margins are left unchanged. Setting the params again
        // triggers the relayout.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            view.setLayoutParams(lp);
        }
    }
}
