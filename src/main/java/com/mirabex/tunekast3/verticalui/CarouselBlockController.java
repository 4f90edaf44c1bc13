/*
 * Carousel block. Its view holder is built in code as a VerticalItemView wrapping a
 * HorizontalScrollView that holds one horizontal LinearLayout. Each updateUi rebuilds that row
 * with one inflated carousel cell per sub-item of the page item. Cells are two thirds of the full
 * cell width, their images are half the cell width high, and each image is loaded from the cache
 * under a name made of its position and md5.
 */
package com.mirabex.tunekast3.verticalui;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;

import java.util.List;

/** Block of a horizontal row of cells, one per item of its page item. */
public class CarouselBlockController extends BlockItemController {

    @Override
    protected VereticalUiBlockData newBlockData(PageMasterItem pitem) {
        VereticalUiBlockData data = new CarouselBlockData(this, pitem);
        registerBlock(data);
        return data;
    }

    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter padapter, ViewGroup pparent, int pviewType,
                                             int screenOrientation, int pcellsInBlockNumber, boolean ponlyFullWidthCells) {
        // No controller is set on this view, so initialize takes BlockFactory.creating, which the
        // adapter sets while onCreateViewHolder runs.
        VerticalItemView block = new VerticalItemView(getFactory().getContext());
        block.initialize();
        HorizontalScrollView scroll = new HorizontalScrollView(getFactory().getContext());
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(getFactory().getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        scroll.addView(row);
        block.addView(scroll);
        VerticalUiViewHolder holder = new VerticalUiViewHolder(block);
        holder.setController(this);
        holder.setAdapter(padapter);
        holder.setBlockView(block);
        return holder;
    }

    @Override
    public void updateUi(VerticalUiLine pline) {
        VerticalItemView block = pline.getViewHolder().getBlockView();
        // Depends on the tree built in createHolder, where the scroll view is child 0 and the row
        // is its child 0; changing that layout breaks both casts.
        LinearLayout row = (LinearLayout) ((HorizontalScrollView) block.getChildAt(0)).getChildAt(0);
        // Holders are reused for other lines, so cells from an earlier bind are removed before the
        // row is filled again.
        row.removeAllViews();
        List<PageMasterItem> items = pline.getData().getPageItem().getItems();
        int width = cellWidth() * 2 / 3;
        int margin = (int) getCalculations().dimen(R.dimen.vertical_ui_cells_margin);
        for (int i = 0; i < items.size(); i++) {
            PageMasterItem item = items.get(i);
            // The row is passed only to supply layout params; the cell is not attached until
            // addView below.
            VerticalViewCarouselCell cell = (VerticalViewCarouselCell) inflateCell(R.layout.vertical_view_carousel_cell, row);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = margin;
            row.addView(cell, lp);
            cell.setCarouselController(this);
            cell.setData(pline);
            cell.setUrl(item.getUrl());
            cell.setDestType(item.getDestType());
            cell.setLine1(item.getTitle());
            cell.setNextScreenTitle(item.getNextScreenTitle());
            cell.setTitleText(item.getTitle());
            cell.showCaptions(!TextUtils.isEmpty(item.getTitle()));
            // The position is 1-based, so the second of five items gets 2 and 5.
            cell.setCounterText(i + 1, items.size());
            cell.setImgUrl(item.getImgUrl());
            cell.setImgMd5(item.getImgMd5());
            cell.setPauseAudio(item.isPauseAudio());
            bindCommon(cell, item);
            cell.setImageSize(width, width / 2);
            // The index is part of the name, so the same image at two positions gets two distinct
            // names.
            cell.setImageLogicalName("carousel_" + i + "_" + item.getImgMd5());
            cell.loadImageFromCache();
        }
    }
}
