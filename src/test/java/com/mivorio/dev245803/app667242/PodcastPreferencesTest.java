/*
 * Checks that the play-mode ListPreference and PodcastPreferences.getDefaultPlayMode agree. The
 * mode is streaming by default and switches to download, with a matching summary, once the
 * preference value changes.
 */
package com.mivorio.dev245803.app667242;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingDownloadModeIsWhatTheScreensThenRead() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals(screen.getString(R.string.play_mode_stream), playMode.getSummary());

        // ListPreference.setValue persists the value, which getDefaultPlayMode then reads back,
        // and the summary follows the new entry.
        playMode.setValue(PlaybackMode.DOWNLOAD.name());

        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals(screen.getString(R.string.play_mode_download), playMode.getSummary());
    }
}
