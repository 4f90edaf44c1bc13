/*
 * "More" block: one cell per block, using the default inflated layout and filled directly from the
 * page item's fields. It keeps the base preloadData, so its block counts as ready at once.
 */
package com.mirabex.tunekast3.verticalui;

import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;

/** Block of one "More" cell opening a menu screen (item type 12 weather, 13 traffic). */
public class MoreBlockController extends BlockItemController {

    @Override
    protected VereticalUiBlockData newBlockData(PageMasterItem pitem) {
        VereticalUiBlockData data = new VereticalUiBlockData(this, pitem);
        registerBlock(data);
        return data;
    }

    @Override
    protected int getCellLayout() {
        return R.layout.vertical_view_more_cell;
    }

    @Override
    public void updateUi(VerticalUiLine pline) {
        VerticalViewMoreCell cell = (VerticalViewMoreCell) pline.getViewHolder().getBlockView();
        PageMasterItem pmi = pline.getData().getPageItem();
        // The cell may be reused from another line, so its old analytics and login values are
        // cleared before bindCommon sets new ones.
        cell.clearBlockData();
        cell.setUrl(pmi.getUrl());
        cell.setDestType(pmi.getDestType());
        cell.setLine1(pmi.getTitle());
        cell.setNextScreenTitle(pmi.getNextScreenTitle());
        cell.setSrcUrl(pmi.getSrcUrl());
        cell.setImgUrl(pmi.getImgUrl());
        cell.setImgMd5(pmi.getImgMd5());
        bindCommon(cell, pmi);
        ((TextView) cell.findViewById(R.id.more_view_title)).setText(pmi.getTitle());
        cell.setReady(true);
    }
}
