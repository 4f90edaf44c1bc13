package com.mirabex.tunekast3.verticalui;

/** One row of the main list; several rows may belong to one block. */
public class VerticalUiLine {

    private final VereticalUiBlockData data;
    /**
     * Local id from BlockFactory.toLocalId, also used as the RecyclerView view type, so lines with
     * equal ids share holders.
     */
    private final int type;
    /**
     * Holds the plain line type that newLine passes.
     */
    private final int lineStyle;
    private final Object item;
    /**
     * Set only for the first line of a loaded RSS block.
     */
    private boolean blockStart;
    /**
     * Set on each bind. A recycled holder may later show another line, so check that the holder's
     * line is this one before using it.
     */
    private VerticalUiViewHolder viewHolder;

    public VerticalUiLine(VereticalUiBlockData data, int type, int lineStyle, Object item) {
        this.data = data;
        this.type = type;
        this.lineStyle = lineStyle;
        this.item = item;
    }

    public VereticalUiBlockData getData() {
        return data;
    }

    /** Local id, see BlockFactory.getLineTypeFromLocalId / getItemTypeFromLocalId. */
    public int getType() {
        return type;
    }

    public int getLineStyle() {
        return lineStyle;
    }

    /** The row's own item (e.g. an RssItem), or null. */
    public Object getItem() {
        return item;
    }

    public void setBlockStart(boolean blockStart) {
        this.blockStart = blockStart;
    }

    public VerticalUiViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setViewHolder(VerticalUiViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }
}
