package com.mivorio.dev245803.app667242;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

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

/** The list and episode screens of variants 25653 and 25654, where their paths differ from 25646's. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class Podcast25653And25654Test {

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

    /** The context menu entry of a row: the group is the action, the item id the row. */
    private static MenuItem rowAction(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    /**
     * The list shows the feed, shows it again from the saved playlist with the feed host gone, a
     * tapped row opens its episode, and Play there plays it.
     */
    private void listOpensAnEpisodeThatPlays(Class<? extends Activity> list, Class<? extends Activity> episode) {
        open(list).pause().stop().destroy();
        feedHost.stop(0);
        Activity activity = open(list).get();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(episode.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(episode, intent).setup().get();
        assertTrue(Start.show(screen).contains("Episode 1\n2 of 2\nJan 1, 2024"));
        screen.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 1, 5000));
    }

    @Test
    public void list25653OpensAnEpisodeThatPlays() {
        listOpensAnEpisodeThatPlays(Podcast25653.class, Podcast25653_Episode.class);
    }

    @Test
    public void list25654OpensAnEpisodeThatPlays() {
        listOpensAnEpisodeThatPlays(Podcast25654.class, Podcast25654_Episode.class);
    }

    /** The track-info lookup reaches the dialog through each variant's own listener type. */
    @Test
    public void trackInfoLookupOpensTheDialog() {
        Podcast25653 list53 = open(Podcast25653.class).get();
        list53.onContextItemSelected(rowAction(6, 1));
        assertTrue(host.runUntil(() -> list53.showingTrackInfo, 5000));
        assertEquals("Episode 1", list53.trackInfoTitle);

        Podcast25654 list54 = open(Podcast25654.class).get();
        list54.onContextItemSelected(rowAction(6, 0));
        assertTrue(host.runUntil(() -> list54.showingTrackInfo, 5000));
        assertEquals("Episode 2", list54.trackInfoTitle);
    }

    /** 25654: a refresh while a row plays hands the service the new list with that row current. */
    @Test
    public void refreshWhilePlayingKeepsThePlayingEpisodeCurrent() {
        Podcast25654 activity = open(Podcast25654.class).get();
        activity.onContextItemSelected(rowAction(15, 1));
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 1, 5000));
        Playlist before = audio.getPlaylist();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(host.runUntil(() -> audio.getPlaylist() != before, 5000));
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertTrue(audio.isPlaying());
    }
}
