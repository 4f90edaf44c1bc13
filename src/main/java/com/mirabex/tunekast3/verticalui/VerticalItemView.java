/*
 * Base view for the list's block views and their cells. It holds the controller, the bound line,
 * and the analytics and login values that bindCommon gives a cell. Binding a line to a block view
 * also hands it down to every nested VerticalItemView, passing through plain view groups in
 * between, so cells inside a carousel row share the block's line.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/** Base of the main list's cells and block views. */
public class VerticalItemView extends RelativeLayout {

    protected BlockItemController controller;
    protected VerticalUiLine data;
    protected AnalyticsEvent analyticsEvent;
    protected String loginTitle;
    protected String loginUrl;
    protected String loginType;
    protected String loginCheckToken;

    public VerticalItemView(Context context) {
        super(context);
    }

    public VerticalItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Takes the controller of the block that is being created. */
    public void initialize() {
        // A controller set by inflateCell is kept; otherwise the view takes the one the adapter is
        // creating for, which is null outside onCreateViewHolder.
        if (controller == null) {
            controller = BlockFactory.creating;
        }
    }

    public void clearBlockData() {
        // Reused cells are cleared here before they are given new values.
        analyticsEvent = null;
        loginTitle = null;
        loginUrl = null;
        loginType = null;
        loginCheckToken = null;
    }

    public VerticalUiLine getData() {
        return data;
    }

    /** Sets the line on this view and on every cell inside it. */
    public void setData(VerticalUiLine line) {
        data = line;
        setChildData(this, line);
    }

    private static void setChildData(ViewGroup group, VerticalUiLine line) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The walk stops at a nested VerticalItemView, because that view's own setData
            // continues it.
            if (child instanceof VerticalItemView) {
                ((VerticalItemView) child).setData(line);
            } else if (child instanceof ViewGroup) {
                setChildData((ViewGroup) child, line);
            }
        }
    }

    public void setAnalyticsEvent(String eventName) {
        // A new event object is made on each bind.
        analyticsEvent = new AnalyticsEvent(eventName);
    }

    public void setLoginTitle(String loginTitle) {
        this.loginTitle = loginTitle;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public void setLoginCheckToken(String loginCheckToken) {
        this.loginCheckToken = loginCheckToken;
    }
}
