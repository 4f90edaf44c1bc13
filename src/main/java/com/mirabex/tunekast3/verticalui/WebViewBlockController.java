/*
 * Fills one web-view cell from a line's page item and starts loading its image. newBlockData wraps
 * each page item in a WebViewBlockData and registers it. updateUi then casts the holder's block
 * view to the cell type and copies the item's fields into it. It also sizes the image at half the
 * cell width in height before requesting the image.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;

/** Block of one image cell with an optional title, opening a page (or another station). */
public class WebViewBlockController extends BlockItemController {

    @Override
    protected VereticalUiBlockData newBlockData(PageMasterItem pitem) {
        VereticalUiBlockData data = new WebViewBlockData(this, pitem);
        registerBlock(data);
        return data;
    }

    @Override
    protected int getCellLayout() {
        return R.layout.vertical_view_webview_cell;
    }

    @Override
    public void updateUi(VerticalUiLine pline) {
        VerticalViewWebViewCell cell = (VerticalViewWebViewCell) pline.getViewHolder().getBlockView();
        PageMasterItem pmi = pline.getData().getPageItem();
        // Cleared first because a recycled holder can still carry the previous row's values.
        cell.clearBlockData();
        cell.setWebController(this);
        cell.setUrl(pmi.getUrl());
        cell.setDestType(pmi.getDestType());
        cell.setLine1(pmi.getTitle());
        cell.setNextScreenTitle(pmi.getNextScreenTitle());
        cell.setTitleText(pmi.getTitle());
        cell.setImgUrl(pmi.getImgUrl());
        cell.setImgMd5(pmi.getImgMd5());
        cell.setPauseAudio(pmi.isPauseAudio());
        bindCommon(cell, pmi);
        int width = cellWidth();
        // Example: a cell width of 600 gives a 600 by 300 image, and the same size is passed to
        // the loader below.
        cell.setImageSize(width, width / 2);
        getFactory().verticalUi().checkAndLoadImage("webview_" + pmi.getImgMd5(), pmi.getImgUrl(),
                pmi.getImgMd5(), cell.getImageView(), getFactory().verticalUi().getAtlasForViewStyle(pline.getLineStyle()),
                width, width / 2, true);
    }
}
