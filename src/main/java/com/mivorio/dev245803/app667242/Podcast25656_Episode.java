/*
 * Screen that shows one podcast episode from a Playlist and controls its playback through two
 * bound services. AudioService plays audio and broadcasts player state and position.
 * AudioCacheService keeps per-uri status and download state, and keeps the saved playback position
 * through setSize and getSize. onStart loads the playlist, shows the track, binds both services
 * and registers three receivers, and onStop saves the cache file and undoes all of that. After
 * showTrack fills the views, the service connections and receivers keep the seek bar, status text,
 * buttons and menu items in step. trackIndex is the shared key, and every check compares it with
 * the service's current track.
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

public class Podcast25656_Episode extends MivorioActivity {
    /**
     * Gates the download entries in onCreateContextMenu and onPrepareOptionsMenu. It starts false,
     * and nothing in this class changes it.
     */
    private static boolean allowDownload = false;
    /**
     * Shared by all instances; it is used only to answer isParentReachable.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * -1 until onCreate resolves it from the source name; showTrack passes it to
     * AppResources.getSourceName.
     */
    int sourceId = -1;
    /**
     * Index into playlist of the episode on screen, -1 before any track is shown. It is compared
     * with the service's currentTrackIndex and the playlist's current index to decide whether live
     * player data belongs to this screen. It is saved under the key "Track" when the activity is
     * recreated.
     */
    private int trackIndex = -1;
    /**
     * Starts false, so onCreateOptionsMenu removes the share item unless this is changed.
     */
    private boolean showShare = false;
    /**
     * Menu item references captured in onCreateOptionsMenu. They stay null until the menu is
     * built, and every visibility helper checks for that.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up on the first download broadcast that needs it, and hidden when a download
     * finishes, is cancelled or fails.
     */
    private ProgressBar downloadProgress;

    /**
     * Progress and max use the same units as AudioService positions, and showTrack sets max to the
     * item's duration times 1000. onStop clears this field, and getSeekBar or syncPlaybackUi looks
     * it up again.
     */
    private SeekBar seekBar;

    /**
     * Mode used by a tap on play; onStart replaces it with the preference value on every start.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Cached lazily by setCurrentTimeText, setTotalTimeText and setStatusMessage.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container of the transport buttons. setPlaybackButtons switches its click listener between
     * play and pause.
     */
    private View buttonsView;

    /**
     * Created with the activity on the main thread, so the delayed status refresh in
     * handleCacheItemDeleted runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Default tint until applyToolbarColors replaces it from the theme or from the swatch
     * callback.
     */
    private int tintColor = -536870913;

    /**
     * Shared listener instances: onCreate attaches them to the play and pause buttons, and
     * setPlaybackButtons attaches one of them to buttonsView.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Null until onStart, onNewIntent or the player connection supplies one. When the service
     * plays the same playlist, onServiceConnected replaces this with the service's instance, so
     * both sides then share one object.
     */
    private Playlist playlist;

    /**
     * Non-null only while bound: it is set in onServiceConnected and cleared in
     * onServiceDisconnected and onStop. Almost every helper checks it for null first.
     */
    private AudioService audioService;

    /**
     * Has the same lifecycle as audioService, for the cache service. While it is null, status,
     * saved positions and download options are unavailable, and some actions fall back to intents.
     */
    private AudioCacheService mCacheService;
    /**
     * mCacheBound is true once connected, and mCacheBindRequested keeps onStart from binding twice
     * while a connection is pending. onStop resets both.
     */
    private boolean mCacheBound;
    private boolean mCacheBindRequested;

    /**
     * Player binding flags with the same meaning as the cache pair; startPlaybackService also sets
     * bindRequested when it binds.
     */
    private boolean mBound;
    private boolean bindRequested;

    /**
     * Next visibility the blink tick applies; it flips on every tick.
     */
    private boolean blinkVisible;

    // Toggles the current time text on and off
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // A tick that comes before the time text has been looked up does nothing, not even
            // flip the flag.
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after applying it, so successive ticks alternate between
                // visible and hidden.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Background color from the toolbar swatch, stored only when the swatch callback gets a color
     * other than -1.
     */
    private int swatchColor;

    /**
     * STOPPED and READY clear the status text. Every other state shows its display text. The view
     * is looked up lazily because onStop clears the cached reference.
     */
    private void setCacheStatus(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * The cache service's state for the file wins. The player-derived state is used only when the
     * cache reports NONE or is unbound. Example: playing a file the cache reports as DOWNLOADED
     * shows DOWNLOADED, not PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState currentState) {
        CacheItem.CacheState currentStatus;
        if (mCacheService != null) {
            currentStatus = mCacheService.getStatus(file);
        } else {
            currentStatus = CacheItem.CacheState.NONE;
        }
        // Example: cache NONE with currentState STOPPED returns STOPPED, and cache PAUSED with
        // currentState PLAYING returns PAUSED.
        return currentStatus == CacheItem.CacheState.NONE ? currentState : currentStatus;
    }

    /**
     * A tint of -1 means the tint is taken from the toolbar theme. If the theme has no toolbar
     * attribute, the current tintColor is kept.
     */
    private void applyToolbarColors(int tintColor) {
        if (tintColor == -1) {
            // A result of 0 is taken to mean the attribute is missing, and the color is then read
            // from the style it resolves to.
            int toolbarEntry = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarEntry != 0) {
                this.tintColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, toolbarEntry));
            }
        } else {
            this.tintColor = tintColor;
        }

        // Each view lookup below can find nothing in this layout, so each result is checked before
        // the tint is applied.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and alpha and replaces its color with the tint.
            playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(this.tintColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(this.tintColor);
        }
        TextView timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(this.tintColor);
        }

        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(this.tintColor);
        }
        TextView dateView = (TextView)findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(this.tintColor);
        }
    }

    /**
     * startService comes first so the service keeps running after this activity unbinds in onStop.
     * If already bound, onServiceConnected will not fire again, so the UI is synced directly
     * instead.
     */
    private void startPlaybackService(Intent playIntent) {

        startService(playIntent);
        if (!mBound) {
            // Set before binding so onStart does not issue a second bind while this one is
            // pending.
            bindRequested = true;
            bindService(playIntent, mPlayerConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncPlaybackUi();
        }
    }

    /**
     * Caches the view on first use. Unlike statusText and seekBar, onStop does not clear this
     * reference.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total time.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Starts playback of the shown track in one of three ways. An item already playing or loading
     * gets a fresh PLAY with the seek bar position. A remote downloadable item plays from the
     * cache if it is downloaded, streams if mode is STREAM, and otherwise queues a download. A
     * local or non-downloadable item that is not already playing starts nothing here.
     */
    private void playTrack(final PlaybackMode mode) {
        // Nothing happens without a playlist or with a trackIndex outside it, so a tap before any
        // track is shown is ignored.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {

                // Configure the playlist
                if (audioService != null) {
                    // Done before any PLAY intent is built, so when the service is already bound
                    // the TRACK_INDEX sent below indexes this playlist.
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the same value sent in every PLAY intent from this screen.
                    // AudioServiceReceiver and onServiceConnected only react to this type.
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // Local items and live streams go straight to the player, with no cache or
                    // download check.
                    if (audioItem.isLocal() || audioItem.isLiveStream()) {

                        Intent playIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);

                        // Store the seek position
                        int seekPosition = getSeekPosition();

                        // SEEK_TO carries the seek bar progress, so playback starts where the bar
                        // stands, or at 0 when no seek bar is found.
                        playIntent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekPosition);
                        // setSize stores the playback position per uri. refreshProgress and
                        // syncPlaybackUi read it back with getSize as seek bar progress, so a
                        // later visit resumes here.
                        if (mCacheService != null) {
                            mCacheService.setSize(audioItem.uri, seekPosition);
                        }

                        // Set before the service reports anything; a later STATE_CHANGED for this
                        // track sets the status again from the player state.
                        setCacheStatus(CacheItem.CacheState.PLAYING);
                        startPlaybackService(playIntent);

                    } else if (!audioItem.isLocalFile() && audioItem.isDownloadable()) {
                        // A remote downloadable item needs the cache service to choose between
                        // playing the cached copy, streaming and downloading. Without it, only a
                        // toast is shown.
                        if (mCacheService != null) {
                            if (mCacheService.isDownloaded(audioItem.uri)) {
                                // This is a downloadable item that has already been downloaded
                                Intent playIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                                // Store the seek position
                                int seekPosition = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekPosition);
                                // Stored as well as sent, so refreshProgress shows the same
                                // position when this episode is opened again.
                                mCacheService.setSize(audioItem.uri, seekPosition);

                                // The label follows how the service is already handling this file:
                                // STREAMING if it is streaming it, PLAYING otherwise.
                                boolean isPlayingFile = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                        audioService.isStreaming();
                                if (isPlayingFile) {
                                    setCacheStatus(CacheItem.CacheState.STREAMING);
                                } else {
                                    setCacheStatus(CacheItem.CacheState.PLAYING);
                                }
                                startPlaybackService(playIntent);
                            } else if (mode == PlaybackMode.STREAM) {
                                // Stream without downloading
                                Intent playIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                                // Store the seek position
                                int seekPosition = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekPosition);
                                // mCacheService is known to be non-null in this branch, because of
                                // the check above.
                                mCacheService.setSize(audioItem.uri, seekPosition);

                                // Mirror of the downloaded case: PLAYING if the service already
                                // plays this file from the cache, STREAMING otherwise.
                                boolean isPlayingFile = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                        audioService.isPlayingFromCache();
                                if (isPlayingFile) {
                                    setCacheStatus(CacheItem.CacheState.PLAYING);
                                } else {
                                    setCacheStatus(CacheItem.CacheState.STREAMING);
                                }
                                startPlaybackService(playIntent);
                            } else if (canStartDownload(audioItem.uri)) {
                                // Reached only when the file is not downloaded, the mode is not
                                // STREAM and canStartDownload allows it. A file that is already
                                // queued, downloading or playing falls through, and nothing
                                // happens.
                                String uri = audioItem.uri;
                                // Don't queue items with a null or empty uri
                                if (uri != null && uri.length() > 0) {
                                    // Without external storage no download is attempted, and a
                                    // toast explains why.
                                    boolean isStorageAvailable = StorageUtils.isExternalStorageAvailable();
                                    if (isStorageAvailable) {
                                        // Keeps the chosen position, so playback that starts after
                                        // the download resumes from it.
                                        mCacheService.setSize(audioItem.uri, getSeekPosition());
                                        // Same arguments as the "download and play" context item
                                        // (id 11). The cache service later reports DOWNLOADED with
                                        // AUTOPLAY, and the cache receiver then starts playback.
                                        boolean result = mCacheService.download(uri, false, true);
                                        // A false result is reported with a toast. A true result
                                        // shows nothing here, because progress arrives through the
                                        // downloader and cache broadcasts.
                                        if (!result) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // Reached when the cache service is not bound yet, for example right
                            // after onStart, before its connection completes.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Skips ids already in the menu, so an entry is never added twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResourceId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleResourceId);
        }
    }

    /**
     * Null or empty uris never match, so broadcasts without a file are ignored.
     */
    private boolean isCurrentFile(String uri) {
        return (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()));
    }

    /**
     * Pauses only when the service is on this playlist and this track. A pause request for another
     * episode is ignored. The cache entry is marked PAUSED before PAUSE is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist) && audioService.currentTrackIndex == trackIndex) {

                if (mCacheService != null) {
                    mCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }

                Intent pauseIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PAUSE", null, getApplicationContext(),
                        AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * True whenever the bound service holds this playlist, whatever its state or current track.
     * Actions such as stop and rewind use this looser check.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Adds the track check: the service's current index must equal the shown trackIndex. Example:
     * the service on index 3 while this screen shows 5 gives false.
     */
    private boolean isPlayingThisTrack() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Shows free text such as progress or error messages, while setCacheStatus is used for state
     * labels. Both share the lazily cached statusText.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * False while the cache is unbound. It decides whether cancel appears in the context menu and
     * in onPrepareOptionsMenu.
     */
    private boolean isQueuedOrDownloading(String currentFile) {
        if (mCacheService != null) {
            CacheItem.CacheState status = mCacheService.getStatus(currentFile);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false while the cache service is unbound, so download options stay hidden until it
     * connects. States such as NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean canStartDownload(String currentFile) {
        if (mCacheService != null) {
            CacheItem.CacheState status = mCacheService.getStatus(currentFile);
            // PLAYING blocks a new download, but PAUSED and STREAMING do not.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING ||
                    status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Seek bar progress is the stored and sent position. It is 0 when no seek bar is found.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            // getSeekBar has just set the field, so the field is read directly.
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * Does nothing while the cache service is unbound; the cache connection calls it again once
     * bound.
     */
    private void refreshCacheStatus(String uri) {
        if (mCacheService != null) {
            CacheItem.CacheState status = mCacheService.getStatus(uri);
            setCacheStatus(status);
        }
    }

    /**
     * The saved position for a uri is read with getSize. A value of 0 or less leaves the seek bar
     * and time text as they are. Example: a stored 45000 sets progress 45000 and formats 45000 as
     * the current time.
     */
    private void refreshProgress(String currentFile) {
        if (mCacheService != null) {
            int cachedPosition = mCacheService.getSize(currentFile);

            if (cachedPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(cachedPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(cachedPosition));
                }
            }
        }
    }

    /**
     * Visible only while the service plays this playlist but is on a different track than the one
     * shown. The menu is invalidated only when the value changes.
     */
    private void updateGotoMenuItem() {
        if (goToTrackItem != null) {
            boolean oldValue = goToTrackItem.isVisible();
            // A trackIndex of -1 means no track is shown, so the item stays hidden.
            boolean newValue = audioService != null && trackIndex != -1 && isPlayingThisPlaylist() &&
                    playlist != null && playlist.getCurrentIndex() != trackIndex;

            if (oldValue != newValue) {
                goToTrackItem.setVisible(newValue);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Shows the "deleted" status for 4.5 s and then restores the real status. Player state is
     * checked first and the cache state after that. The menu is refreshed then too, because the
     * deleted file changes which download items apply.
     */
    private void handleCacheItemDeleted(String uri) {
        // The uri is matched against the shown file again here, so a call for any other file only
        // returns.
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
            setStatusMessage(getString(R.string.status_deleted));
            if (uiHandler != null) {
                final Runnable r = new Runnable() {
                    public void run() {
                        // Refresh the status
                        if (audioService != null) {
                            if (audioService.isPlaying()) {
                                setCacheStatus(CacheItem.CacheState.PLAYING);
                            } else if (audioService.isPaused()) {
                                setCacheStatus(CacheItem.CacheState.PAUSED);
                            } else if (mCacheService != null) {
                                setCacheStatus(mCacheService.getStatus(getCurrentFile()));
                            }
                        } else if (mCacheService != null) {
                            setCacheStatus(mCacheService.getStatus(getCurrentFile()));
                        }

                        updateMenuItems();
                    }
                };
                uiHandler.postDelayed(r, 4500);
            }
            // The toast is shown at once, and only the status text waits for the delayed refresh.
            Toast.makeText(this, getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Recomputes download, cancel and delete visibility. Download needs a downloadable,
     * not-yet-downloaded item that canStartDownload allows. Cancel needs DOWNLOADING. The menu is
     * invalidated only when a visibility actually changed.
     */
    private void updateMenuItems() {
        boolean refreshOptionsMenu = false;
        if (mCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Computed once for all three items. Example: a downloadable item that is not
            // downloaded and is DOWNLOADING gives download hidden, because canStartDownload is
            // false, cancel visible and delete hidden.
            boolean showDownloads = item != null && item.isDownloadable() && !mCacheService.isDownloaded(currentFile);
            boolean value;
            if (downloadItem != null) {
                value = downloadItem.isVisible();
                boolean showDownload = showDownloads && canStartDownload(currentFile);
                if (value != showDownload) {
                    refreshOptionsMenu = true;
                    downloadItem.setVisible(showDownload);
                }
            }
            if (cancelDownloadItem != null) {
                value = cancelDownloadItem.isVisible();
                boolean cancelDownload = showDownloads && mCacheService.getStatus(currentFile) == CacheItem.CacheState.DOWNLOADING;
                if (value != cancelDownload) {
                    refreshOptionsMenu = true;
                    cancelDownloadItem.setVisible(cancelDownload);
                }
            }
            if (deleteItem != null) {
                value = deleteItem.isVisible();
                boolean showDelete = item != null && item.isDownloadable() && mCacheService.isDownloaded(currentFile);
                if (value != showDelete) {
                    refreshOptionsMenu = true;
                    deleteItem.setVisible(showDelete);
                }
            }
        } else {
            // Without the cache service or a playlist nothing can be checked, so any visible
            // download item is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                refreshOptionsMenu = true;
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                refreshOptionsMenu = true;
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                refreshOptionsMenu = true;
                deleteItem.setVisible(false);
            }
        }
        if (refreshOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * An index the playlist has no item for changes nothing, and trackIndex keeps its old value.
     * trackIndex is set before the views are filled, because the status, progress and menu helpers
     * below read it.
     */
    private void showTrack(int i) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                // Record the track number
                trackIndex = i;
                String title = item.title;
                String description = item.description;
                // Stays empty when the item has no date, and that hides the date view below.
                String dateText = "";
                // A parsed date is shown relative to now, at minute resolution. A date that cannot
                // be parsed is shown as given.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateText = relativeTime.toString();
                    } else {
                        dateText = item.date;
                    }
                }
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The track number is 1-based. Example: trackIndex 0 in a 12-item playlist
                    // formats with 1 and 12.
                    String track = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(track);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                // dateText is never null at this point; its length alone decides the date view's
                // visibility.
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descText = (TextView) findViewById(R.id.description_text);
                if (descText != null) {
                    // A null description shows the no_description string, while an empty one is
                    // shown as empty.
                    if (description != null) {
                        descText.setText(description);
                    } else {
                        descText.setText(getString(R.string.no_description));
                    }
                }
                TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artistName = "";
                boolean hasArtist = artistName.length() > 0;
                if (hasArtist) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artistName);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Show the cached status
                refreshCacheStatus(item.uri);

                // The stored position is applied after the status, so a track that is not playing
                // still shows where it was left.
                refreshProgress(item.uri);

                // A duration of 0 or less leaves both the total time text and the seek bar max
                // unchanged.
                if (item.duration > 0) {
                    // Set the total time
                    setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        // Max uses the same units as the service's positions. Example: duration 90
                        // gives a max of 90000.
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoMenuItem();

                // Both menu updates read the new trackIndex, so they run after it has been set.
                updateMenuItems();

                // Mirrors the STATE_CHANGED handling in AudioServiceReceiver, so opening the
                // screen reflects the player state without waiting for the next broadcast.
                if (audioService != null) {

                    // Set the transport buttons
                    setPlaybackButtons(audioService.isPlaying());

                    // Only the four states tested below change the display. Any other state leaves
                    // the status that refreshCacheStatus set.
                    AudioService.PlayerState playerState = audioService.getPlayerState();
                    if (playerState == AudioService.PlayerState.Playing) {
                        // Playing refreshes max and position from the service and stops any
                        // blinking left over from a pause.
                        syncPlaybackUi();
                        stopBlinking();
                        String file = getCurrentFile();
                        CacheItem.CacheState status = resolveCacheState(file, CacheItem.CacheState.PLAYING);
                        setCacheStatus(status);
                    } else if (playerState == AudioService.PlayerState.Paused) {
                        // Paused keeps the position on screen and makes the current time text
                        // blink.
                        startBlinking();
                        setCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (playerState == AudioService.PlayerState.Stopped) {
                        // Stopped resets the bar to 0:00, overriding the stored position that
                        // refreshProgress showed above.
                        resetSeekBar();
                        stopBlinking();
                        String file = getCurrentFile();
                        CacheItem.CacheState status = resolveCacheState(file, CacheItem.CacheState.STOPPED);
                        setCacheStatus(status);
                    } else if (playerState == AudioService.PlayerState.Preparing) {
                        // Preparing stops the blink. The status text is replaced only by the
                        // buffering message below.
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(trackIndex);
                            if (playlistItem != null) {
                                // "Buffering" is shown only for downloadable items that are not in
                                // the cache. Other items keep their current status text.
                                if (playlistItem.isDownloadable() && (mCacheService == null || !mCacheService.isDownloaded(playlistItem.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                StringBuilder subtitle = new StringBuilder();
                subtitle.append("Podcast");
                subtitle.append(" (");
                subtitle.append(AppResources.getSourceName(this, sourceId));
                subtitle.append(")");
            }
        }
    }

    /**
     * Only the display is reset; the position stored in the cache is left alone.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Exactly one of play or pause is visible. A tap on the surrounding buttons view is routed to
     * pause while playing and to play otherwise.
     */
    private void setPlaybackButtons(boolean isPlaying) {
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
            View.OnClickListener clickListener;
            if (isPlaying) {
                clickListener = pauseClickListener;
            } else {
                clickListener = playClickListener;
            }
            buttonsView.setOnClickListener(clickListener);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the timer that toggles the current time text; stopBlinking ends it.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until the time view is known. The view is forced visible so the blink cannot
     * stop in its hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeText != null) {
                blinker.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Refreshes the seek bar once a second. It reschedules itself only while the service is
     * playing, so after a pause the chain stops after one last update. The position is applied
     * only when the service is on the shown track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                // A stopped or unbound player ends the chain without touching the bar.
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    // Check if this is the correct episode
                    boolean correctPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    // Both checks must pass before the position is applied, since the service may
                    // be playing another track of this playlist or another playlist.
                    boolean correctTrack = correctPlaylist && (audioService.currentTrackIndex == trackIndex);

                    if (correctTrack) {
                        int pos = audioService.getPosition();
                        // A position of 0 or less is shown as the start.
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.formatTime(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar. After onStop sets the field to null, the next
                        // tick finds no seek bar and the chain ends.
                        seekBar.postDelayed(progressUpdater, 1 * 1000);
                    }

                }
            }
        }
    };

    /**
     * Looked up lazily because onStop drops the cached reference.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * An empty result never equals a non-empty broadcast uri, so with no playlist no file
     * broadcast matches.
     */
    private String getCurrentFile() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    /**
     * Connection to AudioService. If the binder's serviceRef yields null, nothing is set and
     * mBound stays false. Once connected, the UI is synced first and then the two playlists are
     * reconciled, so that the activity and the service agree on which playlist indexes refer to.
     */
    private ServiceConnection mPlayerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            if (audioService != null) {
                mBound = true;

                // Set up the UI
                syncPlaybackUi();

                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A missing or empty service playlist is replaced by this one. A different
                    // non-empty playlist is replaced only when the service is not preparing,
                    // playing or paused, so a playlist the service is using stays in place.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Same playlist: the activity adopts the service's instance, so
                        // getCurrentIndex and the player state come from the service rather than
                        // from a separate copy.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                        } else if (servicePlaylist.playerState != AudioService.PlayerState.Preparing &&
                                servicePlaylist.playerState != AudioService.PlayerState.Playing &&
                                servicePlaylist.playerState != AudioService.PlayerState.Paused) {
                            // Player type 2 is set together with the playlist, the same as
                            // playTrack does.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        // Service playlist is empty
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // The go-to and download items depend on the service, so the menu is rebuilt
                    // now that the service is known.
                    supportInvalidateOptionsMenu();
                    if (audioService != null) {
                        // Resumes the paused blink on reconnect, but only when the service is
                        // paused on the same item this screen shows.
                        if (playlist.getCurrentIndex() == trackIndex
                                && audioService.state == AudioService.PlayerState.Paused) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                AudioItem serviceItem = audioService.getCurrentItem();
                                if (currentItem.isSameItem(serviceItem)) {
                                    startBlinking();
                                }
                            }
                        }
                    }
                } else {
                    // The activity has no playlist of its own. It adopts the service's playlist
                    // only if that playlist was started with player type 2 and its activityClass
                    // or activityName names this class. It then shows the service's current track.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0) {
                        int pt = audioService.getPlayerType();
                        if (pt == 2) {
                            // The second test also accepts a stored name that is only part of this
                            // class name.
                            String className = getClass().getName();
                            // Check if this activity class exists in the playlist
                            if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityClassName)) {
                                // Set up the controls
                                playlist = servicePlaylist;
                                // showTrack then fills the screen from the service's current
                                // index.
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the references and mBound are cleared; bindRequested stays set.
            mBound = false;
            audioService = null;
        }
    };

    /**
     * Connection to AudioCacheService. queueFile asks it to load this screen's cache file. The
     * LOADED broadcast for that name refreshes the menu, and onStop saves the cache under the same
     * name.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            mCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            // Set even when the service reference is null, so onStop still unbinds.
            mCacheBound = true;
            if (mCacheService != null) {

                mCacheService.queueFile("Podcast25656_cache.dat");

                if (playlist != null) {

                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {

                        // Refresh the status (if we already know it)
                        refreshCacheStatus(item.uri);

                        // The stored position is applied only when this track is not the one the
                        // player is on. For the playing track, syncPlaybackUi and progressUpdater
                        // show the live position instead.
                        boolean isPlaying;
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            isPlaying = playlist.isSamePlaylist(servicePlaylist) && (audioService.currentTrackIndex == trackIndex);
                        } else {
                            isPlaying = false;
                        }
                        if (!isPlaying) {
                            // refresh the download progress if available
                            refreshProgress(item.uri);
                        }
                    }
                    // Runs after the status refresh, now that the download state can be read.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mCacheBound = false;
            mCacheService = null;
        }
    };

    private AudioServiceReceiver mAudioServiceReceiver;
    private FileDownloaderReceiver mDownloaderReceiver;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;

    /**
     * The seek bar is always looked up again, because onStop drops the cached reference. Nothing
     * happens while audioService is null; onServiceConnected calls this again. When the service is
     * prepared on this track, max, position and total come from the service. Otherwise the stored
     * position for the uri is shown.
     */
    private void syncPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null) {
                boolean isPlayingThisPlaylist = false;
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlayingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                }
                // Example: the service on index 2 of this playlist while the screen shows 2 gives
                // true. Index 3, or another playlist, gives false, and the stored position is
                // shown instead.
                boolean isThisTrack = isPlayingThisPlaylist && audioService.currentTrackIndex == trackIndex;

                // isPrepared gates the live values, and a service on this track that is not
                // prepared falls through to the stored position. When prepared, max becomes the
                // service's duration and replaces the duration times 1000 that showTrack set.
                if (audioService.isPrepared() && isThisTrack) {
                    // Set the max
                    seekBar.setMax(audioService.getDuration());
                    // Determine the current position
                    int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Set the total
                    int duration = audioService.getDuration();
                    if (duration > 0) {
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Start the progress indicator
                        seekBar.postDelayed(progressUpdater, 1 * 1000);
                    }
                } else {
                    AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                    if (mCacheService != null && item != null) {
                        int cachedPosition = mCacheService.getSize(item.uri);
                        if (cachedPosition > 0) {
                            seekBar.setProgress(cachedPosition);
                            setCurrentTimeText(TimeFormatter.formatTime(cachedPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    } else {
                        // Without a cache service or an item, only the bar is reset, and the time
                        // text keeps what it showed.
                        seekBar.setProgress(0);
                    }
                }

                // Assign the seek bar listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player and store the position. The setProgress
                        // calls made by progressUpdater and syncPlaybackUi report fromUser false,
                        // so they do not seek back into the player.
                        if (fromUser) {
                            if (audioService != null) {
                                boolean isPlayingThisPlaylist = false;
                                if (playlist != null) {
                                    Playlist servicePlaylist = audioService.getPlaylist();
                                    isPlayingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                                }
                                boolean isThisTrack = isPlayingThisPlaylist && audioService.currentTrackIndex == trackIndex;
                                // The service is seeked only when it is on this track. For any
                                // other track the drag just stores the position, which playTrack
                                // later sends as SEEK_TO.
                                if (isThisTrack) {
                                    audioService.seekTo(progress);
                                }
                                // The time text follows the drag even when the service is on
                                // another track.
                                setCurrentTimeText(TimeFormatter.formatTime(progress));
                                if (mCacheService != null) {
                                    // Stored under the shown file's uri whether or not the service
                                    // was seeked, so refreshProgress shows it on the next visit.
                                    mCacheService.setSize(getCurrentFile(), progress);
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

                // The pause button shows only when the service is playing this exact track.
                setPlaybackButtons(audioService.isPlaying() && isThisTrack);
            }
        }
    }

    /**
     * Receiver for player broadcasts, registered in onStart and unregistered in onStop. A
     * STATE_CHANGED broadcast is applied only when all of these hold: player type 2, the
     * playlist's current index equals the shown track, and the broadcast item is the same as the
     * playlist's current item. Any other STATE_CHANGED resets the controls to the stopped look.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATE");
                // Defaults to 0 when missing. That never matches 2, so such broadcasts take the
                // reset branch below.
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 0);
                // The current track
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app667242.extra.CURRENT_ITEM");
                // Example: a broadcast whose item matches the playlist's current item, at the
                // current index 4 while this screen shows track 4, passes. An item from another
                // playlist fails the isSameItem test.
                if (playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem())) {
                    // stateString must be the name of a PlayerState constant. valueOf throws for
                    // any other value.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
                    setPlaybackButtons(playerState == AudioService.PlayerState.Playing);
                    if (playerState == AudioService.PlayerState.Playing) {
                        syncPlaybackUi();
                        stopBlinking();

                        String file = getCurrentFile();
                        CacheItem.CacheState status = resolveCacheState(file, CacheItem.CacheState.PLAYING);
                        setCacheStatus(status);
                    } else if (playerState == AudioService.PlayerState.Paused) {

                        startBlinking();
                        setCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (playerState == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        stopBlinking();

                        String file = getCurrentFile();
                        CacheItem.CacheState status = resolveCacheState(file, CacheItem.CacheState.STOPPED);
                        setCacheStatus(status);
                    } else if (playerState == AudioService.PlayerState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(trackIndex);
                            if (playlistItem != null) {
                                if (playlistItem.isDownloadable() && (mCacheService == null || !mCacheService.isDownloaded(playlistItem.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The state is read again here, and only Playing refreshes the go-to item.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                    if (state == AudioService.PlayerState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    // Any broadcast that does not match this screen, including one with no item,
                    // resets the seek bar to 0:00, shows the play button and stops blinking.
                    resetSeekBar();
                    setPlaybackButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED".equals(action)) {
                // A position broadcast for the shown file also persists the position, so it
                // survives leaving the screen.
                String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILE");
                if (isCurrentFile(file)) {
                    // Defaults to 0 when the extra is missing, and that 0 is then stored as the
                    // position too.
                    int position = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    if (mCacheService != null) {
                        mCacheService.setSize(file, position);
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // No action needed
            } else if ("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra gives -1. In the test below, audioService is non-null because
                // isPlayingThisPlaylist checks it before getPlayerType runs.
                int track = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when it differs from the one shown.
                if (track != trackIndex && isPlayingThisPlaylist() && audioService.getPlayerType() == 2) {
                    // Refresh the activity
                    showTrack(track);
                }
            } else if ("com.mivorio.dev245803.app667242.broadcast.ERROR".equals(action)) {
                // An error is shown only while the player is bound.
                if (audioService != null) {
                    setCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receiver for downloader broadcasts. It only reacts to those whose FROM_URI equals the shown
     * file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (file.equals(currentFile)) {
                        // Both counts default to 0 when missing, which takes the unknown-total
                        // branch.
                        long downloaded = intent.getLongExtra("com.mivorio.dev245803.app667242.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev245803.app667242.extra.TOTAL_BYTES", 0);
                        // With an unknown total (0 or less) only the byte count is shown, and the
                        // progress bar is left untouched.
                        if (total > 0) {
                            // formatProgress fills the downloading_x_of_y format from both byte
                            // counts.
                            String sizeText = TimeFormatter.formatProgress(context, downloaded, total,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(sizeText);
                            // ProgressBar takes int values, so the long byte counts go through the
                            // same scaleBytes call. Max and progress then share units, and the bar
                            // hides once progress reaches max.
                            int downloadedScaled = TimeFormatter.scaleBytes(downloaded);
                            int totalScaled = TimeFormatter.scaleBytes(total);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalScaled);
                                downloadProgress.setProgress(downloadedScaled);
                                // Example: once downloadedScaled reaches totalScaled the bar
                                // becomes GONE, before any DOWNLOADED broadcast arrives.
                                downloadProgress.setVisibility(downloadedScaled < totalScaled ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String sizeText = TimeFormatter.formatBytes(context, downloaded, context
                                    .getString(R.string.downloading_x_bytesize));
                            setStatusMessage(sizeText);
                        }
                        // Runs on every progress broadcast, so the download and cancel items
                        // follow the cache state as it changes.
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (file.equals(currentFile)) {
                        // The downloader's CANCELLED and the cache's CANCELLED are handled alike,
                        // except that only this one hides the progress bar.
                        setCacheStatus(CacheItem.CacheState.CANCELLED);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (file.equals(currentFile)) {
                        String message = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // A message carried by the broadcast takes precedence over the generic
                            // ERROR label.
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setCacheStatus(CacheItem.CacheState.ERROR);
                        }

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receiver for cache service broadcasts. All except LOADED are matched against the shown
     * file's uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILENAME");
                // LOADED is acted on only for the cache file this screen queues and saves.
                if (file != null && file.equals("Podcast25656_cache.dat")) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (file.equals(currentFile)) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (file.equals(currentFile)) {
                        // The progress bar is hidden for both DOWNLOADED and ALREADY_IN_CACHE.
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateMenuItems();
                        // Autoplay after a finished download: the cache entry is marked PLAYING
                        // with the service's position on this track. seekPosition stays -1 while the
                        // player is unbound, and then only the status is stored.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            final Intent playIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, getApplicationContext(),
                                    AudioService.class);
                            // The status text shows PLAYING before the PLAY intent is even sent.
                            setCacheStatus(CacheItem.CacheState.PLAYING);
                            if (file != null) {
                                if (mCacheService != null && playlist != null) {
                                    // -1 means no position was read; getPosition runs only while
                                    // the player is bound.
                                    int seekPosition = -1;
                                    if (audioService != null) {
                                        seekPosition = audioService.getPosition();
                                    }
                                    // Example: the player bound and paused on this track at 120000
                                    // stores PLAYING with the value 120000. Otherwise only PLAYING
                                    // is stored, and the saved position stays as it was.
                                    if (seekPosition != -1 && isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                                        mCacheService.setStatusAndValue(file, seekPosition, CacheItem.CacheState.PLAYING);
                                    } else {
                                        mCacheService.setStatus(file, CacheItem.CacheState.PLAYING);
                                    }
                                }
                            }
                            // No SEEK_TO is sent here, unlike in playTrack.
                            playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                            // startPlaybackService binds when needed, so autoplay also works while
                            // the player is unbound.
                            startPlaybackService(playIntent);
                        } else {
                            // This file has already been downloaded also update the state
                            setCacheStatus(CacheItem.CacheState.DOWNLOADED);
                            if (file != null) {
                                if (mCacheService != null && playlist != null) {
                                    int seekPosition = -1;
                                    if (audioService != null) {
                                        seekPosition = audioService.getPosition();
                                    }
                                    // Same position rule as the autoplay branch, storing
                                    // DOWNLOADED instead of PLAYING.
                                    if (seekPosition != -1 && isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                                        mCacheService.setStatusAndValue(file, seekPosition, CacheItem.CacheState.DOWNLOADED);
                                    } else {
                                        mCacheService.setStatus(file, CacheItem.CacheState.DOWNLOADED);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (file.equals(currentFile)) {
                        handleCacheItemDeleted(file);
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (file.equals(currentFile)) {
                        setCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (file.equals(currentFile)) {
                        String message = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the file in the FILE extra rather than FROM_URI.
                String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILE");
                if (file != null && file.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (file.equals(currentFile)) {
                        String statusString = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATUS");
                        // A broadcast without a status is ignored.
                        if (statusString != null) {
                            // statusString must be the name of a CacheState constant. valueOf
                            // throws otherwise.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                            setCacheStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }

    }

    /**
     * Attached to the play button in onCreate, and to buttonsView while not playing.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A tap uses the preferred play mode. The context menu's stream entry forces STREAM.
            playTrack(playbackMode);
        }

    }

    /**
     * Attached to the pause button, and to buttonsView while playing. pausePlayback ignores the
     * tap unless the service is on this track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Long-press on the play, pause and buttons views opens the menu built in onCreateContextMenu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast25656_activity_title);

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

        // sourceId -1 means not yet resolved.
        if (sourceId == -1) {
            sourceId = AppResources.getSourceId(this, "com.mivorio.dev245803.app667242.Podcast25656");
        }

        if (savedInstanceState != null) {
            // getInt returns 0 when the key is missing.
            trackIndex = savedInstanceState.getInt("Track");
            // The saved index stays in trackIndex, and onStart shows it once the playlist is
            // loaded.
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null) {
            // Read the track index from the Intent
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast25656_PlaylistManager.getCurrentPlaylist();
                    showTrack(index);
                }
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Allow volume buttons to be used
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The theme tint applies until onToolbarSwatchReady provides one.
        applyToolbarColors(-1);
    }

    /**
     * Color -1 means no swatch, so the backgrounds are left unchanged. The tint is applied either
     * way, and a tint of -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int tintColor) {
        if (color != -1) {
            swatchColor = color;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.swatchColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(tintColor);
    }

    /**
     * Reuses this screen for a new episode. The playlist is replaced only when the manager has
     * one, and an index of -1 keeps the current track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {

            // setIntent makes later getIntent calls, such as the one in onStart, see this intent.
            setIntent(intent);
            Playlist newPlaylist = Podcast25656_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            // With an index of -1 the old trackIndex stays, and if the playlist was just replaced
            // it now indexes the new playlist.
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * The item references kept here are what updateMenuItems and onPrepareOptionsMenu change
     * later. Share is removed unless showShare is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        String title;
        // Every case except default reports the item as handled, even when no action could be
        // taken.
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent prefIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefIntent);
                handled = true;
                break;
            // Rewind seeks the service's current track and stores 0 for the playlist's current
            // item. The seek bar is reset only if that track is the one shown.
            case R.id.rewind:
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    // Store the position
                    if (mCacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null) {
                            mCacheService.setSize(item1.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // This local shadows the trackIndex field. showTrack sets the field.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        // Switch to the current track
                        showTrack(trackIndex);
                    } else {
                        // A current index of -1 means the playlist has no current track.
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
            case R.id.share:
                // The share text has the form title (artist, album, date) uri. Parts that are
                // missing are left out, and the brackets are left out when all three are missing.
                // Example: title "Ep 3" with only an artist "A" gives "Ep 3 (A) " followed by the
                // uri. With no playlist the activity title is shared.
                String songText = "";
                // The activity title, used as the whole text when there is no playlist.
                title = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String episodeTitle = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String dateText = currentItem.date;

                        boolean haveArtist = artist != null && artist.length() > 0;
                        boolean haveAlbum = album != null && album.length() > 0;
                        boolean haveSongDetails = haveArtist || haveAlbum;
                        boolean haveDate = dateText != null && dateText.length() > 0;
                        boolean addBrackets = haveSongDetails || haveDate;

                        songText = episodeTitle;
                        if (addBrackets) {
                            songText += " (";
                        }

                        // Example: album "B" with a date that DateParser cannot parse gives "Ep 3
                        // (B) " followed by the uri, and the unparsed date is dropped.
                        if (haveArtist) {
                            songText += artist;
                            if (haveAlbum) {
                                songText += ", " + album;
                            }
                            if (haveDate) {
                                Date date = DateParser.parse(dateText);
                                if (date != null) {
                                    songText += ", " + DateUtils.formatDateTime(this,
                                            date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (haveAlbum) {
                            songText += album;
                            if (haveDate) {
                                Date date = DateParser.parse(dateText);
                                if (date != null) {
                                    songText += ", " + DateUtils.formatDateTime(this,
                                            date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (haveDate) {
                            Date date = DateParser.parse(dateText);
                            if (date != null) {
                                songText += DateUtils.formatDateTime(this,
                                        date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        if (addBrackets) {
                            songText += ")";
                        }

                        songText += " ";
                        songText += currentItem.uri;
                    }
                } else {
                    songText = title;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The whole built text is inserted into the listening_to format string.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, songText));
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                // Stop is sent for any track of this playlist, not only the shown one.
                if (isPlayingThisPlaylist()) {
                    Intent stopIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.download:
                // Without a bound cache service, the download is requested through a DOWNLOAD
                // intent with AUTOPLAY false.
                if (mCacheService != null) {
                    mCacheService.download(getCurrentFile(), false, false);
                } else {
                    final Intent downloadIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }

                handled = true;
                break;
            case R.id.cancel_download:
                // Cancel needs the bound service; without it nothing is sent.
                if (mCacheService != null) {
                    mCacheService.cancelDownload(getCurrentFile());
                }
                handled = true;
                break;
            case R.id.delete:
                if (mCacheService != null) {
                    mCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    // Same intent fallback as download, with the DELETE action.
                    Intent deleteIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }

                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * The context menu is built only while the cache service is bound and a playlist is set. The
     * numeric ids 11 to 19 must match the cases in onContextItemSelected. A downloadable item not
     * yet downloaded gets download, cancel and stream entries. Other items get play, pause and
     * stop.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (mCacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable() && !mCacheService.isDownloaded(getCurrentFile())) {
                    // Download entries also require allowDownload.
                    if (allowDownload && canStartDownload(getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFile())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String file = getCurrentFile();
                    boolean showStream;
                    if (mCacheService != null) {
                        CacheItem.CacheState status = mCacheService.getStatus(file);
                        // Stream is offered only when the file is not already streaming,
                        // downloading, downloaded, playing or paused.
                        showStream = status != CacheItem.CacheState.STREAMING &&
                                status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED &&
                                status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED;
                    } else {
                        showStream = false;
                    }
                    if (showStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // audioService is known to be non-null whenever isPlayingThisTrack is true,
                    // because that check tests it first.
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);

                    }

                } else if (audioService != null) {
                    if (!(isPlayingThisTrack() && audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Here audioService is null, so isPlayingThisTrack is false and play is always
                    // offered.
                    if (!(isPlayingThisTrack() && audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                // Rewind appears only once the bar has moved past 0. After onStop, seekBar stays
                // null until it is looked up again.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete is checked for every item, downloadable or not.
                if (mCacheService.isDownloaded(getCurrentFile())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Unknown ids are passed to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            // Download-and-play passes true as the last argument, or AUTOPLAY true in the intent
            // fallback, whereas plain download passes false.
            case 11: // download and play
                if (mCacheService != null) {
                    mCacheService.download(getCurrentFile(), false, true);
                } else {
                    final Intent downloadIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }
                break;
            case 12: // download
                if (mCacheService != null) {
                    mCacheService.download(getCurrentFile(), false, false);
                } else {
                    final Intent downloadIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            case 13: // cancel download
                if (mCacheService != null) {
                    mCacheService.cancelDownload(getCurrentFile());
                }
                break;
            case 14: // stream
                // Forces STREAM whatever the preference, so a not-downloaded item streams instead
                // of being downloaded.
                playTrack(PlaybackMode.STREAM);
                break;
            case 15: // play
                // Uses the preferred mode, the same as a tap on the play button.
                playTrack(playbackMode);
                break;
            // Checked again because the player may have moved on since the menu was built;
            // pausePlayback repeats the same test.
            case 16: // pause
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                break;
            case 17: // stop
                if (isPlayingThisPlaylist()) {
                    Intent stopIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(stopIntent);
                }
                break;
            // Same steps as the rewind option in onOptionsItemSelected.
            case 18: // rewind
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    // Store the position
                    if (mCacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null) {
                            mCacheService.setSize(item1.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case 19: // delete
                if (mCacheService != null) {
                    mCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Runs on every menu invalidate and recomputes visibility from scratch. Unlike
     * updateMenuItems, the download items here also require allowDownload.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean handled;

        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaylistPlaying = playlist.isSamePlaylist(servicePlaylist);
                int currentIndex = playlist.getCurrentIndex();
                // Go-to is shown only when the service plays this playlist and its current index
                // is set and differs from the shown track.
                goToTrackItem.setVisible(isPlaylistPlaying && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        }
        // While allowDownload is false, the else branch hides all three download items on every
        // invalidate, whatever updateMenuItems set.
        if (allowDownload && mCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showDownloads = item != null && item.isDownloadable() && !mCacheService.isDownloaded(currentFile);
            if (downloadItem != null) {
                downloadItem.setVisible(showDownloads && canStartDownload(currentFile));
            }
            if (cancelDownloadItem != null) {
                // Here cancel also shows for QUEUED, while updateMenuItems shows it only for
                // DOWNLOADING.
                cancelDownloadItem.setVisible(showDownloads && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && mCacheService.isDownloaded(currentFile));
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

        handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * The cache is saved before unbinding, since saveCache needs the bound service. Without a
     * binding, a SAVE_CACHE intent does the same job. Unbinding and unregistering stop UI updates
     * while the screen is stopped. onStart binds and registers again.
     */
    @Override
    protected void onStop() {
        super.onStop();


        if (mCacheService != null) {
            mCacheService.saveCache("Podcast25656_cache.dat");
        } else {
            final Intent saveCacheIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.SAVE_CACHE", null, getApplicationContext(),
                    AudioCacheService.class);
            saveCacheIntent.putExtra("com.mivorio.dev245803.app667242.extra.FILENAME", "Podcast25656_cache.dat");
            startService(saveCacheIntent);
        }

        if (mBound) {
            unbindService(mPlayerConnection);
            mBound = false;
            bindRequested = false;
            audioService = null;
        }

        if (mCacheBound) {
            unbindService(mCacheConnection);
            mCacheBound = false;
            mCacheBindRequested = false;
            mCacheService = null;
        }

        // Each receiver is unregistered once and its field is set to null, so onStart registers a
        // fresh one.
        if (mAudioServiceReceiver != null) {
            unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mDownloaderReceiver != null) {
            unregisterReceiver(mDownloaderReceiver);
            mDownloaderReceiver = null;
        }
        if (mAudioCacheServiceReceiver != null) {
            unregisterReceiver(mAudioCacheServiceReceiver);
            mAudioCacheServiceReceiver = null;
        }

        // Cleared so the lazy lookups find the views again on the next start.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Loads the current playlist if none is set and shows the saved track, or the one in the
     * launch intent. It then reads the play mode, binds both services once, and registers the
     * three receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast25656_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast25656_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A trackIndex kept from an earlier start, or restored in onCreate, takes precedence
            // over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        // The preference is re-read on every start, so a change made in PodcastPreferences applies
        // on return.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to Player Service and Player Cache Service
        if (!mBound && !bindRequested) {
            // Set before bindService, so a second onStart while the connection is pending does not
            // bind again.
            bindRequested = true;
            Intent binderIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            // The bind intent carries player type 2, like the PLAY intents.
            binderIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
            bindService(binderIntent, mPlayerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!mCacheBound && !mCacheBindRequested) {
            mCacheBindRequested = true;
            Intent binderIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            bindService(binderIntent, mCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Player Service Receiver
        if (mAudioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app667242.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                registerReceiver(mAudioServiceReceiver, intentFilter);
            }
        }

        // Downloader Service Receiver
        if (mDownloaderReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667242.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mDownloaderReceiver = new FileDownloaderReceiver();
            if (mDownloaderReceiver != null) {
                registerReceiver(mDownloaderReceiver, intentFilter);
            }
        }

        // Cache Service Receiver
        if (mAudioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (mAudioCacheServiceReceiver != null) {
                registerReceiver(mAudioCacheServiceReceiver, intentFilter);
            }
        }
        // On a first start neither connection has completed yet, so with audioService null this
        // only looks up the seek bar. The connection callbacks sync the UI again once bound.
        syncPlaybackUi();
    }

    @Override
    protected void onResume() {
        // Call the superclass method first
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Call the superclass method first
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate under the same key.
        outState.putInt("Track", trackIndex);
    }
}
