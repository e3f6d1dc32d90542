package com.mivorio.dev245803.app667242;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The list and episode screens of variants 25649 and 25650, through the names their code uses. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class Podcast25649And25650Test {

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

    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        assertTrue(host.runUntil(() -> Start.show(controller.get())
                .contains("- Episode 2|Jan 2, 2024\n- Episode 1|Jan 1, 2024"), 10000));
        return controller;
    }

    /** Taps the row and opens the episode screen the tap asked for. */
    private Activity openEpisode(Activity list, Class<? extends Activity> episode, int row) {
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(episode.getName(), intent.getComponent().getClassName());
        assertEquals(row, intent.getIntExtra("TRACK_INDEX", -1));
        return Robolectric.buildActivity(episode, intent).setup().get();
    }

    /** Long-presses the row and taps the entry of its context menu with that title. */
    private void tapRowMenu(Activity list, int row, int title) {
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (list.getString(title).equals(entries.getItemAtPosition(i).toString())) {
                shadowOf(entries).performItemClick(i);
                return;
            }
        }
        fail(list.getString(title) + " is not in the row menu");
    }

    /**
     * The list shows the feed, shows it again from the saved playlist with the feed host gone, a
     * tapped row opens its episode, and Play there plays it.
     */
    private void listOpensAnEpisodeThatPlays(Class<? extends Activity> list, Class<? extends Activity> episode) {
        open(list).pause().stop().destroy();
        feedHost.stop(0);
        Activity screen = openEpisode(open(list).get(), episode, 1);
        assertTrue(Start.show(screen).contains("Episode 1\n2 of 2\nJan 1, 2024"));
        screen.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 1, 5000));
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
        Activity list = open(type).get();
        tapRowMenu(list, 1, R.string.audio_context_menu_stream);
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 1 && audio.getPosition() > 0, 5000));
        tapRowMenu(list, 1, R.string.audio_context_menu_pause);
        assertTrue(host.runUntil(audio::isPaused, 5000));
        tapRowMenu(list, 1, R.string.audio_context_menu_rewind);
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
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlaybackMode.DOWNLOAD.name()).commit();
        Activity list = open(type).get();
        Activity screen = openEpisode(list, episode, 0);
        screen.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.isPlayingFromCache(), 10000));
        ProgressBar progress = (ProgressBar) screen.findViewById(R.id.download_progress);
        assertEquals(TimeFormatter.scaleBytes(new File("stubs/feedhost/audio/episode2.mp3").length()), progress.getMax());
        File file = new File(host.service(AudioCacheService.class).getFilePath(audio.getCurrentItem().uri));
        assertTrue(file.isFile());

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
        new FileInfoLoadTask(listener).execute(path).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("complete", told);

        String missing = "/sdcard/Podcasts/missing.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
        new FileInfoLoadTask(listener).execute(missing).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("exception", told);
    }
}
