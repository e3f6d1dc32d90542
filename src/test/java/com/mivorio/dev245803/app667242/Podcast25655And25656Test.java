package com.mivorio.dev245803.app667242;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * Variants 25655 and 25656 through their list and episode screens, and the tags 25655's
 * track-info callback is told.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class Podcast25655And25656Test {

    private HttpServer feedHost;
    private ServiceHost host;
    private AudioService audio;

    @Before
    public void setUp() {
        host = new ServiceHost();
        audio = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        if (feedHost != null) {
            feedHost.stop(0);
        }
    }

    private Activity openList(Class<? extends Activity> type) throws Exception {
        feedHost = FeedHost.start();
        Activity list = Robolectric.buildActivity(type).setup().get();
        assertTrue(host.runUntil(() -> Start.show(list).contains("- Episode 2|Jan 2, 2024\n- Episode 1|Jan 1, 2024"), 10000));
        return list;
    }

    /** Taps the row and opens the episode screen the tap asked for. */
    private Activity openEpisode(Activity list, int row, Class<? extends Activity> type) {
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(row, intent.getIntExtra("TRACK_INDEX", -1));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void listOpensAnEpisodeThatPlays(Class<? extends Activity> list, Class<? extends Activity> episode)
            throws Exception {
        Activity screen = openEpisode(openList(list), 1, episode);
        assertTrue(Start.show(screen).contains("The first episode of podcast " + list.getSimpleName().substring(7)));
        screen.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 1, 5000));
    }

    @Test
    public void list25655OpensAnEpisodeThatPlays() throws Exception {
        listOpensAnEpisodeThatPlays(Podcast25655.class, Podcast25655_Episode.class);
    }

    @Test
    public void list25656OpensAnEpisodeThatPlays() throws Exception {
        listOpensAnEpisodeThatPlays(Podcast25656.class, Podcast25656_Episode.class);
    }

    /** Play in download mode plays the downloaded file; the row's Delete (group 19) removes it. */
    private void downloadModePlaysTheDownloadAndTheListDeletesIt(Class<? extends Activity> type,
            Class<? extends Activity> episode) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlaybackMode.DOWNLOAD.name()).commit();
        Activity list = openList(type);
        openEpisode(list, 0, episode).findViewById(R.id.play).performClick();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = "http://localhost:8645/audio/episode2.mp3";
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.isPlayingFromCache(), 10000));
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.isFile());

        RoboMenuItem delete = new RoboMenuItem(0);
        delete.setGroupId(19);
        list.onContextItemSelected(delete);
        assertTrue(host.runUntil(() -> !cache.isDownloaded(uri), 5000));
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
        new FileInfoLoadTask(callback).execute(path).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {"Song", "Album", "Band", null}, told);

        // A file that cannot be read is told as no tags at all.
        String missing = "/sdcard/Podcasts/missing.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
        new FileInfoLoadTask(callback).execute(missing).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[4], told);
    }
}
