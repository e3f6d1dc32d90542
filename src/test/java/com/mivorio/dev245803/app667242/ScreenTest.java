/*
 * Base for the screen tests: each test gets a fresh feed host and ServiceHost, plus the
 * AudioService and AudioCacheService instances that the screens bind to. The helpers chain
 * together. openList waits until both feed episodes show; openEpisode taps a row and builds the
 * episode screen from the intent the list recorded; listOpensAnEpisodeThatPlays adds a restart
 * with the feed host gone. Because the looper is paused, every wait goes through host.runUntil.
 */
package com.mivorio.dev245803.app667242;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;

/** The tests of the list and episode screens: the feed host, the services and the way into the screens. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class ScreenTest {

    HttpServer feedHost;
    ServiceHost host;
    AudioService audio;
    AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        feedHost = FeedHost.start();
        host = new ServiceHost();
        // Taking the services from the host means the test and the screens share the same
        // instances.
        audio = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        feedHost.stop(0);
    }

    /** Starts the list screen and waits until it shows the feed's episodes, newest first. */
    <L extends Activity> ActivityController<L> startList(Class<L> type) {
        ActivityController<L> controller = Robolectric.buildActivity(type).setup();
        // Episode 2 above Episode 1 confirms the order that every row index relies on: row 0 is
        // Episode 2 and row 1 is Episode 1.
        assertTrue(host.runUntil(() -> Start.show(controller.get())
                .contains("- Episode 2|Jan 2, 2024\n- Episode 1|Jan 1, 2024"), 10000));
        return controller;
    }

    <L extends Activity> L openList(Class<L> type) {
        return startList(type).get();
    }

    /** Taps the row and opens the episode screen the tap asked for. */
    <E extends Activity> E openEpisode(Activity list, Class<E> episode, int row) {
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performClick();
        // The click only records the intent, so the episode screen is built from that intent here.
        return Robolectric.buildActivity(episode, assertEpisodeStarted(list, episode, row)).setup().get();
    }

    /** The intent the list started last: the episode screen, at that row. */
    static Intent assertEpisodeStarted(Activity list, Class<? extends Activity> episode, int row) {
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(episode.getName(), intent.getComponent().getClassName());
        // The default of -1 makes a missing TRACK_INDEX extra fail the comparison for any valid
        // row.
        assertEquals(row, intent.getIntExtra("TRACK_INDEX", -1));
        return intent;
    }

    /**
     * The list shows the feed, shows it again from the saved playlist with the feed host gone, a
     * tapped row opens its episode, and Play there plays it.
     */
    void listOpensAnEpisodeThatPlays(Class<? extends Activity> list, Class<? extends Activity> episode) {
        // The first run fetches the feed and is torn down fully, so the second run starts from
        // what the first one left behind.
        startList(list).pause().stop().destroy();
        // With the host stopped, the second openList can pass only by showing the saved playlist.
        feedHost.stop(0);
        Activity screen = openEpisode(openList(list), episode, 1);
        assertTrue(Start.show(screen).contains("Episode 1\n2 of 2\nJan 1, 2024"));
        screen.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 1, 5000));
    }

    /** The context menu entry of a row: the group is the action, the item id the row. */
    static RoboMenuItem rowItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }
}
