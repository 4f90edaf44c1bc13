// Stand-in for androidx RecyclerView (not served by a reachable registry): a vertical scrolling list, no recycling.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Creates and binds one holder per adapter position, stacked in a vertical LinearLayout. */
public class RecyclerView extends ScrollView {

    private final LinearLayout content;
    private Adapter<ViewHolder> adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter<? extends ViewHolder> newAdapter) {
        if (adapter != null) {
            adapter.recyclerView = null;
        }
        adapter = (Adapter<ViewHolder>) newAdapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        rebuild();
    }

    /**
     * The layout manager is ignored, and items always stack vertically at full width; in androidx
     * the manager positions them.
     */
    public void setLayoutManager(LayoutManager layoutManager) {
    }

    /**
     * Creates and binds a holder for every position on each call, so nothing is recycled and
     * off-screen items are bound too, unlike androidx.
     */
    void rebuild() {
        content.removeAllViews();
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            ViewHolder holder = adapter.onCreateViewHolder(content, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            content.addView(holder.itemView);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.rebuild();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {

        public abstract LayoutParams generateDefaultLayoutParams();
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
