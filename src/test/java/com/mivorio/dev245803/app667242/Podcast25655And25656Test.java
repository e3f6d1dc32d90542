/*
 * Runs variants 25655 and 25656 through the ScreenTest helpers. One scenario opens row 1 and plays
 * it; another plays in download mode and then deletes the cached file through the list's context
 * menu. The last test drives FileInfoLoadTask with a TrackInfoTask.Callback and collects the four
 * tag values into told once the main looper has run.
 */
package com.mivorio.dev245803.app667242;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * Variants 25655 and 25656 through their list and episode screens, and the tags 25655's
 * track-info callback is told.
 */
public class Podcast25655And25656Test extends ScreenTest {

    private void openedEpisodePlays(Class<? extends Activity> list, Class<? extends Activity> episode) {
        Activity screen = openEpisode(openList(list), episode, 1);
        // substring(7) drops the first seven characters of the simple name, "Podcast", so
        // Podcast25655 yields 25655 in the expected text.
        assertTrue(Start.show(screen).contains("The first episode of podcast " + list.getSimpleName().substring(7)));
        screen.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 1, 5000));
    }

    @Test
    public void list25655OpensAnEpisodeThatPlays() throws Exception {
        openedEpisodePlays(Podcast25655.class, Podcast25655_Episode.class);
    }

    @Test
    public void list25656OpensAnEpisodeThatPlays() throws Exception {
        openedEpisodePlays(Podcast25656.class, Podcast25656_Episode.class);
    }

    /** Play in download mode plays the downloaded file; the row's Delete (group 19) removes it. */
    private void downloadModePlaysTheDownloadAndTheListDeletesIt(Class<? extends Activity> type,
            Class<? extends Activity> episode) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlaybackMode.DOWNLOAD.name()).commit();
        Activity list = openList(type);
        openEpisode(list, episode, 0).findViewById(R.id.play).performClick();
        // Row 0's audio uri on the local feed host; cache.getFilePath and isDownloaded look files
        // up by this uri.
        String uri = "http://localhost:8645/audio/episode2.mp3";
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.isPlayingFromCache(), 10000));
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.isFile());

        // Group 19 is Delete, applied to row 0, the episode that was downloaded.
        list.onContextItemSelected(rowItem(19, 0));
        assertTrue(host.runUntil(() -> !cache.isDownloaded(uri), 5000));
        // Both the cache's record and the file on disk must be gone.
        assertFalse(file.exists());
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadModeOn25655PlaysTheDownloadAndTheListDeletesIt() throws Exception {
        downloadModePlaysTheDownloadAndTheListDeletesIt(Podcast25655.class, Podcast25655_Episode.class);
    }

    @Test
    public void downloadModeOn25656PlaysTheDownloadAndTheListDeletesIt() throws Exception {
        downloadModePlaysTheDownloadAndTheListDeletesIt(Podcast25656.class, Podcast25656_Episode.class);
    }

    /**
     * The callback replaces the whole array on each run, so a run that never calls back leaves the
     * old tags, and the second assertion fails.
     */
    private String[] told;

    @Test
    public void theTrackInfoCallbackIsToldTheTagsOrNothing() throws Exception {
        String path = "/sdcard/Podcasts/episode.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
            @Override
            public void onTrackInfo(String title, String album, String artist, String year) {
                told = new String[] {title, album, artist, year};
            }
        };
        // get() waits only for the background read; the callback goes through the paused main
        // looper, which is why idle() follows.
        new FileInfoLoadTask(callback).execute(path).get();
        shadowOf(Looper.getMainLooper()).idle();
        // No year was registered with the shadow retriever, so it arrives as null while the other
        // three carry the registered values.
        assertArrayEquals(new String[] {"Song", "Album", "Band", null}, told);

        // A file that cannot be read is told as no tags at all.
        String missing = "/sdcard/Podcasts/missing.mp3";
        // The shadow throws when this data source is set.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
        new FileInfoLoadTask(callback).execute(missing).get();
        shadowOf(Looper.getMainLooper()).idle();
        // new String[4] holds four nulls, so an unreadable file must still produce a callback,
        // just with no tags.
        assertArrayEquals(new String[4], told);
    }
}
