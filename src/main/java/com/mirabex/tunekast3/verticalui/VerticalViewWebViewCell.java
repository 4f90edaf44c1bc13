/*
 * Shows a tappable card made of a rounded image with an optional title line beneath it. A tap
 * either switches the player straight to a station or broadcasts a navigation request.
 * initialize() binds and styles the views and builds two image backgrounds. Showing or hiding the
 * title swaps between those backgrounds so the corners match the visible shape. Setters store the
 * destination type, URL, titles and image details that the click handler sends. When told to, the
 * handler also pauses whichever audio is playing and records that on the cell's WebViewBlockData.
 * clearBlockData() resets these fields for reuse.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.views.RoundedImageView;

public class VerticalViewWebViewCell extends VerticalItemView {

    private TextView titleView = null;
    private RoundedImageView imageView = null;
    private String url = "";
    /**
     * When true, a navigation tap first pauses playing audio, but only if a WebViewBlockController
     * has been set.
     */
    private boolean pauseAudio = false;
    private String destType = "";
    private String nextScreenTitle = "";
    private String line1 = "";
    private String imgUrl = "";
    private String imgMd5 = "";

    /**
     * The two image backgrounds are built once in initialize() and swapped by showTitle() and
     * hideTitleView().
     */
    private Drawable withTitleImageBackground;
    private Drawable withoutTitleImageBackground;
    private WebViewBlockController webController;

    public VerticalViewWebViewCell(Context context) {
        super(context);
    }

    public VerticalViewWebViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewWebViewCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initialize() {
        super.initialize();
        float imageRadius = controller.getCalculations().dimen(R.dimen.n_vertical_cell_image_radius);
        titleView = findViewById(R.id.vertical_view_webview_title);
        // The title background sets only the last two corner flags, while the image background
        // used alongside it sets only the first two. Between them each corner flag is set once.
        titleView.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(getContext(), imageRadius, Color.WHITE, false, false, true, true));
        // Left padding only, a quarter of the radius in pixels with integer division; a 20 px
        // radius gives 5 px.
        titleView.setPadding(controller.getCalculations().dimenInPixels(R.dimen.n_vertical_cell_image_radius) / 4, 0, 0, 0);

        withoutTitleImageBackground = ColorChanger.buildRoundedDrawable(getContext(), imageRadius, Color.WHITE, true, true, true, true);
        withTitleImageBackground = ColorChanger.buildRoundedDrawable(getContext(), imageRadius, Color.WHITE, true, true, false, false);

        imageView = findViewById(R.id.vertical_view_webview_image);
        imageView.setRadius(imageRadius);
        imageView.setCornersEnabled(true, true, true, true);
        // This must come after the drawables and imageView are set, because hideTitleView uses
        // both. The cell starts with the title hidden and all four image corners rounded.
        hideTitleView();
        clearText();
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // For "station_direct", any playing audio is stopped first and url is passed to
                // the station change. The return skips the broadcast entirely.
                if (destType.equals("station_direct")) {
                    controller.getMainActivity().getAudioServiceController().stopAnyAudio();
                    controller.getChangeMultistationHelper().ChangeStationTo(url, controller.getMainActivity(), controller.getMainActivity().getHandlerWrapper(), null);
                    return;
                } else {
                    Intent intent = new Intent();
                    intent.setAction("com.mirabex.KGFWAM.sliderOrCurrentMasterItemClicked");
                    // destType is passed on unchanged as the action type for the receiver.
                    intent.putExtra("action_type", destType);
                    intent.putExtra("action_url", url);
                    intent.putExtra("next_screen_title", nextScreenTitle);
                    if (analyticsEvent != null && analyticsEvent.supported()) {
                        intent.putExtra("com.mirabex.KGFWAM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
                    }
                    // Radio is checked first. An episode is paused only when radio is not playing,
                    // and nothing is paused if neither is playing.
                    if (pauseAudio && webController != null) {
                        if (webController.getFactory().getMainActivity().getAudioServiceController().isRadioPlaying()) {
                            webController.getFactory().getMainActivity().getAudioServiceController().pauseRadio();
                            // The inner data is cast to WebViewBlockData, and the flag is set only
                            // when both data levels are non-null.
                            if (null != getData() && null != getData().getData()) {
                                ((WebViewBlockData) getData().getData()).setRadioWasPaused(true);
                            }
                        } else if (webController.getFactory().getMainActivity().getAudioServiceController().isEpisodePlaying()) {
                            webController.getFactory().getMainActivity().getAudioServiceController().pauseEpisode();
                            if (null != getData() && null != getData().getData()) {
                                ((WebViewBlockData) getData().getData()).setEpisodeWasPaused(true);
                            }
                        }

                    }
                    // line1 is sent under the key "line2". nextScreenTitle appears twice, as
                    // "next_screen_title" and as "line3".
                    intent.putExtra("line2", line1);
                    intent.putExtra("line3", nextScreenTitle);
                    intent.putExtra("img_url", imgUrl);
                    intent.putExtra("img_md5", imgMd5);
                    intent.putExtra("login_title", loginTitle);
                    intent.putExtra("login_url", loginUrl);
                    intent.putExtra("login_type", loginType);
                    intent.putExtra("login_check_token", loginCheckToken);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * An empty or null text hides the title and restores the image background with four rounded
     * corners. A non-empty text shows the title and switches the image to the background that
     * meets it.
     */
    public void setTitleText(String text) {
        if (TextUtils.isEmpty(text)) {
            hideTitleView();
            titleView.setText("");
        } else {
            showTitle();
            titleView.setText(text);
        }
    }

    public ImageView getImageView() {
        return imageView;
    }

    public TextView getTitleView() {
        return titleView;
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

    public void setNextScreenTitle(String nextScreenTitle) {
        // An empty or null title is replaced by the web-view cell's default string resource.
        if (TextUtils.isEmpty(nextScreenTitle)) {
            this.nextScreenTitle = getContext().getString(R.string.default_title_for_web_view_cell);
        } else {
            this.nextScreenTitle = nextScreenTitle;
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
            // The cast requires the image view's parent to be a RelativeLayout, and it fails with
            // a ClassCastException otherwise.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            params.width = width;
            params.height = height;
            imageView.setLayoutParams(params);
        }
    }

    public void setPauseAudio(boolean pauseAudio) {
        this.pauseAudio = pauseAudio;
    }

    @Override
    public void clearBlockData() {
        // The title is hidden, so the image goes back to its four-corner background.
        // webController, the image content and its size are left as they are.
        super.clearBlockData();

        titleView.setText("");
        hideTitleView();
        url = "";
        destType = "";
        line1 = "";
        imgUrl = "";
        nextScreenTitle = "";
        imgMd5 = "";
        pauseAudio = false;
    }

    public void clearText() {
        titleView.setText("");
    }

    public void setWebController(WebViewBlockController webController) {
        this.webController = webController;
    }

    public void hideTitleView() {
        titleView.setVisibility(View.GONE);
        imageView.setCornersEnabled(true, true, true, true);
        imageView.setBackgroundDrawable(withoutTitleImageBackground);
    }

    public void showTitle() {
        titleView.setVisibility(View.VISIBLE);
        imageView.setCornersEnabled(true, true, true, true);
        imageView.setBackgroundDrawable(withTitleImageBackground);
    }

    public void setMaxLines(int lines) {
        // Setting the minimum, maximum and line count to the same value fixes the title at exactly
        // that many lines, whatever the text length.
        titleView.setMinLines(lines);
        titleView.setMaxLines(lines);
        titleView.setLines(lines);
    }

}
