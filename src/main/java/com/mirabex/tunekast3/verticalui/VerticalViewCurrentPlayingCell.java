/*
 * Shows the currently playing item as a clickable rounded image. Clicking either the cell or the
 * image sends the same "slider or current master item clicked" local broadcast that the carousel
 * cell uses. Every extra in that broadcast is read from the displayableItem at click time. While
 * no item is set, for example after clearBlockData(), clicks do nothing.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.views.RoundedImageView;

public class VerticalViewCurrentPlayingCell extends VerticalItemView {

    /**
     * The source of every value in the click broadcast; it is read lazily, so replacing it changes
     * what later clicks send.
     */
    private CurrentMasterFactory.CurrentPlayingDisplayableItem displayableItem;

    private RoundedImageView imageView;

    public VerticalViewCurrentPlayingCell(Context context) {
        super(context);
    }

    public VerticalViewCurrentPlayingCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalViewCurrentPlayingCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CurrentMasterFactory.CurrentPlayingDisplayableItem getDisplayableItem() {
        return displayableItem;
    }

    public void setDisplayableItem(CurrentMasterFactory.CurrentPlayingDisplayableItem displayableItem) {
        this.displayableItem = displayableItem;
    }

    @Override
    public void initialize() {
        super.initialize();

        imageView = findViewById(R.id.currentMasterImageView);
        // Making the image clickable lets it consume its own touches, which is why the same
        // listener is also attached to it below.
        imageView.setClickable(true);
        imageView.setRadius(controller.getCalculations().dimen(R.dimen.n_vertical_cell_image_radius));
        imageView.setCornersEnabled(true, true, true, true);

        setClickable(true);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A null item means the cell has nothing to open, so the click is dropped without
                // sending anything.
                if (displayableItem != null) {

                    Intent message = new Intent();
                    message.setAction("com.mirabex.KGFWAM.sliderOrCurrentMasterItemClicked");

                    message.putExtra("action_type", displayableItem.playDisplayableGetCellAtmType());
                    message.putExtra("action_url", displayableItem.playDisplayableGetCellAtmUrl());
                    message.putExtra("line2", displayableItem.playDisplayableGetTitle());
                    message.putExtra("line3", displayableItem.playDisplayableGetDescription());
                    message.putExtra("img_url", displayableItem.playDisplayableGetCellImageUrl());
                    message.putExtra("img_md5", displayableItem.playDisplayableGetCellImageMd5());

                    // Analytics name is added only when the inherited event exists and is
                    // supported.
                    if ((analyticsEvent != null) && analyticsEvent.supported()) {
                        message.putExtra("com.mirabex.KGFWAM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
                    }

                    // Login fields come from the inherited VerticalItemView state, not from the
                    // displayable item.
                    message.putExtra("login_title", loginTitle);
                    message.putExtra("login_url", loginUrl);
                    message.putExtra("login_type", loginType);
                    message.putExtra("login_check_token", loginCheckToken);

                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(message);
                }
            }
        };

        setOnClickListener(clickListener);
        // Sharing one listener gives taps on the image and taps on the surrounding cell the same
        // result.
        imageView.setOnClickListener(clickListener);
    }

    public ImageView getImageView() {
        return imageView;
    }

    @Override
    public void clearBlockData() {
        super.clearBlockData();
        // Nulling the item disables clicks until setDisplayableItem() is called again.
        displayableItem = null;
    }
}
