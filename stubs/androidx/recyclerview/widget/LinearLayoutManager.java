// Stand-in for androidx LinearLayoutManager (not served by a reachable registry): vertical only.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.ViewGroup;

/** Vertical layout: items take the full width and their own height. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Always vertical, unlike androidx, which also lays out horizontally.
     */
    public LinearLayoutManager(Context context) {
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
