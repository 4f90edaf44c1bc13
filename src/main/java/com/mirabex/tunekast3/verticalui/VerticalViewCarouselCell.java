/*
 * Displays one carousel slide: a rounded image, a title in a rounded white caption box, and a "pos
 * / total" counter. Callers fill the destination and display fields through the setters after
 * initialize() has found the child views. A click turns those fields into a local broadcast. When
 * setPauseAudio(true) was given and a carousel controller is attached, the click also pauses
 * whichever audio is playing and flags that on the block's CarouselBlockData. clearBlockData()
 * resets the per-item fields so the view can be reused. loadImageFromCache() loads the image only
 * once both a controller and a logical image name are set.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.views.RoundedImageView;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.bumptech.glide.Glide;

public class VerticalViewCarouselCell extends VerticalItemView {

    private TextView titleView = null;
    private TextView counterView = null;
    private RoundedImageView imageView = null;
    private LinearLayout textBoxLayout = null;

    private String url = StringUtils.EMPTY;
    private boolean pauseAudio = false;
    private String destType = StringUtils.EMPTY;

    private String nextScreenTitle = StringUtils.EMPTY;

    private String line1 = StringUtils.EMPTY;
    private String imgUrl = StringUtils.EMPTY;
    private String imgMd5 = StringUtils.EMPTY;
    private String imageLogicalName = StringUtils.EMPTY;

    /**
     * Supplies the factory used to reach the audio controller and the image cache; while it is
     * null, clicks never pause audio and loadImageFromCache() does nothing.
     */
    private CarouselBlockController carouselController = null;

    public VerticalViewCarouselCell(Context context) {
        super(context);
    }

    public VerticalViewCarouselCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewCarouselCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The same radius rounds the caption box and the image, so both share one corner shape.
        float radius = controller.getCalculations().dimen(R.dimen.n_vertical_cell_image_radius);
        Drawable textboxBackground = ColorChanger
                .buildRoundedDrawable(getContext(), radius, 0xFFFFFFFF, true, true, true, true);

        titleView = findViewById(R.id.vertical_view_carousel_title);
        // Indents the title by a quarter of the corner radius in pixels, for example 16 px becomes
        // 4 px, so the text clears the rounded corner.
        titleView.setPadding(controller.getCalculations().dimenInPixels(R.dimen.n_vertical_cell_image_radius) / 4, 0, 0, 0);
        counterView = findViewById(R.id.vertical_view_carousel_counter);
       
        textBoxLayout = findViewById(R.id.vertical_view_carousel_text_box);
        textBoxLayout.setBackgroundDrawable(textboxBackground);
        imageView = findViewById(R.id.vertical_view_carousel_image);
        imageView.setRadius(radius);
        imageView.setCornersEnabled(true, true, true, true);

        // Starts with an empty title, so a recycled layout shows no leftover text before
        // setTitleText() is called.
        clearText();

        setClickable(true);
        // Handle onClick event
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent message = new Intent();
                message.setAction("com.mirabex.KGFWAM.sliderOrCurrentMasterItemClicked");

                // Destination type and URL come from the setters; after clearBlockData() they are
                // empty strings, not null.
                message.putExtra("action_type", destType);
                message.putExtra("action_url", url);

                // analyticsEvent is inherited and may be null, so the event name is only added
                // when one exists and reports itself supported.
                if ((analyticsEvent != null) && analyticsEvent.supported()) {
                    message.putExtra("com.mirabex.KGFWAM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
                }

                // Radio is checked first and the branches are exclusive, so at most one of radio
                // or episode is paused per click.
                if (pauseAudio && (carouselController != null)) {
                    if (carouselController.getFactory().getMainActivity().getAudioServiceController().isRadioPlaying()) {
                        carouselController.getFactory().getMainActivity().getAudioServiceController().pauseRadio();
                        // Records on the shared block data which kind of playback this click
                        // paused; the cast assumes the wrapped data is a CarouselBlockData.
                        if ((getData() != null) && (getData().getData() != null)) {
                            ((CarouselBlockData) getData().getData()).setRadioWasPaused(true);
                        }
                    } else if (carouselController.getFactory().getMainActivity().getAudioServiceController().isEpisodePlaying()) {
                        carouselController.getFactory().getMainActivity().getAudioServiceController().pauseEpisode();
                        if ((getData() != null) && (getData().getData() != null)) {
                            ((CarouselBlockData) getData().getData()).setEpisodeWasPaused(true);
                        }
                    }
                }

                // The receiver reads line1 under the "line2" key, and nextScreenTitle is sent both
                // as "line3" and as "next_screen_title".
                message.putExtra("line2", line1);
                message.putExtra("line3", nextScreenTitle);
                message.putExtra("img_url", imgUrl);
                message.putExtra("img_md5", imgMd5);
                message.putExtra("next_screen_title", nextScreenTitle);
                // Login fields are inherited and forwarded unchanged, including nulls.
                message.putExtra("login_title", loginTitle);
                message.putExtra("login_url", loginUrl);
                message.putExtra("login_type", loginType);
                message.putExtra("login_check_token", loginCheckToken);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(message);
            }
        });
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public void setCounterText(int pos, int total) {
        // Builds the label from the two numbers, for example pos 3 and total 10 give "3 / 10"; no
        // range check is made.
        counterView.setText(pos + " / " + total);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getCounterView() {
        return counterView;
    }

    public LinearLayout getTextBoxLayout() {
        return textBoxLayout;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDestType(String destType) {
        this.destType = destType;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }


    public void setNextScreenTitle(String title) {

        // Null or empty titles fall back to a string resource, so the next screen never receives a
        // blank title from this setter.
        if (TextUtils.isEmpty(title)) {

            this.nextScreenTitle = this.getContext().getString(R.string.default_title_for_web_view_cell);

        } else {

            this.nextScreenTitle = title;
        }
    }

    public String getImgMd5() {
        return imgMd5;
    }

    public void setImgMd5(String imgMd5) {
        this.imgMd5 = imgMd5;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setImageSize(int width, int height) {

        if (imageView != null) {

            // The cast requires the image's parent to be a RelativeLayout; any other parent throws
            // ClassCastException here.
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            lParams.width = width;
            lParams.height = height;

            imageView.setLayoutParams(lParams);
        }
    }

    public void setPauseAudio(boolean pauseAudio) {
        this.pauseAudio = pauseAudio;
    }

    @Override
    public void clearBlockData() {
        // Clears text and per-item fields but leaves imageLogicalName and carouselController as
        // they were.
        super.clearBlockData();
        titleView.setText(StringUtils.EMPTY);
        counterView.setText(StringUtils.EMPTY);

        url = StringUtils.EMPTY;
        destType = StringUtils.EMPTY;
        line1 = StringUtils.EMPTY;
        imgUrl = StringUtils.EMPTY;
        nextScreenTitle = StringUtils.EMPTY;
        imgMd5 = StringUtils.EMPTY;

        pauseAudio = false;

        // Cancels any pending Glide request and drops the drawable, so a late load cannot land on
        // a reused cell.
        Glide.with(this).clear(imageView);
    }

    public void clearText() {
        titleView.setText(StringUtils.EMPTY);
    }

    public void setCarouselController(CarouselBlockController controller) {
        this.carouselController = controller;
    }

    public void setImageLogicalName(String name) {
        imageLogicalName = name;
    }

    public void loadImageFromCache() {

        // An unset controller or an empty logical name makes this a no-op.
        if ((carouselController != null) && !TextUtils.isEmpty(imageLogicalName)) {

            VerticalUiController uiController = carouselController.getFactory().verticalUi();

            LogFactory.get().i(VerticalViewCarouselCell.class, "CAROUSEL: loading = " + imageLogicalName);

            // Passes the URL and MD5 alongside the logical name and targets the carousel master
            // atlas cache.
            uiController.checkAndLoadImage(imageLogicalName, imgUrl, imgMd5, imageView,
                    uiController.getCarouselMasterAtlasCache(), null, null, true);
        }
    }

    public void showCaptions(boolean show) {
        // GONE rather than INVISIBLE, so a hidden caption box takes no layout space.
        textBoxLayout.setVisibility(show ? VISIBLE : GONE);
    }
}
