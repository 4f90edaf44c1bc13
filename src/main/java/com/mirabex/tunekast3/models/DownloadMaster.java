/*
 * Keeps playlist entries in insertion order and finds or removes them by episode id, compared
 * without regard to case.
 */
package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The episode playlist. */
public class DownloadMaster {
    private final List<DownloadItem> items = new ArrayList<>();

    public List<DownloadItem> getItems() {
        // Returns the field itself, so changes made by callers alter the playlist directly.
        return items;
    }

    public int size() {
        return items.size();
    }

    public int getItemIndexById(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equalsIgnoreCase(id)) {
                return i;
            }
        }
        return -1;
    }

    public void removeItemWithId(String id) {
        for (Iterator<DownloadItem> it = items.iterator(); it.hasNext(); ) {
            // Every matching entry is removed, not only the first; removing through the iterator
            // avoids a ConcurrentModificationException during the loop.
            if (it.next().getId().equalsIgnoreCase(id)) {
                it.remove();
            }
        }
    }
}
