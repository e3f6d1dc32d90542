/*
 * Tests the episode screen of variant 25646 against the audio and cache services held by
 * ScreenTest. Each step acts on the screen or the service, then waits through await, which fails
 * unless its condition holds within 5 s. A 300 ms run with a never-true condition only lets
 * pending work proceed before a check of something that must not change.
 */
package com.mivorio.dev245803.app667242;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The episode screen of variant 25646, opened from its list. */
public class Podcast25646EpisodeTest extends ScreenTest {

    /** Opens the list, taps the row and opens the episode screen with the intent the tap sent. */
    private Podcast25646_Episode open(int row) {
        Podcast25646_Episode episode = openEpisode(openList(Podcast25646.class), Podcast25646_Episode.class, row);
        // Gives the screen 300 ms to bind its services before the test acts.
        host.runUntil(() -> false, 300);
        return episode;
    }

    private void await(BooleanSupplier done) {
        assertTrue(host.runUntil(done, 5000));
    }

    @Test
    public void showsTheTappedEpisode() {
        // Row 1 is Episode 1, the older item, so the screen shows track 2 of 2 with its 2 s length
        // as 0:02.
        assertTrue(Start.show(open(1)).contains("Episode 1\n2 of 2\nJan 1, 2024\n"
                + "0:00\n0:02\nThe first episode of podcast 25646.\n"));
    }

    @Test
    public void playStreamsAndPauseSeekRewindAndStopAct() {
        Podcast25646_Episode episode = open(1);
        episode.findViewById(R.id.play).performClick();
        await(() -> audio.isPlaying() && audio.isStreaming() && audio.currentTrackIndex == 1);
        assertEquals("Playing", ((TextView) episode.findViewById(R.id.status_text)).getText().toString());
        episode.findViewById(R.id.pause).performClick();
        await(audio::isPaused);
        SeekBar bar = episode.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true, as a drag would, asking for
        // position 30000.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        await(() -> audio.getPosition() == 30000);
        shadowOf(episode).clickMenuItem(R.id.rewind);
        await(() -> audio.getPosition() == 0);
        shadowOf(episode).clickMenuItem(R.id.stop);
        await(audio::isStopped);
    }

    /** The screen follows the service to another track only while the service holds its playlist. */
    @Test
    public void followsTheTrackChangesOfItsOwnPlaylistOnly() {
        Podcast25646_Episode episode = open(1);
        Intent trackChanged = new Intent("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED");
        // A TRACK_CHANGED for index 0 moves the screen to Episode 2, shown as 1 of 2.
        episode.sendBroadcast(trackChanged.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", 0));
        await(() -> Start.show(episode).contains("Episode 2\n1 of 2\n"));
        // Another podcast's episode plays, and its player moves on to its next track.
        openEpisode(openList(Podcast25647.class), Podcast25647_Episode.class, 0).findViewById(R.id.play).performClick();
        await(() -> audio.isPlaying() && audio.getPlaylist().id.startsWith("Podcast25647"));
        // NEXT now moves 25647's player to index 1; the 300 ms run below gives any wrong update
        // time to show before the text is checked again.
        episode.startService(new Intent("com.mivorio.dev245803.app667242.audio.action.NEXT", null, episode, AudioService.class));
        await(() -> audio.currentTrackIndex == 1);
        host.runUntil(() -> false, 300);
        assertTrue(Start.show(episode).contains("Episode 2\n1 of 2\n"));
    }

    /** Opened with no track index, the screen shows no episode and keeps running as the services connect. */
    @Test
    public void withoutATrackIndexTheScreenShowsNoEpisode() {
        openList(Podcast25646.class);
        // Built with an empty Intent, so no track index reaches the screen; it shows the podcast
        // title and zero times instead of an episode.
        Podcast25646_Episode episode = Robolectric.buildActivity(Podcast25646_Episode.class, new Intent()).setup().get();
        host.runUntil(() -> false, 300);
        assertTrue(Start.show(episode).contains("Podcast 25646\n0:00\n0:00\n"));
    }

    @Test
    public void downloadModeDownloadsThenPlaysAndDeleteRemovesTheFile() {
        // With DOWNLOAD as the default play mode, play fetches the file first, and the progress
        // bar must end full before playback is checked.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlaybackMode.DOWNLOAD.name()).commit();
        Podcast25646_Episode episode = open(1);
        episode.findViewById(R.id.play).performClick();
        await(() -> audio.isPlaying() && audio.isPlayingFromCache());
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        assertTrue(progress.getMax() > 0 && progress.getProgress() == progress.getMax());
        shadowOf(episode).clickMenuItem(R.id.stop);
        await(audio::isStopped);

        // The downloaded file lies at the cache's path for EPISODE_1; the delete entry of the play
        // button's context menu must remove both the file and the mark.
        File file = new File(cache.getFilePath(Podcast25646Test.EPISODE_1));
        assertTrue(file.exists());
        episode.onContextItemSelected(Podcast25646Test.contextMenu(episode.findViewById(R.id.play))
                .get(episode.getString(R.string.audio_context_menu_delete)));
        await(() -> !file.exists() && !cache.isDownloaded(Podcast25646Test.EPISODE_1));
    }

    @Test
    public void downloadModeWithoutStorageSaysSoAndPlaysNothing() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlaybackMode.DOWNLOAD.name()).commit();
        Podcast25646_Episode episode = open(1);
        // Storage is unmounted after the screen opens and before play, so the check happens at
        // play time: a toast appears and nothing plays.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        episode.findViewById(R.id.play).performClick();
        host.runUntil(() -> false, 300);
        assertEquals(episode.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(audio.isStopped());
    }
}
