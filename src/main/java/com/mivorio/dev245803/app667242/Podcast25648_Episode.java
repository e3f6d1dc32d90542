/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download or delete it. onStart takes the playlist from Podcast25648_PlaylistManager,
 * loads the chosen track into the views, binds the audio playback service and the audio cache
 * service, and registers three broadcast receivers. onStop saves the cache, unbinds both services
 * and unregisters the receivers. The bound services, the playlist and trackIndex form the shared
 * state every handler reads, so most methods first check that a service is connected and holds an
 * equivalent playlist at the shown index.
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

import com.mivorio.dev245803.app667242.AudioService.PlayerState;
import com.mivorio.dev245803.app667242.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for a single episode. The base activity supplies the toolbar, menu plumbing and
 * parent navigation through the hook methods overridden below, and each hook returns a fixed
 * answer for this screen.
 */
public class Podcast25648_Episode extends MivorioActivity {

    // Context menu item ids
    private static final int DOWNLOADPLAY_ID = 11;
    private static final int DOWNLOAD_ID = 12;
    private static final int CANCELDOWNLOAD_ID = 13;
    private static final int STREAM_ID = 14;
    private static final int PLAY_ID = 15;
    private static final int PAUSE_ID = 16;
    private static final int STOP_ID = 17;
    private static final int REWIND_ID = 18;
    private static final int DELETE_ID = 19;

    /**
     * Both service objects come from the binder's serviceRef when a connection is made. They stay
     * null until then and are reset to null on disconnect and in onStop, so every use below is
     * guarded by a null check or by a helper that performs one.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen, or -1 when none is loaded. loadTrack sets it
     * only when the index resolves to an item. onSaveInstanceState writes it under the key Track
     * and onCreate reads it back.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * serviceBound turns true only once a connection delivers a service object.
     * serviceBindRequested is set as soon as bindService is called, so onStart does not issue a
     * second bind while the first is still pending. onStop clears both flags together after
     * unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;

    /**
     * Default mode used by the play button and the PLAY context item. onStart replaces it from
     * PodcastPreferences each time the activity starts, while the STREAM context item always
     * passes STREAM instead.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Static and starts false. While it is false the context menu adds no download entries, and
     * onPrepareOptionsMenu hides the download, cancel and delete options menu items.
     */
    private static boolean downloadsAllowed = false;

    private ProgressBar downloadProgressBar;
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Visibility the blink runnable applies to the current time text on its next tick; the
     * runnable flips it after each tick.
     */
    private boolean blinkVisible;
    /**
     * Looked up once in onCreate through AppResources; -1 marks it as not yet resolved, so a
     * recreated instance resolves it again.
     */
    int analyticsTitleId = -1;

    /**
     * Created when the activity is constructed, so it posts to that thread. Used to restore the
     * status text 4500 ms after a delete broadcast.
     */
    private final Handler handler = new Handler();

    private SeekBar seekBar;
    private TextView timeTotalText;
    private TextView timeCurrentText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Color shared by the play and pause icons and the time, status, track and date texts.
     * applyToolbarColor replaces it with a theme color or with the swatch text color.
     */
    private int iconTint = 0xdfffffff;
    private int toolbarSwatchColor;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it
     * whether the parent named material can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    public String[] getParentClassNamesArray() {
        // Returns a string-array resource that the base activity uses as its list of candidate
        // parent class names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Reports this screen to the base activity as a detail screen; the hooks after it enable the
     * toolbar, leave window color alone and give the analytics type name.
     */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Attached to the play button in onCreate, and by updatePlayPauseButtons to the whole button
     * area while nothing plays. It plays with the mode read from preferences in onStart.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Play the selected track
            playTrack(playbackMode);
        }
    }

    /**
     * Attached to the pause button, and to the button area while the shown track plays.
     * pausePlayback ignores the click unless the service is on the shown track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Finds the seek bar on first use and caches it. onStop nulls the field, so the view is found
     * again after a restart. Returns null when the layout has no seekbar view.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * On connect, reconciles our playlist with the service's. An empty service gets ours. An
     * equivalent list replaces ours so both refer to the service's object. A different list is
     * replaced only when it is not preparing, playing or paused. Without a local playlist, the
     * service's list is adopted when it came from this activity type.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() may yield null. In that case the whole connection is ignored and
            // serviceBound stays false, so later code still treats the service as absent.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService != null) {
                serviceBound = true;
                // Sync runs before reconciliation, so the seek bar and buttons reflect the
                // service's state at once. Later steps may then swap the playlist object.
                syncWithService();
                if (playlist != null) {
                    // See if the service is playing the correct playlist
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else {
                        // Example: the service is Playing a different list. Then nothing below
                        // changes, our list stays separate, isPlaylistPlaying returns false and
                        // the pause, stop and rewind actions ignore this screen.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // As long as the playlists are equivalent, we can use the service's version
                            playlist = servicePlaylist;
                        } else {
                            // If the service isn't busy with its list, we can replace the service's version
                            // with ours that is a different list.
                            if ((servicePlaylist.playerState != PlayerState.Preparing) &&
                                    (servicePlaylist.playerState != PlayerState.Playing) &&
                                    (servicePlaylist.playerState != PlayerState.Paused)) {
                                // Scrap the old one
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }
                    // Current item might have changed
                    supportInvalidateOptionsMenu();
                    // We could be showing an old view that has the wrong state. Fix that now.
                    if (audioService != null &&
                            playlist.getCurrentIndex() == trackIndex &&
                            audioService.state == PlayerState.Paused) {
                        // The blink restarts for a paused episode only when both the index and the
                        // item match the service's current item. The view may have been built
                        // before the service was known.
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                } else {
                    // See if the audio service is playing our list. If so, switch the detail view to
                    // show that list.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0) {
                        int servicePlayerType = audioService.getPlayerType();
                        // Player type 2 is the value this activity writes into its own intents and
                        // onto the service, so a list started by another player type is left
                        // untouched.
                        if (servicePlayerType == 2) {
                            // Make sure the the playlist came from this type of activity
                            String activityClassName = getClass().getName();
                            // Adopts the service list when this class name equals the stored
                            // activityClassName or contains it as a substring. loadTrack then
                            // shows whichever index the service is on.
                            if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.activityClassName)) {
                                // If the list was of the same type we can assume this is the right list
                                playlist = servicePlaylist;
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection to the service is lost. The reference is dropped so every
            // guarded use treats the service as absent until onServiceConnected runs again.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Loads Podcast25648_cache.dat into the cache service, then refreshes the status text, stored
     * progress and download menu items for the shown episode.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Set even if serviceRef yields null, so onStop still unbinds this connection in that
            // case.
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.loadCache("Podcast25648_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheState(item.uri);
                        boolean isCurrentItemPlaying = false;
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            // Find out if we are sharing the same playlist and if we're showing the current player track
                            if (playlist.isSamePlaylist(servicePlaylist) && audioService.currentTrackIndex == trackIndex) {
                                isCurrentItemPlaying = true;
                            }
                        }
                        if (!isCurrentItemPlaying) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    // Runs even when the playlist has no item at trackIndex;
                    // updateDownloadMenuItems then hides the delete item and shows neither
                    // download nor cancel.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Calls startService first so playback outlives this activity's binding. It then binds only if
     * not already bound, otherwise it just resyncs the UI. Every PLAY intent in this class goes
     * through here.
     */
    private void startAndBindService(Intent intent) {
        // Allow our service to run beyond this activity
        startService(intent);
        if (!serviceBound) {
            // Activate the service and bind it to this activity
            serviceBindRequested = true;
            // Binding with the PLAY intent delivers the service to audioServiceConnection, whose
            // onServiceConnected then syncs the UI and reconciles the playlist.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Connect up our service so we can receive updates from it
            syncWithService();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Podcast25648_activity_title);

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (analyticsTitleId == -1) {
            analyticsTitleId = AppResources.getSourceId(this, "com.mivorio.dev245803.app667242.Podcast25648");
        }

        if (bundle != null) {
            // Restore our member variables
            trackIndex = bundle.getInt("Track");
            // Restore our track from the playlist if we have one
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if ((playlist != null) && (trackIndex == -1)) {
            // Set up our view with whatever was passed in the intent
            Intent intent = getIntent();
            if (intent != null) {
                // This local shadows the field and goes straight to loadTrack. loadTrack sets the
                // field only when the index resolves to an item, so -1 or an out-of-range index
                // leaves the screen unloaded.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // Restore our playlist and track from the item passed into this activity
                playlist = Podcast25648_PlaylistManager.getCachedPlaylist();

                loadTrack(trackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // While this activity is in front, the hardware volume keys control the music stream
        // rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyToolbarColor to use the theme's toolbar color until onToolbarSwatchReady
        // supplies a swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        // Apply main view
        this.setContentView(R.layout.audio_episode_main);
    }

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Runs on each BlinkTimer tick. It applies blinkVisible and then flips it, so successive
        // ticks alternate between visible and invisible. It does nothing until the time text view
        // has been looked up.
        @Override
        public void run() {
            if (timeCurrentText != null) {
                if (blinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                // Toggle the flag for the next time this runs
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Returns the seek bar progress to resume playback from, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) position = seekBar.getProgress();
        return position;
    }

    /**
     * Shows the go-to-current menu item when the service holds an equivalent playlist whose
     * current index differs from the shown one. Example: service index 4 and shown trackIndex 2
     * make it visible; after loadTrack(4) it hides. The menu is invalidated only when visibility
     * actually changes.
     */
    private void updateGoToCurrentItem() {
        if (goToCurrentTrackItem != null) {
            boolean currentVisible = goToCurrentTrackItem.isVisible();
            boolean desiredVisibility = audioService != null && trackIndex != -1 && isPlaylistPlaying() && (playlist == null || playlist.getCurrentIndex() != trackIndex);
            if (currentVisible != desiredVisibility) {
                goToCurrentTrackItem.setVisible(desiredVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Falls back to defaultState when the cache service is unbound or reports NONE for the file.
     * So if the cache reports NONE, a Playing broadcast shows PLAYING, while any other cached
     * state, such as DOWNLOADED, is shown as it is.
     */
    private CacheState getCacheStateOr(String filePath, CacheState defaultState) {
        CacheState currentState = CacheState.NONE;
        if (audioCacheService != null) {
            currentState = audioCacheService.getStatus(filePath);
        }
        if (currentState == CacheState.NONE) {
            currentState = defaultState;
        }
        return currentState;
    }

    /**
     * Updates the status text and download progress bar for downloader broadcasts about the shown
     * file. A missing or empty URI, or a broadcast for another URI, is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Get the file URI that was passed with the broadcast
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app667242.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app667242.extra.TOTAL_BYTES", 0);
                        // With a known total, both a byte-count message and the bar are updated.
                        // Without a total, only the bytes so far are shown and the bar is left as
                        // it was.
                        if (totalBytes > 0) {
                            // Our intent includes a total size
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both byte counts go through the same scaleBytes call to get the int
                            // values that ProgressBar takes for max and progress.
                            int currentProgress = TimeFormatter.scaleBytes(progressBytes);
                            int maxProgress = TimeFormatter.scaleBytes(totalBytes);
                            if (downloadProgressBar == null) {
                                downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgressBar != null) {
                                downloadProgressBar.setMax(maxProgress);
                                downloadProgressBar.setProgress(currentProgress);
                                // The bar hides once the scaled progress reaches the scaled
                                // maximum: 40 of 100 leaves it VISIBLE, 100 of 100 makes it GONE.
                                downloadProgressBar.setVisibility(currentProgress < maxProgress ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Get the file URI that was passed with the broadcast
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // A cancelled download shows the CANCELLED label and hides the bar so no
                        // partial progress is left on screen.
                        setStatusState(CacheState.CANCELLED);
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setVisibility(View.GONE);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.ERROR".equals(action)) {
                // Get the file URI that was passed with the broadcast
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // An error message from the broadcast is shown inside the error_message
                        // format. Without one, the generic ERROR label is used instead.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheState.ERROR);
                        }
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setVisibility(View.GONE);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * True when the service holds a playlist equivalent to ours, whatever its player state. It
     * does not check which track is current or whether audio is running.
     */
    private boolean isPlaylistPlaying() {
        if (audioService == null || playlist == null) return false;
        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist);
    }

    /**
     * Adds the check that the service's current track index equals the shown trackIndex. Pause,
     * stop, rewind and the context menu use it to decide whether an action concerns this episode.
     */
    private boolean isCurrentTrackPlaying() {
        if (audioService == null || playlist == null) return false;
        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null and empty URIs never match, which also covers getCurrentFileUri returning an empty
     * string when nothing is loaded.
     */
    private boolean isCurrentFile(String fromUri) {
        return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri());
    }

    /**
     * Reacts to cache service broadcasts for the shown file: finished downloads, deletions,
     * cancellations, errors and status changes. LOADED is matched by cache file name rather than
     * by URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILENAME");
                if (fileName != null && fileName.equals("Podcast25648_cache.dat")) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The download option needs to be replaced with cancel download
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Get the file URI that was passed with the broadcast
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setVisibility(View.GONE);
                        }
                        updateDownloadMenuItems();
                        // AUTOPLAY comes with a download-and-play request. The finished file is
                        // then played through the audio service for the shown trackIndex, via
                        // startAndBindService.
                        if (intent.getBooleanExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false)) {
                            Intent audioIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            setStatusState(CacheState.PLAYING);
                            if (fromUri != null) {
                                if (audioCacheService != null && playlist != null) {
                                    // maxValue holds the service's position. It is stored along
                                    // with the new state only when the service is playing or
                                    // paused on this very track. Otherwise only the state changes
                                    // and any stored position is kept.
                                    int maxValue = -1;
                                    if (audioService != null) maxValue = audioService.getPosition();
                                    if (maxValue != -1 && isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                                        audioCacheService.setStatusAndValue(fromUri, maxValue, CacheState.PLAYING);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheState.PLAYING);
                                    }
                                }
                            }
                            // The track index and player type 2 let the service and the
                            // STATE_CHANGED filter tie playback back to this screen.
                            audioIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                            startAndBindService(audioIntent);
                        } else {
                            // Update our status
                            setStatusState(CacheState.DOWNLOADED);
                            if (fromUri != null) {
                                if (audioCacheService != null && playlist != null) {
                                    // Same position rule as the autoplay branch, but the file is
                                    // recorded as DOWNLOADED rather than PLAYING.
                                    int maxValue = -1;
                                    if (audioService != null) maxValue = audioService.getPosition();
                                    if (maxValue != -1 && isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                                        audioCacheService.setStatusAndValue(fromUri, maxValue, CacheState.DOWNLOADED);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED".equals(action)) {
                // Get the file URI that was passed with the broadcast
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // The "deleted" message will stay displayed for a few seconds
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // Restore the regular status after a few seconds
                        if (handler != null) {
                            // After 4500 ms the status is rebuilt from live state: playing or
                            // paused from the audio service, otherwise the cache service's state
                            // for the shown file. If neither service is bound by then, the deleted
                            // text stays.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Get the current status without a fixed default in mind.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusState(CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast appears at once, while the status text keeps the deleted
                        // message until the delayed runnable replaces it.
                        Toast.makeText(Podcast25648_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Get the file URI that was passed with the broadcast
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // Update our status
                        setStatusState(CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR".equals(action)) {
                // Get the file URI that was passed with the broadcast
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Get the file URI that was passed with the broadcast
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String statusName = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATUS");
                        if (statusName != null) {
                            // STATUS must be a CacheState constant name; Enum.valueOf throws
                            // IllegalArgumentException for any other string.
                            CacheState cacheState = CacheState.valueOf(statusName);
                            setStatusState(cacheState);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * False without a cache service. Otherwise true only for QUEUED or DOWNLOADING, the states in
     * which the context menu offers cancel.
     */
    private boolean isQueuedOrDownloading(String url) {
        boolean isQueuedOrDownloading = false;
        if (audioCacheService != null) {
            CacheState currentState = audioCacheService.getStatus(url);
            isQueuedOrDownloading = (currentState == CacheState.QUEUED || currentState == CacheState.DOWNLOADING);
        }
        return isQueuedOrDownloading;
    }

    /**
     * False without a cache service. Otherwise true unless the file is queued, downloading,
     * downloaded or playing, so CANCELLED or ERROR allow a new download.
     */
    private boolean canBeDownloaded(String url) {
        boolean canBeDownloaded = false;
        if (audioCacheService != null) {
            CacheState currentState = audioCacheService.getStatus(url);
            canBeDownloaded = (currentState != CacheState.QUEUED) &&
                    (currentState != CacheState.DOWNLOADING) &&
                    (currentState != CacheState.DOWNLOADED) &&
                    (currentState != CacheState.PLAYING);
        }
        return canBeDownloaded;
    }

    /**
     * Recomputes visibility of the download, cancel and delete items from the cache service. Each
     * item is toggled only when it differs, and the menu is invalidated once at the end. Items not
     * yet found by onCreateOptionsMenu are null and skipped.
     */
    private void updateDownloadMenuItems() {
        // Change the menu item as needed
        // This should be OK to call whether we have a menu item to mess with or not
        boolean invalidateNeeded = false;
        if (audioCacheService != null && playlist != null) {
            String currentUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Shared gate for download and cancel: the item must exist, be downloadable and not
            // yet be downloaded.
            boolean canBeDownloaded = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(currentUri);

            // Update the download menu items
            if (downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                boolean desiredVisibility = canBeDownloaded && canBeDownloaded(currentUri);
                if (currentVisible != desiredVisibility) {
                    // Visibility change requires a change of menu options
                    downloadItem.setVisible(desiredVisibility);
                    invalidateNeeded = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                // Cancel shows only while the state is DOWNLOADING. A QUEUED file therefore shows
                // neither download nor cancel here, whereas onPrepareOptionsMenu shows cancel for
                // QUEUED too.
                boolean desiredVisibility = canBeDownloaded && (audioCacheService != null && audioCacheService.getStatus(currentUri) == CacheState.DOWNLOADING);
                if (currentVisible != desiredVisibility) {
                    // Visibility change requires a change of menu options
                    cancelDownloadItem.setVisible(desiredVisibility);
                    invalidateNeeded = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                // Delete needs a downloadable item whose file the cache reports as downloaded, the
                // opposite of the download gate.
                boolean desiredVisibility = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUri());
                if (currentVisible != desiredVisibility) {
                    // Visibility change requires a change of menu options
                    deleteItem.setVisible(desiredVisibility);
                    invalidateNeeded = true;
                }
            }

        } else {
            // Without the cache service or a playlist, every download-related item is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateNeeded = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateNeeded = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateNeeded = true;
            }
        }

        if (invalidateNeeded) supportInvalidateOptionsMenu();
    }

    /**
     * Mirrors playback broadcasts into the UI. State changes drive the buttons, blinking and
     * status; position updates move the seek bar and store the position. Track changes make the
     * screen follow the service to another episode of the same list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED".equals(action)) {
                // Get our extras, if we will be using any
                String state = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app667242.extra.CURRENT_ITEM");
                // The broadcast applies to this screen only if it has player type 2 and carries an
                // item, the playlist's current index is the shown trackIndex, and that item
                // matches the carried one. Otherwise the controls reset to a stopped look.
                if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || !currentItem.isSameItem(playlist.getCurrentItem())) {
                    // The service is playing a different item than we represent
                    resetProgressUi();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                } else {
                    // STATE must name a PlayerState constant whenever the broadcast matches this
                    // screen; valueOf throws on a null or unknown name.
                    PlayerState stateObj = PlayerState.valueOf(state);
                    updatePlayPauseButtons(stateObj == PlayerState.Playing);
                    if (stateObj == PlayerState.Playing) {
                        // About to switch to Playing
                        syncWithService();
                        stopBlinking();
                        setStatusState(getCacheStateOr(getCurrentFileUri(), CacheState.PLAYING));
                    } else if (stateObj == PlayerState.Paused) {
                        startBlinking();
                        setStatusState(CacheState.PAUSED);
                    } else if (stateObj == PlayerState.Stopped) {
                        // About to switch to Stopped
                        resetProgressUi();
                        stopBlinking();
                        setStatusState(getCacheStateOr(getCurrentFileUri(), CacheState.STOPPED));
                    } else if (stateObj == PlayerState.Preparing) {
                        stopBlinking();
                        // Buffering is shown only for downloadable items not already in the cache,
                        // since a downloaded file plays from local storage.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                    // Display a "Buffering" status message
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    if (stateObj == PlayerState.Playing) {
                        updateGoToCurrentItem();
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILE");
                // The position is also stored through setSize, which restoreCachedProgress and
                // syncWithService read back with getSize when this track is shown later.
                if (isCurrentFile(fromUri)) {
                    int position = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.SEEK_POSITION", 0);
                    // Update the seekbar and time position
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.formatTime(position));
                    }
                    // Update our cache size as well
                    if (audioCacheService != null) {
                        audioCacheService.setSize(fromUri, position);
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing on this screen shows the now playing text
            } else if ("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when it plays our playlist as player
                // type 2. isPlaylistPlaying being true guarantees audioService is non-null for
                // getPlayerType.
                if (newTrackIndex != trackIndex && isPlaylistPlaying() && audioService.getPlayerType() == 2) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev245803.app667242.broadcast.ERROR".equals(action)) {
                // Error broadcasts are shown only while the service is bound; the status text then
                // reads ERROR for whatever track is on screen.
                if (audioService != null) {
                    // Display an error status
                    setStatusState(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Puts the seek bar at 0 and the time at 0:00, used when the service is stopped or busy with
     * another item.
     */
    private void resetProgressUi() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setTimeCurrent("0:00");
    }

    /**
     * Each setter finds its view once and caches it. onStop clears statusText and seekBar, so
     * those two are found again after a restart.
     */
    private void setTimeTotal(String timeTotalMessage) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(timeTotalMessage);
        }
    }

    private void setTimeCurrent(String timeCurrentMessage) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(timeCurrentMessage);
        }
    }

    private void setStatusMessage(String statusMessage) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    /**
     * Reposts itself every 1000 ms on the seek bar while the service is playing and stops once it
     * pauses or stops. The seek bar moves only while the shown track is the player's current one.
     * A position of 0 or less shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentItemPlaying = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    // Find out if we are showing the current player track
                    if (audioService.currentTrackIndex == trackIndex) {
                        // The UI represents the current player track
                        isCurrentItemPlaying = true;
                    }
                }
                if (isCurrentItemPlaying) {
                    // Get our position and update the seekbar
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        // Set the displayed time
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // Check again in one second
                    seekBar.postDelayed(this, 1000);
                }
            }

        }
    };

    /**
     * Shows the cache service's state for the given file; nothing changes while the cache service
     * is unbound.
     */
    private void refreshCacheState(String lastDownload) {
        if (audioCacheService != null) {
            CacheState cacheState = audioCacheService.getStatus(lastDownload);
            setStatusState(cacheState);
        }
    }

    /**
     * The cache's size value holds the last stored position, written through setSize. A value of 0
     * leaves the seek bar untouched.
     */
    private void restoreCachedProgress(String filePath) {
        // Restore our displayed progress if we have any
        if (audioCacheService != null) {
            int size = audioCacheService.getSize(filePath);
            if (size > 0 && getSeekBar() != null) {
                seekBar.setProgress(size);
                setTimeCurrent(TimeFormatter.formatTime(size));
            }
        }
    }

    /**
     * Starts the blink while playback is paused; the blink runnable toggles the current time text
     * on each tick.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The timer is stopped only after timeCurrentText has been looked up, and the text is forced
     * visible in the same step so it never stays hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (timeCurrentText != null) {
                blinkTimer.stop();
                timeCurrentText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * STOPPED and READY clear the text; every other state shows its own label from getLabel.
     */
    private void setStatusState(CacheState state) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                // Hide the status text for either of these
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Fills the title, track counter, date, description and artist views for the item at index. It
     * then sets the status, stored progress, total time, menus, and the play/pause state taken
     * from the service. An index with no item leaves everything unchanged.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Update our current track index
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String date;
                // A parseable date is shown relative to now with minute granularity and
                // abbreviated units. An unparseable one keeps the raw string, and an empty one
                // hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date pubDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (pubDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                } else {
                    date = "";
                }
                // Apply values to our views
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                String trackCount = null;
                TextView taskCountText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The counter is one-based: index 0 in a 12-item list fills x_of_y with 1 and
                    // 12.
                    trackCount = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (taskCountText != null) {
                        taskCountText.setText(trackCount);
                        taskCountText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (taskCountText != null) taskCountText.setVisibility(View.GONE);
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) dateText.setVisibility(View.GONE);
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }
                // There might not be an artist for this item
                String artist = "";
                TextView artistTextHeading = (TextView) findViewById(R.id.artist_heading);
                View artistTextLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistTextHeading != null) {
                        artistTextHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistTextLine != null) {
                        artistTextLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTextHeading != null) {
                        artistTextHeading.setVisibility(View.GONE);
                    }
                    if (artistTextLine != null) {
                        artistTextLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                refreshCacheState(item.uri);

                // Restore our displayed progress if we have any
                restoreCachedProgress(item.uri);

                // Set our total time display
                if (item.duration > 0) {
                    setTimeTotal(TimeFormatter.formatDuration(item.duration));
                    // Multiplying by 1000 sets the max, so a duration of 90 gives 90000.
                    // syncWithService overrides the max with the service's duration when this
                    // track is prepared.
                    if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
                }

                updateGoToCurrentItem();

                // Change the menu item as needed
                // This should be OK to call even while the options menu isn't shown
                updateDownloadMenuItems();
                // Same state handling as the STATE_CHANGED broadcast, applied at load time so a
                // freshly shown track matches the service at once.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    PlayerState stateObj = audioService.getPlayerState();
                    if (stateObj == PlayerState.Playing) {
                        syncWithService();
                        stopBlinking();
                        setStatusState(getCacheStateOr(getCurrentFileUri(), CacheState.PLAYING));
                    } else if (stateObj == PlayerState.Paused) {
                        startBlinking();
                        setStatusState(CacheState.PAUSED);
                    } else if (stateObj == PlayerState.Stopped) {
                        resetProgressUi();
                        stopBlinking();
                        setStatusState(getCacheStateOr(getCurrentFileUri(), CacheState.STOPPED));
                    } else if (stateObj == PlayerState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri)) {
                                    // Display a "Buffering" status message
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                StringBuilder actionLabel = new StringBuilder("Podcast (");
                actionLabel.append(AppResources.getSourceName(this, analyticsTitleId)).append(")");
            }
        }
    }

    // Add a context menu option, but check for duplicates
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleId) {
        // Adds an item only when no item with that id is already present, so repeated calls during
        // one build do not duplicate entries.
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(0, itemId, 0, titleId);
        }
    }

    /**
     * Builds the long-press menu for the play button, pause button or button area from cache and
     * playback state. Until both the cache service and the playlist exist, only the header title
     * is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // See if we have data to work with
        if (audioCacheService != null && playlist != null) {
            CacheState currentCacheState;
            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable and not yet downloaded: offer download, cancel and stream by cache
            // state, plus pause and stop by playback state. Otherwise only play, pause and stop
            // are considered.
            if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFileUri())) {
                if (downloadsAllowed && canBeDownloaded(getCurrentFileUri())) {

                    addMenuItemIfMissing(menu, DOWNLOADPLAY_ID, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, DOWNLOAD_ID, R.string.audio_context_menu_download);
                }

                // If the selected item can be cancelled, add a setting for cancel download
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, CANCELDOWNLOAD_ID, R.string.audio_context_menu_cancel_download);
                }

                // If the selected item can be streamed, add a setting for stream
                boolean canStream = true;
                if (audioCacheService != null) {
                    currentCacheState = audioCacheService.getStatus(getCurrentFileUri());
                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    canStream = (currentCacheState != CacheState.STREAMING) &&
                            (currentCacheState != CacheState.DOWNLOADING) &&
                            (currentCacheState != CacheState.DOWNLOADED) &&
                            (currentCacheState != CacheState.PLAYING) &&
                            (currentCacheState != CacheState.PAUSED);
                }
                if (canStream) addMenuItemIfMissing(menu, STREAM_ID, R.string.audio_context_menu_stream);

                // Pause and stop need the shown track to be the player's current one; stop also
                // covers the paused case.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    // If the selected item is playing, add a setting for pause
                    addMenuItemIfMissing(menu, PAUSE_ID, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    // If the selected item is playing or paused, add a setting for stop
                    addMenuItemIfMissing(menu, STOP_ID, R.string.audio_context_menu_stop);
                }

            } else {
                // Not a downloadable track
                if (audioService != null) {
                    // Only add the play option if the current track isn't playing
                    if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                        addMenuItemIfMissing(menu, PLAY_ID, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        // If the selected item is playing, add a setting for pause
                        addMenuItemIfMissing(menu, PAUSE_ID, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        // If the selected item is playing or paused, add a setting for stop
                        addMenuItemIfMissing(menu, STOP_ID, R.string.audio_context_menu_stop);
                    }
                } else {
                    // With no audio service, isCurrentTrackPlaying returns false, so play is
                    // always added in this branch.
                    if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                        addMenuItemIfMissing(menu, PLAY_ID, R.string.audio_context_menu_play);
                    }
                }
            }
            // If the track has a position, add a "Rewind" setting
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, REWIND_ID, R.string.audio_context_menu_rewind);
            }

            // If the selected item is already downloaded, add a setting for delete
            if (audioCacheService.isDownloaded(getCurrentFileUri())) {
                addMenuItemIfMissing(menu, DELETE_ID, R.string.audio_context_menu_delete);
            }

        }

    }

    /**
     * -1 resolves the tint from the theme's toolbar style. If that attribute does not resolve, the
     * previous tint is kept. Any other value is used as the tint directly. The tint then goes to
     * the play and pause icons and to five text views.
     */
    private void applyToolbarColor(int swatchTitleTextColor) {
        if (swatchTitleTextColor == -1) {
            int resourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                iconTint = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, resourceId));
            }
        } else {
            iconTint = swatchTitleTextColor;
        }
        // The play color will be either selected from our theme, or the swatch color
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        // Apply same color to the text
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(iconTint);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) textView.setTextColor(iconTint);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(iconTint);
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(iconTint);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) textView.setTextColor(iconTint);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTitleTextColor) {
        // -1 means no background swatch, so the controls and header keep their colors while the
        // text tint still updates.
        if (swatchBackgroundColor != -1) {
            toolbarSwatchColor = swatchBackgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(swatchTitleTextColor);
    }

    private String getCurrentFileUri() {
        // "" without a playlist or without an item at trackIndex. Every caller that compares URIs
        // rejects empty strings, so nothing matches then.
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    /**
     * Handles the items added by onCreateContextMenu and passes any other id to the base class.
     * Delete and download use the cache service directly when it is bound, and otherwise send an
     * intent that the cache service handles.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean hasHandled = true;
        Intent intent;
        switch (item.getItemId()) {
            case PLAY_ID:
                playTrack(playbackMode);
                break;
            case STOP_ID:
                // Stop is sent only when the service holds our playlist, whatever track it is on.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev245803.app667242.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case PAUSE_ID:
                if (isCurrentTrackPlaying()) {
                    // Deal with pause here so the pause intent can be generic
                    pausePlayback();
                }
                break;
            case STREAM_ID:
                playTrack(PlaybackMode.STREAM);
                break;
            case DELETE_ID:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    // Use an intent for the delete
                    intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                break;
            case DOWNLOAD_ID:
                if (audioCacheService != null) {
                    // The third argument matches the AUTOPLAY extra used in the intent fallback:
                    // false here, true for download-and-play.
                    audioCacheService.download(getCurrentFileUri(), false, false);
                } else {
                    // Use an intent for the download
                    intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case DOWNLOADPLAY_ID:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false, true);
                } else {
                    // Use an intent for the download
                    intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;
            case CANCELDOWNLOAD_ID:
                // Cancel needs the bound cache service; with it unbound the selection does
                // nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            case REWIND_ID:
                // Only do this if the current track is still playing
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setSize(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setTimeCurrent("0:00");
                        }
                    }
                }
                break;
            default:
                hasHandled = super.onContextItemSelected(item);
        }

        return hasHandled;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Process the intent if it contains what we need
        if (intent == null) return;

        // Replace our intent with the one passed in
        setIntent(intent);

        // Update our last known playlist
        Playlist updatedPlaylist = Podcast25648_PlaylistManager.getCachedPlaylist();
        if (updatedPlaylist != null) {
            playlist = updatedPlaylist;
        }

        // Check for a track index that needs to be loaded
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        if (index != -1) {
            loadTrack(index);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only trackIndex is saved; the playlist is fetched again from
        // Podcast25648_PlaylistManager in onStart.
        super.onSaveInstanceState(savedInstanceState);

        // Save our activity data
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Points the seek bar at the service when it is prepared on the shown track, and otherwise
     * shows the cached position. It then installs the drag listener and sets the play/pause
     * buttons. It does nothing while the service is unbound.
     */
    private void syncWithService() {
        // Connect up our seekbar with the length of the audio item
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentItemPlaying = false;
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Find out if we are sharing the same playlist and if we're showing the current player track
                if (playlist.isSamePlaylist(servicePlaylist) && audioService.currentTrackIndex == trackIndex) {
                    // The UI represents the current player track
                    isCurrentItemPlaying = true;
                }
            }
            boolean shouldBeUpdated = false;
            // Live values are used only when the service is prepared on our playlist at the shown
            // index. Anything else falls through to the stored position below.
            if (audioService.isPrepared()) {
                // Get our duration value if the service is playing what we need
                if (isCurrentItemPlaying) {
                    shouldBeUpdated = true;

                    seekBar.setMax(audioService.getDuration());
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration > 0) {
                        setTimeTotal(TimeFormatter.formatTime(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second progressUpdater loop only while audio is actually
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            if (!shouldBeUpdated) {
                // the track might not be the current one. Show the cached position
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getSize(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Set seekbar to start playback at desired location
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act here. setProgress calls from broadcasts pass fromUser
                    // false, so they never feed back into seeks.
                    if (fromUser && audioService != null) {
                        boolean isCurrentItemPlaying = false;
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            // Find out if we are sharing the same playlist and if we're showing the current player track
                            if (playlist.isSamePlaylist(servicePlaylist) && audioService.currentTrackIndex == trackIndex) {
                                // The UI represents the current player track
                                isCurrentItemPlaying = true;
                            }
                        }
                        // Seeks the player only when it is on the shown track. Otherwise only the
                        // time text and stored position change, and playTrack later starts from
                        // the dragged point.
                        if (isCurrentItemPlaying) {
                            // We dont want to change the detail position if the player isn't actually using it
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormatter.formatTime(progress));
                        // Update our cache size as well
                        if (audioCacheService != null) {
                            audioCacheService.setSize(getCurrentFileUri(), progress);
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

            // Update our play button state
            boolean newIsPlaying = audioService.isPlaying();
            // Disable buttons and controls if we're not playing the track that is displayed
            updatePlayPauseButtons(!newIsPlaying || !isCurrentItemPlaying ? false : true);

        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Check the playlist manager to see if we have a playlist
        if (playlist == null) {
            playlist = Podcast25648_PlaylistManager.getCachedPlaylist();
            playlist = Podcast25648_PlaylistManager.getCachedPlaylist();
        }

        // Restore our track from the playlist if we have one
        if (playlist != null) {
            // A saved or previously loaded trackIndex wins over the TRACK_INDEX extra of the
            // launching intent.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        loadTrack(newTrackIndex);
                    }
                }
            }
        }

        // Save the default playback mode for later playback
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Start up the audio service if needed
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // Define our audio player type
            serviceIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Start audio cache service if needed
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            bindService(serviceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // and nulls it, so every start pairs with exactly one stop.
        if (audioServiceReceiver == null) {
            // Create our intent filter for the types of broadcasts we care about
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create our broadcast listener
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            // Create our intent filter for the types of broadcasts we care about
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create our broadcast listener
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            // Create our intent filter for the types of broadcasts we care about
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create our broadcast listener
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Sync up to the service, if it's bound
        syncWithService();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The cache file is written before the cache service is unbound. Without a bound service,
        // a SAVE_CACHE intent asks it to save the same file.
        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast25648_cache.dat");
        } else {
            // The service is not bound. Ask it to save the cache through an intent
            Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app667242.extra.FILENAME", "Podcast25648_cache.dat");
            startService(intent);
        }

        // Unbind the audio service
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            // Even if service is still in a bound state, we can null our reference
            audioService = null;
        }
        // Unbind the cache service
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            // Even if service is still in a bound state, we can null our reference
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropped so the next lifecycle looks these views up again rather than keeping stale
        // references.
        statusText = null;
        // Set seekBar to null in case its position changes
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Pauses only when the service plays our playlist at the shown track. The cache state is
     * marked PAUSED first, then the PAUSE intent goes to the service.
     */
    private void pausePlayback() {
        // Only do this if the current track is still playing
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // Find out if we are sharing the same playlist and if we're showing the current player track
            if (playlist.isSamePlaylist(servicePlaylist) && audioService.currentTrackIndex == trackIndex) {
                if (audioCacheService != null) audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
                // Pause our service
                Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        // A click on the button area pauses while playing and plays otherwise
        if (buttonsView != null) buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        // Change our play button in typical android fashion
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Makes the shown track current and hands our playlist to the service with auto-play on. Local
     * and asset items play directly. A remote downloadable item plays its downloaded copy if
     * present, streams in STREAM mode, or is otherwise downloaded with autoplay. Each PLAY intent
     * carries the seek bar position as SEEK_TO and stores it in the cache.
     */
    private void playTrack(PlaybackMode playbackMode) {
        // Nothing happens unless setCurrentIndex accepts trackIndex.
        if (playlist != null && playlist.setCurrentIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.isLiveStream() && item.isDownloadable()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.isDownloaded(item.uri)) {
                                // Play the downloaded copy
                                Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", position);
                                audioCacheService.setSize(item.uri, position);
                                // Shows STREAMING when the service is already streaming this same
                                // file; otherwise the downloaded copy is labelled PLAYING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    setStatusState(CacheState.STREAMING);
                                } else {
                                    setStatusState(CacheState.PLAYING);
                                }
                                startAndBindService(intent);
                            } else if (playbackMode == PlaybackMode.STREAM) {
                                // Stream the file
                                Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", position);
                                audioCacheService.setSize(item.uri, position);
                                // Mirror case: a stream request for a file the service already
                                // plays from the cache shows PLAYING rather than STREAMING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                    setStatusState(CacheState.PLAYING);
                                } else {
                                    setStatusState(CacheState.STREAMING);
                                }
                                startAndBindService(intent);
                            } else if (canBeDownloaded(item.uri)) {
                                // Download the file and play it when it's done
                                String filePath = item.uri;
                                // The download route needs a non-empty URI and available external
                                // storage; each failure shows a toast instead.
                                if (filePath != null && filePath.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // Stores the start position first, then requests the
                                        // download with the same third argument as
                                        // download-and-play. AudioCacheServiceReceiver starts
                                        // playback when the DOWNLOADED broadcast arrives with
                                        // AUTOPLAY.
                                        audioCacheService.setSize(item.uri, getSeekPosition());
                                        if (!audioCacheService.download(filePath, false, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // Remote downloadable items cannot be played without the cache
                            // service, so the user is told it is unavailable.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // The file can be played directly
                    Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", position);
                    if (audioCacheService != null) {
                        audioCacheService.setSize(item.uri, position);
                    }
                    setStatusState(CacheState.PLAYING);
                    startAndBindService(intent);
                }
            }
        }
    }

    /**
     * Sets menu visibility just before the menu shows. Go-to-current appears when the service
     * holds our playlist with a current index other than the shown one. The download items follow
     * the same gates as updateDownloadMenuItems but also require downloadsAllowed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If current track position is different from our own, allow Go To... option
        if (goToCurrentTrackItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isShowingPlaylist = playlist.isSamePlaylist(servicePlaylist);
                int currentIndex = playlist.getCurrentIndex();
                visible = isShowingPlaylist && currentIndex != -1 && currentIndex != trackIndex;
            }
            goToCurrentTrackItem.setVisible(visible);
        }

        // Update the download menu items if they are enabled
        if (downloadsAllowed && audioCacheService != null && playlist != null) {
            String currentUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canBeDownloaded = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(currentUri);

            // Update the download menu items
            if (downloadItem != null) {
                downloadItem.setVisible(canBeDownloaded && canBeDownloaded(currentUri));
            }
            if (cancelDownloadItem != null) {
                // Unlike updateDownloadMenuItems, cancel is shown for QUEUED as well as
                // DOWNLOADING.
                cancelDownloadItem.setVisible(canBeDownloaded && isQueuedOrDownloading(currentUri));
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

    /**
     * Null while not registered. onStart creates and registers each one, and onStop unregisters
     * and clears it.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Inflates the options menu and keeps the items that later code toggles. Share is pinned as an
     * action with an icon when shareEnabled is set and removed otherwise. The base class finishes
     * the setup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        // Get references to the download menu items
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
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

    /**
     * Handles the options menu. Stop, rewind, delete, download and cancel follow the same rules as
     * their context menu versions, and go-to-current loads the playlist's current index.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hasHandled = true;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // -1 means the playlist has no current track, which is reported with a toast
                    // instead of loading.
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev245803.app667242.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case R.id.share: {
                // Builds title, an optional parenthesised author, channel and date part, then the
                // URI. Example: title T, author A, channel C, no parseable date gives T (A, C)
                // followed by a space and the URI. Without a playlist the screen title is shared
                // instead.
                String subject = getTitle().toString();
                String item2Share = "";
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        item2Share = currentItem.title;
                        String author = currentItem.author;
                        String copyright = currentItem.channel;
                        String date = currentItem.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasCopyright = copyright != null && copyright.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasAuthor || hasCopyright || hasDate) {
                            item2Share += " (";
                            if (hasAuthor) {
                                item2Share += author;
                                if (hasCopyright) {
                                    item2Share += ", " + copyright;
                                }
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        item2Share += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasCopyright) {
                                item2Share += copyright;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        item2Share += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date pubDate = DateParser.parse(date);
                                if (pubDate != null) {
                                    item2Share += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            item2Share += ")";
                        }
                        // The URI is appended after a space even when no author, channel or date
                        // was added.
                        item2Share += " ";
                        item2Share += currentItem.uri;
                    }
                } else {
                    item2Share = subject;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, item2Share));
                startActivity(intent);
            }
            break;
            case R.id.rewind:
                // Only do this if the current track is still playing
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setSize(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setTimeCurrent("0:00");
                        }
                    }
                }
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    // Use an intent for the delete
                    intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false, false);
                } else {
                    // Use an intent for the download
                    intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            default:
                hasHandled = super.onOptionsItemSelected(item);
        }
        return hasHandled;
    }

    @Override
    public void onBackPressed() {
        // Kill the activity and get to the place we came from
        finish();
        super.onBackPressed();
    }

}
