/*
 * Shows one podcast episode from a shared playlist and drives its playback, streaming and download
 * through two bound services, AudioService and AudioCacheService. onStart takes the playlist from
 * Podcast25649_PlaylistManager, picks the track from the saved index or the TRACK_INDEX extra,
 * binds both services, registers three broadcast receivers and syncs the seek bar; onStop saves
 * the cache file and undoes all of it. The two ServiceConnection callbacks reconcile this screen's
 * playlist with the one the audio service holds, and loadTrack fills the views for trackIndex and
 * mirrors the player state. Play and pause clicks, the context menu and the options menu route
 * through playTrack, pauseTrack or direct cache calls. The receivers keep the status text, seek
 * bar, progress bar and menu items in step with service events, and many of them act only when the
 * event's URI equals getCurrentFilePath().
 */
package com.mivorio.dev245803.app667242;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

import com.mivorio.dev245803.app667242.AudioService.PlayerState;
import com.mivorio.dev245803.app667242.CacheItem.CacheState;

import java.util.Date;

public class Podcast25649_Episode extends MivorioActivity {
    /**
     * Gates the download-and-play and download context entries, and in onPrepareOptionsMenu the
     * whole download, cancel and delete group; while it is false that method hides all three
     * options items.
     */
    private static boolean allowDownload = false;

    /**
     * Shared by every instance of this screen; isParentReachable asks it about this activity with
     * the key "material".
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Stays -1 until onCreate resolves it from the app resources; loadTrack uses it to look up the
     * source name.
     */
    int          sourceId     = -1;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. Only loadTrack
     * changes it, and only when the playlist has an item at the new index; onSaveInstanceState
     * stores it under "Track".
     */
    private int  trackIndex   = -1;
    /**
     * After the audio service connects this can become the very object the service holds (see
     * onServiceConnected), so index changes made by the service show up here too.
     */
    private Playlist     playlist;
    private SeekBar      seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; startBlinking does nothing until this has been
     * found.
     */
    private TextView currentTimeText;
    private TextView timeTotalText;
    /**
     * Cleared in onStop so that the next call finds the view again from the current layout.
     */
    private TextView     statusText;

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    private boolean       showShare          = false;
    /**
     * Overwritten in onStart from PodcastPreferences, so a changed preference takes effect the
     * next time the screen starts; PlayClickListener and context entry 15 use it.
     */
    private PlaybackMode  playbackMode       = PlaybackMode.STREAM;
    /**
     * Runs the delayed status restore that follows a DELETED broadcast.
     */
    private final Handler uiHandler          = new Handler();
    /**
     * Color.WHITE is 0xFFFFFFFF and the XOR clears bit 29 of the alpha byte, giving 0xDFFFFFFF:
     * white with alpha 0xDF. applyTintColor replaces it with the theme or swatch colour.
     */
    private int           tintColor          = Color.WHITE ^ 0x20000000;
    /**
     * Toolbar swatch colour last received in onToolbarSwatchReady; -1 swatches never reach this
     * field.
     */
    private int           swatchColor;
    private ImageButton   playButton;
    private ImageButton   pauseButton;
    /**
     * The options menu items below are only found in onCreateOptionsMenu, so every method that
     * touches them checks for null first.
     */
    private MenuItem      goToTrackItem;
    private ProgressBar   downloadProgress;

    private MenuItem      downloadItem;
    private MenuItem      cancelDownloadItem;
    private MenuItem      deleteItem;

    private View     buttonsView;
    /**
     * Created once and reused; updatePlayPauseButtons swaps which of the two the buttons container
     * uses, while the play and pause buttons keep their own listener set in onCreate.
     */
    private PlayClickListener    playClickListener  = new PlayClickListener();
    private PauseClickListener   pauseClickListener = new PauseClickListener();
    /**
     * True only after onServiceConnected received a non-null service; reset in onStop after
     * unbinding.
     */
    private boolean              serviceBound;
    /**
     * Set before bindService is called so onStart does not bind a second time while the first bind
     * is still pending.
     */
    private boolean              serviceBindRequested;
    private AudioService       audioService;
    /**
     * Set as soon as the cache connection callback runs, even if the service reference came back
     * empty.
     */
    private boolean         cacheBound;
    private boolean         cacheBindRequested;
    private AudioCacheService audioCache;
    /**
     * Binding callbacks for the audio service; they set audioService, which most playback methods
     * test before doing anything.
     */
    private ServiceConnection audioConnection    = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The rest of the callback runs only when the binder's reference yields a service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService != null) {
                serviceBound = true;
                // Synced first, against whatever playlist this screen already holds, so the seek
                // bar reflects the service before the playlists are reconciled below.
                syncWithService();

                // Three outcomes when this screen has a playlist: an empty service takes ours; an
                // equal playlist replaces ours with the service's instance; a different one is
                // replaced only if the service is not preparing, playing or paused. Otherwise the
                // service keeps playing the other playlist untouched.
                if (playlist != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playerState != PlayerState.Preparing && servicePlaylist.playerState != PlayerState.Playing && servicePlaylist.playerState != PlayerState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the options menu because the go-to-track item's visibility depends
                    // on the now-connected service.
                    supportInvalidateOptionsMenu();
                    // When the service is paused on exactly the shown track, the time text stops
                    // blinking.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlayerState.Paused) {
                        AudioItem curItem = playlist.getCurrentItem();
                        if (curItem != null && curItem.isSameItem(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                } else {
                    // No playlist on this screen yet: the service's playlist is adopted only if it
                    // is non-empty, the player type is 2 and its activityClassName equals or is
                    // contained in this class's name; the service's current track is then shown.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0) {
                        int playerType = audioService.getPlayerType();
                        if (playerType == 2) {
                            final String className1 = Podcast25649_Episode.this.getClass().getName();
                            if (className1.equals(servicePlaylist.activityClassName) || className1.contains(servicePlaylist.activityClassName)) {
                                playlist = servicePlaylist;
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Binding callbacks for the cache service, which holds per-URI status and the stored seek
     * position used throughout this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            if (audioCache != null) {
                // Uses the same file name that onStop saves to and that the LOADED broadcast is
                // matched against.
                audioCache.queueFile("Podcast25649_cache.dat");
                if (playlist != null) {
                    AudioItem curItem = playlist.getItem(trackIndex);
                    if (curItem != null) {
                        // Status always comes from the cache, but the stored position is applied
                        // only when the service is not on this exact track, so a live position
                        // from the service is not overwritten with the saved one.
                        updateStatusFromCache(curItem.uri);
                        if (audioService != null) {
                            boolean newTrack = !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex;
                            if (newTrack) {
                                updateProgressFromCache(curItem.uri);
                            }
                        } else {
                            updateProgressFromCache(curItem.uri);
                        }
                    }
                    // Menu items could not be decided before the cache was known, so they are
                    // refreshed now.
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCache = null;
        }
    };
    private boolean       blinkVisible;
    /**
     * Each run flips the time text between visible and invisible; blinkVisible is toggled after
     * use, so successive runs alternate. BlinkTimer decides when runs happen.
     */
    private BlinkTimer    blinker    = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it is playing. The seek bar moves only when the
     * service holds this playlist and is on trackIndex; rescheduling stops as soon as the service
     * is no longer playing, so pause ends the loop. A position of 0 or less shows "0:00".
     */
    private Runnable      positionUpdater = new Runnable() {
        @Override
        public final void run() {
            SeekBar bar = Podcast25649_Episode.this.seekBar;
            if (bar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isSong = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    isSong = isSong && audioService.currentTrackIndex == trackIndex;
                    if (isSong) {
                        int position = audioService.getPosition();

                        if (position > 0) {
                            bar.setProgress(position);
                            Podcast25649_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                        } else {
                            bar.setProgress(0);
                            Podcast25649_Episode.this.setCurrentTimeText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        bar.postDelayed(positionUpdater, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Returns null when the layout has no seek bar; callers then read the seekBar field directly
     * after this non-null check.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = ((SeekBar) findViewById(R.id.seekbar));
        }

        return seekBar;
    }

    /**
     * Asks the cache for the status of path and falls back to current when the cache is unbound or
     * reports NONE. Example: with the cache reporting DOWNLOADED and current PLAYING the result is
     * DOWNLOADED; with NONE it is PLAYING.
     */
    private CacheState resolveCacheState(String path, CacheState current) {
        CacheState cacheState;
        if (audioCache != null) {
            cacheState = audioCache.getStatus(path);
        } else {
            cacheState = CacheState.NONE;
        }

        if (cacheState == CacheState.NONE) {
            cacheState = current;
        }

        return cacheState;
    }

    /**
     * A colour of -1 means use the toolbar theme colour; if that attribute does not resolve, the
     * previous tintColor is kept. SRC_IN makes the play and pause icons take the colour only
     * within their own shape, and five text views get it as their text colour.
     */
    private void applyTintColor(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                tintColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, resId));
            }
        } else {
            tintColor = color;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * startService delivers the intent on every call, but binding happens only once; when already
     * bound onServiceConnected will not fire again, so the screen resyncs here instead.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncWithService();
        }
    }

    /**
     * Skips ids already present, so building the context menu twice does not duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleId);
        }
    }

    /**
     * STOPPED and READY clear the text; every other state shows its label.
     */
    private void updateStatusText(CacheState cacheState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (cacheState != CacheState.STOPPED && cacheState != CacheState.READY) {
                statusText.setText(cacheState.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Starts the shown track. Local files and live streams play directly. Other items need a bound
     * cache and must be downloadable: a cached file plays from disk, STREAM mode plays over the
     * network, and any other mode queues a download. Non-downloadable remote items do nothing. The
     * seek bar position is stored in the cache under the item's URI before playing so playback
     * resumes there.
     */
    private void playTrack(PlaybackMode playbackMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service gets this playlist, player type 2 and autoplay before the PLAY
                // intent arrives.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (!item.isLocal() && !item.isLiveStream()) {
                    if (!item.isLiveStream() && item.isDownloadable()) {
                        if (audioCache != null) {
                            boolean fileCached = audioCache.isDownloaded(item.uri);
                            if (fileCached) {
                                // Already cached: the PLAY intent carries the track index, player
                                // type 2 and the seek bar position as SEEK_TO.
                                Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                                int pos = getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", pos);
                                audioCache.setSize(item.uri, pos);
                                // The label depends on whether the service already plays this file
                                // from its cache.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                    updateStatusText(CacheState.STREAMING);
                                } else {
                                    updateStatusText(CacheState.PLAYING);
                                }

                                startAndBindAudio(intent);
                            } else {
                                // Not cached and set to stream: same PLAY intent, with the status
                                // label chosen the other way round from the cached case.
                                boolean streaming = playbackMode == PlaybackMode.STREAM;
                                if (streaming) {
                                    Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                                    int pos = getSeekPosition();
                                    intent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", pos);
                                    audioCache.setSize(item.uri, pos);
                                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                        updateStatusText(CacheState.PLAYING);
                                    } else {
                                        updateStatusText(CacheState.STREAMING);
                                    }

                                    startAndBindAudio(intent);
                                } else if (canStartDownload(item.uri)) {
                                    String uri = item.uri;
                                    if (uri != null && uri.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            audioCache.setSize(item.uri, getSeekPosition());
                                            // Uses the same flags as the download-and-play context
                                            // entry (11); a false return means the cache did not
                                            // accept the request.
                                            boolean handled = audioCache.download(uri, false, true);
                                            if (!handled) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }

                                }
                            }
                        } else {
                            // Without a bound cache a remote downloadable item cannot be checked,
                            // so nothing plays and a toast is shown.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and live streams skip all cache checks; the cache, if bound,
                    // only records the starting position.
                    Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                    int pos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", pos);
                    if (audioCache != null) {
                        audioCache.setSize(item.uri, pos);
                    }
                    updateStatusText(CacheState.PLAYING);
                    startAndBindAudio(intent);
                }
            }
        }
    }

    /**
     * pause true means audio is playing: the pause button shows, the play button is removed from
     * layout, and a click on the buttons container pauses. false does the opposite.
     */
    private void updatePlayPauseButtons(boolean pause) {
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
            buttonsView.setOnClickListener(pause ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(pause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(pause ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * False when the cache is unbound or reports QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; true
     * for any other state, NONE included.
     */
    private boolean canStartDownload(String file) {
        boolean result = false;

        if (audioCache != null) {
            CacheState cacheState = audioCache.getStatus(file);
            if (cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Shows the playlist item at index and makes it the current track. An index with no item is
     * ignored and trackIndex keeps its old value. After filling the text views it takes status and
     * position from the cache and then, if the service is bound, overrides them with the player
     * state.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String str = item.title;
                String desc = item.description;
                String dateText = "";
                // A parseable date is shown as an abbreviated span relative to now, with minute
                // resolution; an unparseable one is shown as the raw string.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date itemDate = new Date();
                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), itemDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.date;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(str);
                }

                textView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Positions are shown 1-based: index 0 in a five-item playlist gives the
                    // arguments 1 and 5.
                    String trackStr = this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackStr);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    if (desc != null) {
                        textView.setText(desc);
                    } else {
                        textView.setText(this.getString(R.string.no_description));
                    }
                }

                TextView text = (TextView) findViewById(R.id.artist_heading);
                View hdivider = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // With artist empty the else branch runs, hiding the artist heading, its divider
                // and the artist text.
                String artist = "";
                if (artist.length() > 0) {
                    if (text != null) {
                        text.setVisibility(View.VISIBLE);
                    }

                    if (hdivider != null) {
                        hdivider.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }

                    if (hdivider != null) {
                        hdivider.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Cache status and stored position come first; the service state below may replace
                // them.
                updateStatusFromCache(item.uri);
                updateProgressFromCache(item.uri);
                // The seek bar maximum is the item duration times 1000, so a duration of 90 gives
                // a maximum of 90000; with no positive duration the maximum and total text are
                // left as they were.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoItem();
                updateCacheMenuItems();
                // Mirrors the STATE_CHANGED handling in AudioServiceReceiver: Playing syncs and
                // blinks, Paused stops blinking, Stopped resets the bar, Preparing shows buffering
                // for downloadable items not yet cached.
                if (audioService != null) {
                    boolean playing = audioService.isPlaying();
                    updatePlayPauseButtons(playing);
                    PlayerState state = audioService.getPlayerState();
                    if (state == PlayerState.Playing) {
                        syncWithService();
                        startBlinking();
                        CacheState cacheState = resolveCacheState(getCurrentFilePath(), CacheState.PLAYING);
                        updateStatusText(cacheState);
                    } else if (state == PlayerState.Paused) {
                        stopBlinking();
                        updateStatusText(CacheState.PAUSED);
                    } else if (state == PlayerState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        CacheState cacheState = resolveCacheState(getCurrentFilePath(), CacheState.STOPPED);
                        updateStatusText(cacheState);
                    } else if (state == PlayerState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(trackIndex);
                            if (playlistItem != null && playlistItem.isDownloadable() && (audioCache == null || !audioCache.isDownloaded(playlistItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                String screenName = "Podcast (" + AppResources.getSourceName(this, sourceId) + ")";
            }
        }
    }

    /**
     * True whenever the service holds a playlist equal to this one, whether or not it is playing
     * and whatever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only for QUEUED or DOWNLOADING; false when the cache is unbound.
     */
    private boolean isQueuedOrDownloading(String path) {
        boolean result = false;
        if (audioCache != null) {
            CacheState cacheState = audioCache.getStatus(path);
            if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Narrows isPlaylistPlaying to the service being on trackIndex; it still says nothing about
     * whether audio is running.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null and empty strings never match, so "" from getCurrentFilePath cannot match either.
     */
    private boolean isCurrentFile(String file) {
        boolean result = file != null && file.length() > 0 && file.equals(getCurrentFilePath());
        return result;
    }

    /**
     * Acts only when the service is on the shown track. The cache is marked PAUSED before the
     * PAUSE intent goes out, so its status is already updated when the service's state broadcast
     * arrives.
     */
    private void pauseTrack() {
        if (audioService != null && playlist != null) {
            boolean isPlayingCurrentFile = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (isPlayingCurrentFile) {
                if (audioCache != null) {
                    audioCache.setStatus(getCurrentFilePath(), CacheState.PAUSED);
                }

                startService(new Intent("com.mivorio.dev245803.app667242.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }

    }

    /**
     * 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Does nothing while the cache is unbound.
     */
    private void updateStatusFromCache(String path) {
        if (audioCache != null) {
            CacheState cacheState = audioCache.getStatus(path);
            updateStatusText(cacheState);
        }
    }

    private String getCurrentFilePath() {
        // Returns "" when there is no playlist or no item at trackIndex; isCurrentFile never matches "".
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    /**
     * Applies the position stored under path; a stored value of 0 leaves the seek bar and time
     * text untouched.
     */
    private void updateProgressFromCache(String path) {
        if (audioCache != null) {
            int size = audioCache.getSize(path);
            if (size > 0 && getSeekBar() != null) {
                seekBar.setProgress(size);
                this.setCurrentTimeText(TimeFormatter.formatTime(size));
            }
        }
    }

    /**
     * Visible when the service holds this playlist and its current index differs from the shown
     * track. The menu is rebuilt only when visibility actually changes.
     */
    private void updateGotoItem() {
        if (goToTrackItem != null) {
            boolean visible = goToTrackItem.isVisible();
            boolean newVisible = audioService != null && trackIndex != -1 && this.isPlaylistPlaying() && (playlist == null || playlist.getCurrentIndex() != trackIndex);
            if (visible != newVisible) {
                goToTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String value) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(value);
        }
    }

    /**
     * Download shows when the item is downloadable, not downloaded and canStartDownload allows it;
     * cancel only while DOWNLOADING; delete only when downloaded. Without cache or playlist all
     * three are hidden. Invalidating leads to onPrepareOptionsMenu, which sets these items again
     * under its own rules.
     */
    private void updateCacheMenuItems() {

        if (audioCache != null && playlist != null) {
            boolean invalidate = false;
            String path = getCurrentFilePath();
            AudioItem item = playlist.getItem(trackIndex);
            boolean enabled = item != null && item.isDownloadable() && !audioCache.isDownloaded(path);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = enabled && this.canStartDownload(path);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = enabled && audioCache != null && audioCache.getStatus(path) == CacheState.DOWNLOADING;
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = item != null && item.isDownloadable() && audioCache.isDownloaded(getCurrentFilePath());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidate = true;
                }
            }

            if (invalidate) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean invalidate = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }

            if (invalidate) {
                supportInvalidateOptionsMenu();
            }
        }

    }

    /**
     * Lazily finds the view, so text set before the layout has it is silently dropped.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(value);
        }
    }

    /**
     * Returns the bar to the start and shows "0:00"; the stored cache position is not changed.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = ((SeekBar) findViewById(R.id.seekbar));
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the seek bar from the service. The seek bar is looked up again on every call. When
     * the service is prepared on this exact track it supplies max, position, total time and a
     * polling loop; otherwise the bar shows the cache's stored position. A new seek listener is
     * installed each time, and the buttons show pause only when this track is playing.
     */
    private void syncWithService() {
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null && audioService != null) {
            // newTrack is true when the service holds another playlist or another index, or this
            // screen has no playlist.
            boolean newTrack = (playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) || audioService.currentTrackIndex != trackIndex;
            if (audioService.isPrepared() && !newTrack) {
                this.seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    this.setTotalTimeText(TimeFormatter.formatTime(duration));
                } else {
                    this.setTotalTimeText("0:00");
                }

                // Starts the once-a-second polling; positionUpdater reschedules itself only while
                // playing.
                if (audioService.isPlaying()) {
                    this.seekBar.postDelayed(positionUpdater, 1000L);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                if (audioCache != null && item != null) {
                    int size = audioCache.getSize(item.uri);
                    if (size > 0) {
                        seekBar.setProgress(size);
                        setCurrentTimeText(TimeFormatter.formatTime(size));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            // A user drag seeks the service only when it is on this track; otherwise the position
            // is just stored in the cache, where playTrack's SEEK_TO will later pick it up from
            // the bar.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean newTrack = (playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) || audioService.currentTrackIndex != trackIndex;
                        if (!newTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (audioCache != null) {
                            audioCache.setSize(getCurrentFilePath(), progress);
                        }
                    }

                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {

                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {

                }
            });
            this.updatePlayPauseButtons(audioService.isPlaying() && !newTrack);
        }
    }

    /**
     * Safe to call before the blinker has run; BlinkTimer decides what stopping does to the text.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Needs currentTimeText to have been found already; the text is made visible before the first
     * toggle.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    // Context menu item ids are the ones added in onCreateContextMenu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // Ids 11 to 19 are those added in onCreateContextMenu; any other id goes to the
        // superclass.
        switch (item.getItemId()) {
            // Download and autoplay: through the bound cache if available, otherwise by starting
            // the cache service with FROM_URI and AUTOPLAY true.
            case 11: {
                if (audioCache != null) {
                    audioCache.download(getCurrentFilePath(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFilePath());
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", true);
                    startService(intent);
                }

                result = true;
                break;
            }

            // Download only, the same two paths with autoplay false.
            case 12: {
                if (audioCache != null) {
                    audioCache.download(getCurrentFilePath(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFilePath());
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
                    startService(intent);
                }

                result = true;
                break;
            }

            // Cancel works only through a bound cache; unbound, nothing happens.
            case 13: {
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFilePath());
                }

                result = true;
                break;
            }

            // Rewind seeks the service to 0 and zeroes the stored position of the playlist's
            // current item, which may differ from the shown track; the bar resets only when the
            // service is on the shown track.
            case 18: {
                if (this.isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null) {
                            audioCache.setSize(item1.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }

                result = true;
                break;
            }

            // Stream always uses STREAM mode, whatever the preference says.
            case 14: {
                playTrack(PlaybackMode.STREAM);
                result = true;
                break;
            }

            // Play uses the mode read from the preferences in onStart.
            case 15: {
                playTrack(playbackMode);
                result = true;
                break;
            }

            case 16: {
                if (isCurrentTrackPlaying()) {
                   pauseTrack();
                }

                result = true;
                break;
            }

            // Stop goes to the service whenever it holds this playlist, even if it is on another
            // track.
            case 17: {
                if (isPlaylistPlaying()) {
                    startService(new Intent("com.mivorio.dev245803.app667242.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }

                result = true;
                break;
            }

            // Delete, through the bound cache or by starting the cache service with FROM_URI.
            case 19: {
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFilePath());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFilePath());
                    startService(intent);
                }

                result = true;
                break;
            }

            default: {
                result = super.onContextItemSelected(item);
                break;
            }
        }

        return result;
    }

    /**
     * Wires the buttons, resolves sourceId, restores the track and sets up ads, volume stream and
     * tint. The restored or requested track is shown here only if playlist is already set;
     * otherwise onStart shows it once the playlist has been fetched.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Podcast25649_activity_title);
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved once; a sourceId already set is kept.
        if (sourceId == -1) {
            sourceId = AppResources.getSourceId(this, "com.mivorio.dev245803.app667242.Podcast25649");
        }

        if (bundle != null) {
            // getInt returns 0 when "Track" is absent, so a bundle without it points at the first
            // track.
            trackIndex = bundle.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // With a playlist but no track, the playlist is refetched and the index from the
        // TRACK_INDEX extra is shown; -1 or an index with no item leaves the screen empty.
        if (playlist != null && trackIndex == -1) {
            final Intent intent = this.getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast25649_PlaylistManager.getCurrentPlaylist();

                loadTrack(index);
            }
        }

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentLayout);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Theme colour until onToolbarSwatchReady supplies a swatch colour.
        applyTintColor(-1);
    }

    /**
     * Built only when the cache is bound and a playlist exists. Items that still need downloading
     * get download, cancel, stream, pause and stop entries; other items get play, pause and stop,
     * which need the service. Rewind and delete are added in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCache != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                boolean required = item != null && item.isDownloadable() && !audioCache.isDownloaded(this.getCurrentFilePath());
                if (required) {
                    if (allowDownload && canStartDownload(this.getCurrentFilePath())) {
                        Podcast25649_Episode.addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        Podcast25649_Episode.addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (isQueuedOrDownloading(this.getCurrentFilePath())) {
                        Podcast25649_Episode.addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered unless the cache already reports STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING or PAUSED for this file.
                    boolean enabled = true;
                    String file = this.getCurrentFilePath();
                    if (audioCache != null) {
                        CacheState cacheState = audioCache.getStatus(file);
                        if (cacheState == CacheState.STREAMING || cacheState == CacheState.DOWNLOADING || cacheState == CacheState.DOWNLOADED || cacheState == CacheState.PLAYING || cacheState == CacheState.PAUSED) {
                            enabled = false;
                        }
                    }

                    if (enabled) {
                        Podcast25649_Episode.addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrackPlaying is checked first, so audioService is known to be
                    // non-null before it is used.
                    if (this.isCurrentTrackPlaying() && audioService.isPlaying()) {
                        Podcast25649_Episode.addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (this.isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        Podcast25649_Episode.addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (audioService != null) {
                    if (!this.isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        Podcast25649_Episode.addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (this.isCurrentTrackPlaying() && audioService.isPlaying()) {
                        Podcast25649_Episode.addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (this.isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        Podcast25649_Episode.addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (!this.isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    Podcast25649_Episode.addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                // Rewind is offered once the bar has moved past the start.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    Podcast25649_Episode.addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                if (audioCache.isDownloaded(this.getCurrentFilePath())) {
                    Podcast25649_Episode.addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Captures the items the update methods toggle later. Share is pinned to the action bar with
     * its icon when showShare is set and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() { super.onDestroy(); }

    /**
     * A new intent replaces the playlist only when the manager has one; a TRACK_INDEX of -1 keeps
     * the current track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Playlist newPlaylist = Podcast25649_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Jumps to the playlist's current index; -1 or no playlist leaves the shown track and
            // shows a toast instead.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                result = true;
                break;
            }

            // Same as context entry 18.
            case R.id.rewind: {
                if (this.isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null) {
                            audioCache.setSize(item1.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }

                result = true;
                break;
            }

            case R.id.stop: {
                if (this.isPlaylistPlaying()) {
                    startService(new Intent("com.mivorio.dev245803.app667242.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }

                result = true;
                break;
            }

            // Options download never autoplays.
            case R.id.download: {
                if (audioCache != null) {
                    audioCache.download(getCurrentFilePath(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFilePath());
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                result = true;
                break;
            }

            case R.id.cancel_download: {
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFilePath());
                }

                result = true;
                break;
            }

            case R.id.delete: {
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFilePath());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFilePath());
                    startService(intent);
                }

                result = true;
                break;
            }

            // Builds "title (artist, album, date) uri", keeping only the parts present. Example:
            // artist "A", no album, no date gives "Ep (A) uri" for title "Ep". A date that fails
            // to parse is dropped, so a date-only item can yield "Ep () uri". Without a playlist
            // the activity title is shared; with a playlist but no item the text stays empty.
            case R.id.share: {
                String shareBody = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        String itemTitle = item1.title;
                        String artist = item1.artist;
                        String album = item1.album;
                        String dateText = item1.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateText != null && dateText.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            itemTitle = itemTitle + " (";
                            if (hasArtist) {
                                itemTitle += artist;
                                if (hasAlbum) {
                                    itemTitle += ", " + album;
                                }

                                if (hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                itemTitle += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateText);
                                if (date != null) {
                                    itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            itemTitle += ")";
                        }

                        itemTitle += " " + item1.uri;
                        shareBody = itemTitle;
                    }
                } else {
                    shareBody = title;
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                // The body is wrapped in the listening_to string and handed to any app that
                // accepts plain text.
                shareIntent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, shareBody));
                startActivity(shareIntent);

                result = true;
                break;
            }

            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));

                result = true;
                break;
            }

            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }

    @Override
    protected void onPause() { super.onPause(); }

    /**
     * Sets options visibility each time the menu is shown. Go-to-track needs the service to hold
     * this playlist with a valid current index different from the shown one. The download group
     * shows only when allowDownload is set and the cache and playlist exist; cancel here also
     * covers QUEUED, unlike updateCacheMenuItems.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistIndex = playlist.getCurrentIndex();
                boolean visible = isPlaylistPlaying && playlistIndex != -1 && playlistIndex != trackIndex;
                goToTrackItem.setVisible(visible);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        if (allowDownload && audioCache != null && playlist != null) {
            String path = getCurrentFilePath();
            AudioItem item = playlist.getItem(trackIndex);
            boolean visible = item != null && item.isDownloadable() && !audioCache.isDownloaded(path);
            if (downloadItem != null) {
                downloadItem.setVisible(visible && canStartDownload(path));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(visible && isQueuedOrDownloading(path));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCache.isDownloaded(getCurrentFilePath()));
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
    protected void onRestoreInstanceState(Bundle bundle) { super.onRestoreInstanceState(bundle); }

    @Override
    protected void onResume() { super.onResume(); }

    /**
     * Read back as "Track" in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Shows the track first, then requests both bindings, so the connection callbacks already see
     * playlist and trackIndex. Each receiver is registered only if not already held; onStop
     * unregisters and clears it, so the start/stop pair stays balanced.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            // The manager's current playlist may be null, in which case nothing is shown until one
            // is adopted from the service.
            playlist = Podcast25649_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast25649_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds with player type 2; the connection callback, not this method, fills audioService.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev245803.app667242.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (audioReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev245803.app667242.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                this.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                this.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Until the connection callback arrives audioService is usually null, so this mostly
        // re-finds the seek bar; onServiceConnected repeats the sync.
        syncWithService();
    }

    /**
     * Saves the cache under the same name queued on connect, unbinds both services, unregisters
     * the receivers and drops cached views. Clearing the requested flags lets the next onStart
     * bind again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (audioCache != null) {
            audioCache.saveCache("Podcast25649_cache.dat");
        } else {
            Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app667242.extra.FILENAME", "Podcast25649_cache.dat");
            startService(intent);
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    /**
     * -1 means no swatch: backgrounds stay as they are, but the text tint still updates, and a
     * bodyTextColor of -1 falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int bodyTextColor) {
        if (rgb != -1) {
            swatchColor = rgb;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(swatchColor);
            }

            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(swatchColor);
            }
        }

        this.applyTintColor(bodyTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Handles cache service broadcasts, acting only on files that match the shown track (LOADED
     * matches the cache file name instead). The final else covers DOWNLOADED and ALREADY_IN_CACHE,
     * which the negated condition at its head sends there.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILENAME");
                if (filename != null && filename.equals("Podcast25649_cache.dat")) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath())) {
                    updateCacheMenuItems();
                }
            } else if (!"com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Shows a deleted message, then after 4.5 seconds restores the status from the
                // service's state, or from the cache when the service is idle or unbound, and
                // refreshes the menu.
                if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (uiHandler != null) {
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheState.PAUSED);
                                        } else if (audioCache != null) {
                                            updateStatusText(audioCache.getStatus(getCurrentFilePath()));
                                        }
                                    } else if (audioCache != null) {
                                        updateStatusText(audioCache.getStatus(getCurrentFilePath()));
                                    }

                                    updateCacheMenuItems();
                                }
                            }, 4500L);
                        }

                        Toast.makeText(Podcast25649_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath())) {
                        updateStatusText(CacheState.CANCELLED);
                        updateCacheMenuItems();
                    }
                } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheState.ERROR);
                        }

                        updateCacheMenuItems();
                    }
                } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    // Status changes carry the file under FILE rather than FROM_URI, and STATUS
                    // must name a CacheState constant.
                    String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILE");
                    if (file != null && file.length() > 0 && file.equals(getCurrentFilePath())) {
                        String cacheStateName = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATUS");
                        if (cacheStateName != null) {
                            CacheState state = CacheState.valueOf(cacheStateName);
                            updateStatusText(state);
                            updateCacheMenuItems();
                        }
                    }
                }
            } else {
                // Download finished or already cached: hide the progress bar and either start
                // playing (AUTOPLAY) or mark it downloaded. If the service is playing or paused on
                // this track, its position is stored with the new status so playback from the file
                // can resume there.
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath())) {
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }

                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateCacheMenuItems();
                    if (intent.getBooleanExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false)) {
                        Intent i = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        updateStatusText(CacheState.PLAYING);
                        if (fromUri != null && audioCache != null && playlist != null) {
                            int pos;
                            if (audioService != null) {
                                pos = audioService.getPosition();
                            } else {
                                pos = -1;
                            }

                            if (pos != -1 && isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                                audioCache.setStatusAndValue(fromUri, pos, CacheState.PLAYING);
                            } else {
                                audioCache.setStatus(fromUri, CacheState.PLAYING);
                            }
                        }

                        // This PLAY intent carries no SEEK_TO extra, unlike the ones built in
                        // playTrack.
                        i.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
                        i.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                        startAndBindAudio(i);
                    } else {
                        updateStatusText(CacheState.DOWNLOADED);
                        if (fromUri != null && audioCache != null && playlist != null) {
                            int pos;
                            if (audioService != null) {
                                pos = audioService.getPosition();
                            } else {
                                pos = -1;
                            }

                            if (pos != -1 && isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                                audioCache.setStatusAndValue(fromUri, pos, CacheState.DOWNLOADED);
                            } else {
                                audioCache.setStatus(fromUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts for the shown file only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath())) {
                    long progress = intent.getLongExtra("com.mivorio.dev245803.app667242.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev245803.app667242.extra.TOTAL_BYTES", 0L);
                    // With a known total the status shows "x of y" and the bar uses the scaled
                    // byte counts, hiding once scaled progress reaches the scaled total; an
                    // unknown total (0) shows bytes downloaded only.
                    if (total > 0L) {
                        String progressText = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressText);
                        int p = TimeFormatter.scaleBytes(progress);
                        int t = TimeFormatter.scaleBytes(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(t);
                            downloadProgress.setProgress(p);
                            downloadProgress.setVisibility(p < t ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progressText = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressText);
                    }

                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath())) {
                    // Cancel and error both hide the progress bar and refresh the menu items.
                    updateStatusText(CacheState.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }

                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheState.ERROR);
                    }

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }

                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateCacheMenuItems();
                }
            }

        }
    }

    /**
     * Both click listeners defer to the activity, so they always act on the current trackIndex and
     * playbackMode.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pauseTrack();
        }
    }

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playTrack(playbackMode);
        }
    }

    /**
     * Handles audio service broadcasts. STATE_CHANGED updates this screen only for player type 2
     * when the playlist's current item is the shown track; any other state change resets the bar,
     * shows play and starts blinking.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app667242.extra.CURRENT_ITEM");

                boolean isShownTrack = playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem());
                if (isShownTrack) {
                    PlayerState state = PlayerState.valueOf(newState);
                    updatePlayPauseButtons(state == PlayerState.Playing);
                    if (state == PlayerState.Playing) {
                        syncWithService();
                        startBlinking();
                        CacheState cacheState = resolveCacheState(getCurrentFilePath(), CacheState.PLAYING);
                        updateStatusText(cacheState);
                    } else if (state == PlayerState.Paused) {
                        stopBlinking();
                        updateStatusText(CacheState.PAUSED);
                    } else if (state == PlayerState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        CacheState cacheState = resolveCacheState(getCurrentFilePath(), CacheState.STOPPED);
                        updateStatusText(cacheState);
                    } else if (state == PlayerState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(trackIndex);
                            if (playlistItem != null && playlistItem.isDownloadable() && (audioCache == null || !audioCache.isDownloaded(playlistItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Only a change to Playing can move the service's current index, so only then
                    // is the go-to-track item re-evaluated.
                    if (PlayerState.valueOf(newState) == PlayerState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only to the shown file, and each one is also stored in the
                // cache so it survives leaving the screen.
                String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILE");
                boolean isCurrentFile = isCurrentFile(file);
                if (isCurrentFile) {
                    int position = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }

                    if (audioCache != null) {
                        audioCache.setSize(file, position);
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only when it holds this playlist with
                // player type 2; isPlaylistPlaying has already ensured audioService is non-null.
                int newIndex = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", -1);
                if (newIndex != trackIndex && isPlaylistPlaying() && audioService.getPlayerType() == 2) {
                    loadTrack(newIndex);
                }
            } else if ("com.mivorio.dev245803.app667242.broadcast.ERROR".equals(action) && audioService != null) {
                updateStatusText(CacheState.ERROR);
            }

        }
    }
}
