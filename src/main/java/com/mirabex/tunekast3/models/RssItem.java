/*
 * Pulls each item element of an RSS document into a map from child tag name to text, keeping the
 * items in document order. Text is stored raw and trimmed only when read, and missing children
 * read as empty strings.
 */
package com.mirabex.tunekast3.models;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One RSS 2.0 item; source "youtube" with a guid marks a video. */
public class RssItem {
    private final Map<String, String> values = new HashMap<>();

    public String getTitle() {
        return get("title");
    }

    public String getLink() {
        return get("link");
    }

    public String getPubDate() {
        return get("pubDate");
    }

    public String getGuid() {
        return get("guid");
    }

    public String getSource() {
        return get("source");
    }

    private String get(String key) {
        String value = values.get(key);
        return value != null ? value.trim() : "";
    }

    /** The items of an RSS document, in order; IllegalArgumentException when it is not well-formed XML. */
    public static List<RssItem> parse(String xml) {
        List<RssItem> items = new ArrayList<>();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            RssItem item = null;
            // tag holds the innermost open element and is cleared at every end tag, so whitespace
            // between child elements is not appended to a value.
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    // Only item elements start a new entry; text outside an item, such as the
                    // channel's title, is ignored.
                    if ("item".equals(tag)) {
                        item = new RssItem();
                        items.add(item);
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("item".equals(parser.getName())) {
                        item = null;
                    }
                } else if (event == XmlPullParser.TEXT && item != null && tag != null) {
                    // Text that arrives in several events, or a child tag repeated within one
                    // item, is joined onto the earlier value rather than replacing it.
                    String previous = item.values.get(tag);
                    item.values.put(tag, previous == null ? parser.getText() : previous + parser.getText());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // Parser and I/O failures are rethrown unchecked, so callers never receive a partial
            // list.
            throw new IllegalArgumentException("Bad RSS: " + e.getMessage(), e);
        }
        return items;
    }
}
