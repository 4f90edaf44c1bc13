/*
 * Holds one block's page item, its controller and its rows; the adapter flattens the rows of all
 * blocks into its list. getLines returns the list itself, so controllers edit it in place, and the
 * adapter sees those edits only after refresh.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.PageMasterItem;

import java.util.ArrayList;
import java.util.List;

/** Data of one block (one page item): its lines and its state (0 new, 1 loading, 2 ready). */
public class VereticalUiBlockData {

    private final BlockItemController controller;
    private final PageMasterItem pageItem;
    private final List<VerticalUiLine> lines = new ArrayList<>();
    /**
     * Starts at 0; setState does not check the range.
     */
    private int state;

    public VereticalUiBlockData(BlockItemController controller, PageMasterItem pageItem) {
        this.controller = controller;
        this.pageItem = pageItem;
    }

    public BlockItemController getController() {
        return controller;
    }

    public PageMasterItem getPageItem() {
        return pageItem;
    }

    public List<VerticalUiLine> getLines() {
        return lines;
    }

    public void addLine(VerticalUiLine line) {
        lines.add(line);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
