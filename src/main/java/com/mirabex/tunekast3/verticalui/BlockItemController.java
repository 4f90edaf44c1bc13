/*
 * Base class for the controllers of the main list's block kinds. createBlockData asks the subclass
 * for the block data and gives it one starting line with no item. createHolder inflates the
 * controller's cell layout into a view holder tied to this controller and to the adapter. The
 * adapter then calls preloadData and, when canBeUpdated allows, updateUi for each bound line. The
 * inflater, calculations and activity all come through the factory passed to initialize, so
 * initialize must run before any of these calls.
 */
package com.mirabex.tunekast3.verticalui;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.ArrayList;
import java.util.List;

/** Controller of one kind of block: builds its data and lines, creates and fills its cells. */
public abstract class BlockItemController {

    protected BlockFactory factory;
    protected int animationResourceId;
    /**
     * Only registerBlock adds to this list and only clear empties it; nothing in this class reads
     * it.
     */
    private final List<VereticalUiBlockData> blocks = new ArrayList<>();
    private ChangeMultistationHelper changeMultistationHelper;

    /**
     * Until this runs, factory is null and every getter that goes through it fails with a
     * NullPointerException.
     */
    public void initialize(BlockFactory factory, int animationResourceId) {
        this.factory = factory;
        this.animationResourceId = animationResourceId;
    }

    protected abstract VereticalUiBlockData newBlockData(PageMasterItem pitem);

    /** Layout of this controller's cell (root = a VerticalItemView subclass). */
    protected int getCellLayout() {
        // Subclasses that keep the default createHolder must override this; the carousel builds
        // its views in code instead.
        throw new UnsupportedOperationException();
    }

    public abstract void updateUi(VerticalUiLine pline);

    protected int getLineType(PageMasterItem pitem) {
        return pitem.getType();
    }

    public void registerBlock(VereticalUiBlockData data) {
        blocks.add(data);
    }

    public VereticalUiBlockData createBlockData(PageMasterItem pitem) {
        VereticalUiBlockData data = newBlockData(pitem);
        // The starting line has a null item; the RSS controller uses it as a loading row and
        // replaces it once its feed arrives.
        data.addLine(newLine(data, null));
        return data;
    }

    protected VerticalUiLine newLine(VereticalUiBlockData data, Object item) {
        int lineType = getLineType(data.getPageItem());
        // The line style is the page item's type (or an override), while the type handed to the
        // list is a local id that combines the line type with the item type.
        return new VerticalUiLine(data, BlockFactory.toLocalId(lineType, data.getPageItem().getItemType()), lineType, item);
    }

    public void preloadData(VereticalUiBlockData data) {
        // By default there is nothing to fetch, so the block is marked ready (2) at once.
        data.setState(2);
    }

    public boolean canBeUpdated(VerticalUiLine pline) {
        return true;
    }

    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter padapter, ViewGroup pparent, int pviewType,
                                             int screenOrientation, int pcellsInBlockNumber, boolean ponlyFullWidthCells) {
        VerticalItemView cell = inflateCell(getCellLayout(), pparent);
        VerticalUiViewHolder holder = new VerticalUiViewHolder(cell);
        holder.setController(this);
        holder.setAdapter(padapter);
        holder.setBlockView(cell);
        return holder;
    }

    protected VerticalItemView inflateCell(int layout, ViewGroup parent) {
        // attachToRoot is false because the caller adds the view itself; the cast needs the
        // layout's root to be a VerticalItemView.
        VerticalItemView cell = (VerticalItemView) factory.getInflater().inflate(layout, parent, false);
        // The controller is set before initialize so that initialize keeps it instead of taking
        // BlockFactory.creating.
        cell.controller = this;
        getUiManager().setDefaultFontForView(cell);
        cell.initialize();
        return cell;
    }

    /** Puts the page item's analytics event and login fields on a cell. */
    protected void bindCommon(VerticalItemView cell, PageMasterItem pmi) {
        cell.setAnalyticsEvent(pmi.getEventName());
        cell.setLoginTitle(pmi.getLoginTitle());
        cell.setLoginUrl(pmi.getLoginUrl());
        cell.setLoginType(pmi.getLoginType());
        cell.setLoginCheckToken(pmi.getLoginCheckToken());
    }

    /** Width of a full-width cell: screen width less the paddings and margins. */
    protected int cellWidth() {
        UiCalculations c = getCalculations();
        // For example, a 1080 px screen with 16 px padding and 8 px margin gives 1080 - 32 - 16 =
        // 1032.
        return (int) (c.getScreenWidth() - c.dimen(R.dimen.n_vertical_cell_padding) * 2f
                - c.dimen(R.dimen.vertical_ui_cells_margin) * 2f);
    }

    public void refreshImageBackground(ImageView view) {
        view.setImageResource(R.drawable.loading);
    }

    public void clear() {
        blocks.clear();
    }

    public BlockFactory getFactory() {
        return factory;
    }

    public MainActivity getMainActivity() {
        return factory.getMainActivity();
    }

    public UiManager getUiManager() {
        return getMainActivity().getUiManager();
    }

    public UiCalculations getCalculations() {
        return factory.getUiCalculations();
    }

    public ChangeMultistationHelper getChangeMultistationHelper() {
        // Created lazily on the first call and shared by every later call on this controller.
        if (changeMultistationHelper == null) {
            changeMultistationHelper = new ChangeMultistationHelper();
        }
        return changeMultistationHelper;
    }
}
