/*
 * RSS block. Its starting line shows a loading cell while preloadData fetches the feed. When the
 * feed arrives, the block's lines are replaced by one line per feed item and the adapter is
 * refreshed. The state goes from 0 to 1 when the request starts and to 2 when it ends, and a
 * failed load leaves the block with no lines.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;

import java.net.SocketTimeoutException;
import java.util.List;

import roboguice.RoboGuice;

/** Block showing an RSS feed (the page item's rss url, else its url), one line per item; one loading line until loaded. */
public class TextRssBlockController extends BlockItemController {

    @Override
    protected VereticalUiBlockData newBlockData(PageMasterItem pitem) {
        VereticalUiBlockData data = new VereticalUiBlockData(this, pitem);
        registerBlock(data);
        return data;
    }

    @Override
    protected int getCellLayout() {
        return R.layout.vertical_view_text_rss_cell;
    }

    @Override
    public void preloadData(final VereticalUiBlockData data) {
        // preloadData runs on every bind; only a block still in state 0 starts a request.
        if (data.getState() != 0) {
            return;
        }
        data.setState(1);
        PageMasterItem pmi = data.getPageItem();
        RoboGuice.getInjector(getMainActivity()).getInstance(MirabexHttpUtils.class).getRss(
                pmi.getRssUrl().isEmpty() ? pmi.getUrl() : pmi.getRssUrl(),
                getMainActivity().getHandlerWrapper(), new DataCallback<List<RssItem>>() {
                    @Override
                    public void onReady(List<RssItem> items) {
                        // Removes the loading line before adding one line per feed item.
                        data.getLines().clear();
                        for (RssItem item : items) {
                            data.addLine(newLine(data, item));
                        }
                        loaded(data);
                    }

                    @Override
                    public void onError(Exception e) {
                        // With no lines left, the block drops out of the list at the next refresh.
                        data.getLines().clear();
                        loaded(data);
                    }

                    @Override
                    public void onTimeout(SocketTimeoutException e) {
                        onError(e);
                    }
                });
    }

    private void loaded(VereticalUiBlockData data) {
        data.setState(2);
        if (!data.getLines().isEmpty()) {
            data.getLines().get(0).setBlockStart(true);
        }
        // The result can arrive before the adapter exists; in that case the adapter's constructor
        // collects the new lines when it is built.
        if (getFactory().getAdapter() != null) {
            getFactory().getAdapter().refresh();
        }
    }

    @Override
    public void updateUi(VerticalUiLine pline) {
        VerticalViewTextRssCell cell = (VerticalViewTextRssCell) pline.getViewHolder().getBlockView();
        RssItem item = (RssItem) pline.getItem();
        cell.clearBlockData();
        // The loading line has a null item, and lines bound before the feed arrives also show the
        // loading state.
        if (pline.getData().getState() != 2 || item == null) {
            cell.setIsLoading(true);
            return;
        }
        PageMasterItem pmi = pline.getData().getPageItem();
        cell.setContentText(item.getTitle());
        cell.setPubDateText(item.getPubDate());
        cell.setUrl(item.getLink());
        cell.setSource(item.getSource());
        cell.setGuid(item.getGuid());
        cell.setNextScreenTitle(pmi.getNextScreenTitle());
        bindCommon(cell, pmi);
        cell.setIsLoading(false);
    }
}
