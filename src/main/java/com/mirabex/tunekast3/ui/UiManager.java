/*
 * Holds the injected application and data manager and derives the theme colour from the current
 * station profile on every call. It also keeps a registry of players keyed by id. receiveMessage
 * forwards audio service messages to the registered UiController players. The share menu is one
 * registry entry, under PLAYER_SHARE, opened by createShareMenu and closed by removeShareMenu.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.activities.DataManager;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.HandlerWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** App-wide UI state: theme colour, fonts, and the registered players that follow the audio service. */
@Singleton
public class UiManager {
    public static final int DEFAULT_THEME_COLOR = 0xFF1565C0;
    public static final int PLAYER_SHARE = 80;

    @Inject
    private Application application;
    @Inject
    private DataManager dataManager;
    /**
     * Insertion-ordered, so messages reach players in the order their ids were first registered.
     * Registering an existing id replaces the player but keeps its position.
     */
    private final Map<Integer, Object> players = new LinkedHashMap<>();
    private final CustomFont[] fonts = {new CustomFont(Typeface.DEFAULT), new CustomFont(Typeface.SANS_SERIF)};

    public static class CustomFont {
        private final Typeface typeface;

        public CustomFont(Typeface typeface) {
            this.typeface = typeface;
        }

        public Typeface getTypeface() {
            return typeface;
        }
    }

    public CustomFont getCustomFont(int index) {
        // Out-of-range indexes, negative ones included, fall back to the first font.
        return index >= 0 && index < fonts.length ? fonts[index] : fonts[0];
    }

    public Typeface getDefaultTypeface() {
        return fonts[0].getTypeface();
    }

    public void setDefaultFontForView(View view) {
        // Button and other TextView subclasses match here. Groups are walked recursively, so every
        // nested text view gets the default typeface.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(getDefaultTypeface());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setDefaultFontForView(group.getChildAt(i));
            }
        }
    }

    public int getThemeColor() {
        StationProfile profile = dataManager.getStationProfile();
        // A missing, empty or unparseable profile colour all yield DEFAULT_THEME_COLOR, since
        // Color.parseColor throws IllegalArgumentException for unknown strings.
        if (profile != null && !TextUtils.isEmpty(profile.getThemeColor())) {
            try {
                return Color.parseColor(profile.getThemeColor());
            } catch (IllegalArgumentException e) {
                return DEFAULT_THEME_COLOR;
            }
        }
        return DEFAULT_THEME_COLOR;
    }

    /** The theme colour at the given opacity in percent (0-100). */
    public int asColor(int opacityPercent) {
        // The percentage is clamped to 0-100 and scaled to 0-255 with integer division, then
        // replaces the top byte of the theme colour. 50 gives alpha 127, so DEFAULT_THEME_COLOR
        // becomes 0x7F1565C0; 150 is clamped to 100 and gives 255.
        int alpha = Math.max(0, Math.min(100, opacityPercent)) * 255 / 100;
        return (getThemeColor() & 0x00FFFFFF) | (alpha << 24);
    }

    public boolean isTvMode() {
        UiModeManager manager = (UiModeManager) application.getSystemService(Context.UI_MODE_SERVICE);
        return manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public void registerPlayer(int id, Object player) {
        players.put(id, player);
    }

    public void unregisterPlayer(int id, Object player) {
        // An identity check: a stale unregister for an id since re-registered by another object
        // leaves the newer player in place.
        if (players.get(id) == player) {
            players.remove(id);
        }
    }

    public Object playerOfClass(int id, Class<?> cls) {
        Object player = players.get(id);
        // Null when the id is unknown or holds an object of another class.
        return cls.isInstance(player) ? player : null;
    }

    public void receiveMessage(int category, int action, Bundle extras) {
        // Iterates over a copy, so a player may register or unregister during dispatch without
        // breaking the loop. Entries that are not UiController, such as ShareController, are
        // skipped.
        for (Object player : new ArrayList<>(players.values())) {
            if (player instanceof UiController) {
                ((UiController) player).receiveMessage(category, action, extras);
            }
        }
    }

    /** Opens the share menu over parent; shareType, the unnamed (null) arguments and the logo are not used. */
    public ShareController createShareMenu(Activity activity, HandlerWrapper handlerWrapper, RelativeLayout parent,
            int shareType, Object unused1, String logoUrl, String sharingUrl, Object unused2, String stationName,
            Object unused3, Object unused4) {
        // Any open share menu is closed and unregistered first, so this method never leaves two
        // menus attached.
        removeShareMenu();
        ShareController controller = new ShareController(activity, this, parent, stationName, sharingUrl);
        controller.open();
        registerPlayer(PLAYER_SHARE, controller);
        return controller;
    }

    public void removeShareMenu() {
        Object controller = players.remove(PLAYER_SHARE);
        if (controller instanceof ShareController) {
            ((ShareController) controller).close();
        }
    }
}
