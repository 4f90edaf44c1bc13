package com.mirabex.tunekast3.models;

import org.json.JSONObject;

import java.util.List;

/**
 * One line of the main list (type = BlockFactory.LineTypes id) or one cell of a line (its items);
 * item type 12 is weather, 13 traffic.
 */
public class PageMasterItem extends JsonModel {
    /**
     * Built recursively in the constructor, so cells may hold cells of their own; a missing items
     * key gives an empty list.
     */
    private final List<PageMasterItem> items;

    public PageMasterItem(JSONObject json) {
        super(json);
        items = list("items", new Factory<PageMasterItem>() {
            @Override
            public PageMasterItem create(JSONObject item) {
                return new PageMasterItem(item);
            }
        });
    }

    public int getType() {
        // 0 when type is missing or not numeric.
        return json.optInt("type");
    }

    /**
     * 0 when item_type is missing; 12 and 13 are the values named in the class comment.
     */
    public int getItemType() {
        return json.optInt("item_type");
    }

    public List<PageMasterItem> getItems() {
        return items;
    }

    public String getTitle() {
        return str("title");
    }

    public String getUrl() {
        return str("url");
    }

    public String getSrcUrl() {
        return str("src_url");
    }

    public String getDestType() {
        return str("dest_type");
    }

    public String getNextScreenTitle() {
        return str("next_screen_title");
    }

    public String getImgUrl() {
        return str("img_url");
    }

    public String getImgMd5() {
        return str("img_md5");
    }

    public String getRssUrl() {
        return str("rss_url");
    }

    public boolean isPauseAudio() {
        // False unless pause_audio is true; a missing key reads false.
        return json.optBoolean("pause_audio");
    }

    public String getEventName() {
        return str("event_name");
    }

    public String getLoginTitle() {
        return str("login_title");
    }

    public String getLoginUrl() {
        return str("login_url");
    }

    /** The login type, or null when the item gives none: the cells build token keys from it only when present. */
    public String getLoginType() {
        String type = str("login_type");
        return type.isEmpty() ? null : type;
    }

    public String getLoginCheckToken() {
        return str("login_check_token");
    }
}
