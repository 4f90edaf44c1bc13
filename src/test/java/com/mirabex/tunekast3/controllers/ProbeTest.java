package com.mirabex.tunekast3.controllers;

import com.mirabex.tunekast3.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void episodeEnd() throws Exception {
        AudioServiceController c = AudioSupport.start("station.json", "breaking_news_url", "", "preroll_audio_url", "");
        c.changeEpisodeUrl("ep1", Station.URL + "audio/episode1.mp3", Station.URL + "preroll.json", 1);
        c.playEpisode(true);
        AudioSupport.play(12000);
        System.out.println("EVENTS " + AudioSupport.events);
        System.out.println("STARTED " + AudioSupport.started);
        System.out.println("REQ " + Station.requests());
    }
}
