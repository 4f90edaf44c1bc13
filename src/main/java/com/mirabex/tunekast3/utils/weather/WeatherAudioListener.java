package com.mirabex.tunekast3.utils.weather;

/** Told how the weather audio request and playback go. */
public interface WeatherAudioListener {
    /** The location could not be used (WeatherHelper.LOCATION_* code). */
    void onFailReceiveLocation(Integer reason);

    /** No weather could be received. */
    void onFailReceiveWeather();

    /**
     * The error as a message text.
     */
    void onErrorFromService(String message);

    /** The audio that played before the weather, to give back to AudioServiceController.restoreCurrent. */
    void setStoredAudioServiceState(Object state);

    /** The weather sequence ended or was stopped. */
    void onAudioStopped();
}
