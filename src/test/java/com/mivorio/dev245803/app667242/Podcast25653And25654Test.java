/*
 * Runs the shared list-to-episode flow for variants 25653 and 25654. It then checks the track-info
 * lookup through each list activity's showingTrackInfo and trackInfoTitle fields, and 25654's
 * refresh while a row is playing.
 */
package com.mivorio.dev245803.app667242;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** The list and episode screens of variants 25653 and 25654, where their paths differ from 25646's. */
public class Podcast25653And25654Test extends ScreenTest {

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
        Podcast25653 list53 = openList(Podcast25653.class);
        // Group 6 is the track-info action; as the asserted titles show, row 1 is Episode 1 and
        // row 0 is Episode 2.
        list53.onContextItemSelected(rowItem(6, 1));
        assertTrue(host.runUntil(() -> list53.showingTrackInfo, 5000));
        assertEquals("Episode 1", list53.trackInfoTitle);

        Podcast25654 list54 = openList(Podcast25654.class);
        list54.onContextItemSelected(rowItem(6, 0));
        assertTrue(host.runUntil(() -> list54.showingTrackInfo, 5000));
        assertEquals("Episode 2", list54.trackInfoTitle);
    }

    /** 25654: a refresh while a row plays hands the service the new list with that row current. */
    @Test
    public void refreshWhilePlayingKeepsThePlayingEpisodeCurrent() {
        Podcast25654 activity = openList(Podcast25654.class);
        activity.onContextItemSelected(rowItem(15, 1));
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 1, 5000));
        // The old playlist is kept to compare by identity, so the refresh must hand the service a
        // new object.
        Playlist before = audio.getPlaylist();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(host.runUntil(() -> audio.getPlaylist() != before, 5000));
        // Index 1 still being current shows that the playing episode was found again in the new
        // list.
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertTrue(audio.isPlaying());
    }
}
