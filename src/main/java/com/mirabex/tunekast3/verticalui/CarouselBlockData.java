package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.PageMasterItem;

/** Block data of a carousel: like a web view block, it records whether a click paused the radio or an episode. */
public class CarouselBlockData extends WebViewBlockData {

    /**
     * Adds no state of its own; all behaviour comes from WebViewBlockData.
     */
    public CarouselBlockData(BlockItemController controller, PageMasterItem pageItem) {
        super(controller, pageItem);
    }
}
