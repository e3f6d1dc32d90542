/*
 * Runs as a started and bound service that owns at most one MediaPlayer and the playlist a screen
 * hands over. Intents to onStartCommand pick a track through play(), which either resumes the
 * paused player or releases it and prepares a new one asynchronously; onPrepared then applies any
 * pending seek and starts. Every state change goes through setState, which mirrors it into the
 * playlist and broadcasts it, and while playing a ticker on the main looper broadcasts the
 * position each second. The audio cache service is bound in onCreate and unbound in onDestroy.
 */
package com.mivorio.dev245803.app667242;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of the playlist a screen hands over. An asset or local file plays directly, a
 * remote episode from its downloaded cache file when there is one and otherwise streamed from its
 * uri. Screens bind it through ServiceBinder and drive it with the audio.action intents; it tells
 * them what happens through the broadcasts below.
 */
public class AudioService extends Service {

    public enum PlayerState { Playing, Preparing, Paused, Stopped }

    private static final String PACKAGE = "com.mivorio.dev245803.app667242.";
    static final String ACTION_START = PACKAGE + "audio.action.START";
    static final String ACTION_PLAY = PACKAGE + "audio.action.PLAY";
    static final String ACTION_PAUSE = PACKAGE + "audio.action.PAUSE";
    static final String ACTION_STOP = PACKAGE + "audio.action.STOP";
    static final String ACTION_NEXT = PACKAGE + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PACKAGE + "audio.action.PREVIOUS";
    static final String BROADCAST_STATE_CHANGED = PACKAGE + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PACKAGE + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PACKAGE + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = PACKAGE + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = PACKAGE + "extra.SEEK_TO";
    static final String EXTRA_STATE = PACKAGE + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PACKAGE + "extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PACKAGE + "extra.SEEK_POSITION";
    static final String EXTRA_FILE = PACKAGE + "extra.FILE";
    static final String EXTRA_ERROR_MESSAGE = PACKAGE + "extra.ERROR_MESSAGE";

    /** How often the position is broadcast while playing. */
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The player type of whoever handed over the playlist; 2 is the podcast player. */
    public int playerType;
    /** Index in getPlaylist() of the loaded track, -1 when none. */
    public int currentTrackIndex = -1;
    public PlayerState state = PlayerState.Stopped;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Set only in onPrepared and cleared by release; getPosition, getDuration and seekTo check it
     * because the player must be prepared before those calls.
     */
    private boolean prepared;
    /**
     * streaming and playingFromCache record the loaded track's source; play sets at most one of
     * them and release clears both.
     */
    private boolean streaming;
    private boolean playingFromCache;
    /**
     * Off by default; without it a finished track stops unless it repeats.
     */
    private boolean autoPlay;
    /**
     * A position in ms for the track being prepared, applied in onPrepared when above 0.
     */
    private int pendingSeek;
    /**
     * Null until the binding made in onCreate connects, and again after a disconnect; while it is
     * null, remote items stream.
     */
    private AudioCache cache;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself only while Playing, so the chain ends at its next run once the state changes.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** The audio cache tells whether a remote item has been downloaded. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef refers to the cache service, which is
            // cast to AudioCache.
            cache = (AudioCache) ((ServiceBinder<?>) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE starts the cache service if needed; the binding lasts until onDestroy
        // unbinds it.
        bindService(new Intent(PACKAGE + "AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // The index defaults to the current track and the seek to 0, so a PLAY without extras
            // resumes or reloads the current track; with no current track, play() starts from
            // index 0.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex),
                    intent.getIntExtra(EXTRA_SEEK_TO, 0));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Plays only when advance reports a next track; otherwise the current track keeps its
            // state.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_START.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // A killed service is not restarted until a new intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player and drops any pending tick before unbinding the cache.
        release();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the playlist; playback starts only with a PLAY intent. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist starts with the service's current state; currentTrackIndex is left
            // as it was.
            playlist.playerState = state;
        }
    }

    /** Lets the handed-over playlist play on by itself from one track to the next. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The loaded item, or AudioItem.empty() when there is none; never null. */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    public Playlist.OrderMode getOrderMode() {
        return playlist != null ? playlist.orderMode : Playlist.OrderMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** The now-playing text: the loaded track's title, or the no_track text. */
    public String getTrackTitle() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null && item.title != null && item.title.length() > 0 ? item.title
                : getString(R.string.no_track);
    }

    /** True while a track is loaded and not stopped. */
    public boolean isActive() {
        // Also checks the playlist and index, so a state left without a valid track does not count
        // as active.
        return state != PlayerState.Stopped && playlist != null && playlist.isValidIndex(currentTrackIndex);
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** True while the player holds a prepared track, so its duration and position are valid. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The loaded track plays from the network. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The loaded track plays from its downloaded cache file. */
    public boolean isPlayingFromCache() {
        return playingFromCache;
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Seeks the prepared track, or remembers the position for the track being prepared. */
    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            broadcastPosition();
        } else {
            // While preparing, a later seekTo replaces the seek given with PLAY; onPrepared
            // applies whichever came last.
            pendingSeek = millis;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    /** Plays the item at index: resumes it when it is the paused track, else loads it anew. */
    private void play(int index, int seekTo) {
        if (index == -1 && playlist != null && playlist.size() > 0) {
            // No track is current yet: the list plays from its first.
            index = 0;
        }
        // A missing playlist, an empty one or an out-of-range index ends in fail, which stops
        // playback and broadcasts ERROR.
        if (playlist == null || !playlist.isValidIndex(index)) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        // Resuming keeps the prepared player, with no reload and no TRACK_CHANGED, and seeks only
        // when seekTo is above 0.
        if (index == currentTrackIndex && state == PlayerState.Paused && prepared) {
            if (seekTo > 0) {
                player.seekTo(seekTo);
            }
            start();
            return;
        }
        // The old player is released before a new one is made, so only one MediaPlayer exists at a
        // time.
        release();
        playlist.setCurrentIndex(index);
        // Reloading the same index, for example after STOP, sends no TRACK_CHANGED or
        // NOW_PLAYING_TEXT_CHANGED.
        if (index != currentTrackIndex) {
            currentTrackIndex = index;
            sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
            sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }
        AudioItem item = playlist.getItem(index);
        pendingSeek = seekTo;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (pendingSeek > 0) {
                    mp.seekTo(pendingSeek);
                }
                start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackCompleted();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail("MediaPlayer error " + what + " (" + extra + ")");
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion for it.
                return true;
            }
        });
        try {
            // Sources are tried in order: asset, local file, downloaded cache file, then the uri
            // itself; a live stream never uses the cache.
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets open relative to the playlist's folder: folder "ep" with uri "a.mp3"
                // opens "ep/a.mp3", and an empty folder opens "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (item.isLocalFile()) {
                player.setDataSource(item.uri);
            } else if (!item.isLiveStream() && cache != null && cache.isDownloaded(item.uri)
                    && new File(cache.getFilePath(item.uri)).exists()) {
                // Reached only when the downloaded flag is set and the file exists, so a deleted
                // download streams instead.
                player.setDataSource(cache.getFilePath(item.uri));
                playingFromCache = true;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            // Preparing is broadcast before prepareAsync, so screens see it before onPrepared can
            // run.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Covers a missing asset and a rejected data source.
            fail(e.toString());
        }
    }

    private void start() {
        player.start();
        setState(PlayerState.Playing);
        // Removing before posting keeps a single ticker chain even when start runs while already
        // playing; the first position goes out at once.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE while Preparing does nothing, and onPrepared still
        // starts the track.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
            broadcastPosition();
        }
    }

    private void stop() {
        // currentTrackIndex stays, so a later PLAY without extras reloads the same track from its
        // start.
        release();
        setState(PlayerState.Stopped);
    }

    /** One track repeats itself; otherwise the list plays on while the screen asked it to. */
    private void onTrackCompleted() {
        // ONE_TRACK restarts the still prepared player from 0, with no reload and no
        // TRACK_CHANGED.
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            player.seekTo(0);
            start();
        } else if (autoPlay && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            // advance has already moved the playlist's index, and play loads that index.
            play(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    /** A failed source or player: tell the screens and stop, without crashing. */
    private void fail(String message) {
        // Releasing first means ERROR receivers find no prepared track, and Stopped is broadcast
        // after the error.
        release();
        sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        setState(PlayerState.Stopped);
    }

    private void release() {
        handler.removeCallbacks(positionTicker);
        // The null check lets release run when no player exists, as at the first play.
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
        playingFromCache = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // The state goes out as its enum name, with the player type and the current item, which is
        // AudioItem.empty() when none is loaded.
        sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(EXTRA_CURRENT_ITEM, getCurrentItem()));
    }

    private void broadcastPosition() {
        // The position is -1 when nothing is prepared.
        sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED)
                .putExtra(EXTRA_SEEK_POSITION, getPosition())
                .putExtra(EXTRA_FILE, getCurrentItem().uri));
    }

    private static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
