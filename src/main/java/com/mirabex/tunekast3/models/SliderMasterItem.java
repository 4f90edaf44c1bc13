/*
 * Wraps one slider cell and exposes it through CurrentPlayingDisplayableItem, mapping line1 and
 * line2 to title and description and the cell action to type and URL. When an action image is set,
 * it replaces the cell's own image for display. Setters write straight into the JSON that these
 * getters read.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.controllers.CurrentMasterFactory;

import org.json.JSONObject;

/** One slider cell: its own image and the action (type, url, image) it opens. */
public class SliderMasterItem extends JsonModel implements CurrentMasterFactory.CurrentPlayingDisplayableItem {

    public SliderMasterItem() {
    }

    public SliderMasterItem(JSONObject json) {
        super(json);
    }

    public String getSliderCellId() {
        return str("slider_cell_id");
    }

    public void setSliderCellId(String id) {
        put("slider_cell_id", id);
    }

    public String getLine1() {
        return str("line1");
    }

    public void setLine1(String line1) {
        put("line1", line1);
    }

    public String getLine2() {
        return str("line2");
    }

    public void setLine2(String line2) {
        put("line2", line2);
    }

    public String getCellImg() {
        return str("cell_img");
    }

    public String getCellImgMd5() {
        return str("cell_img_md5");
    }

    public String getCellImgWidth() {
        return str("cell_img_width");
    }

    public String getCellImgHeight() {
        return str("cell_img_height");
    }

    public String getCellAtnType() {
        return str("cell_atn_type");
    }

    public String getCellAtnUrl() {
        return str("cell_atn_url");
    }

    public void setCellAtnUrl(String url) {
        put("cell_atn_url", url);
    }

    public String getCellAtnImg() {
        return str("cell_atn_img");
    }

    public void setCellAtnImg(String url) {
        put("cell_atn_img", url);
    }

    public void setCellAtnImgMd5(String md5) {
        put("cell_atn_img_md5", md5);
    }

    public String getCellAtnImgWidth() {
        return str("cell_atn_img_width");
    }

    public void setCellAtnImgWidth(String width) {
        put("cell_atn_img_width", width);
    }

    public String getCellAtnImgHeigh() {
        return str("cell_atn_img_height");
    }

    public void setCellAtnImgHeigh(String height) {
        put("cell_atn_img_height", height);
    }

    /**
     * The interface methods named with Atm delegate to the getters named with Atn, which read the
     * cell_atn_ keys.
     */
    @Override
    public String playDisplayableGetCellAtmType() {
        return getCellAtnType();
    }

    @Override
    public String playDisplayableGetCellAtmUrl() {
        return getCellAtnUrl();
    }

    @Override
    public String playDisplayableGetTitle() {
        return getLine1();
    }

    @Override
    public String playDisplayableGetDescription() {
        return getLine2();
    }

    @Override
    public String playDisplayableGetCellImageUrl() {
        // The action image wins when it is non-empty: with cell_atn_img "" and cell_img "a.png",
        // the result is "a.png".
        return getCellAtnImg().isEmpty() ? getCellImg() : getCellAtnImg();
    }

    @Override
    public String playDisplayableGetCellImageMd5() {
        // Uses the same test as the URL, so the checksum belongs to the image chosen;
        // cell_atn_img_md5 is read directly because this class has no getter for it.
        return getCellAtnImg().isEmpty() ? getCellImgMd5() : str("cell_atn_img_md5");
    }
}
