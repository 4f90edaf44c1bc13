/*
 * Wraps breaking news JSON: the "interval" value read with optInt (0 when missing) and the "items"
 * array, turned into BreakingNewsItem objects once at construction.
 */
package com.mirabex.tunekast3.models;

import org.json.JSONObject;

import java.util.List;

/** Breaking news (breaking_news.json): the repeat interval in seconds and the news items. */
public class BreakingNews extends JsonModel {
    private final List<BreakingNewsItem> items;

    public BreakingNews(JSONObject json) {
        super(json);
        items = list("items", new Factory<BreakingNewsItem>() {
            @Override
            public BreakingNewsItem create(JSONObject item) {
                return new BreakingNewsItem(item);
            }
        });
    }

    public int getInterval() {
        return json.optInt("interval");
    }

    public int itemsCount() {
        return items.size();
    }

    /**
     * The index must be below itemsCount, otherwise the list throws.
     */
    public BreakingNewsItem itemAt(int index) {
        return items.get(index);
    }
}
