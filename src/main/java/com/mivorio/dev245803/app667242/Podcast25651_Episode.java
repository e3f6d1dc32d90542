/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel or delete it through two bound services: an audio service that plays tracks and
 * a cache service that records download states and remembered positions per file URI. onStart
 * takes the playlist from the playlist manager, loads the track named by the saved index or the
 * intent, binds both services and registers three broadcast receivers; onStop saves the cache
 * file, unbinds the services and unregisters the receivers. User actions become PLAY, PAUSE, STOP
 * or download intents or direct service calls, while the receivers and the binding callbacks push
 * service state back into the seek bar, time labels, status text, play/pause buttons and menu
 * items. trackIndex is the shared key: most updates apply only when the service holds the same
 * playlist and its current track index equals trackIndex.
 */
package com.mivorio.dev245803.app667242;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Extends MivorioActivity and fills in its hooks (detail flag, parent classes, toolbar, content
 * view, analytics name) alongside the lifecycle, menu and receiver code below.
 */
public class Podcast25651_Episode extends MivorioActivity {

    /**
     * Static flag read by onPrepareOptionsMenu and onCreateContextMenu; while it is false the
     * options menu hides the download, cancel and delete items and the context menu leaves out
     * both download entries.
     */
    private static boolean isDownloadEnabled = false;
    /**
     * Shared by every instance of this activity and used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * -1 means the source id is not resolved yet; onCreate looks it up once from the source key
     * and loadTrack reads it when building the source label.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the episode on screen, or -1 until loadTrack accepts an index that
     * has an item. It is saved under "Track" in the instance state and compared with the service's
     * currentTrackIndex to decide whether service updates belong to this screen.
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item; when true it pins it to the toolbar
     * with its icon.
     */
    private boolean showShareAction = false;
    /**
     * Can be swapped for the audio service's own playlist object when both describe the same
     * playlist, so that later reads of the current index and player state see the service's live
     * values.
     */
    private Playlist playlist;

    /**
     * Both service references are non-null only between the connection callback and onStop or an
     * unexpected disconnect; nearly every method checks them for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The *BindRequested flags stop onStart from issuing a second bindService while one is
     * pending; the *Bound flags are set by the connection callbacks and decide whether onStop must
     * unbind.
     */
    private boolean audioBound, audioBindRequested, cacheBound, cacheBindRequested;
    // Broadcast receiver for receiving audio service broadcasts
    private AudioServiceReceiver audioReceiver;
    // Broadcast receiver for receiving file downloader broadcasts
    private FileDownloaderReceiver fileDownloadReceiver;
    // Broadcast receiver for receiving file cache broadcasts
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Cached view lookups; seekBar and statusText are cleared in onStop so they are looked up
     * again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrent, timeTotal, statusText;
    private ProgressBar downloadProgress;
    /**
     * Toggled on each blinker tick; its value decides whether the next tick shows or hides the
     * current time.
     */
    private boolean blinkOn;

    /**
     * Looked up lazily in both onCreate and updatePlayPauseButtons, whichever runs first.
     */
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    /**
     * Assigned in onCreateOptionsMenu, so they stay null until the menu is created and every
     * update before then is skipped by the null checks.
     */
    private MenuItem gotoCurrentItem, downloadItem, cancelDownloadItem, deleteItem;
    /**
     * Last palette swatch, applied as background to the controls bar and the episode header.
     */
    private int toolbarColor;

    /**
     * Mode used by the play button and context item 15; each onStart overwrites it from the
     * preferences.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Created with the activity on the UI thread, so runnables posted to it (the delayed status
     * revert after a delete) may touch views.
     */
    private final Handler handler = new Handler();

    // Tint for the player controls and header text (adapts to the toolbar theme or an overriding color)
    private int toolbarTint = 0xdfffffff;

    /**
     * Sends a tap through playEpisode with the current default mode, so the mode read in onStart
     * takes effect.
     */
    private class PlayClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            playEpisode(playbackMode);
        }
    }
    /**
     * One instance of each listener is kept so updatePlayPauseButtons can swap the container's
     * click listener without allocating a new one each time.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private class PauseClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Defines callbacks for audio service binding. Passed to bindService().
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to a local audio service, cast the IBinder and get
            // audio service instance.
            audioService = (AudioService)((ServiceBinder) service).serviceRef.get();

            // If the binder's reference yields null, nothing is marked bound and the screen keeps
            // its current state.
            if (audioService != null) {
                audioBound = true;
                // syncPlaybackUi runs before the playlist reconciliation below, so it compares the
                // service's playlist against the activity's own playlist object.
                syncPlaybackUi();
                if (playlist != null) {
                    // Get reference to audio service's playlist
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // A missing or empty service playlist is replaced outright by this one.
                    if (svcPlaylist != null && svcPlaylist.size() != 0) {
                        // isSamePlaylist decides identity; adopting the service's object means the
                        // current index and player state read later are the service's own.
                        if (playlist.isSamePlaylist(svcPlaylist)) {
                            // If this is the active playlist in the audio service,
                            // use it instead of the episode activity playlist
                            playlist = svcPlaylist;
                        } else {
                            // If the audio service isn't actively preparing, playing or paused,
                            // load this playlist into the audio service
                            if (!(svcPlaylist.playerState == AudioService.PlayerState.Preparing
                                    || svcPlaylist.playerState == AudioService.PlayerState.Playing
                                    || svcPlaylist.playerState == AudioService.PlayerState.Paused)) {
                                // Set the playlist for this activity into the audio service
                                audioService.setPlaylist(playlist);
                                // Another playlist that is only stopped or idle is replaced; one
                                // that is preparing, playing or paused is left alone so this
                                // screen does not interrupt it. playerType 2 is the value checked
                                // elsewhere for the podcast player.
                                audioService.playerType = 2; // podcast player
                            }
                        }
                    } else {
                        // Set the playlist for this activity into the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2; // podcast player
                    }
                    // Rebuilds the options menu so the go-to-current item reflects the reconciled
                    // playlist.
                    supportInvalidateOptionsMenu();
                    // Blink the time while this track is paused
                    if (audioService != null &&
                            playlist.getCurrentIndex() == trackIndex &&
                            audioService.state == AudioService.PlayerState.Paused) {
                        // Both the index and the item identity must match before blinking, so a
                        // paused track from different content at the same index does not make this
                        // screen blink.
                        AudioItem activeItem = playlist.getCurrentItem();
                        if (activeItem != null && activeItem.isSameItem(audioService.getCurrentItem())) {
                            startStatusBlink();
                        }
                    }
                } else {
                    // No playlist set yet, check if the audio service already has
                    // a playlist set. If so this may be a configuration change, get
                    // the playlist so the UI can be properly updated.
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // Only a non-empty playlist started by the podcast player (type 2) is
                    // considered when this activity has no playlist yet.
                    if (svcPlaylist != null && svcPlaylist.size() > 0 && audioService.getPlayerType() == 2) {    // 2 = podcast
                        // The service playlist is taken only if its stored activity class name
                        // equals this class name or is contained in it.
                        String activityToSet = Podcast25651_Episode.this.getClass().getName();
                        // If the audio service is playing a playlist from this activity
                        // set it for the UI
                        if (activityToSet.equals(svcPlaylist.activityClassName) ||
                            activityToSet.contains(svcPlaylist.activityClassName)) {
                            playlist = svcPlaylist;
                            // loadTrack fills the views for the service's current track and sets
                            // trackIndex to it.
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Called when the connection is lost unexpectedly from the service
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Runs only when the connection is lost unexpectedly; onStop clears the same fields
            // itself after unbindService.
            audioBound = false;
            audioService = null;
        }
    };

    // Defines callbacks for audio cache service binding. Passed to bindService().
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the local service, cast the IBinder and get
            // the cache service instance.
            audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache file named after this podcast source is queued for loading; its LOADED
            // broadcast is matched on the same name by AudioCacheServiceReceiver.
            if (audioCacheService != null) {
                // Load the file cache on bind
                audioCacheService.queueFile("Podcast25651" + "_cache.dat");
                // Without a playlist there is no track whose status or position could be shown
                // yet.
                if (playlist != null) {
                    // trackIndex can still be -1 here; a null item skips the status and position
                    // work but the menu update below still runs.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Update status to reflect item caching state
                        refreshCacheStatus(item.uri);
                        // If the audio service is playing this file, don't set to
                        // cached progress, otherwise update with the cache size to
                        // show where the user can begin playing from
                        boolean audioServiceIsPlaying = false;
                        // The service check keeps the live play position on the seek bar from
                        // being overwritten by the older remembered position of the same file.
                        if (audioService != null) {
                           if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                   audioService.currentTrackIndex == trackIndex) {
                              audioServiceIsPlaying = true;
                           }
                        }
                        if (!audioServiceIsPlaying) {
                           // The cache's stored size for this URI is used as the remembered seek
                           // position.
                           restoreCachedProgress(item.uri);
                        }
                    }
                    // Update status of download buttons after cache load
                    updateDownloadMenuItems();
                }
            }
        }

        // Called when the connection is lost unexpectedly from the service
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    // Blinker that toggles the current time display
    private BlinkTimer blinker = new BlinkTimer(new Runnable() { @Override public void run() {
        // Runs on each BlinkTimer tick; it does nothing until setCurrentTime has looked up
        // timeCurrent.
        if (timeCurrent != null) {
            if (blinkOn) {
                timeCurrent.setVisibility(View.VISIBLE);
            } else {
                timeCurrent.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn; // toggle it
        }
    }});

    // Runnable to update the seek bar at regular intervals
    private Runnable seekUpdater = new Runnable() {
        // Each run updates the bar and then posts itself again, forming a once-per-second chain
        // while the service plays.
        @Override
        public void run() {
            // Ensure we haven't destroyed this activity while waiting for playback responses.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // Position updates apply only to this screen's track, but the repeat below depends
                // only on the service playing, so the chain keeps running while a different
                // episode is shown.
                boolean updateSeekBar = (playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == trackIndex);
                // Update progress position time
                if (updateSeekBar) {
                    // A position of zero or less shows 0:00 rather than formatting it.
                    int currentPosition = audioService.getPosition();
                    // Set the time and progress bar to reflect the current position
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Repeat at regular intervals if we're still playing
                if (audioService.isPlaying()) {
                    // Posted on the seek bar's own queue; once onStop nulls seekBar, the next tick
                    // fails the null check and the chain ends.
                    seekBar.postDelayed(seekUpdater, 1000L);
                }
            }
        }
    };

    // Gets a cached reference to the seek bar instance
    private SeekBar getSeekBar() {
        // Returns null if the layout has no seek bar; callers check before using the field.
        if (seekBar == null) {
            // Get reference to time bar
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    // Gets cache status when specified, resolve NONE status with passed value
    private CacheItem.CacheState resolveCacheStatus(String filePath, CacheItem.CacheState resolveNoneWithStatus) {
        // Example: with no cache service, or a file the cache reports as NONE,
        // resolveCacheStatus(uri, PLAYING) returns PLAYING; a file reported as DOWNLOADED keeps
        // DOWNLOADED.
        CacheItem.CacheState status;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(filePath);
        } else {
            status = CacheItem.CacheState.NONE;
        }
        if (status == CacheItem.CacheState.NONE) {
            status = resolveNoneWithStatus;
        }
        return status;
    }

    // Applies adaptive toolbar coloring.
    private void applyToolbarColor(int overrideColor) {
        // -1 means no override: the tint comes from the theme referenced by the toolbar_theme
        // attribute when that attribute resolves to a non-zero id, and otherwise the field keeps
        // its current value.
        if (overrideColor == -1) {
            int paletteThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (paletteThemeResId != 0) {
                // Get the color set to adjust the tint for readable text display
                toolbarTint = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, paletteThemeResId));
            }
        } else {
            toolbarTint = overrideColor;
        }
        // Each view is optional in the layout and skipped when missing; SRC_IN paints the icon in
        // the tint while keeping the icon's own shape and transparency.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(toolbarTint);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(toolbarTint);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(toolbarTint);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(toolbarTint);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(toolbarTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int tintColor) {
        // -1 means no swatch: backgrounds stay as they are, but applyToolbarColor still runs, with
        // tintColor -1 falling back to the theme tint.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout linearLayout;
            // set to palette's color for background elements.
            linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(tintColor);
    }

    /**
     * Starts the service before binding so that it runs on its own and is not tied to this
     * binding, which onStop releases.
     */
    private void startAndBindAudio(Intent svcIntent) {
        // Start the service listener if necessary
        startService(svcIntent);

        // Bind to the service in order to retrieve a binder to the service.
        if (!audioBound) {
            // Records the pending bind so onStart will not bind a second time before
            // onServiceConnected arrives.
            audioBindRequested = true;
            bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Already bound to the service so handle the playback UI for
            // the service
            syncPlaybackUi();
        }
    }

    // Adds a menu item to the context menu if it doesn't already exist
    private static void addMenuItemIfMissing(ContextMenu menu, int menuItemId, int title) {
        // Only add the item if it doesn't already exist
        if (menu.findItem(menuItemId) == null) {
            // onCreateContextMenu can be called with a menu that already holds these ids, so the
            // findItem check keeps entries from appearing twice.
            menu.add(android.view.Menu.NONE, menuItemId, android.view.Menu.NONE, title);
        }
    }

    // Updates the UI with the current track status information
    private void setStatusText(CacheItem.CacheState state ) {
        // STOPPED and READY show empty text rather than a label; every other state shows its label
        // from getLabel.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if( state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY ) {
               statusText.setText( "" );
            } else {
               statusText.setText( state.getLabel( this ) );
            }
        }
    }

    // Plays the track using the specified playback mode
    private void playEpisode(PlaybackMode playbackMode) {
        // Nothing happens when no playlist is loaded or trackIndex is outside the playlist.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Set the playlist for this activity into the audio service
            if (audioService != null) {
                // The playlist is handed over first so the TRACK_INDEX sent in the PLAY intent
                // refers to this playlist; auto-play is switched on at the same time.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2; // podcast player
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            // Three routes: local files and live streams go straight to PLAY; downloadable files
            // go to PLAY when already downloaded or when the mode is STREAM; otherwise a download
            // is started if canDownload allows it. Items matching none of these do nothing.
            if (item != null) {
                // Issue initiate playback command to audio service
                if (item.isLocal() || item.isLiveStream()) {
                    // Start the service
                    Intent svcIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY",
                            null, this.getApplicationContext(), AudioService.class);
                    svcIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
                    svcIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);

                    // SEEK_TO carries the seek bar's current progress, so playback resumes where
                    // the bar was left, and the same value is stored as the file's cache size,
                    // which restoreCachedProgress later reads back as a position.
                    int seekBarSeekPosition = getSeekPosition();
                    svcIntent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekBarSeekPosition);
                    // Remember the position the playback starts from
                    if (audioCacheService != null) {
                        audioCacheService.setSize(item.uri, seekBarSeekPosition);
                    }
                    // The status is set before the service reports anything; the STATE_CHANGED
                    // broadcast corrects it later.
                    setStatusText(CacheItem.CacheState.PLAYING);
                    // Bind to audio service
                    startAndBindAudio(svcIntent);
                } else if (!item.isLiveStream() && item.isDownloadable()) {
                    // Downloadable items need the cache service to tell downloaded from not
                    // downloaded; without it only a toast appears.
                    if (audioCacheService != null) {
                        // Start playing or downloading the file
                        if (audioCacheService.isDownloaded(item.uri)) {

                            // Start the service
                            Intent svcIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY",
                                    null, getApplicationContext(), AudioService.class);
                            svcIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
                            svcIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            svcIntent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekPosition);
                            // The stored value is the position playback starts from, so returning
                            // to this track later restores it.
                            audioCacheService.setSize(item.uri, seekPosition);
                            // Set the new status after starting playback (broadcast receivers handle status
                            // change for audio service, but for cache we don't know the play status yet)
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming()) {
                                // STREAMING is shown only when the service already streams this
                                // same file; otherwise the downloaded file is labelled PLAYING.
                                setStatusText(CacheItem.CacheState.STREAMING);
                            } else {
                                setStatusText(CacheItem.CacheState.PLAYING);
                            }
                            // Bind to audio service
                            startAndBindAudio(svcIntent);
                        } else if (playbackMode == PlaybackMode.STREAM) {

                            // Start the service
                            Intent svcIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY",
                                    null, getApplicationContext(), AudioService.class);
                            svcIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
                            svcIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            svcIntent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekPosition);
                            audioCacheService.setSize(item.uri, seekPosition);
                            // Set the new status after starting playback (broadcast receivers handle status
                            // change for audio service, but for cache we don't know the play status yet)
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingFromCache()) {
                                // In STREAM mode the label is PLAYING only when the service
                                // reports it already plays this file from the cache; otherwise
                                // STREAMING.
                                setStatusText(CacheItem.CacheState.PLAYING);
                            } else {
                                setStatusText(CacheItem.CacheState.STREAMING);
                            }
                            // Bind to audio service
                            startAndBindAudio(svcIntent);
                        } else if (canDownload(item.uri)) {
                            // Reached when the mode is not STREAM and the file is not downloaded;
                            // canDownload rejects files that are queued, downloading, downloaded
                            // or playing, in which case nothing happens.
                            String filePath = item.uri;
                            if (filePath != null && filePath.length() > 0) {
                                // The download is attempted only with external storage available;
                                // the seek position is stored first so playback after the download
                                // can start from it.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // Remember the current seek bar position for the file
                                    audioCacheService.setSize(item.uri, getSeekPosition());
                                    // Start downloading the file
                                    boolean result = audioCacheService.download(filePath, false, true);
                                    // The third argument true matches the call context item 11
                                    // makes for download-and-play; a false result only shows a
                                    // toast.
                                    if (!result) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    // Updates the appearance of the play and pause buttons
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible; the container's click listener follows it, so
        // a tap anywhere on the buttons area pauses while playing and plays otherwise.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            if (playing) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    // Gets a value indicating whether the specified file is not currently in the cache
    // or queued to be put in the cache.
    private boolean canDownload(String filePath) {
        // Example: NONE or CANCELLED gives true, while QUEUED, DOWNLOADING, DOWNLOADED or PLAYING
        // give false. Without a cache service the result is false.
        boolean download = false;
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(filePath);
            if (state != CacheItem.CacheState.QUEUED &&
               state != CacheItem.CacheState.DOWNLOADING &&
               state != CacheItem.CacheState.DOWNLOADED &&
               state != CacheItem.CacheState.PLAYING) {
               download = true;
            }
        }
        return download;
    }

    /**
     * An index without an item leaves every view and trackIndex unchanged.
     */
    private void loadTrack(int index) {
        String title = null;

        if (playlist != null) {
            // Get the audio item represented by the index
            AudioItem item = playlist.getItem(index);
            if (item != null) {

                // trackIndex is set before anything else here, since getCurrentFileUri and the
                // service comparisons below depend on it.
                this.trackIndex = index;
                String artist = null;

                title = item.title;
                String description = item.description;
                String dateLabel = null;
                // A date that DateParser understands becomes an abbreviated relative label with at
                // least minute resolution; an unparseable date is shown as its raw string.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        dateLabel = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateLabel = item.date;
                    }
                }

                // Track title
                TextView trackText = (TextView) findViewById(R.id.title_text);
                if (trackText != null) {
                    trackText.setText(title);
                }
                // Track position text
                TextView positionText = (TextView) findViewById(R.id.track_text);
                if( trackIndex != -1 && playlist != null ) {
                    // Example: trackIndex 0 in a playlist of 12 passes 1 and 12 to the x_of_y
                    // string.
                    String positionStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (positionText != null) {
                        positionText.setText(positionStr);
                        positionText.setVisibility(View.VISIBLE);
                    }
                } else if (positionText != null) {
                    positionText.setVisibility(View.GONE);
                }
                // Date text
                TextView dateText = (TextView) findViewById(R.id.date_text);
                // The date line is hidden whenever no label could be produced, including an empty
                // date in the item.
                if( dateLabel != null && dateLabel.length() > 0 ) {
                    if (dateText != null) {
                        dateText.setText(dateLabel);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }
                // Description text
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description placeholder instead of an empty
                    // area.
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

               // Handle artist heading
               TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
               View artistLine = findViewById(R.id.artist_line);
               TextView artistNames = (TextView) findViewById(R.id.artist_text);
               // The artist block (heading, divider and names) is shown only for a non-empty
               // artist and hidden as a whole otherwise.
               if (artist != null && artist.length() > 0) {
                   if (artistHeading != null) {
                       artistHeading.setVisibility(View.VISIBLE);
                   }
                   if (artistLine != null) {
                       artistLine.setVisibility(View.VISIBLE);
                   }
                   if (artistNames != null) {
                       artistNames.setText(artist);
                       artistNames.setVisibility(View.VISIBLE);
                   }
               } else {
                   if (artistHeading != null) {
                       artistHeading.setVisibility(View.GONE);
                   }
                   if (artistLine != null) {
                       artistLine.setVisibility(View.GONE);
                   }
                   if (artistNames != null) {
                       artistNames.setVisibility(View.GONE);
                   }
               }

                // Cache status and remembered position are applied first; if the service plays
                // this track, syncPlaybackUi below replaces the position with the live one.
                if (audioCacheService != null) {
                    // Update status of current track as it might already be cached
                    refreshCacheStatus(item.uri);
                    // Update progress to previous caching position
                    restoreCachedProgress(item.uri);
                }

                // Set the total time for the current track
                if (item.duration > 0) {
                    // Example: duration 90 sets the seek bar max to 90000, the unit of positions
                    // the service reports and the cache stores. A zero duration leaves the old max
                    // and total time in place.
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Update menu items
                updateGotoCurrentItem();
                updateDownloadMenuItems();

                // Applies the same state-to-status mapping as the STATE_CHANGED broadcast, so a
                // newly shown track reflects the service state without waiting for the next
                // broadcast.
                if (audioService != null) {
                    // Update play/pause buttons based on play status
                    updatePlayPauseButtons(audioService.isPlaying());
                    AudioService.PlayerState state = audioService.getPlayerState();
                    if (state == AudioService.PlayerState.Playing) {
                        // syncPlaybackUi also restarts the once-per-second seek updater while
                        // playing.
                        syncPlaybackUi();
                        stopStatusBlink();
                        // Resolve the status from the cache, falling back to playing
                        setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlayerState.Paused) {
                        startStatusBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlayerState.Stopped) {
                        // Stopped resets the bar to zero; the status falls back to STOPPED, which
                        // setStatusText shows as empty text.
                        resetProgress();
                        stopStatusBlink();
                        setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlayerState.Preparing) {
                        stopStatusBlink();
                        // The buffering message is shown only for downloadable files not yet
                        // downloaded, since a downloaded file plays from the cache; without a
                        // cache service the file counts as not downloaded.
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            // Show the buffering message only for files that aren't downloaded
                            if (trackItem != null && trackItem.isDownloadable() &&
                                (audioCacheService == null || !audioCacheService.isDownloaded(trackItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                StringBuilder s = new StringBuilder();
                s.append("Podcast (").append(AppResources.getSourceName(this, podcastId)).append(")");
            }
        }
    }

    // Gets a value indicating whether the audio service is playing this activity's playlist.
    private boolean isPlaylistActive() {
        // True when the service holds this playlist, whichever track of it is playing.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Gets a value indicating whether this current file download is pending
    private boolean isDownloadPending(String filePath) {
        // Used for the cancel entries: QUEUED and DOWNLOADING count as pending, everything else
        // does not.
        boolean downloadPending = false;
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(filePath);
            if( (state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING) ) {
                downloadPending = true;
            }
        }
        return downloadPending;
    }

    // Class for receiving status broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles state, position, track-change and error broadcasts from the audio service
            // while this activity is started.
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATE");
                int audioplayerType = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app667242.extra.CURRENT_ITEM");
                // The state is applied only when it comes from the podcast player, the playlist's
                // current index is the shown track and the broadcast's item is that same item; any
                // other state broadcast resets this screen to idle with zero progress, the play
                // button and no blinking.
                if (audioplayerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameItem(playlist.getCurrentItem())) {
                    // Enum.valueOf throws when the STATE extra is missing or not a PlayerState
                    // name, so senders must always include a valid name.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                    updatePlayPauseButtons(state == AudioService.PlayerState.Playing);
                    if (state == AudioService.PlayerState.Playing) {
                        syncPlaybackUi();
                        stopStatusBlink();
                        // Resolve the status from the cache, falling back to playing
                        setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlayerState.Paused) {
                        startStatusBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopStatusBlink();
                        setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlayerState.Preparing) {
                        stopStatusBlink();
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            // Show the buffering message only for files that aren't downloaded
                            if (trackItem != null && trackItem.isDownloadable() &&
                                    (audioCacheService == null || !audioCacheService.isDownloaded(trackItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // The go-to-current item is refreshed only when playback starts.
                    if (AudioService.PlayerState.valueOf(stateString) == AudioService.PlayerState.Playing) {
                       updateGotoCurrentItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopStatusBlink();
                }
            } else if ("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED".equals(action)) {
               // Position updates are matched by file URI rather than index, and each one is also
               // stored as the file's cache size so the position survives leaving and returning.
               String filePath = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILE");
               if (isCurrentFile(filePath)) {
                  int currentPosition = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.SEEK_POSITION", 0);
                  if (getSeekBar() != null) {
                     // Set the seek bar progress to the new position
                     seekBar.setProgress(currentPosition);
                     setCurrentTime( TimeFormatter.formatTime( currentPosition ) );
                  }
                  // Update the cache progress
                  if (audioCacheService != null) {
                     audioCacheService.setSize(filePath, currentPosition);
                  }
               }
            } else if ("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text isn't shown on this screen
            } else if( "com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED".equals( action ) ) {
                // When the podcast player advances within this playlist, the screen follows by
                // loading the new index; an unchanged index is ignored.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", -1);
                if( newTrackIndex != trackIndex && isPlaylistActive() && audioService.getPlayerType() == 2 ) {
                    loadTrack( newTrackIndex );
                }
            } else if( "com.mivorio.dev245803.app667242.broadcast.ERROR".equals( action ) ) {
                // The error status is shown only while the audio service is bound.
                if( audioService != null ) {
                    setStatusText(CacheItem.CacheState.ERROR );
                }
            }
        }
    }

    // Class for receiving status broadcasts from the cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles cache load, download, delete, cancel, error and status broadcasts; except
            // for LOADED, each is applied only when its URI matches the shown track's file.
            String playlistFile, fromUri;
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED".equals(action)) {
                // Update menu item status when audio cache loads
                playlistFile = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILENAME");
                // Only the load of this source's cache file, the one queued when the cache service
                // connected, refreshes the menu.
                if (playlistFile != null && playlistFile.equals("Podcast25651" + "_cache.dat")) {
                    // Update status of download buttons after cache load
                    updateDownloadMenuItems();
                }
            } else if( "com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADING".equals( action ) ) {
                fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                // An empty URI is rejected first because getCurrentFileUri returns an empty string
                // when no track is loaded.
                if( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() ) ) {
                    updateDownloadMenuItems();
                }
            } else if( "com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED".equals( action ) ||
                "com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
                // Set as cached status when download completes
                fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                // A finished download and a file already in the cache are handled alike: the
                // progress bar is hidden, menus are refreshed, and AUTOPLAY decides between
                // starting playback and showing DOWNLOADED.
                if( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()) ) {
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                    // Set the status and play if we're supposed to continue playback after download completed
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // Start the service
                        Intent svcIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY",
                                null, getApplicationContext(), AudioService.class);
                        setStatusText(CacheItem.CacheState.PLAYING );
                        if (audioCacheService != null && playlist != null) {
                            // -1 marks that no live position was read; with the service playing or
                            // paused on this track, setStatusAndValue stores its position with the
                            // status, otherwise only the status changes.
                            int seekPosition = -1;
                            if (audioService != null) {
                                seekPosition = audioService.getPosition();
                            }
                            // Store the playback position with the status when the audio service is bound
                            if (seekPosition != -1 && isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                                audioCacheService.setStatusAndValue(fromUri, seekPosition, CacheItem.CacheState.PLAYING);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                            }
                        }
                        // This PLAY intent carries no SEEK_TO, unlike the ones built in
                        // playEpisode.
                        svcIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
                        svcIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                        // Start the playback from cache
                        startAndBindAudio(svcIntent);
                    } else {
                        // Same position handling as the autoplay branch, but the file is only
                        // marked DOWNLOADED and nothing is started.
                        setStatusText(CacheItem.CacheState.DOWNLOADED);
                        if (audioCacheService != null && playlist != null) {
                            int seekPosition = -1;
                            if (audioService != null) {
                                seekPosition = audioService.getPosition();
                            }
                            // Store the playback position with the status when the audio service is bound
                            if (seekPosition != -1 && isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                                audioCacheService.setStatusAndValue(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if( "com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED".equals( action ) ) {
                // Set status to deleted when file deleted from the cache
                fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                // The deleted notice stays for 4.5 seconds, after which the posted runnable
                // replaces it with the current status and refreshes the menus.
                if( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()) ) {
                    // Remove the status message after showing a deleted message
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() { @Override public void run() {
                            // revert to the playback or cache status
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                } else {
                                    if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                }
                            } else {
                                if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                }
                            }
                            // Update the menu state
                            updateDownloadMenuItems();
                        }}, 4500L); // 4.5-second delay
                    }
                    // The toast is shown at once, independent of the delayed status revert.
                    Toast.makeText(Podcast25651_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if( "com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED".equals( action ) ) {
                fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                // A cancelled download shows CANCELLED and lets the menus offer downloading again.
                if( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() ) ) {
                    setStatusText(CacheItem.CacheState.CANCELLED );
                    // Update status of download buttons after cache update
                    updateDownloadMenuItems();
                }
            } else if( "com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR".equals( action ) ) {
                fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                // A non-empty error message from the broadcast is shown in the error_message
                // format; otherwise the plain ERROR label.
                if( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() ) ) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage ));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR );
                    }
                    // Update status of download buttons after cache update
                    updateDownloadMenuItems();
                }
            } else if( "com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
                // This action carries the URI in the FILE extra rather than FROM_URI, and valueOf
                // throws if the STATUS extra is not a CacheState name.
                fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILE");
                if( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() ) ) {
                    // Update download status when broadcast matches this activity
                    String status = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATUS");
                    if (status != null) {
                        CacheItem.CacheState newStatus = CacheItem.CacheState.valueOf(status);
                        setStatusText(newStatus);
                        // Update status of download buttons after cache update
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    // Gets a value indicating whether the specified file is the current track's file.
    private boolean isCurrentFile(String fileUri) {
        // Null and empty URIs never match, which matters because getCurrentFileUri returns an
        // empty string when no item is loaded.
        return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()));
    }

    // Gets a value indicating whether we're currently playing the specified track in the audio service.
    private boolean isCurrentTrackActive() {
        // Stricter than isPlaylistActive: the service must also be on the very track this screen
        // shows.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }

    // Pauses playback for the track in this activity (if the audio service is
    // playing it).
    private void pausePlayback() {
        // Only the service's current track can be paused from here; the cache entry is marked
        // PAUSED before the PAUSE intent is sent.
        if (audioService != null && playlist != null &&
            (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) ) {

            if (audioCacheService != null) {
                String filePath = getCurrentFileUri();
                audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
            }

            Intent svcIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(svcIntent);
        }
    }

    // Sets the status message to a specified value
    private void setStatusMessage(String statusMessage) {
        // Shows free text, unlike setStatusText which maps a cache state to its label.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    // Gets the current seek position for the file
    private int getSeekPosition() {
        // Returns 0 when the layout has no seek bar, which playEpisode then sends as the start
        // position.
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    // Refreshes the display of the cached status for the specified file.
    private void refreshCacheStatus(String filePath) {
        // Does nothing without the cache service, leaving any existing status text.
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(filePath);
            setStatusText(status);
        }
    }

    // Gets the file URI for the current track
    private String getCurrentFileUri() {
        // Returns an empty string rather than null when there is no playlist or no item at
        // trackIndex.
        AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
        return (item != null ? item.uri : "");
    }

    // Restores the seek bar to the previous position based on the caching status
    // for the specified file.
    private void restoreCachedProgress(String filePath) {
        // The cache size is used as a saved position: setSize is called with seek positions
        // throughout, and here a positive value is put back on the bar. Zero or less leaves the
        // bar untouched.
        if (audioCacheService != null) {
            int progress = audioCacheService.getSize( filePath );
            if( progress > 0 ) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    // Updates the menu state for the "Go to current track" item
    private void updateGotoCurrentItem() {
        // Visible only when this playlist is active in the service and its current index differs
        // from the shown track; example: service on index 3 while index 5 is shown. The menu is
        // rebuilt only when visibility actually changes.
        if (gotoCurrentItem != null) {
            boolean wasVisible = gotoCurrentItem.isVisible();
            boolean visible = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    (playlist != null && playlist.getCurrentIndex() != trackIndex);
            if (wasVisible != visible) {
                gotoCurrentItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    // Sets the total track time
    private void setTotalTime(String time) {
        // Returns silently when the layout has no total-time view.
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    // Updates the state of the download menu items based on current track, cache service,
    // and caching status of the current track.
    private void updateDownloadMenuItems() {
        // Changes visibility only where it differs and rebuilds the menu once at the end;
        // onPrepareOptionsMenu then recomputes the same items and also applies isDownloadEnabled.
        boolean menuInvalidated = false;
        if (audioCacheService != null && playlist != null) {
            String filePath = getCurrentFileUri();
            final AudioItem item = playlist.getItem(trackIndex);
            // downloadable requires the file not to be downloaded yet.
            boolean downloadable = (item != null && item.isDownloadable() &&
                    !audioCacheService.isDownloaded(filePath));
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                // Example: NONE shows download; QUEUED hides it because canDownload rejects queued
                // files.
                boolean shouldBeVisible = downloadable && canDownload(filePath);
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    menuInvalidated = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Here cancel is shown only for DOWNLOADING, while onPrepareOptionsMenu also
                // counts QUEUED through isDownloadPending.
                boolean shouldBeVisible = downloadable &&
                        (audioCacheService != null &&
                                audioCacheService.getStatus(filePath) == CacheItem.CacheState.DOWNLOADING);
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    menuInvalidated = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                // Delete appears only for a downloadable item whose file is downloaded.
                boolean shouldBeVisible = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUri());
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    menuInvalidated = true;
                }
            }
        } else {
            // With no cache service or no playlist all three items are hidden, since none of their
            // states can be known.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuInvalidated = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuInvalidated = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuInvalidated = true;
            }
        }
        if (menuInvalidated) {
            supportInvalidateOptionsMenu();
        }
    }

    // Sets the current track time
    private void setCurrentTime(String time) {
        // Returns silently when the layout has no current-time view.
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    // Resets the progress position
    private void resetProgress() {
        // Looks up the seek bar if it was cleared; the time is reset even without a bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Synchronizes the seek bar, times and play/pause buttons with the audio service
    private void syncPlaybackUi() {
        // The seek bar is looked up fresh on every call and its listener reinstalled below.
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if (seekBar != null && audioService != null) {
            boolean isSameTrack = (playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
            // Live values are used only when the service has a prepared player on this exact
            // track; otherwise the remembered cache position is shown.
            if (audioService.isPrepared() && isSameTrack) {
                // The service's duration replaces the max loadTrack set from the item, so the bar
                // matches the actual media length.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition() ;
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // Update total time based on duration of active media item playing
                int duration = audioService.getDuration() ;
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the seek updater chain only while playing; a paused track keeps its
                    // static position.
                    seekBar.postDelayed(seekUpdater, 1000L);
                }
            } else {
                // Restore the cached progress of the file
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int seekPosition = audioCacheService.getSize(item.uri);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags act here, so setProgress calls from the updaters and receivers
                  // never feed back into seekTo.
                  if (fromUser) {
                     if (audioService != null) {
                         boolean isSameTrack = (playlist != null &&
                          playlist.isSamePlaylist(audioService.getPlaylist()) &&
                          audioService.currentTrackIndex == trackIndex);
                        if (isSameTrack) {
                            // Dragging while another track plays only moves the bar and stores the
                            // position for this file; playEpisode later sends it as SEEK_TO.
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setSize(getCurrentFileUri(), progress);
                        }
                     }
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            // Show the pause button only while this track is playing
            updatePlayPauseButtons(audioService.isPlaying() && isSameTrack);
        }
    }

    // Starts blinking the current time
    private void startStatusBlink() {
        // Blinking is driven by the runnable passed to BlinkTimer, which toggles the current-time
        // view.
        if (blinker != null) {
            blinker.start();
        }
    }

    // Stops blinking the current time and leaves it visible
    private void stopStatusBlink() {
        // The visibility reset is needed because stopping mid-blink could leave the time hidden;
        // nothing is stopped until timeCurrent has been looked up.
        if (blinker != null && timeCurrent != null) {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /*****************************************************************************
     * MivorioActivity abstract override methods
     *****************************************************************************/

    @Override
    protected boolean isDetailActivity() {
        // Reports this screen as a detail activity to the base class.
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(Podcast25651_Episode.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView() {
        // The base class calls this hook to set the layout, so the view lookups below find the
        // episode views.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    /*****************************************************************************
     * MivorioActivity lifecycle methods
     *****************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base class has set the layout by now, so the lookups below can find the buttons.
        setToolbarTitle(R.string.Podcast25651_activity_title);

        // Get a reference to the main Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Add listener to play the current track
            playButton.setOnClickListener(playClickListener);
            // A long press on the play button opens the menu built in onCreateContextMenu; the
            // pause button and the container do the same.
            registerForContextMenu(playButton);
        }

        // Add the pause button (shared)
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // Get a reference to the play/pause buttons container
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // Add a context menu to the buttons
            registerForContextMenu(buttonsView);
        }

        if (podcastId == -1) {
            // Resolved only once per instance, since the field keeps its value afterwards.
            podcastId = AppResources.getSourceId(this, "com.mivorio.dev245803.app667242.Podcast25651");
        }
        // Restore instance state if available
        if (savedInstanceState != null) {
            // Restores the index saved in onSaveInstanceState; the track is loaded here only if a
            // playlist is already present, otherwise onStart loads it after fetching the playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
               loadTrack(trackIndex);
            }
        }
        // Falls back to the intent's TRACK_INDEX only when no saved index was restored.
        if (playlist != null && trackIndex == -1) {
            // Get parameters from intent, if exists
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                // Get the temporary playlist used to view a specific track
                playlist = Podcast25651_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        // Handle the ad layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into the contentAdLayout container, which may be absent from the layout.
        AdLoader.loadBanner(this, adLayout);

        // Set the media controls volume to the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The theme tint is applied at once; onToolbarSwatchReady can later replace it with a
        // palette tint.
        applyToolbarColor(-1);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // A reused activity takes the manager's current playlist, keeping the old one if the
        // manager has none, and loads the new index; -1 keeps the shown track.
        if (intent != null) {
            // Update values from the new intent
            setIntent(intent);
            Playlist newPlaylist = Podcast25651_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores trackIndex under "Track", which onCreate reads back after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        // Save the current track index in the instance state bundle
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The playlist is fetched on each start while none is set, since the manager holds the
        // playlist for the tapped track.
        if (playlist == null) {
            // Get the playlist from the playlist manager
            playlist = Podcast25651_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast25651_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A trackIndex from saved state takes precedence over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                // Load the previously shown track
                loadTrack(trackIndex);
            } else {
                // Get index from intent
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }
        // Get the default playback mode from preferences
        playbackMode = PodcastPreferences.getDefaultPlayMode( this );

        // Bind to the audio service in order to retrieve a binder to it.
        if (!audioBound && !audioBindRequested) {
            // Binds with the START action and the podcast player type; the result arrives in
            // audioConnection.
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.START",
                    null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2 );
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested ) {
            // The cache service is bound separately; its connection queues this source's cache
            // file.
            cacheBindRequested = true;
            // Bind to the audio cache service in order to retrieve a binder to it.
            Intent intent = new Intent( "com.mivorio.dev245803.app667242.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start and released in onStop, so
        // broadcasts reach this screen only while it is started.
        if (audioReceiver == null) {
            IntentFilter actionFilter = new IntentFilter();
            actionFilter.addAction("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED");
            actionFilter.addAction("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED");
            actionFilter.addAction("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED");
            actionFilter.addAction("com.mivorio.dev245803.app667242.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register receiver for audio service status broadcasts
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver( audioReceiver, actionFilter);
            }
        }
        if (fileDownloadReceiver == null) {
            IntentFilter actionFilter = new IntentFilter();
            actionFilter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.DOWNLOADED");
            actionFilter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.PROGRESS");
            actionFilter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.CANCELLED");
            actionFilter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register receiver for file download status broadcasts
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                registerReceiver( fileDownloadReceiver, actionFilter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter actionFilter = new IntentFilter();
            actionFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED");
            actionFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE");
            actionFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE");
            actionFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED");
            actionFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED");
            actionFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register receiver for audio file cache status broadcasts
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver( audioCacheReceiver, actionFilter);
            }
        }

        // While the binding is still pending audioService is null and this call only looks up the
        // seek bar; onServiceConnected repeats it once the service arrives.
        syncPlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // With the cache service bound the cache file is saved directly; otherwise a SAVE_CACHE
        // intent with the same file name asks the service to save it.
        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast25651" + "_cache.dat");
        } else  {
            Intent intent = new Intent( "com.mivorio.dev245803.app667242.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra( "com.mivorio.dev245803.app667242.extra.FILENAME", "Podcast25651" + "_cache.dat" );
            startService( intent );
        }

        // Unbind from audio service to ensure it can clean up correctly
        if (audioBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Unregister receiver for audio service status broadcasts
        if (audioReceiver != null) {
            unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }
        // Unregister receiver for file download status broadcasts
        if (fileDownloadReceiver != null) {
            unregisterReceiver( fileDownloadReceiver );
            fileDownloadReceiver = null;
        }
        // Unregister receiver for file cache status broadcasts
        if (audioCacheReceiver != null) {
            unregisterReceiver( audioCacheReceiver );
            audioCacheReceiver = null;
        }
        // Clear references so that they are discovered on activity restart
        statusText = null;
        // Nulling seekBar also ends a running seekUpdater chain at its next tick.
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // finish is called before the base class handles the back press.
        finish();
        super.onBackPressed();
    }

    /*****************************************************************************
     * Menu and context menu methods
     *****************************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu xxx) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        // The menu item handles are kept so later state changes can update visibility without
        // waiting for a menu rebuild.
        inflater.inflate(R.menu.podcast_episode_options_menu, xxx);

        // Get handles to the download option menus
        gotoCurrentItem = xxx.findItem(R.id.goto_current_track);
        downloadItem = xxx.findItem(R.id.download);
        cancelDownloadItem = xxx.findItem(R.id.cancel_download);
        deleteItem = xxx.findItem(R.id.delete);

        // The share item is either pinned with an icon or removed, depending on showShareAction.
        if (showShareAction) {
            // Always show the share action with its icon
            MenuItem shareDetail = xxx.findItem(R.id.share);
            if (shareDetail != null) {
                shareDetail.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareDetail != null) {
                    shareDetail.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareDetail.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share item when sharing is disabled
            xxx.removeItem(R.id.share);
        }

        // The base class receives the inflater and the detail flag to add its own items.
        return super.onCreateOptionsMenu(inflater, xxx, true); /*true = detail activity*/
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Example: service playing index 2 of this playlist while index 4 is shown makes
        // go-to-current visible; index -1 or the same index hides it.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isActive && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        // Download items are shown only with the flag on, the cache bound and a playlist loaded;
        // otherwise all three are hidden.
        if( isDownloadEnabled && audioCacheService != null && playlist != null ) {
            String filePath = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null && item.isDownloadable() &&
                    !audioCacheService.isDownloaded(filePath));
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(filePath));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isDownloadPending(filePath));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        // Any id not handled here goes to the base class.
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.share:
            {
                // Example: title "Ep", artist "A", album "B" and a parseable date give "Ep (A, B,
                // <date>) <uri>"; with only an album it gives "Ep (B) <uri>". An unparseable date
                // adds nothing.
                String textToShare = "";
                String activityTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        String title = item1.title;
                        String artist = item1.artist;
                        String album = item1.album;
                        String dateString = item1.date;
                        // Determine whether the artist, album and/or date are available
                        boolean artistAvailable = (artist != null && artist.length() > 0);
                        boolean albumAvailable = (album != null && album.length() > 0);
                        boolean dateAvailable = (dateString != null && dateString.length() > 0);
                        // Append track info if exists
                        if (artistAvailable || albumAvailable || dateAvailable) {
                            title += " (";
                            if (artistAvailable) {
                                title += artist;
                                if (albumAvailable) {
                                    title += ", " + album;
                                }
                                if (dateAvailable) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (albumAvailable) {
                                title += album;
                                if (dateAvailable) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (dateAvailable) {
                                Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        textToShare = title + item1.uri;
                    }
                } else {
                    // Without a playlist only the activity title is shared.
                    textToShare = activityTitle;
                }

                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType("text/plain");
                // The text is wrapped in the listening_to string and sent to any app that accepts
                // plain text.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, textToShare));
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
            {
                // Stop playback if the audio service is playing this playlist
                if (isPlaylistActive()) {
                    // STOP is sent only when the service holds this playlist, whichever track of
                    // it is playing.
                    Intent svcIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(svcIntent);
                }
                break;
            }
            case R.id.download:
                // Download the current file
                if( audioCacheService != null ) {
                    // Downloads without auto-play; when the cache service is not bound, a DOWNLOAD
                    // intent carries the same request.
                    audioCacheService.download( getCurrentFileUri(), false, false );
                } else {
                    Intent intent2 = new Intent( "com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
                    intent2.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFileUri());
                    intent2.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
                    startService( intent2 );
                }
                break;
            case R.id.cancel_download:
                if( audioCacheService != null ) {
                    // Cancelling needs the bound cache service; otherwise the selection does
                    // nothing.
                    audioCacheService.cancelDownload( getCurrentFileUri() );
                }
                break;
            case R.id.goto_current_track:
            {
                if( playlist != null ) {
                    // Jumps the screen to the playlist's current index, or shows a toast when
                    // there is none.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.rewind:
            {
                // Rewind this track
                if (isPlaylistActive()) {
                    // Seeks the service to 0 and clears the stored position of the playlist's
                    // current item, which is the service's track; the bar resets only when the
                    // shown track is the active one.
                    audioService.seekTo(0);
                    // Clear the cache size for the current file
                    if( audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setSize(audioItem.uri, 0);
                        }
                    }
                    if( getSeekBar() != null && isCurrentTrackActive() ) {
                        // Reset seek bar progress
                        seekBar.setProgress( 0 );
                        setCurrentTime("0:00");
                    }
                }
                break;
            }
            case R.id.delete:
                // Delete the current file from the cache
                if( audioCacheService != null ) {
                    // Deletes directly when bound, otherwise through a DELETE intent; the DELETED
                    // broadcast then updates the status.
                    audioCacheService.deleteCachedFile( getCurrentFileUri() );
                } else {
                    Intent intent2 = new Intent( "com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class );
                    intent2.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFileUri());
                    startService( intent2 );
                }
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    // Builds the playback context menu for the play/pause buttons
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Ids 11 to 19 belong to this menu and are handled in onContextItemSelected.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Add menus for download and cancel download when relevant
            if (audioCacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // Downloadable files not yet downloaded get download, cancel, stream, pause and
                // stop entries, each depending on cache and playback state.
                if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFileUri())) {
                    if (isDownloadEnabled && canDownload(getCurrentFileUri())) {
                        addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isDownloadPending(getCurrentFileUri())) {
                        addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String filePath = getCurrentFileUri();
                    CacheItem.CacheState state;
                    // Streaming is offered unless the cache reports the file as streaming,
                    // downloading, downloaded, playing or paused; the assignment inside the
                    // condition lets one getStatus call serve every check.
                    boolean canStream = (audioCacheService != null &&
                            (state = audioCacheService.getStatus(filePath)) != CacheItem.CacheState.STREAMING &&
                            state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED &&
                            state != CacheItem.CacheState.PLAYING &&
                            state != CacheItem.CacheState.PAUSED);
                    if (canStream) {
                        addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Downloaded or non-downloadable files get play unless this track is already
                    // playing, plus pause and stop while it is active.
                    if (audioService != null) {
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }
                // Rewind is offered only when the bar is past zero.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete is offered for a downloaded file.
                if( audioCacheService.isDownloaded( getCurrentFileUri() ) ) {
                    addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        switch (item.getItemId()) {
            // Download and play: the same call playEpisode makes; the fallback intent sets
            // AUTOPLAY so the DOWNLOADED broadcast starts playback.
            case 11:
                // Download and play the current file
                if (audioCacheService != null ) {
                    audioCacheService.download(getCurrentFileUri(), false, true);
                } else {
                    Intent intent2 = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent2.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFileUri());
                    intent2.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", true);
                    startService(intent2);
                }
                break;
            case 12:
                // Download the current file
                if (audioCacheService != null ) {
                    audioCacheService.download(getCurrentFileUri(), false, false);
                } else {
                    Intent intent2 = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent2.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFileUri());
                    intent2.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
                    startService(intent2);
                }
                break;
            case 13:
                // Cancel the download of the current file
                if( audioCacheService != null ) {
                    audioCacheService.cancelDownload( getCurrentFileUri() );
                }
                break;
            case 14:
                // Stream the media
                playEpisode(PlaybackMode.STREAM);
                break;
            case 15:
            {
                // Play the track based on the default play mode
                playEpisode(playbackMode);
                break;
            }
            case 16:
            {
                // Pause the current track
                if (isCurrentTrackActive()) {
                    // Pausing is limited to the active track, matching the condition that added
                    // the entry.
                    pausePlayback();
                }
                break;
            }
            case 17:
            {
                // Stop playback if the audio service is playing this playlist
                if (isPlaylistActive()) {
                    Intent svcIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(svcIntent);
                }
                break;
            }
            case 18:
            {
                // Rewind this track
                if (isPlaylistActive()) {
                    // Same rewind as the options menu item, including clearing the stored position
                    // of the playlist's current item.
                    audioService.seekTo(0);
                    // Clear the cache size for the current file
                    if( audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setSize(audioItem.uri, 0);
                        }
                    }
                    if( getSeekBar() != null && isCurrentTrackActive() ) {
                        // Reset seek bar progress
                        seekBar.setProgress( 0 );
                        setCurrentTime("0:00");
                    }
                }
                break;
            }
            case 19:
                // Delete this file
                if( audioCacheService != null ) {
                    // Same delete handling as the options menu item.
                    audioCacheService.deleteCachedFile( getCurrentFileUri() );
                } else {
                    Intent intent2 = new Intent( "com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class );
                    intent2.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFileUri());
                    startService( intent2 );
                }
                break;
            default:
                result = super.onContextItemSelected(item);
        }
        return result;
    }

    // Class for receiving download status broadcasts
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles progress, cancel and error broadcasts from the file downloader for the shown
            // track's file.
            String fromUri;
            String action = intent.getAction();
            if( "com.mivorio.dev245803.app667242.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
                // Set the status text to the download progress for only the matching file
                fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() ) ) {
                    long downloaded = intent.getLongExtra("com.mivorio.dev245803.app667242.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev245803.app667242.extra.TOTAL_BYTES", 0L);
                    // Example: with a known total the text reads downloaded of total and the bar
                    // uses scaleBytes values so large byte counts fit an int; when total is 0 only
                    // the downloaded amount is shown.
                    if (total > 0L) {
                        setStatusMessage(TimeFormatter.formatProgress(context, downloaded, total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.scaleBytes(downloaded);
                        int maxProgress = TimeFormatter.scaleBytes(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxProgress);
                            downloadProgress.setProgress(progress);
                            // The progress bar hides once progress reaches its max, so a finished
                            // download leaves no bar behind.
                            downloadProgress.setVisibility(progress < maxProgress ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Update status of download buttons after cache update
                    updateDownloadMenuItems();
                }
            } else if( "com.mivorio.dev245803.app667242.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
                fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                // A cancel shows CANCELLED and hides the progress bar, since no more progress
                // broadcasts follow.
                if( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() ) ) {
                    setStatusText(CacheItem.CacheState.CANCELLED );
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    // Update status of download buttons after cache update
                    updateDownloadMenuItems();
                }
            } else if( "com.mivorio.dev245803.app667242.FileDownloader.broadcast.ERROR".equals( action ) ) {
                fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                // A non-empty error message is shown in the error_message format, otherwise the
                // ERROR label; the progress bar is hidden either way.
                if( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() ) ) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage ));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR );
                    }
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    // Update status of download buttons after cache update
                    updateDownloadMenuItems();
                }
            }
        }
    }
}
