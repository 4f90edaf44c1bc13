/*
 * String constants: four menu entry names (weather, traffic, song info, settings) and two event
 * names for weather and traffic.
 */
package com.mirabex.tunekast3.ui;

/** Menu names sent as "com.mirabex.KGFWAM.menuItemExtras" and analytics reference names. */
public class MenuActions {
    public static final String WEATHER_MENU_NAME = "weather";
    public static final String TRAFFIC_NAME = "traffic";
    public static final String SONG_INFO_NAME = "song_info";
    public static final String SETTINGS_NAME = "settings";
    public static final String EVENT_WEATHER = "event_weather";
    public static final String EVENT_TRAFFIC = "event_traffic";
}
