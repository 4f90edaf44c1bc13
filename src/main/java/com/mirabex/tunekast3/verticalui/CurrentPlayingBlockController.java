/*
 * Builds and refreshes a one-line vertical UI block showing what is currently playing. For station
 * type 0 the item is the first item of the last loaded CurrentMaster, and for type 3 it comes from
 * the NewRadioPlayer slider. createHolder builds one fixed-size cell and stores its size as a view
 * tag. updateUi shows a loading image in data state 1 and binds the resolved item in state 2,
 * while canBeUpdated skips rebinding an item equal to the one already shown. Clicking the cell
 * resolves the item again and sends it as a local broadcast. The player is looked up lazily in
 * preloadData or updateUi and dropped by clear.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory.CurrentPlayingDisplayableItem;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;

import java.util.Objects;

public class CurrentPlayingBlockController extends BlockItemController {

    /**
     * Looked up only for station type 3 and kept until clear(); while it is null, no slider item
     * can be resolved.
     */
    private NewRadioPlayer podcastAppPlayer = null;

    /**
     * Reference to last selected slider item
     */
    private SliderMasterItem lastSelectedSlider = null;

    private boolean topSliderReady = false;

    @Override
    public void initialize(BlockFactory factory, int animationResourceId) {
        super.initialize(factory, animationResourceId);
    }

    @Override
    protected VereticalUiBlockData newBlockData(PageMasterItem pitem) {
        VereticalUiBlockData dataResult = new CurrentPlayingBlockData(this, pitem);
        registerBlock(dataResult);

        return dataResult;
    }

    @Override
    public void preloadData(VereticalUiBlockData pdata) {
        // prepare() runs before the station type is read; the player is looked up once and reused
        // until clear() resets it.
        CurrentPlayingBlockData data = (CurrentPlayingBlockData) pdata;
        data.prepare();
        if (podcastAppPlayer == null) {
            if (data.getStationType() == 3) {
                podcastAppPlayer = (NewRadioPlayer) factory.getMainActivity().getUiManager()
                        .playerOfClass(NewRadioPlayer.PLAYER_ID, NewRadioPlayer.class);
            }
        }
    }

    /**
     * Returns null unless the player is known; a stored selection wins, otherwise the slider item
     * for the current episode's id is used, and the result stays null when there is no current
     * episode.
     */
    private SliderMasterItem getCurrentSliderMasterItem() {
        if (podcastAppPlayer != null) {
            SliderMasterItem item = lastSelectedSlider;
            if (item == null) {
                DownloadItem currentEpisode = factory.getMainActivity().getAudioServiceController().getCurrentEpisode();
                if (currentEpisode != null) {
                    item = NewRadioPlayer.getSliderItemByIdOrFirst(podcastAppPlayer.getSlider(), currentEpisode.getId());
                }
            }

            return item;
        }

        return null;
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem pitem) {
        VereticalUiBlockData cBlock = super.createBlockData(pitem);
        // Marks the first line as the block's start; an empty line list is left as it is.
        if (cBlock.getLines().size() > 0) {
            cBlock.getLines().get(0).setBlockStart(true);
        }

        return cBlock;
    }

    /**
     * Screen width minus twice the cell padding and twice the cell margin, computed in floats and
     * truncated once. Example: width 1080, padding 16 and margin 8 give 1080 - (32 + 16) = 1032.
     */
    public int getNearlyWidth(UiCalculations pcalc) {
        return (int) (pcalc.getScreenWidth() - (getFactory().getUiCalculations().dimen(R.dimen.n_vertical_cell_padding) * 2f
                + getFactory().getUiCalculations().dimen(R.dimen.vertical_ui_cells_margin) * 2f));
    }

    /**
     * The same inner width divided evenly among pcellsInBlockNumber cells, with each dimension
     * truncated to int before subtracting; the count must be non-zero or the integer division
     * throws. Example: 1080, 16, 8 and 2 cells give (1080 - 32 - 16) / 2 = 516.
     */
    public int getNearlyHeight(UiCalculations pcalc, int pcellsInBlockNumber) {
        return (pcalc.getScreenWidth() - (int) pcalc.dimen(R.dimen.n_vertical_cell_padding) * 2
                - (int) getFactory().getUiCalculations().dimen(R.dimen.vertical_ui_cells_margin) * 2) / pcellsInBlockNumber;
    }

    @Override
    public VerticalUiViewHolder createHolder(final MainScreenRecyclerAdapter padapter, ViewGroup pparent,
                                             int pviewType,
                                             int screenOrientation, int pcellsInBlockNumber, boolean ponlyFullWidthCells) {

        int width = getNearlyWidth(factory.getUiCalculations());
        int height = getNearlyHeight(factory.getUiCalculations(), pcellsInBlockNumber);
        // The size pair is stored on the block view so that updateUi can size the image load
        // without recomputing it.
        Pair p = new Pair<>(width, height);

        VerticalItemView mainLayout = new VerticalItemView(getFactory().getContext());
        mainLayout.setTag(R.id.block_view_size_id_tag, p);

        // Top and left use the full cell margin, while the bottom uses half of it.
        int marg = ((VerticalUiCellCalculation) factory.getUiCalculations()
                .getCalculation(R.id.n_vertical_cell_id)).getMargin();
        RecyclerView.LayoutParams rlp = (RecyclerView.LayoutParams) factory.getLayoutManager().generateDefaultLayoutParams();
        rlp.width = width;
        rlp.height = height;
        rlp.bottomMargin = marg / 2;
        rlp.topMargin = marg;
        rlp.leftMargin = marg;
        mainLayout.setLayoutParams(rlp);
        factory.getUiCalculations().setup(R.id.block_id_cell, mainLayout);
        mainLayout.initialize();

        // The hierarchy must stay block view, then one horizontal LinearLayout at child 0, then
        // the cells, because updateUi and canBeUpdated reach the cells through getChildAt(0) with
        // unchecked casts.
        LinearLayout mainAr = new LinearLayout(getFactory().getContext());
        mainAr.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.addView(mainAr);

        VerticalViewCurrentPlayingCell viewOfCell = (VerticalViewCurrentPlayingCell) factory.getInflater()
                .inflate(R.layout.curent_master_item, null);
        factory.getMainActivity().getUiManager().setDefaultFontForView(viewOfCell);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        llp.weight = 1;
        viewOfCell.setLayoutParams(llp);
        mainAr.addView(viewOfCell);
        viewOfCell.initialize();

        // The loading drawable stays visible until updateUi binds an item, and the image height is
        // forced to the block height.
        viewOfCell.getImageView().setImageResource(R.drawable.loading);
        RelativeLayout.LayoutParams ivlp = (RelativeLayout.LayoutParams) viewOfCell.getImageView().getLayoutParams();
        ivlp.height = height;
        viewOfCell.getImageView().setLayoutParams(ivlp);
        viewOfCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pview) {
                VerticalViewCurrentPlayingCell v = (VerticalViewCurrentPlayingCell) pview;
                if (v.getData() != null) {
                    CurrentPlayingDisplayableItem pitem = null;
                    // The item is resolved at click time for the current station type; any other
                    // type leaves it null, so no broadcast is sent.
                    switch (((CurrentPlayingBlockData) v.getData().getData()).getStationType()) {
                        case 0:
                            CurrentMaster s = getFactory().getMainActivity().getCurrentPlayingManager().getLastLoaded();
                            if (s != null && s.getSize() > 0) {
                                pitem = s.getCurrentMasterItem(0);
                            }
                            break;
                        case 3:
                            pitem = getCurrentSliderMasterItem();
                            break;
                    }
                    handlerCurrentPlayingClick(getFactory().getContext(), pitem);
                }
            }
        });
        VerticalUiViewHolder holder = new VerticalUiViewHolder(mainLayout);
        holder.setController(this);
        holder.setAdapter(padapter);
        holder.setBlockView(mainLayout);
        return holder;
    }

    /**
     * Sends the item's action type, action URL, title, description, image URL and image MD5 as
     * extras of a local broadcast; a null item sends nothing.
     */
    public static void handlerCurrentPlayingClick(Context pcontext, CurrentPlayingDisplayableItem pitem) {
        if (pitem != null) {
            Intent intent = new Intent();
            intent.setAction("com.mirabex.KGFWAM.sliderOrCurrentMasterItemClicked");
            intent.putExtra("action_type", pitem.playDisplayableGetCellAtmType());
            intent.putExtra("action_url", pitem.playDisplayableGetCellAtmUrl());
            intent.putExtra("line2", pitem.playDisplayableGetTitle());
            intent.putExtra("line3", pitem.playDisplayableGetDescription());
            intent.putExtra("img_url", pitem.playDisplayableGetCellImageUrl());
            intent.putExtra("img_md5", pitem.playDisplayableGetCellImageMd5());
            LocalBroadcastManager.getInstance(pcontext).sendBroadcast(intent);
        }
    }

    @Override
    public void updateUi(VerticalUiLine pline) {
        // The same lazy player lookup as in preloadData, so the player is found whichever of the
        // two runs first for a type 3 block.
        if (podcastAppPlayer == null) {
            if (((CurrentPlayingBlockData) pline.getData()).getStationType() == 3) {
                podcastAppPlayer = (NewRadioPlayer) factory.getMainActivity().getUiManager()
                        .playerOfClass(NewRadioPlayer.PLAYER_ID, NewRadioPlayer.class);
            }
        }

        VerticalItemView blockView = pline.getViewHolder().getBlockView();

        int ltp = BlockFactory.getLineTypeFromLocalId(pline.getType());

        if (pline.getData() != null) {
            // State 1 resets every cell in the row to the loading image and clears its data.
            if (pline.getData().getState() == 1) {
                if (ltp == BlockFactory.LineTypes.TYPE_CURRENT_MASTER) {
                    if (blockView != null) {
                        LinearLayout mainLl = (LinearLayout) blockView.getChildAt(0);

                        for (int i = 0; i < mainLl.getChildCount(); i++) {
                            VerticalViewCurrentPlayingCell cl = (VerticalViewCurrentPlayingCell) mainLl.getChildAt(i);
                            cl.clearBlockData();
                            cl.getImageView().setImageResource(R.drawable.loading);
                        }
                    }
                }
            } else if (pline.getData().getState() == 2) {
                // State 2 binds only child 0, the single cell that createHolder adds; a null
                // resolved item leaves the cell unchanged.
                if (ltp == BlockFactory.LineTypes.TYPE_CURRENT_MASTER) {
                    CurrentPlayingDisplayableItem pitem = getDisplayableItem(pline);

                    if (pitem != null) {
                        LinearLayout mainLl = (LinearLayout) blockView.getChildAt(0);

                        Pair<Integer, Integer> size = (Pair) blockView.getTag(R.id.block_view_size_id_tag);

                        VerticalViewCurrentPlayingCell cl = (VerticalViewCurrentPlayingCell) mainLl.getChildAt(0);
                        // The size read from the view tag is what createHolder computed, so the
                        // image loads at the cell's width and block height.
                        setupCell("current_playig_" + pitem.playDisplayableGetCellImageMd5(),
                                cl, pitem, size.first, size.second, pline.getLineStyle(),
                                pline.getData().getPageItem(), BlockFactory.getItemTypeFromLocalId(pline.getType()));
                    }
                }
            }
        }
    }

    protected void setupCell(String pimgUrlPrefix, VerticalViewCurrentPlayingCell cell,
                             CurrentPlayingDisplayableItem pitem, int ciw, int cih, int plineStyle, PageMasterItem pmi, int itemType) {
        // Copies the item and the page item's analytics and login fields onto the cell, then loads
        // the image with the atlas for the line style at ciw by cih.
        cell.setDisplayableItem(pitem);
        cell.setAnalyticsEvent(pmi.getEventName());
        cell.setLoginTitle(pmi.getLoginTitle());
        cell.setLoginUrl(pmi.getLoginUrl());
        cell.setLoginType(pmi.getLoginType());
        cell.setLoginCheckToken(pmi.getLoginCheckToken());
        getFactory().verticalUi().checkAndLoadImage(pimgUrlPrefix, pitem.playDisplayableGetCellImageUrl(),
                pitem.playDisplayableGetCellImageMd5(),
                cell.getImageView(),
                factory.verticalUi().getAtlasForViewStyle(plineStyle),
                ciw, cih, true);
    }

    @Override
    protected int getLineType(PageMasterItem pitem) {
        // we have only one line
        return BlockFactory.LineTypes.TYPE_CURRENT_MASTER;
    }

    @Override
    public void clear() {
        super.clear();
        // Dropping both references makes the next preloadData or updateUi look the player up
        // again.
        podcastAppPlayer = null;
        lastSelectedSlider = null;
    }

    @Override
    public boolean canBeUpdated(VerticalUiLine pline) {
        // Returns false only when the line's data is in state 2, a non-null item resolves, and it
        // equals the item already bound to the first cell; every other case allows an update.
        VerticalUiViewHolder vh = pline.getViewHolder();
        if (vh != null) {
            VerticalItemView blockView = pline.getViewHolder().getBlockView();

            int ltp = BlockFactory.getLineTypeFromLocalId(pline.getType());

            if (pline.getData() != null && pline.getData().getState() == 2) {
                if (ltp == BlockFactory.LineTypes.TYPE_CURRENT_MASTER) {
                    CurrentPlayingDisplayableItem pitem = getDisplayableItem(pline);
                    if (pitem != null) {
                        LinearLayout mainLl = (LinearLayout) blockView.getChildAt(0);

                        VerticalViewCurrentPlayingCell cv = (VerticalViewCurrentPlayingCell) mainLl.getChildAt(0);
                        CurrentPlayingDisplayableItem ddi = cv.getDisplayableItem();

                        // Example: a new item with the same title, description, image MD5 and
                        // action URL but a different image URL counts as equal, so no update
                        // happens.
                        return ddi == null || !areDisplayableItemsEqual(pitem, ddi);
                    }
                }
            }
        }

        return true;
    }

    private CurrentPlayingDisplayableItem getDisplayableItem(VerticalUiLine pline) {
        CurrentPlayingDisplayableItem pitem = null;

        switch (((CurrentPlayingBlockData) pline.getData()).getStationType()) {
            case 0:
                CurrentMaster master = getFactory().getMainActivity().getCurrentPlayingManager().getLastLoaded();
                if (master != null) {
                    pitem = master.getCurrentMasterItem(0);
                }
                break;
            case 3:
                pitem = getCurrentSliderMasterItem();
                break;
        }

        return pitem;
    }

    /**
     * Two nulls are equal and one null is not; otherwise four fields are compared with null-safe
     * equals, ignoring the image URL and the action type.
     */
    private boolean areDisplayableItemsEqual(CurrentPlayingDisplayableItem item1, CurrentPlayingDisplayableItem item2) {
        if (item1 == null) {
            return item2 == null;
        } else if (item2 == null) {
            return false;
        }

        return Objects.equals(item1.playDisplayableGetTitle(), item2.playDisplayableGetTitle()) &&
                Objects.equals(item1.playDisplayableGetDescription(), item2.playDisplayableGetDescription()) &&
                Objects.equals(item1.playDisplayableGetCellImageMd5(), item2.playDisplayableGetCellImageMd5()) &&
                Objects.equals(item1.playDisplayableGetCellAtmUrl(), item2.playDisplayableGetCellAtmUrl());
    }
}
