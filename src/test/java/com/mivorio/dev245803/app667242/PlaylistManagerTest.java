/*
 * Drives each variant's playlist manager IntentService directly under Robolectric, handling one
 * intent per run, and checks the broadcasts it sends and the static playlist it keeps. Each test
 * first starts the feed host. EXPAND reads the template that setTemplate stores through the
 * manager's static setter, and current reads the result back through the static getter, so
 * setTemplate must come before EXPAND. Intents carry the variant in their action, but all variants
 * use one extra prefix.
 */
package com.mivorio.dev245803.app667242;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/** The playlist managers' LOAD / EXPAND / SAVE / CANCEL jobs, against the stand-in feeds. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PKG = "com.mivorio.dev245803.app667242";
    /**
     * Extras share this prefix across all variants, while action and broadcast names also carry
     * PodcastN.
     */
    private static final String EXTRA = PKG + ".PlaylistManager.extra.";

    private Application app;
    private HttpServer server;

    /** Serves stubs/feedhost on the host and port the track arrays name. */
    @Before
    public void startFeedHost() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = FeedHost.start();
    }

    @After
    public void stopFeedHost() {
        server.stop(0);
    }

    @Test
    public void everyManagerExpandsSavesAndReloadsItsFeed() throws Exception {
        // Eleven managers, 25646 to 25656, each go through LOAD before any save, then EXPAND with
        // save, then LOAD again.
        for (int n = 25646; n <= 25656; n++) {
            List<Intent> sent = run(n, intent(n, "LOAD"));
            // Nothing has been saved yet, so the first LOAD reports NOT_FOUND.
            assertBroadcast(n, sent, 0, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

            setTemplate(n);
            // With SAVE_AFTER_EXPANDING the one intent yields two broadcasts: EXPANDED at index 0,
            // then SAVED at index 1.
            sent = run(n, intent(n, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            assertBroadcast(n, sent, 0, "PLAYLIST_EXPANDED", null);
            assertBroadcast(n, sent, 1, "PLAYLIST_SAVED", null);
            Playlist expanded = current(n);
            assertEquals("Podcast " + n, expanded.title);
            assertEquals("http://localhost:8645/cover.png", expanded.imageUrl);
            assertEquals(2, expanded.size());
            // Item 0 is the feed's newer Episode 2; its date stays as the feed's text and its
            // duration is 2.
            AudioItem first = expanded.getItem(0);
            assertEquals("Episode 2", first.title);
            assertEquals("Tue, 02 Jan 2024 10:00:00 +0000", first.date);
            assertEquals(2, first.duration);
            assertTrue(first.isDownloadable());

            sent = run(n, intent(n, "LOAD"));
            assertBroadcast(n, sent, 0, "PLAYLIST_LOADED", null);
            Playlist loaded = current(n);
            // The reloaded playlist must match the expanded one item by item, including the item
            // class name set by setTemplate and each description.
            assertTrue(loaded.isSamePlaylist(expanded));
            assertEquals(PKG + ".Podcast" + n + "_Episode", loaded.activityClassName);
            for (int i = 0; i < 2; i++) {
                assertTrue(AudioItem.isSameItem(expanded.getItem(i), loaded.getItem(i)));
                assertEquals(expanded.getItem(i).description, loaded.getItem(i).description);
            }
        }
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws Exception {
        setTemplate(25650);
        run(25650, intent(25650, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // The 5 ms sleep makes the saved file older than the 1 ms MAX_AGE_MILLISECS, so LOAD
        // reports STALE instead of loading.
        Thread.sleep(5);
        List<Intent> sent = run(25650, intent(25650, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertBroadcast(25650, sent, 0, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
    }

    @Test
    public void unreachableFeedIsAnExpandError() throws Exception {
        // Stopping the host first makes the feed fetch fail, which EXPAND reports as ERROR with
        // ERROR_EXPANDING.
        server.stop(0);
        setTemplate(25653);
        List<Intent> sent = run(25653, intent(25653, "EXPAND"));
        assertBroadcast(25653, sent, 0, "ERROR", PlaylistStatus.ERROR_EXPANDING);
    }

    @Test
    public void cancelStopsTheExpand() throws Exception {
        setTemplate(25655);
        // The service is created with EXPAND, but that intent is not handled yet; CANCEL goes
        // through onStartCommand first, so the EXPAND is handled only after the cancel.
        IntentServiceController<? extends IntentService> manager =
                Robolectric.buildIntentService(manager(25655), intent(25655, "EXPAND")).create();
        manager.get().onStartCommand(intent(25655, "CANCEL"), 0, 1);
        // Clearing here leaves only what the EXPAND broadcasts, so index 0 is its ERROR.
        shadowOf(app).clearBroadcastIntents();
        manager.handleIntent();
        assertBroadcast(25655, shadowOf(app).getBroadcastIntents(), 0, "ERROR",
                PlaylistStatus.CANCELLED_EXPANDING);
        assertTrue(shadowOf(manager.get()).isStoppedBySelf());
    }

    @Test
    public void onlyAFeedEntryMakesTheTrackArraysExpandable() {
        assertTrue(Playlist.isExpandable(app, array(25646, "types"), array(25646, "files")));
        // titles hold no "feed" word; 0 names no array at all
        assertFalse(Playlist.isExpandable(app, array(25646, "titles"), array(25646, "files")));
        assertFalse(Playlist.isExpandable(app, 0, 0));
    }

    private int array(int n, String kind) {
        // Resources.getIdentifier returns 0 when no array of that name exists.
        return app.getResources().getIdentifier("Podcast" + n + "_track_" + kind, "array", PKG);
    }

    private Intent intent(int n, String action) throws ClassNotFoundException {
        // The explicit component makes Robolectric build the variant's own manager; the extras
        // name the saved file and the variant's four track arrays.
        return new Intent(PKG + ".Podcast" + n + ".PlaylistManager.action." + action, null, app, manager(n))
                .putExtra(EXTRA + "FILENAME", "Podcast" + n + "_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", array(n, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(n, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(n, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(n, "types"));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends IntentService> manager(int n) throws ClassNotFoundException {
        // Variant managers are loaded by name, so a missing variant fails with
        // ClassNotFoundException.
        return (Class<? extends IntentService>) Class.forName(PKG + ".Podcast" + n + "_PlaylistManager");
    }

    /** Hands the intent to a fresh manager, as its worker thread would, and returns what it broadcast. */
    private List<Intent> run(int n, Intent intent) throws ClassNotFoundException {
        // Clearing first means the returned list holds only this run's broadcasts, in send order.
        shadowOf(app).clearBroadcastIntents();
        Robolectric.buildIntentService(manager(n), intent).create().handleIntent();
        return shadowOf(app).getBroadcastIntents();
    }

    /** What a list screen publishes before EXPAND: the path, the modes and the episode class. */
    private static void setTemplate(int n) throws Exception {
        // Only path and itemClassName are set before build; the static setter then makes the
        // result the manager's playlist for the next EXPAND.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.path = "Podcast" + n + "/podcast_playlist_667242_245803_" + n;
        expander.itemClassName = PKG + ".Podcast" + n + "_Episode";
        playlistAccessor(n, true).invoke(null, expander.build());
    }

    private static Playlist current(int n) throws Exception {
        return (Playlist) playlistAccessor(n, false).invoke(null);
    }

    /** The manager's static setter or getter of its playlist; their names differ by variant. */
    private static Method playlistAccessor(int n, boolean setter) throws ClassNotFoundException {
        // Takes the first static method of the wanted shape: for the setter, one Playlist
        // parameter; for the getter, no parameters and a Playlist return. Each manager is expected
        // to declare just one of each, since getDeclaredMethods has no set order.
        for (Method m : manager(n).getDeclaredMethods()) {
            boolean matches = setter ? m.getParameterCount() == 1 && m.getParameterTypes()[0] == Playlist.class
                    : m.getParameterCount() == 0 && m.getReturnType() == Playlist.class;
            if (matches && Modifier.isStatic(m.getModifiers())) {
                // setAccessible lets a private accessor be invoked.
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("no playlist accessor in manager " + n);
    }

    private static void assertBroadcast(int n, List<Intent> sent, int index, String name, PlaylistStatus status) {
        String where = "Podcast" + n + " broadcast " + index;
        // An index past the end of the list throws IndexOutOfBoundsException, so a missing
        // broadcast also fails the test.
        assertEquals(where, PKG + ".Podcast" + n + ".PlaylistManager.broadcast." + name, sent.get(index).getAction());
        // STATUS is compared as the enum's name string; a null status skips the check, as for the
        // success broadcasts.
        if (status != null) {
            assertEquals(where, status.name(), sent.get(index).getStringExtra(EXTRA + "STATUS"));
        }
    }
}
