/*
 * Plays a three-item playlist through AudioService, driving it with start intents and judging it
 * by its state methods, its broadcasts and the ShadowMediaPlayer instances it creates. ServiceHost
 * provides the services, and its runUntil waits up to the given milliseconds for a condition and
 * returns whether it held, so every command is followed by runUntil before anything is asserted.
 * The last test does the same for SetRingtoneService, waiting for its success or error broadcast.
 */
package com.mivorio.dev245803.app667242;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ACTION = "com.mivorio.dev245803.app667242.audio.action.";
    private static final String EXTRA = "com.mivorio.dev245803.app667242.extra.";
    /**
     * The remote urls are only compared as data sources; no server is started for them.
     */
    private static final String REMOTE = "http://127.0.0.1:8645/audio/episode1.mp3";
    private static final String REMOTE_2 = "http://127.0.0.1:8645/audio/episode2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one shadow per MediaPlayer the service creates, in creation order, filled by the
     * create listener in setUp.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceHost host;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        host = new ServiceHost();
        service = host.service(AudioService.class);
        // Index 0 is an asset and 1 and 2 are urls, the order every index below relies on.
        playlist = new Playlist.PlaylistExpander("audio/test", "Test").expand(
                new String[] {"sample.mp3", REMOTE, REMOTE_2},
                new String[] {"Sample", "Episode 1", "Episode 2"}, new String[] {"", "", ""},
                new String[] {Playlist.TYPE_ASSET, Playlist.TYPE_URL, Playlist.TYPE_URL}).build();
        service.setPlaylist(playlist);
        service.setAutoPlay(true);
        // A condition that already holds and no wait, used after each command so the host handles
        // what was queued before anything is asserted.
        host.runUntil(() -> true, 0);
    }

    @Test
    public void playsAnAssetARemoteAndADownloadedItem() throws IOException {
        play(0);
        assertFalse(service.isStreaming() || service.isPlayingFromCache());
        assertEquals(AudioService.PlayerState.Playing.name(), lastBroadcast("broadcast.STATE_CHANGED")
                .getStringExtra(EXTRA + "STATE"));
        // The STATE_CHANGED broadcast carries the playing item as a parcelable AudioItem.
        assertEquals("sample.mp3", ((AudioItem) lastBroadcast("broadcast.STATE_CHANGED")
                .getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);

        play(1);
        // The newest player got the remote url itself, since nothing is cached for it.
        assertEquals(DataSource.toDataSource(REMOTE), last().getDataSource());
        assertTrue(service.isStreaming());

        AudioCacheService cache = host.service(AudioCacheService.class);
        // An empty file at the path the cache would choose, registered as downloaded, is enough to
        // make the service play locally.
        File file = new File(cache.createFilePath(REMOTE_2));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        cache.setPath(REMOTE_2, file.getPath());
        cache.setDownloaded(REMOTE_2, true);
        play(2);
        assertEquals(DataSource.toDataSource(file.getPath()), last().getDataSource());
        assertTrue(service.isPlayingFromCache());
        assertEquals(2, service.currentTrackIndex);
    }

    @Test
    public void transportFollowsTheRepeatMode() {
        // An index of -1 leads to track 0 in this fresh service.
        play(-1);
        assertEquals(0, service.currentTrackIndex);
        play(1);
        start("PAUSE");
        assertTrue(service.isPaused());
        start("PLAY");
        assertTrue(service.isPlaying());
        // Two players for two tracks: resuming after PAUSE reuses the paused player.
        assertEquals(2, players.size());

        start("NEXT");
        host.runUntil(() -> service.isPlaying(), 2000);
        assertEquals(2, service.currentTrackIndex);
        start("NEXT");
        // Before any repeat mode is set, NEXT at the last track stays at 2.
        assertEquals(2, service.currentTrackIndex);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        start("NEXT");
        host.runUntil(() -> service.isPlaying(), 2000);
        // ALL_TRACKS wraps both ways: NEXT from 2 gives 0, and PREVIOUS from 0 gives 2.
        assertEquals(0, service.currentTrackIndex);
        start("PREVIOUS");
        host.runUntil(() -> service.isPlaying(), 2000);
        assertEquals(2, service.currentTrackIndex);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Simulates the end of playback on the newest player; ONE_TRACK replays track 2 and keeps
        // playing.
        last().invokeCompletionListener();
        assertEquals(2, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        last().invokeCompletionListener();
        // With OFF, finishing the last track stops playback instead of wrapping.
        assertTrue(service.isStopped());

        play(1);
        start("STOP");
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aBadSourceGivesAnErrorAndStopped() {
        // Makes the shadow throw when it is given REMOTE as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        start("PLAY", 1);
        assertTrue(lastBroadcast("broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("unreachable"));
        assertTrue(service.isStopped());
        // The service also records Stopped in the shared playlist, not only in its own state.
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
    }

    @Test
    public void setRingtoneServiceSetsAnAssetAsTheDefaultRingtone() {
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, playlist.getItem(0))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        host.runUntil(() -> hasBroadcast(SetRingtoneService.BROADCAST_RINGTONE_SET)
                || hasBroadcast(SetRingtoneService.BROADCAST_ERROR), 5000);
        // Any error text becomes the assertion message.
        assertFalse(hasBroadcast(SetRingtoneService.BROADCAST_ERROR) ? lastBroadcast(SetRingtoneService.BROADCAST_ERROR).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE) : "", hasBroadcast(SetRingtoneService.BROADCAST_ERROR));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The new default ringtone must be a MediaStore external audio uri, not an asset path.
        assertTrue(ringtone.toString().startsWith(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    private void play(int index) {
        start("PLAY", index);
        assertTrue(host.runUntil(() -> service.isPlaying(), 2000));
    }

    /**
     * index is optional: when given, it adds TRACK_INDEX and the fixed PLAYER_TYPE 2; when
     * omitted, the intent is a bare transport command.
     */
    private void start(String action, int... index) {
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        if (index.length > 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index[0]).putExtra(EXTRA + "PLAYER_TYPE", 2);
        }
        app.startService(intent);
        host.runUntil(() -> true, 0);
    }

    private ShadowMediaPlayer last() {
        return players.get(players.size() - 1);
    }

    private Intent lastBroadcast(String action) {
        // Keeps the last match by suffix, so the newest broadcast wins; null when none was sent.
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().endsWith(action)) {
                found = intent;
            }
        }
        return found;
    }

    private boolean hasBroadcast(String action) {
        return lastBroadcast(action) != null;
    }
}
