/*
 * Flattens the lines of all blocks into one list for RecyclerView, using each line's local id as
 * its view type. View holders come from the controller that the factory maps from the id's line
 * type. While that holder is built, BlockFactory.creating points to the controller, so views built
 * during creation can find it. Binding links the line and the holder both ways and lets the
 * controller load and fill the line. updateLines rebinds only the lines that their holder still
 * shows.
 */
package com.mirabex.tunekast3.verticalui;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** Adapter of the main list: the lines of all blocks, in order. */
public class MainScreenRecyclerAdapter extends RecyclerView.Adapter<VerticalUiViewHolder> {

    private final BlockFactory factory;
    private final List<VereticalUiBlockData> blocks;
    private final List<VerticalUiLine> lines = new ArrayList<>();

    public MainScreenRecyclerAdapter(BlockFactory factory, List<VereticalUiBlockData> blocks) {
        this.factory = factory;
        // The list is kept by reference, so changes to it appear only after refresh.
        this.blocks = blocks;
        collectLines();
    }

    private void collectLines() {
        lines.clear();
        for (VereticalUiBlockData block : blocks) {
            lines.addAll(block.getLines());
        }
    }

    public List<VereticalUiBlockData> getBlocks() {
        return blocks;
    }

    /** Call after a block changed its lines. */
    public void refresh() {
        collectLines();
        // A full change notice, because lines may have been added or removed anywhere.
        notifyDataSetChanged();
    }

    /** Fills again the shown lines of the given line type (e.g. when the current master changed). */
    public void updateLines(int lineType) {
        for (VerticalUiLine line : lines) {
            VerticalUiViewHolder holder = line.getViewHolder();
            // A recycled holder may now show another line while the old line still points to it;
            // without the getLine check, stale data would be drawn over that row.
            if (BlockFactory.getLineTypeFromLocalId(line.getType()) == lineType && holder != null
                    && holder.getLine() == line) {
                bind(holder, line);
            }
        }
    }

    @Override
    public int getItemCount() {
        return lines.size();
    }

    @Override
    public int getItemViewType(int position) {
        return lines.get(position).getType();
    }

    @Override
    public VerticalUiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BlockItemController controller = factory.getController(BlockFactory.getLineTypeFromLocalId(viewType));
        // A static field set only for the duration of the call; finally clears it even if
        // createHolder throws.
        BlockFactory.creating = controller;
        try {
            return controller.createHolder(this, parent, viewType,
                    factory.getContext().getResources().getConfiguration().orientation, 1, true);
        } finally {
            BlockFactory.creating = null;
        }
    }

    @Override
    public void onBindViewHolder(VerticalUiViewHolder holder, int position) {
        bind(holder, lines.get(position));
    }

    private void bind(VerticalUiViewHolder holder, VerticalUiLine line) {
        // Both links are set before updateUi, which reaches the cell through line.getViewHolder().
        line.setViewHolder(holder);
        holder.setLine(line);
        holder.getBlockView().setData(line);
        BlockItemController controller = line.getData().getController();
        controller.preloadData(line.getData());
        if (controller.canBeUpdated(line)) {
            controller.updateUi(line);
        }
    }
}
