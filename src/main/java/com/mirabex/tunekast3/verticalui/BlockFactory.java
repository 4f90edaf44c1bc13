/*
 * Turns a list of PageMasterItem into block data and a MainScreenRecyclerAdapter. Each item goes
 * through getController, which creates one BlockItemController per line type on first use,
 * initializes it with this factory and caches it. Items whose type has no controller are left out.
 * The factory also holds the shared pieces that controllers reach through it: the activity, the
 * inflater, the UiCalculations singleton from RoboGuice, a VerticalUiController and one
 * LinearLayoutManager. The last adapter built is kept for getAdapter.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

/** Builds the main screen's blocks: one controller per line type, one block per page item. */
public class BlockFactory {

    /** Line type ids; PageMasterItem.getType() holds one of them. */
    public static final class LineTypes {
        public static final int TYPE_CURRENT_MASTER = 1;
        public static final int TYPE_CAROUSEL = 2;
        public static final int TYPE_WEBVIEW = 3;
        public static final int TYPE_MORE = 4;
        public static final int TYPE_TEXT_RSS = 5;
    }

    /** Controller whose cells are being created; VerticalItemView.initialize() takes it. */
    static BlockItemController creating;

    private final MainActivity activity;
    private final LayoutInflater inflater;
    private final UiCalculations uiCalculations;
    private final VerticalUiController verticalUi;
    private final RecyclerView.LayoutManager layoutManager;
    /**
     * Filled on demand, so all items of one line type share a single controller instance.
     */
    private final SparseArray<BlockItemController> controllers = new SparseArray<>();
    /**
     * Null until createAdapter runs; each later call replaces it.
     */
    private MainScreenRecyclerAdapter adapter;

    public BlockFactory(MainActivity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        // UiCalculations is a singleton, so this is the same instance that injected classes
        // receive.
        uiCalculations = RoboGuice.getInjector(activity).getInstance(UiCalculations.class);
        verticalUi = new VerticalUiController(activity);
        // A single layout manager is created per factory and handed out by getLayoutManager.
        layoutManager = new LinearLayoutManager(activity);
    }

    /** A line's local id carries its line type and its item type (12 weather, 13 traffic). */
    public static int toLocalId(int lineType, int itemType) {
        // Packs both types into one int: line type 2 with item type 12 gives 212. Item types must
        // stay below 100, or they spill into the line type.
        return lineType * 100 + itemType;
    }

    public static int getLineTypeFromLocalId(int localId) {
        // Integer division recovers the line type: 212 / 100 = 2.
        return localId / 100;
    }

    public static int getItemTypeFromLocalId(int localId) {
        // The remainder recovers the item type: 212 % 100 = 12.
        return localId % 100;
    }

    public MainScreenRecyclerAdapter createAdapter(List<PageMasterItem> items) {
        List<VereticalUiBlockData> blocks = new ArrayList<>();
        for (PageMasterItem item : items) {
            BlockItemController c = getController(item.getType());
            if (c != null) {
                // Items of unknown types are skipped, so the block list can be shorter than the
                // item list.
                blocks.add(c.createBlockData(item));
            }
        }
        adapter = new MainScreenRecyclerAdapter(this, blocks);
        return adapter;
    }

    public BlockItemController getController(int lineType) {
        BlockItemController c = controllers.get(lineType);
        if (c == null) {
            switch (lineType) {
                case LineTypes.TYPE_CURRENT_MASTER:
                    c = new CurrentPlayingBlockController();
                    break;
                case LineTypes.TYPE_CAROUSEL:
                    c = new CarouselBlockController();
                    break;
                case LineTypes.TYPE_WEBVIEW:
                    c = new WebViewBlockController();
                    break;
                case LineTypes.TYPE_MORE:
                    c = new MoreBlockController();
                    break;
                case LineTypes.TYPE_TEXT_RSS:
                    c = new TextRssBlockController();
                    break;
                default:
                    // Unknown types return null without being cached, so they are looked up again
                    // on every call.
                    return null;
            }
            // Each controller is initialized before it is cached, so callers never get an
            // uninitialized one.
            c.initialize(this, 0);
            controllers.put(lineType, c);
        }
        return c;
    }

    public MainScreenRecyclerAdapter getAdapter() {
        return adapter;
    }

    public MainActivity getMainActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public UiCalculations getUiCalculations() {
        return uiCalculations;
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public VerticalUiController verticalUi() {
        return verticalUi;
    }
}
