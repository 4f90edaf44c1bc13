package com.mirabex.tunekast3.utils.calculations;

import android.app.Application;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.R;

/**
 * Screen-relative sizes. Dimens are designed for a 360dp wide screen and scale with the screen's shorter side
 * (DisplayMetrics); calculation keys R.id.n_vertical_cell_id and R.id.block_id_cell give the vertical cell sizes.
 */
@Singleton
public class UiCalculations {
    private static final float DESIGN_WIDTH_DP = 360f;
    private final Resources resources;

    @Inject
    public UiCalculations(Application application) {
        resources = application.getResources();
    }

    public int getScreenWidth() {
        return resources.getDisplayMetrics().widthPixels;
    }

    private float getScale() {
        DisplayMetrics m = resources.getDisplayMetrics();
        // Shorter side in dp over 360, so the result is the same in either orientation. Example:
        // 1080x1920 px at density 3 gives 1080 / (360 * 3) = 1.0. 1440 px wide at density 3 gives
        // 1.33.
        return Math.min(m.widthPixels, m.heightPixels) / (DESIGN_WIDTH_DP * m.density);
    }

    /** The dimen in pixels, scaled to the screen. */
    public float dimen(int dimenId) {
        // getDimension already returns pixels, so the scale multiplies pixels. Example: 16dp at
        // density 3 is 48 px, and 48 * 1.33 = 64 px on a 1440 px wide screen.
        return resources.getDimension(dimenId) * getScale();
    }

    public int dimenInPixels(int dimenId) {
        // Rounds to the nearest pixel.
        return Math.round(dimen(dimenId));
    }

    /** Sets the views' layout height or width to the scaled dimen. */
    public void calculateAndSetup(int dimenId, CalculationTypes type, View... views) {
        int size = dimenInPixels(dimenId);
        for (View v : views) {
            // Each view must already have layout params (inflated with a parent or attached),
            // otherwise lp is null.
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (type == CalculationTypes.Height) {
                lp.height = size;
            } else {
                lp.width = size;
            }
            // Setting the params again is what requests a new layout after the field change.
            v.setLayoutParams(lp);
        }
    }

    /** The calculation for a key (R.id.n_vertical_cell_id, R.id.block_id_cell), null for other keys. */
    public Object getCalculation(int key) {
        if (key == R.id.n_vertical_cell_id || key == R.id.block_id_cell) {
            // Builds a new calculation on each call, using the margin scaled to the current
            // display metrics.
            return new VerticalUiCellCalculation(dimenInPixels(R.dimen.vertical_ui_cells_margin));
        }
        return null;
    }

    /** Applies the calculation of the key to the view. */
    public void setup(int key, View view) {
        Object c = getCalculation(key);
        if (c instanceof VerticalUiCellCalculation) {
            ((VerticalUiCellCalculation) c).apply(view);
        }
    }
}
