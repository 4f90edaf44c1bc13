/*
 * Handles a tappable "more" cell whose click opens a menu destination. Clicks are ignored until
 * setReady(true). The item type derived from the block data's type chooses a branch: 12 builds a
 * weather request from the station profile, 13 builds a traffic request, and anything else uses
 * the cell's own destType, url and line1. Every branch hands its intent to checkLoginOrResume().
 * That method either opens the login web activity for a result, when no token is stored and login
 * details are present, or sends the intent as a local broadcast. initialize() also tints the
 * cell's image with the theme color.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.utils.StringUtils;

import java.io.Serializable;

public class VerticalViewMoreCell extends VerticalItemView {
	
	/**
	 * Optional Serializable payload forwarded only in the generic branch, under "EXTENDED_DATA".
	 */
	private Serializable extendedData;
	private String url = StringUtils.EMPTY, srcUrl = StringUtils.EMPTY;
	private String destType = StringUtils.EMPTY;
	private String line1 = StringUtils.EMPTY, line2 = StringUtils.EMPTY;
	private String imgUrl = StringUtils.EMPTY;
	private String imgMd5 = StringUtils.EMPTY;
	private String nextScreenTitle = StringUtils.EMPTY;
	
	/**
	 * Gates the click handler; it starts false and clearBlockData() resets it, so a reused cell
	 * stays inert until marked ready again.
	 */
	private boolean isReady = false;

	public VerticalViewMoreCell(Context context) {
		super(context);
	}

	public VerticalViewMoreCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalViewMoreCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initialize() {
		super.initialize();
		
		setClickable(true);
        // Handle onClick event
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Clicks before setReady(true) are silently ignored.
            	if (isReady) {
            		
            		// item type 12: weather
            		if ((data != null) && (BlockFactory.getItemTypeFromLocalId(data.getType()) == 12)) {
            			
                        Intent message = new Intent();
                        
                        message.setAction("com.mirabex.KGFWAM.menuItemClicked");
                        message.putExtra("com.mirabex.KGFWAM.USE_NAME", true);
                        message.putExtra("com.mirabex.KGFWAM.menuItemExtras", MenuActions.WEATHER_MENU_NAME);
                        message.putExtra("com.mirabex.KGFWAM.EXTRA_APP_REF_NAME", MenuActions.EVENT_WEATHER);
                        // Weather takes its URL from the station profile and its title from
                        // nextScreenTitle, not from the cell's url or line1.
                        message.putExtra("nxt_scrn_url", controller.getMainActivity().getStationProfile().getWeatherUrl());
                        message.putExtra("nxt_scrn_title", nextScreenTitle);
    
                        if ((analyticsEvent != null) && analyticsEvent.supported()) {
                            message.putExtra("com.mirabex.KGFWAM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
                        }

                        checkLoginOrResume(message);
                        
            		// item type 13: traffic
            		} else if ((data != null) && (BlockFactory.getItemTypeFromLocalId(data.getType()) == 13)) {
                        
    					Intent message = new Intent();
                        
                        message.setAction("com.mirabex.KGFWAM.menuItemClicked");
                        message.putExtra("com.mirabex.KGFWAM.USE_NAME", true);
                        message.putExtra("com.mirabex.KGFWAM.menuItemExtras", MenuActions.TRAFFIC_NAME);
                        message.putExtra("com.mirabex.KGFWAM.EXTRA_APP_REF_NAME", MenuActions.EVENT_TRAFFIC);
                        // Traffic mirrors the weather branch but with the traffic menu name, event
                        // and URL.
                        message.putExtra("nxt_scrn_url", controller.getMainActivity().getStationProfile().getTrafficUrl());
                        message.putExtra("nxt_scrn_title", nextScreenTitle);
                        
                        if ((analyticsEvent != null) && analyticsEvent.supported()) {
                            message.putExtra("com.mirabex.KGFWAM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
                        }

                        checkLoginOrResume(message);
                  
    				} else {
    					
                        Intent message = new Intent();
                        
                        message.setAction("com.mirabex.KGFWAM.menuItemClicked");
                        message.putExtra("com.mirabex.KGFWAM.USE_NAME", true);
                        // The generic branch uses destType both as the menu name and as the app
                        // reference name.
                        message.putExtra("com.mirabex.KGFWAM.menuItemExtras", destType);
                        message.putExtra("com.mirabex.KGFWAM.EXTRA_APP_REF_NAME", destType);
                        message.putExtra("nxt_scrn_url", url);
                        message.putExtra("src_url", srcUrl);
                        // line1 serves as the next screen's title, and url is sent both as
                        // "nxt_scrn_url" and as "view_type".
                        message.putExtra("nxt_scrn_title", line1);
                        message.putExtra("view_type", url);

                        if ((analyticsEvent != null) && analyticsEvent.supported()) {
                            message.putExtra("com.mirabex.KGFWAM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
                        }

                        // The extra is added only when non-null, so receivers must cope with it
                        // being absent.
                        if (extendedData != null) {
                            message.putExtra("EXTENDED_DATA", extendedData);
                        }

                        checkLoginOrResume(message);
    				}
            	}
            }
        });
        
        controller.getUiManager().getCustomFont(0);
        
        getResources().getDimension(R.dimen.vui_item_more_text_size);
        int drawableColor = controller.getUiManager().asColor(100);
        new ColorDrawable(drawableColor);

        // Only the image is tinted here; the font, dimension and color lookups just above keep no
        // result.
        ImageView imageView = findViewById(R.id.more_view_image_view);
        
        int color = controller.getUiManager().getThemeColor();
        
        // SRC_IN replaces the image's colors with the theme color while keeping its alpha, so the
        // shape stays the same.
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

    }

    private void checkLoginOrResume(Intent message) {
        // Tokens are stored per login type, for example loginType "sso" reads
        // "stored_login_token_sso"; a missing entry yields the empty string.
        String storedToken = PreferenceManager.getDefaultSharedPreferences(controller.getMainActivity()).getString("stored_login_token_" + loginType, StringUtils.EMPTY);
        // Login is forced only when no token is stored and loginTitle, loginUrl and loginType are
        // all present; otherwise the menu intent is broadcast directly.
        if (storedToken.isEmpty() && (loginTitle != null && StringUtils.isNotEmpty(loginUrl) && StringUtils.isNotEmpty(loginType))) {
            Class targetClass = WebContentActivity.class;
            message.putExtra("content_url", loginUrl);
            message.putExtra("login_title", loginTitle);
            message.putExtra("login_token", loginType);
            // The same intent, still carrying the menu extras, is retargeted to WebContentActivity
            // and opened with REQUEST_LOGIN, so MainActivity receives the result.
            message.setClass(controller.getMainActivity(), targetClass);

            MirabexAppUtils.openActivityForResult(controller.getMainActivity(), targetClass, message,
                    MainActivity.REQUEST_LOGIN);
        }
        else{
            // A local broadcast reaches only receivers registered in this app process.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(message);
        }
    }

    public void setExtendedData(Serializable data) {
    	extendedData = data;
    }
    
    public Serializable getExtendedData() {
        return extendedData;
    }

	public String getUrl() {
		return url;
	}

	public void setReady(boolean isReady) {
		this.isReady = isReady;
	}

	public void setNextScreenTitle(String nextScreenTitle) {
		// Used only by the weather and traffic branches; unlike the carousel cell, an empty title
		// is stored as is.
		this.nextScreenTitle = nextScreenTitle;
	}

	public void setSrcUrl(String srcUrl) {
		this.srcUrl = srcUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDestType() {
		return destType;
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

	public String getLine2() {
		return line2;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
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

    @Override
    public void clearBlockData() {
        super.clearBlockData();

        // nextScreenTitle is not reset here, so it survives reuse until setNextScreenTitle() is
        // called again.
        isReady = false;
        url = StringUtils.EMPTY;
        srcUrl = StringUtils.EMPTY;
        destType = StringUtils.EMPTY;
        line1 = StringUtils.EMPTY;
        line2 = StringUtils.EMPTY;
        imgUrl = StringUtils.EMPTY;
        imgMd5 = StringUtils.EMPTY;
        extendedData = null;
    }
}
