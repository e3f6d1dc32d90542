package com.mivorio.dev245803.app667242;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class V4748ScratchTest {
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

    void p(String s) { System.out.println("DBG " + s); }

    void settle() { host.runUntil(() -> false, 800); }

    RoboMenuItem ctx(int group, int id) { RoboMenuItem m = new RoboMenuItem(id); m.setGroupId(group); return m; }

    void run(Class<? extends Activity> listType, Class<? extends Activity> epType) {
        Activity list = Robolectric.buildActivity(listType).setup().get();
        host.runUntil(() -> Start.show(list).contains("- Episode 1"), 10000);
        p("list\n" + Start.show(list));
        // refresh
        shadowOf(list).clickMenuItem(R.id.refresh);
        settle();
        p("after refresh\n" + Start.show(list));
        // list buttons
        list.findViewById(R.id.play).performClick(); settle();
        p("play: " + audio.state + " " + audio.currentTrackIndex);
        list.findViewById(R.id.next).performClick(); settle();
        p("next: " + audio.state + " " + audio.currentTrackIndex);
        list.findViewById(R.id.prev).performClick(); settle();
        p("prev: " + audio.state + " " + audio.currentTrackIndex);
        list.findViewById(R.id.pause).performClick(); settle();
        p("pause: " + audio.state);
        list.findViewById(R.id.stop).performClick(); settle();
        p("stop: " + audio.state);
        // row actions
        list.onContextItemSelected(ctx(15, 1)); settle();
        p("ctx play 1: " + audio.state + " " + audio.currentTrackIndex);
        list.onContextItemSelected(ctx(16, 1)); settle();
        p("ctx pause 1: " + audio.state);
        list.onContextItemSelected(ctx(14, 1)); settle();
        p("ctx stream 1: " + audio.state);
        list.onContextItemSelected(ctx(18, 1)); settle();
        p("ctx rewind 1: " + audio.state + " pos " + audio.getPosition());
        list.onContextItemSelected(ctx(17, 1)); settle();
        p("ctx stop 1: " + audio.state);
        // repeat
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all); settle();
        p("repeat all: " + audio.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single); settle();
        p("repeat single: " + audio.getPlaylist().repeatMode);
        list.findViewById(R.id.indicator_repeat).performClick(); settle();
        p("indicator: " + audio.getPlaylist().repeatMode + " toast " + ShadowToast.getTextOfLatestToast());
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off); settle();
        p("repeat off: " + audio.getPlaylist().repeatMode);
        // goto current
        list.onContextItemSelected(ctx(15, 0)); settle();
        shadowOf(list).clickMenuItem(R.id.goto_current_track); settle();
        Intent gi = shadowOf(list).getNextStartedActivity();
        p("goto: " + gi + " " + (gi == null ? "" : gi.getIntExtra("TRACK_INDEX", -1)) + " toast " + ShadowToast.getTextOfLatestToast());
        // settings
        shadowOf(list).clickMenuItem(R.id.preferences);
        Intent si = shadowOf(list).getNextStartedActivity();
        p("settings: " + si);
        // episode
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).performClick();
        Intent ei = shadowOf(list).getNextStartedActivity();
        Activity ep = Robolectric.buildActivity(epType, ei).setup().get();
        settle();
        p("episode\n" + Start.show(ep));
        ep.findViewById(R.id.play).performClick(); settle();
        p("ep play: " + audio.state + " " + audio.currentTrackIndex + "\n" + Start.show(ep));
        ep.findViewById(R.id.pause).performClick(); settle();
        p("ep pause: " + audio.state + "\n" + Start.show(ep));
        SeekBar bar = (SeekBar) ep.findViewById(R.id.seekbar);
        ep.findViewById(R.id.play).performClick(); settle();
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(30000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        settle();
        p("ep seek: " + audio.getPosition());
        shadowOf(ep).clickMenuItem(R.id.rewind); settle();
        p("ep rewind: " + audio.getPosition());
        shadowOf(ep).clickMenuItem(R.id.stop); settle();
        p("ep stop: " + audio.state);
        shadowOf(ep).clickMenuItem(R.id.goto_current_track); settle();
        p("ep goto toast " + ShadowToast.getTextOfLatestToast() + "\n" + Start.show(ep));
        shadowOf(ep).clickMenuItem(R.id.preferences);
        p("ep settings: " + shadowOf(ep).getNextStartedActivity());
    }

    @Test
    public void v47() { run(Podcast25647.class, Podcast25647_Episode.class); }

    @Test
    public void v48() { run(Podcast25648.class, Podcast25648_Episode.class); }
}
