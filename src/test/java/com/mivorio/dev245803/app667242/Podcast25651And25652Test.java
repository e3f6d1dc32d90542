/*
 * Covers variants 25651 and 25652 where they diverge from the shared flow. A local openEpisode
 * overload always opens row 1 and checks its header. The row-menu tests call onContextItemSelected
 * directly with items from rowItem instead of long-pressing a row. Each scenario is a private
 * method run once per variant, and its results are observed on the AudioService and
 * AudioCacheService fields, which are polled through host.runUntil.
 */
package com.mivorio.dev245803.app667242;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The list and episode screens of variants 25651 and 25652, on the paths where their names
 * differ from 25646's.
 */
public class Podcast25651And25652Test extends ScreenTest {

    /** Taps row 1 (Episode 1) of the list and opens the episode screen the tap asked for. */
    private Activity openEpisode(Class<? extends Activity> listType, Class<? extends Activity> episodeType) {
        Activity episode = openEpisode(openList(listType), episodeType, 1);
        // The header text pins row 1 as Episode 1, the second of two tracks.
        assertTrue(Start.show(episode).contains("Episode 1\n2 of 2"));
        return episode;
    }

    private void tappedRowPlaysInTheEpisodeScreen(Class<? extends Activity> list, Class<? extends Activity> episode) {
        openEpisode(list, episode).findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 1, 5000));
    }

    @Test
    public void tappedRowPlaysInTheEpisodeScreen25651() {
        tappedRowPlaysInTheEpisodeScreen(Podcast25651.class, Podcast25651_Episode.class);
    }

    @Test
    public void tappedRowPlaysInTheEpisodeScreen25652() {
        tappedRowPlaysInTheEpisodeScreen(Podcast25652.class, Podcast25652_Episode.class);
    }

    /** Download mode: Play downloads with progress, plays the cached file; delete removes it. */
    private void downloadModePlaysFromTheCacheThenDeletes(Class<? extends Activity> list, Class<? extends Activity> type) {
        // Default shared preferences are the same store for every context of the app, so going
        // through the service still sets what the screens read.
        PreferenceManager.getDefaultSharedPreferences(audio).edit()
                .putString("DEFAULT_PLAY_MODE", PlaybackMode.DOWNLOAD.name()).commit();
        Activity episode = openEpisode(list, type);
        StringBuilder progress = new StringBuilder();
        // On every progress broadcast the receiver appends a snapshot of the screen's text, which
        // records what was shown during the download.
        episode.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.append(Start.show(episode));
            }
        }, new IntentFilter("com.mivorio.dev245803.app667242.FileDownloader.broadcast.PROGRESS"));
        episode.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.isPlayingFromCache(), 10000));
        // The collected text must include a frame that shows the whole file as downloaded, with
        // its size as read from the served stub file.
        assertTrue(progress.toString().contains("Downloading 3.13 kB of 3.13 kB"));
        String uri = audio.getCurrentItem().uri;
        // Playback is stopped through the options menu before Delete is chosen.
        shadowOf(episode).clickMenuItem(R.id.stop);
        shadowOf(episode).clickMenuItem(R.id.delete);
        // Deletion is checked through the cache service by the uri that was captured while the
        // file was playing.
        assertTrue(host.runUntil(() -> !cache.isDownloaded(uri), 5000));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadModePlaysFromTheCacheThenDeletes25651() {
        downloadModePlaysFromTheCacheThenDeletes(Podcast25651.class, Podcast25651_Episode.class);
    }

    @Test
    public void downloadModePlaysFromTheCacheThenDeletes25652() {
        downloadModePlaysFromTheCacheThenDeletes(Podcast25652.class, Podcast25652_Episode.class);
    }

    /** Row menu: play a row; pause and stop act only on the row that is the service's current track. */
    private void rowMenuPlaysPausesAndStopsTheRow(Class<? extends Activity> type) {
        Activity list = openList(type);
        // Group 15 starts row 1 playing.
        list.onContextItemSelected(rowItem(15, 1));
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 1, 5000));
        // Pause (group 16) on row 0, which is not the current track, must start no service, so
        // nothing is queued for delivery.
        list.onContextItemSelected(rowItem(16, 0));
        assertEquals(0, host.deliverStartedServices());
        // The same pause on row 1, which is the current track, does reach the service.
        list.onContextItemSelected(rowItem(16, 1));
        assertTrue(host.runUntil(audio::isPaused, 5000));
        // Group 17 stops the current row.
        list.onContextItemSelected(rowItem(17, 1));
        assertTrue(host.runUntil(audio::isStopped, 5000));
    }

    @Test
    public void rowMenuPlaysPausesAndStopsTheRow25651() {
        rowMenuPlaysPausesAndStopsTheRow(Podcast25651.class);
    }

    @Test
    public void rowMenuPlaysPausesAndStopsTheRow25652() {
        rowMenuPlaysPausesAndStopsTheRow(Podcast25652.class);
    }

    /** 25652's track-info listener: tags that cannot be read give its own "not available" toast. */
    @Test
    public void unreadableTrackInfoIsNotAvailable25652() {
        Activity list = openList(Podcast25652.class);
        // The retriever is made to throw for row 1's uri, so the track-info lookup (group 6)
        // fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(audio.getPlaylist().uriAt(1)),
                new IllegalArgumentException("unreadable"));
        list.onContextItemSelected(rowItem(6, 1));
        assertTrue(host.runUntil(() -> "Track info is not available".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }
}
