/*
 * Runs variant 25647 through the list-to-episode check shared in ScreenTest, and through download
 * mode on its episode screen, where menu item 19 must remove the download.
 */
package com.mivorio.dev245803.app667242;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** Variant 25647 (its list screen written as its twin 25646) through its list and episode screens. */
public class Podcast25647Test extends ScreenTest {

    @Test
    public void theListReloadsItsSavedPlaylistAndATappedEpisodePlays() {
        listOpensAnEpisodeThatPlays(Podcast25647.class, Podcast25647_Episode.class);
    }

    @Test
    public void downloadModePlaysTheDownloadThenDeletesIt() {
        // The default preferences are shared across the whole app, so setting them through the
        // audio service still reaches the screens.
        PreferenceManager.getDefaultSharedPreferences(audio).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast25647_Episode episode = openEpisode(openList(Podcast25647.class), Podcast25647_Episode.class, 0);
        episode.findViewById(R.id.play).performClick();
        // The 10 s limit covers the download plus the start of playback.
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.isPlayingFromCache(), 10000));
        String uri = audio.getCurrentItem().uri;
        assertTrue(cache.isDownloaded(uri));
        episode.onContextItemSelected(new RoboMenuItem(19));
        assertTrue(host.runUntil(() -> !cache.isDownloaded(uri), 5000));
    }
}
