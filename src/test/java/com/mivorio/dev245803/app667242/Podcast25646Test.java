/*
 * Tests the list screen of variant 25646 against the file host, the audio service and the cache
 * held by ScreenTest. Rows list the feed newest first, and Start.show renders them as "-
 * title|date", with a cache state appended when there is one. Some tests replace a host path
 * through feedHost.createContext; HeldPath makes the first request to a path wait on a latch, so a
 * download or refresh can be cancelled mid-request. contextMenu builds a view's context menu
 * without a long press, and the episode screen test reuses it.
 */
package com.mivorio.dev245803.app667242;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The episode list of variant 25646: its feed, rows, buttons, context menu and options menu. */
public class Podcast25646Test extends ScreenTest {

    /**
     * URL of Episode 1, row 1 of the list, as the cache keys it.
     */
    static final String EPISODE_1 = "http://localhost:8645/audio/episode1.mp3";

    private void await(BooleanSupplier done) {
        assertTrue(host.runUntil(done, 5000));
    }

    @Test
    public void listsTheFeedAndReloadsItFromTheSavedPlaylist() {
        // The first list expands the feed and saves it; after it is destroyed the host stops, so
        // the second list can only get its rows from the saved playlist.
        ActivityController<Podcast25646> first = Robolectric.buildActivity(Podcast25646.class).setup();
        await(() -> Start.show(first.get()).contains("- Episode 2|Jan 2, 2024\n- Episode 1|Jan 1, 2024"));
        first.pause().stop().destroy();
        feedHost.stop(0);
        openList(Podcast25646.class);
    }

    @Test
    public void refreshReadsTheChangedFeed() throws Exception {
        Podcast25646 activity = openList(Podcast25646.class);
        byte[] feed = changedFeed();
        // HttpServer picks the longest matching context, so this path now answers with the changed
        // feed instead of the file.
        feedHost.createContext("/Podcast25646/feed.xml", exchange -> FeedHost.reply(exchange, feed));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        await(() -> Start.show(activity).contains("- Episode 3|Jan 2, 2024"));
    }

    /** The variant's feed with its newer episode renamed Episode 3. */
    private static byte[] changedFeed() throws IOException {
        // Every "Episode 2" in the file becomes "Episode 3" while the dates stay, so the top row
        // reads Episode 3 with Jan 2.
        return new String(Files.readAllBytes(Paths.get("stubs/feedhost/Podcast25646/feed.xml")), StandardCharsets.UTF_8)
                .replace("Episode 2", "Episode 3").getBytes(StandardCharsets.UTF_8);
    }

    /** After a cancelled download or refresh, the next one runs in a new service and completes. */
    @Test
    public void downloadsAndRefreshesRunAfterACancel() throws Exception {
        Podcast25646 activity = openList(Podcast25646.class);
        String slow = "http://localhost:8645/slow.mp3";
        // The first request for slow.mp3 waits on the latch, holding the download in DOWNLOADING,
        // so the cancel hits a running download.
        HeldPath download = new HeldPath("/slow.mp3", new byte[0]);
        assertTrue(cache.download(slow, false, false));
        await(() -> download.reached.getCount() == 0 && cache.getStatus(slow) == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(slow);
        await(() -> cache.getStatus(slow) == CacheItem.CacheState.CANCELLED);
        // Releasing lets the held request end with 404; EPISODE_1 must still download afterwards,
        // so the cancel does not block later downloads.
        download.release.countDown();
        assertTrue(cache.download(EPISODE_1, false, false));
        await(() -> cache.isDownloaded(EPISODE_1));

        HeldPath feed = new HeldPath("/Podcast25646/feed.xml", changedFeed());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh's feed request is held, so CANCEL reaches the manager while the expand is
        // still in progress.
        await(() -> feed.reached.getCount() == 0);
        activity.startService(new Intent(Podcast25646_PlaylistManager.ACTION_CANCEL, null,
                activity, Podcast25646_PlaylistManager.class));
        feed.release.countDown();
        host.runUntil(() -> false, 300);
        // After the cancelled refresh the list still shows the old Episode 2; the second refresh
        // gets the body and shows Episode 3.
        assertTrue(Start.show(activity).contains("- Episode 2|Jan 2, 2024"));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        await(() -> Start.show(activity).contains("- Episode 3|Jan 2, 2024"));
    }

    /** A path of the feed host whose first request waits until released and finds nothing; later ones get the body. */
    private final class HeldPath {
        final CountDownLatch reached = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        HeldPath(String path, byte[] body) {
            feedHost.createContext(path, exchange -> {
                // Only the first request counts down and waits; later ones go straight to reply.
                if (reached.getCount() > 0) {
                    reached.countDown();
                    try {
                        // The wait ends after 10 s even without a release, so a test that never
                        // releases still frees the server thread.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that throwing InterruptedException cleared;
                        // the 404 is still sent.
                        Thread.currentThread().interrupt();
                    }
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    FeedHost.reply(exchange, body);
                }
                exchange.close();
            });
        }
    }

    @Test
    public void tappingARowOpensThatEpisode() {
        Podcast25646 activity = openList(Podcast25646.class);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // Child 1 is Episode 1, so the started episode intent must carry index 1.
        assertEpisodeStarted(activity, Podcast25646_Episode.class, 1);
    }

    @Test
    public void buttonsDriveTheService() {
        Podcast25646 activity = openList(Podcast25646.class);
        // The service holds the list from the start, so next and prev go to it.
        click(activity, R.id.next, () -> audio.currentTrackIndex == 0 && audio.isPlaying());
        // Trace: next from track 0 goes to 1, then prev goes back to 0, each step waiting until
        // the service plays that track.
        click(activity, R.id.next, () -> audio.currentTrackIndex == 1 && audio.isPlaying());
        click(activity, R.id.prev, () -> audio.currentTrackIndex == 0 && audio.isPlaying());
        click(activity, R.id.pause, audio::isPaused);
        click(activity, R.id.play, audio::isPlaying);
        click(activity, R.id.stop, audio::isStopped);
    }

    private void click(Podcast25646 activity, int id, BooleanSupplier done) {
        activity.findViewById(id).performClick();
        await(done);
    }

    /** Long-presses the row and picks the entry of that title from the context menu it builds. */
    private void rowAction(Podcast25646 activity, int row, int title, BooleanSupplier done) {
        MenuItem item = rowMenu(activity, row).get(activity.getString(title));
        // The screen must report the entry as handled; a title the menu lacks gives a null item
        // from the map.
        assertTrue(activity.onContextItemSelected(item));
        await(done);
    }

    private static Map<String, MenuItem> rowMenu(Podcast25646 activity, int row) {
        // Start.show is called for its effect on the screen before the row view is read; its text
        // is not used.
        Start.show(activity);
        return contextMenu(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row));
    }

    /** The context menu a long press on the view builds, by entry title. */
    static Map<String, MenuItem> contextMenu(View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        // createContextMenu lets the view's registered handlers add their entries, as a long press
        // would.
        view.createContextMenu(menu);
        Map<String, MenuItem> items = new HashMap<>();
        for (int i = 0; i < menu.size(); i++) {
            // Entries are keyed by title, so of two entries with the same title only the last is
            // kept.
            items.put(menu.getItem(i).getTitle().toString(), menu.getItem(i));
        }
        return items;
    }

    @Test
    public void rowActionsStreamPauseRewindAndStop() {
        Podcast25646 activity = openList(Podcast25646.class);
        rowAction(activity, 1, R.string.audio_context_menu_stream,
                () -> audio.currentTrackIndex == 1 && audio.isStreaming() && audio.getPosition() > 0);
        // The playing row is marked as the current one.
        assertTrue(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).isActivated());
        rowAction(activity, 1, R.string.audio_context_menu_pause, audio::isPaused);
        rowAction(activity, 1, R.string.audio_context_menu_rewind, () -> audio.getPosition() == 0);
        rowAction(activity, 1, R.string.audio_context_menu_stop, audio::isStopped);
    }

    @Test
    public void rowActionsOfDownloadsPlayDeleteAndCancel() {
        Podcast25646 activity = openList(Podcast25646.class);
        assertTrue(cache.download(EPISODE_1, false, false));
        // The row shows the cache state; a downloaded row offers play and delete, not stream.
        await(() -> Start.show(activity).contains("- Episode 1|Jan 1, 2024|Downloaded"));
        assertFalse(rowMenu(activity, 1).containsKey(activity.getString(R.string.audio_context_menu_stream)));
        rowAction(activity, 1, R.string.audio_context_menu_play, audio::isPlayingFromCache);
        rowAction(activity, 1, R.string.audio_context_menu_stop, audio::isStopped);
        File file = new File(cache.getFilePath(EPISODE_1));
        rowAction(activity, 1, R.string.audio_context_menu_delete, () -> !file.exists() && !cache.isDownloaded(EPISODE_1));

        // Forcing DOWNLOADING makes the row offer cancel_download; selecting it must start the
        // downloader's CANCEL service with the episode URL.
        cache.setStatus(EPISODE_1, CacheItem.CacheState.DOWNLOADING);
        activity.onContextItemSelected(rowMenu(activity, 1).get(activity.getString(R.string.audio_context_menu_cancel_download)));
        Intent cancel = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.mivorio.dev245803.app667242.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE_1, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void repeatModesAndTheIndicatorSetTheMode() {
        Podcast25646 activity = openList(Podcast25646.class);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        // The indicator steps the mode: from OFF it goes to ONE_TRACK with a toast, then to
        // ALL_TRACKS.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisodeAndSettingsOpenTheSettings() {
        Podcast25646 activity = openList(Podcast25646.class);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, no activity starts and a toast says so.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        rowAction(activity, 1, R.string.audio_context_menu_stream, audio::isPlaying);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEpisodeStarted(activity, Podcast25646_Episode.class, 1);
        shadowOf(activity).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowsShowCacheStatesOnlyWithACache() {
        Podcast25646 activity = openList(Podcast25646.class);
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // QUEUED shows as "|Queued" on the row; after setCache(null) the row ends right after the
        // date, and setPlaylist(null) leaves no items.
        cache.setStatus(EPISODE_1, CacheItem.CacheState.QUEUED);
        await(() -> Start.show(activity).contains("- Episode 1|Jan 1, 2024|Queued"));
        adapter.setCache(null);
        assertTrue(Start.show(activity).contains("- Episode 1|Jan 1, 2024\n"));
        adapter.setPlaylist(null);
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void cleanupKeepsADownloadedMarkOnlyWhileItsFileCanBeRead() {
        ActivityController<Podcast25646> list = Robolectric.buildActivity(Podcast25646.class).setup();
        await(() -> Start.show(list.get()).contains("- Episode 1"));
        cache.download(EPISODE_1, false, false);
        await(() -> cache.isDownloaded(EPISODE_1));
        // Each return to the screen binds the services again and runs the cleanup.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        list.pause().stop().restart().resume();
        host.runUntil(() -> false, 300);
        // Under read-only storage the file can still be read, so the mark stays.
        assertTrue(cache.isDownloaded(EPISODE_1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Deleting the file under mounted storage leaves a mark that the next cleanup must remove.
        assertTrue(new File(cache.getFilePath(EPISODE_1)).delete());
        list.pause().stop().restart().resume();
        await(() -> !cache.isDownloaded(EPISODE_1));
    }
}
