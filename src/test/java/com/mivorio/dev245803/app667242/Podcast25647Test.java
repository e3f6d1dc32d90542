package com.mivorio.dev245803.app667242;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;

/** Variant 25647 (its list screen written as its twin 25646) through its list and episode screens. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class Podcast25647Test {

    private HttpServer feedHost;
    private ServiceHost host;
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        feedHost = FeedHost.start();
        host = new ServiceHost();
        audio = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        feedHost.stop(0);
    }

    private Podcast25647 openList() {
        Podcast25647 list = Robolectric.buildActivity(Podcast25647.class).setup().get();
        assertTrue(host.runUntil(() -> Start.show(list).contains("- Episode 2|Jan 2, 2024\n- Episode 1|Jan 1, 2024"), 10000));
        return list;
    }

    /** Taps a row of the list and opens the episode screen it starts. */
    private Podcast25647_Episode openEpisode(Podcast25647 list, int index) {
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(index).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast25647_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(index, intent.getIntExtra("TRACK_INDEX", -1));
        return Robolectric.buildActivity(Podcast25647_Episode.class, intent).setup().get();
    }

    @Test
    public void theListReloadsItsSavedPlaylistAndATappedEpisodePlays() {
        ActivityController<Podcast25647> first = Robolectric.buildActivity(Podcast25647.class).setup();
        assertTrue(host.runUntil(() -> Start.show(first.get()).contains("- Episode 1"), 10000));
        first.pause().stop().destroy();
        feedHost.stop(0);
        Podcast25647_Episode episode = openEpisode(openList(), 1);
        assertTrue(Start.show(episode).contains("Episode 1"));
        episode.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> audio.currentTrackIndex == 1 && audio.isPlaying(), 5000));
    }

    @Test
    public void downloadModePlaysTheDownloadThenDeletesIt() {
        PreferenceManager.getDefaultSharedPreferences(audio).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast25647_Episode episode = openEpisode(openList(), 0);
        episode.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.isPlayingFromCache(), 10000));
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = audio.getCurrentItem().uri;
        assertTrue(cache.isDownloaded(uri));
        episode.onContextItemSelected(new RoboMenuItem(19));
        assertTrue(host.runUntil(() -> !cache.isDownloaded(uri), 5000));
    }
}
