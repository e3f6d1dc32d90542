/*
 * Runs variant 25648 through the shared list-to-episode check, through download mode, and through
 * the track-info lookup of its list screen. trackInfoTitle drives one lookup through context group
 * 6 and reads the showingTrackInfo and trackInfoTitle fields that the screen sets. The test
 * changes the row's item in place between lookups to reach the tag, status-page and fallback
 * paths.
 */
package com.mivorio.dev245803.app667242;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;

/** Variant 25648 through its list and episode screens, and its own track-info listeners. */
public class Podcast25648Test extends ScreenTest {

    @Test
    public void theListReloadsItsSavedPlaylistAndATappedEpisodePlays() {
        listOpensAnEpisodeThatPlays(Podcast25648.class, Podcast25648_Episode.class);
    }

    @Test
    public void downloadModePlaysTheDownloadThenDeletesIt() {
        PreferenceManager.getDefaultSharedPreferences(audio).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast25648 list = openList(Podcast25648.class);
        Podcast25648_Episode episode = openEpisode(list, Podcast25648_Episode.class, 0);
        // The episode screen reloads the cache file when it binds; Play comes after that.
        assertTrue(host.runUntil(() -> shadowOf(episode.getApplication()).getBroadcastIntents().stream()
                .filter(i -> i.getAction().endsWith("AudioCache.broadcast.LOADED")).count() == 2, 5000));
        episode.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.isPlayingFromCache(), 10000));
        String uri = audio.getCurrentItem().uri;
        assertTrue(cache.isDownloaded(uri));
        // The list's row action 19 deletes the download.
        list.onContextItemSelected(rowItem(19, 0));
        assertTrue(host.runUntil(() -> !cache.isDownloaded(uri), 5000));
    }

    /**
     * Context group 6 of a row: the lookup behind the track-info dialog, with 25648's listeners;
     * gives the title the dialog shows (Robolectric prepares a managed dialog only once).
     */
    private String trackInfoTitle(Podcast25648 list, int row) {
        // Reset so the wait below sees the flag set by this lookup, not by an earlier one.
        list.showingTrackInfo = false;
        list.onContextItemSelected(rowItem(6, row));
        assertTrue(host.runUntil(() -> list.showingTrackInfo, 5000));
        return list.trackInfoTitle;
    }

    @Test
    public void trackInfoShowsTheTagsOrTheStatusPageAndRemembersAServerWithout() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer stream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stream.createContext("/7.html", exchange -> FeedHost.reply(exchange,
                "<html><body>3,1,9,100,5,128,Live song</body></html>".getBytes("UTF-8")));
        stream.start();
        try {
            Podcast25648 list = openList(Podcast25648.class);
            AudioItem item = ((PlaylistAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(1);
            // Robolectric's retriever returns this title for the item's URI, so a plain item shows
            // its tag.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item.uri),
                    MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
            assertEquals("Tagged title", trackInfoTitle(list, 1));

            item.source = AudioItem.Source.LIVE;
            // This server answers only /7.html, so a title ending in Live song shows that the
            // screen read that page for a LIVE item.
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
            // Stopped in finally so that a failed assertion does not leave the extra server
            // running.
            stream.stop(0);
        }
    }
}
