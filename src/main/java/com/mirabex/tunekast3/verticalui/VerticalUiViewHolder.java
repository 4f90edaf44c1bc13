/*
 * Keeps the per-row objects that binding code needs after RecyclerView creates the holder: the
 * block view and the line, which stay null until their setters run, and the controller and adapter
 * references. WebViewBlockController reaches the cell through a line's holder and this block view.
 */
package com.mirabex.tunekast3.verticalui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Holder of one row's block view. */
public class VerticalUiViewHolder extends RecyclerView.ViewHolder {

    private BlockItemController controller;
    private MainScreenRecyclerAdapter adapter;
    private VerticalItemView blockView;
    private VerticalUiLine line;

    public VerticalUiViewHolder(View itemView) {
        super(itemView);
    }

    public void setController(BlockItemController controller) {
        this.controller = controller;
    }

    public void setAdapter(MainScreenRecyclerAdapter adapter) {
        this.adapter = adapter;
    }

    public VerticalItemView getBlockView() {
        return blockView;
    }

    public void setBlockView(VerticalItemView blockView) {
        this.blockView = blockView;
    }

    public VerticalUiLine getLine() {
        return line;
    }

    public void setLine(VerticalUiLine line) {
        this.line = line;
    }
}
