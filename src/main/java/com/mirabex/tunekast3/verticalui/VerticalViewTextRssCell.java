/*
 * Shows one RSS item as a tappable cell, with a rounded loading image, up to four lines of content
 * text, a publication date and a title image. initialize() binds the views from the layout
 * inflated by the base class and styles them, then puts the cell in its loading state. Setters
 * fill the link, source, guid and next-screen title that the click handler reads. A tap sends a
 * local broadcast that opens either a video episode or a web page. clearBlockData() empties these
 * fields and views so the cell can be filled again.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.views.RoundedImageView;
import com.bumptech.glide.Glide;

public class VerticalViewTextRssCell extends VerticalItemView {

    private TextView contentView;
    private RoundedImageView loadingImage;
    private TextView pubDateView;
    private ImageView titleImageView;

    private int imageSize;
    /**
     * These start as empty strings, not null, but the setters store whatever they are given,
     * including null.
     */
    private String url = "";
    private String nextScreenTitle = "";
    private String source = "";
    private String guid = "";

    public VerticalViewTextRssCell(Context context) {
        super(context);
    }

    public VerticalViewTextRssCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewTextRssCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void initialize() {
        super.initialize();
        float imageRadius = controller.getCalculations().dimen(R.dimen.n_vertical_cell_image_radius);
        // Integer division of the radius in pixels, so a 22 px radius gives 5 px of padding. The
        // padding goes on the left, top and right of the content text, with none at the bottom.
        int paddingSide = controller.getCalculations().dimenInPixels(R.dimen.n_vertical_cell_image_radius) / 4;
        loadingImage = findViewById(R.id.vertical_view_rss_loading);
        loadingImage.setRadius(imageRadius);
        loadingImage.setCornersEnabled(true, true, true, true);
        // White background with all four corner flags on, shown behind the loading image while it
        // is visible.
        loadingImage.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(getContext(), imageRadius, Color.WHITE, true, true, true, true));

        contentView = findViewById(R.id.vertical_view_rss_content);
        setMaxLines(4);
        contentView.setPadding(paddingSide, paddingSide, paddingSide, 0);
        pubDateView = findViewById(R.id.vertical_view_rss_pubdate);
        pubDateView.setTextColor(controller.getUiManager().getThemeColor());
        pubDateView.setTypeface(controller.getMainActivity().getUiManager().getDefaultTypeface(), Typeface.NORMAL);
        titleImageView = findViewById(R.id.vertical_view_rss_text_title_image);

        // 0 matches no case in setTextAlign, so the text falls to the default left alignment,
        // centred vertically.
        setTextAlign(0);
        // The loading image starts visible and the content starts invisible. Either
        // setIsLoading(false) or setContentText with non-empty text makes the content visible
        // again.
        setIsLoading(true);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction("com.mirabex.KGFWAM.sliderOrCurrentMasterItemClicked");
                // Both branches below write "action_type" again, and a later putExtra on the same
                // key replaces this value.
                intent.putExtra("action_type", "web1");
                if (analyticsEvent != null && analyticsEvent.supported()) {
                    intent.putExtra("com.mirabex.KGFWAM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
                }

                // The video path needs the source to equal "youtube" ignoring case (so "YouTube"
                // matches) and a non-empty guid. Any other case, including a YouTube item without
                // a guid, opens the link as a web page.
                if (!TextUtils.isEmpty(source) && "youtube".equalsIgnoreCase(source) && !TextUtils.isEmpty(guid)) {
                    intent.putExtra("action_type", "video_episode");
                    intent.putExtra("line3", nextScreenTitle);
                    intent.putExtra("action_url", url);
                    intent.putExtra("action_guid", guid);
                } else {
                    intent.putExtra("action_type", "web1");
                    intent.putExtra("action_url", url);
                    intent.putExtra("line3", nextScreenTitle);
                }
                // The login extras come from fields of the base class and are added on both paths.
                intent.putExtra("login_title", loginTitle);
                intent.putExtra("login_url", loginUrl);
                intent.putExtra("login_type", loginType);
                intent.putExtra("login_check_token", loginCheckToken);
                // The broadcast goes through LocalBroadcastManager, so only receivers registered
                // in this app's process get it.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        });
    }

    public void setNextScreenTitle(String nextScreenTitle) {
        // A null or empty title is replaced by a string resource, so the click handler never sends
        // an empty "line3" from this setter.
        if (TextUtils.isEmpty(nextScreenTitle)) {
            this.nextScreenTitle = getContext().getString(R.string.default_title_for_rss_view_cell);
        } else {
            this.nextScreenTitle = nextScreenTitle;
        }
    }

    /**
     * A non-empty text makes the content visible even while the loading image is still shown,
     * because this method does not call setIsLoading.
     */
    public void setContentText(String text) {
        if (TextUtils.isEmpty(text)) {
            contentView.setVisibility(View.GONE);
            contentView.setText("");
        } else {
            contentView.setText(text);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    public void setPubDateText(String text) {
        if (TextUtils.isEmpty(text)) {
            pubDateView.setVisibility(View.GONE);
            pubDateView.setText("");
        } else {
            pubDateView.setText(text);
            pubDateView.setVisibility(View.VISIBLE);
        }
    }

    public void setIsLoading(boolean loading) {
        if (loading) {
            loadingImage.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the content's space in the layout, while GONE on the loading image
            // frees its space once loading ends.
            contentView.setVisibility(View.INVISIBLE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            loadingImage.setVisibility(View.GONE);
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Unlike setContentText, this changes only the text and leaves visibility as it is.
     */
    public void setText(String text) {
        contentView.setText(text);
    }

    // 1 = left, 2 = center, 3 = right; anything else falls back to left
    public void setTextAlign(int textAlign) {
        switch (textAlign) {
            case 2:
                contentView.setGravity(Gravity.CENTER);
                break;
            case 1:
                contentView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
            case 3:
                contentView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
            default:
                contentView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
        }
    }

    ImageView getTitleImageView() {
        return titleImageView;
    }

    @Override
    public void clearBlockData() {
        // Resets the cell for reuse. Text and link fields become empty, and the content is hidden
        // but keeps its space. Glide.clear cancels any pending image load into the content and
        // title image views, so an earlier request cannot fill a reused cell. The loading image's
        // visibility is left unchanged, and only its background is refreshed through the
        // controller.
        super.clearBlockData();
        contentView.setText("");
        url = "";
        source = "";
        guid = "";
        nextScreenTitle = "";
        controller.refreshImageBackground(loadingImage);
        contentView.setVisibility(View.INVISIBLE);
        Glide.with(this).clear(contentView);
        Glide.with(this).clear(titleImageView);
    }

    /**
     * contentView is assigned in initialize(), so this must not be called before it.
     */
    public void setMaxLines(int maxLines) {
        contentView.setMaxLines(maxLines);
    }

}
