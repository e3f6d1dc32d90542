/*
 * Runs variants 25649 and 25650 through the ScreenTest helpers, each scenario being a private
 * method that two tests call with the variant's list and episode classes. Row actions go through
 * tapRowMenu, which long-presses a RecyclerView child and then clicks the matching entry of the
 * latest AlertDialog. Playback is checked on the shared AudioService by polling through
 * host.runUntil, since started services and the paused main looper only advance there. The last
 * test drives FileInfoLoadTask directly and records which listener callback ran in the told field.
 */
package com.mivorio.dev245803.app667242;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The list and episode screens of variants 25649 and 25650, through the names their code uses. */
public class Podcast25649And25650Test extends ScreenTest {

    /** Long-presses the row and taps the entry of its context menu with that title. */
    private void tapRowMenu(Activity list, int row, int title) {
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The latest dialog is taken to be the menu the long press just opened; if that menu is
        // not an AlertDialog, the cast throws.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by their displayed text against the resolved string resource, so
            // the row's menu must be built from that same resource.
            if (list.getString(title).equals(entries.getItemAtPosition(i).toString())) {
                shadowOf(entries).performItemClick(i);
                return;
            }
        }
        // This is reached only when no entry's text equals the title, so a missing entry fails
        // here instead of silently tapping nothing.
        fail(list.getString(title) + " is not in the row menu");
    }

    @Test
    public void list25649OpensAnEpisodeThatPlays() {
        listOpensAnEpisodeThatPlays(Podcast25649.class, Podcast25649_Episode.class);
    }

    @Test
    public void list25650OpensAnEpisodeThatPlays() {
        listOpensAnEpisodeThatPlays(Podcast25650.class, Podcast25650_Episode.class);
    }

    /** The long-press menu of a row streams it, then pauses, rewinds and stops it. */
    private void rowMenuDrivesThePlayingEpisode(Class<? extends Activity> type) {
        Activity list = openList(type);
        // Row 1 is the second child of the RecyclerView, which startList has shown to be Episode
        // 1, the older of the two episodes.
        tapRowMenu(list, 1, R.string.audio_context_menu_stream);
        // A position above 0 proves that playback has advanced, not just that it was requested.
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 1 && audio.getPosition() > 0, 5000));
        tapRowMenu(list, 1, R.string.audio_context_menu_pause);
        assertTrue(host.runUntil(audio::isPaused, 5000));
        tapRowMenu(list, 1, R.string.audio_context_menu_rewind);
        // Rewind is confirmed by the position returning to exactly 0.
        assertTrue(host.runUntil(() -> audio.getPosition() == 0, 5000));
        tapRowMenu(list, 1, R.string.audio_context_menu_stop);
        assertTrue(host.runUntil(audio::isStopped, 5000));
    }

    @Test
    public void rowMenu25649DrivesThePlayingEpisode() {
        rowMenuDrivesThePlayingEpisode(Podcast25649.class);
    }

    @Test
    public void rowMenu25650DrivesThePlayingEpisode() {
        rowMenuDrivesThePlayingEpisode(Podcast25650.class);
    }

    /**
     * In download mode Play downloads the episode, showing the progress, and plays the file; the
     * row's Delete removes it.
     */
    private void downloadModePlaysTheDownloadAndTheRowDeletesIt(Class<? extends Activity> type, Class<? extends Activity> episode) {
        // commit() writes synchronously, so the play mode is stored before the list and episode
        // screens read it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlaybackMode.DOWNLOAD.name()).commit();
        Activity list = openList(type);
        Activity screen = openEpisode(list, episode, 0);
        screen.findViewById(R.id.play).performClick();
        // The longer 10-second bound leaves time to fetch the file from the feed host before it
        // plays from the cache.
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.isPlayingFromCache(), 10000));
        ProgressBar progress = (ProgressBar) screen.findViewById(R.id.download_progress);
        // The expected maximum is derived from the byte length of the stub file on disk, passed
        // through TimeFormatter.scaleBytes, so it follows that file rather than a fixed number.
        assertEquals(TimeFormatter.scaleBytes(new File("stubs/feedhost/audio/episode2.mp3").length()), progress.getMax());
        // The cache maps the current item's uri to a local path, and a regular file must exist
        // there once the download is done.
        File file = new File(cache.getFilePath(audio.getCurrentItem().uri));
        assertTrue(file.isFile());

        // Row 0 is Episode 2, the row opened above, so Delete acts on the file that was just
        // downloaded.
        tapRowMenu(list, 0, R.string.audio_context_menu_delete);
        assertTrue(host.runUntil(() -> !file.exists(), 5000));
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadMode25649PlaysTheDownloadAndTheRowDeletesIt() {
        downloadModePlaysTheDownloadAndTheRowDeletesIt(Podcast25649.class, Podcast25649_Episode.class);
    }

    @Test
    public void downloadMode25650PlaysTheDownloadAndTheRowDeletesIt() {
        downloadModePlaysTheDownloadAndTheRowDeletesIt(Podcast25650.class, Podcast25650_Episode.class);
    }

    /**
     * The listener's callbacks set this field, and each run overwrites it, so the second assertion
     * sees only the second run's outcome.
     */
    private String told;

    /** 25650's listener for a file's tags is told onComplete, or onException for an unreadable file. */
    @Test
    public void fileTrackInfoListenerIsToldDoneOrFailed() throws Exception {
        FileInfoLoadTask.Listener listener = new FileInfoLoadTask.Listener() {
            @Override
            public void onComplete() {
                told = "complete";
            }

            @Override
            public void onException() {
                told = "exception";
            }
        };
        String path = "/sdcard/Podcasts/episode.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        // get() waits only for the background work; the callback is posted to the paused main
        // looper, so idle() must run before told is read.
        new FileInfoLoadTask(listener).execute(path).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("complete", told);

        String missing = "/sdcard/Podcasts/missing.mp3";
        // The shadow retriever throws when this data source is set, and that drives the listener
        // to onException.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
        new FileInfoLoadTask(listener).execute(missing).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("exception", told);
    }
}
