/*
 * Caps the line count at what fits the view's height, so the end ellipsis that every constructor
 * sets lands on the last visible line; each size change recomputes the count.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/** TextView that ends with "…" on the last line that fits its height. */
public class AutoEllipsizedTextView extends TextView {

    public AutoEllipsizedTextView(Context context) {
        super(context);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public AutoEllipsizedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public AutoEllipsizedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int lineHeight = getLineHeight();
        // Example: height 100, padding 10 and 10 and line height 20 give 4 lines, because integer
        // division drops a partial line. Only a lower count is applied, so a later larger size
        // keeps the smaller cap.
        int fit = lineHeight > 0 ? (h - getPaddingTop() - getPaddingBottom()) / lineHeight : 0;
        if (fit > 0 && fit < getMaxLines()) {
            setMaxLines(fit);
        }
    }
}
