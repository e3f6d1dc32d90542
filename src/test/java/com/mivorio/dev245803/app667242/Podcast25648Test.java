package com.mivorio.dev245803.app667242;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/** Variant 25648 through its list and episode screens, and its own track-info listeners. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class Podcast25648Test {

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

    private Podcast25648 openList() {
        Podcast25648 list = Robolectric.buildActivity(Podcast25648.class).setup().get();
        assertTrue(host.runUntil(() -> Start.show(list).contains("- Episode 2|Jan 2, 2024\n- Episode 1|Jan 1, 2024"), 10000));
        return list;
    }

    /** Taps a row of the list and opens the episode screen it starts. */
    private Podcast25648_Episode openEpisode(Podcast25648 list, int index) {
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(index).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast25648_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(index, intent.getIntExtra("TRACK_INDEX", -1));
        return Robolectric.buildActivity(Podcast25648_Episode.class, intent).setup().get();
    }

    @Test
    public void theListReloadsItsSavedPlaylistAndATappedEpisodePlays() {
        ActivityController<Podcast25648> first = Robolectric.buildActivity(Podcast25648.class).setup();
        assertTrue(host.runUntil(() -> Start.show(first.get()).contains("- Episode 1"), 10000));
        first.pause().stop().destroy();
        feedHost.stop(0);
        Podcast25648_Episode episode = openEpisode(openList(), 1);
        assertTrue(Start.show(episode).contains("Episode 1"));
        episode.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> audio.currentTrackIndex == 1 && audio.isPlaying(), 5000));
    }

    @Test
    public void downloadModePlaysTheDownloadThenDeletesIt() {
        PreferenceManager.getDefaultSharedPreferences(audio).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast25648 list = openList();
        Podcast25648_Episode episode = openEpisode(list, 0);
        // The episode screen reloads the cache file when it binds; Play comes after that.
        assertTrue(host.runUntil(() -> shadowOf(episode.getApplication()).getBroadcastIntents().stream()
                .filter(i -> i.getAction().endsWith("AudioCache.broadcast.LOADED")).count() == 2, 5000));
        episode.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.isPlayingFromCache(), 10000));
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = audio.getCurrentItem().uri;
        assertTrue(cache.isDownloaded(uri));
        // The list's row action 19 deletes the download.
        RoboMenuItem delete = new RoboMenuItem(0);
        delete.setGroupId(19);
        list.onContextItemSelected(delete);
        assertTrue(host.runUntil(() -> !cache.isDownloaded(uri), 5000));
    }

    /**
     * Context group 6 of a row: the lookup behind the track-info dialog, with 25648's listeners;
     * gives the title the dialog shows (Robolectric prepares a managed dialog only once).
     */
    private String trackInfoTitle(Podcast25648 list, int row) {
        RoboMenuItem showInfo = new RoboMenuItem(row);
        showInfo.setGroupId(6);
        list.showingTrackInfo = false;
        list.onContextItemSelected(showInfo);
        assertTrue(host.runUntil(() -> list.showingTrackInfo, 5000));
        return list.trackInfoTitle;
    }

    @Test
    public void trackInfoShowsTheTagsOrTheStatusPageAndRemembersAServerWithout() throws Exception {
        HttpServer stream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stream.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>3,1,9,100,5,128,Live song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        stream.start();
        try {
            Podcast25648 list = openList();
            AudioItem item = ((PlaylistAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(1);
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item.uri),
                    MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
            assertEquals("Tagged title", trackInfoTitle(list, 1));

            item.source = AudioItem.Source.LIVE;
            item.uri = "http://127.0.0.1:" + stream.getAddress().getPort() + "/live";
            assertTrue(trackInfoTitle(list, 1).endsWith("Live song"));
            // No status page there: the stream's URL is kept as bad and the item's own data shown.
            item.uri = "http://127.0.0.1:" + FeedHost.PORT + "/live";
            assertEquals("Episode 1", trackInfoTitle(list, 1));
            assertEquals(item.uri, list.lastBadHtml);
            // A server that cannot be reached is not kept as bad.
            String bad = item.uri;
            item.uri = "http://127.0.0.1:1/live";
            assertEquals("Episode 1", trackInfoTitle(list, 1));
            assertEquals(bad, list.lastBadHtml);
        } finally {
            stream.stop(0);
        }
    }
}
