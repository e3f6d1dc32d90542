/*
 * Lists a podcast playlist in a RecyclerView and drives its playback and downloads through a bound
 * audio service and a bound cache service, while a playlist manager service loads, expands and
 * saves the playlist and answers with broadcasts. onStart binds both services and registers the
 * broadcast receivers; onStop reverses this, so connection and receiver callbacks run between
 * those two calls. Each bind or cache load starts a background pass that brings cached item states
 * in line with the player. Row context menus lead to play, download, share, track-info and
 * set-as-sound actions, the last carried across permission prompts in pendingGroup and pendingId.
 */
package com.mivorio.dev245803.app667242;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener; refreshList passes this activity to PlaylistAdapter for all three roles.
 */
public class Podcast25654
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener, TrackInfoOwner {

    // Constants -------------------------------------------------------------------------------------------------------

    interface PlaylistConstants {

        /**
         * Playlist file name sent with every LOAD, SAVE and EXPAND request to the manager service,
         * so all three work on the same stored copy.
         */
        String FILENAME = "Podcast25654_playlist.json";
        /**
         * Set as the path of each PlaylistExpander built here, both the direct build in onCreate
         * and the empty playlist made by expandPlaylist.
         */
        String STORAGE_KEY = "Podcast25654/podcast_playlist_667242_245803_25654";
        /**
         * Class name given to the expander as itemClassName; it names the same episode class that
         * onItemClick and the go-to-current-track action open.
         */
        String ITEM_CLASS_NAME = "com.mivorio.dev245803.app667242.Podcast25654_Episode";

    }

    interface CacheConstants {

        /**
         * Record file the cache service is asked to load when it connects; the LOADED broadcast is
         * matched against this name, so only this screen's cache load triggers a cleanup pass and
         * list refresh.
         */
        String FILENAME = "Podcast25654_cache.dat";

    }

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open track-info
     * dialog, a running info fetch, the status line and the refresh-menu flags survive a
     * configuration change.
     */
    interface SaveStateConstants {

        String STATUS_TEXT = "StatusText";

        String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        String GETTING_TRACK_INFO = "GettingTrackInfo";
        String LAST_BAD_HTML = "LastBad7Html";

        String TRACK_INFO_TITLE = "TrackInfoTitle";
        String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        String TRACK_INFO_ARTIST = "TrackInfoArtist";
        String TRACK_INFO_YEAR = "TrackInfoYear";
        String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

        /**
         * Key for progressPending, a spinner request made before the refresh menu item existed;
         * onCreateOptionsMenu replays it after recreation.
         */
        String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
        String NEED_REFRESH_ACTION = "NeedRefreshAction";
        String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    }

    /**
     * Menu group ids for row context-menu entries; each entry's item id is the row position, so
     * onContextItemSelected reads the group to choose the action and the id to choose the track.
     * RINGTONE, NOTIFICATION and ALARM also serve as storage permission request codes, matched
     * again in onRequestPermissionsResult.
     */
    interface ContextMenuGroups {

        int RINGTONE = 1;
        int NOTIFICATION = 2;
        int ALARM = 3;
        int SHARE = 4;
        int TRACK_INFO = 6;

        /**
         * Download and playback groups, added by onCreateItemContextMenu according to the row's
         * cache state and whether it is the player's current item.
         */
        int START_DOWNLOAD = 11;
        int CONTINUE_DOWNLOAD = 12;
        int CANCEL_DOWNLOAD = 13;
        int STREAM = 14;
        int PLAY = 15;
        int PAUSE = 16;
        int STOP = 17;
        int SEEK = 18;
        int DELETE_DOWNLOAD = 19;

    }

    /**
     * Ids for the activity's managed dialogs, created in onCreateDialog, filled in onPrepareDialog
     * on each showDialog call and discarded with removeDialog.
     */
    interface DialogIds {

        int DIALOG_TRACK_INFO = 2;
        int DIALOG_PROGRESS = 3;

    }

    // Inner classes ---------------------------------------------------------------------------------------------------

    public class AudioServiceReceiver
        extends BroadcastReceiver {

        // BroadcastReceiver implementation --------------------------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Player broadcasts are acted on only while the service holds a playlist equal to this
            // screen's, so events for a playlist started elsewhere leave these rows alone.
            if (isPlayingPlaylist()) {
                // A state change redraws every row so play, pause and cache indicators follow the
                // player; the state and player-type extras are read but not used here.
                if ("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar is moved to the reported position and the position is shown as
                    // text; with no seek bar attached nothing is updated. The time view is looked
                    // up once and then cached.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(position));
                        }
                    }
                } else if ("com.mivorio.dev245803.app667242.broadcast.ERROR".equals(action)) {
                    // Player errors replace the status line, the same text that is saved and
                    // restored with the instance state.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }

        }

    }

    /**
     * Background pass that compares each playlist item's cache record with the files on storage
     * and with the player's state, correcting records that no longer hold. doInBackground returns
     * whether any record was written and onPostExecute redraws the list only then. It reads the
     * activity's playlist and service fields directly; onStop cancels it, and the loop checks
     * isCancelled before each item.
     */
    final class CacheCleanupTask
        extends AsyncTask {

        public CacheCleanupTask() {
        }

        // AsyncTask implementation ----------------------------------------------------------------------------------------

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                // Downloaded flags are kept only while external storage is readable; queued
                // downloads are restarted only while it is available.
                boolean autoplayEnabled = StorageUtils.isExternalStorageReadable();
                boolean autodownloadEnabled = StorageUtils.isExternalStorageAvailable();
                if (audioService != null) {
                    // playing is true only when the player holds this playlist; otherwise the
                    // current item is AudioItem.empty(), which the isSameItem test below compares
                    // against.
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = playing ? audioService.getCurrentItem() : AudioItem.empty();

                    // Check playlist items against cached items
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);

                            // Only bother with stuff that's in cache
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A record marked downloaded is cleared when storage is unreadable
                                // or no file exists at its cache path, so a removed or unmounted
                                // file stops showing as downloaded.
                                if (cacheItem.downloaded) {
                                    // Check if downloaded is still true
                                    if (!(autoplayEnabled && cachedFileExists(uri))) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // If autodownload is enabled and item is queued, restart the download
                                if (autodownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Queued items are handed back to the cache service with the
                                    // same arguments the continue-download menu entry uses; live
                                    // streams and non-downloadable items stay queued.
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    // check if playing or streaming is false and change state to stopped
                                    if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                        // A PLAYING or STREAMING record is reset to STOPPED unless
                                        // it belongs to the player's current item of this
                                        // playlist, so rows left over from an earlier session stop
                                        // showing playback.
                                        if (!playing || !isCurrent) {
                                            cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // Check if current item needs to be updated
                            if (playing && isCurrent) {
                                // The current item's record is written from the player: STREAMING
                                // or PLAYING while it plays, PAUSED while paused, and left as is
                                // otherwise. changed is set on each write even when the state was
                                // already the same, so any pass that finds the item playing or
                                // paused ends in a redraw.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    if (audioService.isPaused()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Check playlist items against cached items
                    int itemCount = playlist.size();
                    // Without a bound player only the downloaded flags are checked; play states
                    // are left to a later pass that has the service.
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Only bother with stuff that's in cache
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // Check if downloaded is still true
                                if (cacheItem.downloaded) {
                                    if (!(autoplayEnabled && cachedFileExists(uri))) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }

            }

            // Boxed because the untyped AsyncTask carries its result as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Results of a cancelled pass are dropped, and a pass that wrote nothing causes no
            // redraw.
            if (!this.isCancelled()) {
                if (changed) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver {

        // BroadcastReceiver implementation --------------------------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results need no handling here
        }

    }

    /**
     * Receives the manager service's answers to the requests made by loadPlaylist and
     * expandPlaylist.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {

        // BroadcastReceiver implementation --------------------------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the new playlist goes to the
                // player only when the player is bound and holds either no playlist or one equal
                // to the playlist being replaced.
                boolean autoplay = (audioService != null)
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Each load resets repeat to OFF and takes the order mode from getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = getShuffleMode();
                // The loaded playlist comes from the manager's static slot rather than from the
                // intent; a null slot leaves the current list untouched.
                Playlist newPlaylist = Podcast25654_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    // Runs after the field is replaced, so the player's current index and state
                    // are carried onto the new instance before the list is drawn.
                    restoreServiceState(playlist);
                    refreshList();
                    // Writes the freshly loaded playlist back through the manager.
                    savePlaylist();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the same value sent as the PLAYER_TYPE extra in the
                        // play and start intents.
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so the go-to-current-track entry is judged against
                    // the new playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // A failed load falls back to a full expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                boolean autoplay = (audioService != null)
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = getShuffleMode();
                Playlist newPlaylist = Podcast25654_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    restoreServiceState(playlist);
                    // Unlike the loaded case nothing is saved here, because expandPlaylist already
                    // asked the manager to save after expanding.
                    refreshList();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Ends the spinner started by expandPlaylist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager.broadcast.ERROR".equals(action)){
                String statusString = intent.getStringExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status;
                    try {
                        // The status arrives as an enum name; an unknown name ends handling
                        // quietly. Only ERROR_EXPANDING has an effect, stopping the refresh
                        // spinner.
                        status = PlaylistStatus.valueOf(statusString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {

                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }

                        default: {
                            break;
                        }

                    }
                }
            }
        }

    }

    /**
     * Receives the cache service's broadcasts: finished or already-present downloads that may
     * start playback, errors, status changes, deletions and the completed load of its record file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // BroadcastReceiver implementation --------------------------------------------------------------------------------

        @Override

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // Check current playlist to see if this url is in it
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOf(fromURI);
                    }
                    // The uri is looked up in this playlist; -1 means the broadcast concerns
                    // another playlist or none is loaded, and it is ignored.
                    if (index != -1) {
                        // Set up playlist if necessary
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
                        // Playback starts only when the request carried AUTOPLAY, which the
                        // download-and-play menu entry sets; plain downloads do nothing further
                        // here.
                        if (autoplay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setAutoPlay(true);
                            }

                            // Start service and play item
                            Intent serviceIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, Podcast25654.this, AudioService.class);
                            // The PLAY intent carries the index found above, so a finished
                            // download of the row at position 3 plays track 3; startAudioService
                            // then binds if no bind is in place yet.
                            serviceIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                            startService(serviceIntent);
                            startAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Handled exactly like DOWNLOADED, for requests whose file was already cached.
                String fromURI = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // Check current playlist to see if this url is in it
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOf(fromURI);
                    }
                    if (index != -1) {
                        // Set up playlist if necessary
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
                        if (autoplay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setAutoPlay(true);
                            }

                            // Start service and play item
                            Intent serviceIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, Podcast25654.this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                            startService(serviceIntent);
                            startAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty error texts are skipped; others show as a long toast.
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast
                        .makeText(Podcast25654.this, errorMessage, Toast.LENGTH_LONG)
                        .show();
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update all the view holders
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Any cache status change redraws all rows.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOf(fromURI);
                        // Deletions of files outside this playlist produce no toast.
                        if (index != -1) {
                            Toast.makeText(Podcast25654.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILENAME");
                // Only the load of this screen's record file starts a cleanup pass; the new task
                // replaces the field that onStop cancels.
                if (filename != null && filename.equals(CacheConstants.FILENAME)) {
                    cleanupTask = new Podcast25654.CacheCleanupTask();
                    if (cleanupTask != null) {
                        cleanupTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }

    }

    // Instance variables ----------------------------------------------------------------------------------------------

    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaylistState can read the first fully visible row and refreshList can scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * -1 marks an unset theme index; onCreate fills it, and it is passed to
     * AppResources.getSourceName for the fallback share text.
     */
    int toolbarColor = -1;

    /**
     * Static and false; it gates the download entries of the row context menu.
     */
    private static boolean downloadEnabled = false;
    /**
     * Static helper shared by all instances and consulted by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    // Action bar variables
    boolean showingTrackInfo;
    private boolean retainingConfig;

    /**
     * Cached status view; nulled in onStop and after playTrack so the next setStatusText looks it
     * up again.
     */
    private TextView trackTitleView;
    /**
     * Last status text, saved with the instance state and shown again in onCreate.
     */
    private String statusText;

    // Track info variables
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the track-info description, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog; showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    // Audio variables
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Both receivers are created and registered in onStart and unregistered and cleared in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * One toast reused by setRepeatMode, so rapid repeat-mode changes replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    // Context menu variables
    private boolean shareEnabled = false;
    /**
     * Shows the share action on the toolbar when true; otherwise onCreateOptionsMenu removes it.
     * The flag above gates the share entry of the row menu.
     */
    private boolean shareMenuEnabled = false;
    /**
     * These three gate the ringtone, notification and alarm entries handled in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    // Toolbar variables
    private int toolbarSwatch;

    /**
     * Whether the refresh action belongs in the options menu; set when the playlist can be
     * expanded.
     */
    private boolean needRefresh;
    /**
     * Whether the playlist comes from the manager service; saving in onStop and reloading in
     * onRestart happen only when true.
     */
    private boolean playlistExpandable;
    /**
     * Spinner requested while refreshItem was still null; onCreateOptionsMenu shows it once the
     * item exists.
     */
    private boolean progressPending;
    /**
     * Refresh item of the current menu, or null when the menu is not built yet or carries no
     * refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * When true, the audio connection or refreshList plays track 0 and clears it, whichever first
     * has both a playlist and a player.
     */
    private boolean refreshPending;

    /**
     * Seek bar moved by position broadcasts and by the progress updater; cleared in onStop.
     */
    private SeekBar seekBar;
    /**
     * Visibility phase of the blinking time display.
     */
    private boolean blinkOn = false;

    /**
     * The playlist this screen shows; replaced on each load or expansion and, when the player
     * already holds an equal playlist, swapped for the player's own instance.
     */
    private Playlist playlist;
    /**
     * Binding callbacks for the audio service, used by both startAudioService and playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through a reference that may yield null, which is why
            // the following steps test audioService.
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // A player with no playlist or an empty one takes this screen's playlist, with
                // autoplay switched on.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else if (playlist.isSamePlaylist(oldPlaylist)) {
                    playlist = oldPlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }
                // Each connection starts a cleanup pass now that the player's state is known.
                cleanupTask = new Podcast25654.CacheCleanupTask();
                if (cleanupTask != null) {
                    cleanupTask.execute();
                }
                // A deferred first-track play runs once the player is connected and a playlist
                // exists, and is then cleared.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The go-to-current-track entry depends on the player, so the menu is rebuilt.
            supportInvalidateOptionsMenu();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };
    /**
     * Bound audio player; null until the connection arrives and again after onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioBound is set on connection and audioBindRequested when a bind is issued; together they
     * keep onStart and playTrack from binding twice. onStop resets both after unbinding.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private AudioCacheService cacheService;
    /**
     * Binding callbacks for the cache service, bound in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Asks the cache service to load this screen's record file; its LOADED broadcast later
            // triggers another cleanup pass and a redraw.
            cacheService.queueFile(CacheConstants.FILENAME);
            if (audioService != null && playlist != null) {
                // If the player already holds this playlist, autoplay is switched on for it.
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setAutoPlay(true);
                }
            }
            // The adapter reads each row's cache state from the service.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            cleanupTask = new Podcast25654.CacheCleanupTask();
            if (cleanupTask != null) {
                cleanupTask.execute();
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // On disconnect the adapter loses its cache reference so rows stop reading from the
            // lost service.
            cacheBound = false;
            audioTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };
    /**
     * Same pair of flags as for the audio service, guarding the bind in onStart; onStop resets
     * both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Latest cleanup pass; each start replaces it and onStop cancels whichever is current.
     */
    private Podcast25654.CacheCleanupTask cleanupTask;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;


    /**
     * Item whose track info is being fetched; saved as a parcelable so a rotation during the fetch
     * is noticed again in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Menu group and track position of a set-as-sound request, held across the write-settings
     * screen and the permission prompt; -1 means no request is pending.
     */
    private int pendingGroup = -1;
    private int pendingId = -1;
    private int pendingFlagsB = 0xdfffffff;
    private int toolbarLength = 0xdfffffff;

    // Audio task variables
    TrackInfoTask infoTask;
    /**
     * Written through setLastBadHtml and read on the UI thread by hasNewBadHtml, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask audioTask;

    // Progress updater
    private TextView timeCurrentView;
    /**
     * Polls the player for its position and mirrors it on the seek bar and time text, rescheduling
     * itself every 1000 ms while the player is playing.
     */
    private Runnable progressUpdater = new Runnable () {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    // -1 means the player has no position; the bar is set to that value and the
                    // text shows 0:00.
                    if (time != -1) {
                        // Adjust seek bar
                        seekBar.setProgress(time);

                        // Adjust time
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(time));
                        }
                    } else {
                        // Zero seek bar and time
                        seekBar.setProgress(time);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    // Rescheduling stops once playback stops, so a paused player leaves the last
                    // position on screen.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Each tick flips the time display between visible and invisible; ticks are skipped while no
     * time view has been looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    if (blinkOn) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    // Flipped after being applied, so two ticks give one full visible and
                    // invisible cycle.
                    blinkOn = !blinkOn;
                }
            }
        }
    );

    // Activity implementation -----------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the repeat indicator by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        // Background prerequisites
        if (v == null) {
            return;
        }

        // Handle main buttons
        int resId = v.getId();
        if (resId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                // The player receives this playlist first so the PLAY intent's index refers to it;
                // with no playlist the index is 0.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int track = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", track);
                intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                startService(intent);
            }
        } else if (resId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (resId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (resId == R.id.prev) {
            // While the player holds this playlist, previous and next go to the service; otherwise
            // they only move this playlist's cursor and redraw, without starting playback.
            boolean playingPlaylist = isPlayingPlaylist();
            if (playingPlaylist) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // If not playing a playlist, go to the previous item in the loaded playlist, if there is one
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // If no playlist loaded, display error
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (resId == R.id.next) {
            boolean playingPlaylist = isPlayingPlaylist();
            if (playingPlaylist) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // If not playing a playlist, go to the next item in the loaded playlist, if there is one
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // If no playlist loaded, display error
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (resId == R.id.indicator_shuffle) {
            String message = "";
            Playlist.OrderMode mode = getShuffleMode();
            if (mode == Playlist.OrderMode.SEQUENTIAL) {
                mode = Playlist.OrderMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.OrderMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (resId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, confirming each with a toast;
            // with no playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {

                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default: {
                    break;
                }

            }
        }
    }

    /**
     * Dispatches row context-menu picks by group; the item id is the row position added by
     * onCreateItemContextMenu. An id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Background prerequisites
        boolean handled = false;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            handled = true;
            Intent intent;

            // Handle playlist menu commands
            switch (item.getGroupId()) {

                case ContextMenuGroups.SHARE: {
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // Shares a label built from the row's title, details and uri;
                                // toasts report a missing item or playlist instead.
                                String msg = buildItemLabel(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppResources.getSourceName(this, toolbarColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case ContextMenuGroups.RINGTONE: {
                    // Each sound type first checks the write-settings permission; if it is
                    // missing, requestWriteSettings sends the user to system settings and
                    // onActivityResult resumes with requestPermissionThenSet.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(ContextMenuGroups.RINGTONE, trackIndex);
                        } else {
                            requestWriteSettings(ContextMenuGroups.RINGTONE, trackIndex);
                        }
                    }
                    break;
                }

                case ContextMenuGroups.NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(ContextMenuGroups.NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettings(ContextMenuGroups.NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                }

                case ContextMenuGroups.ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(ContextMenuGroups.ALARM, trackIndex);
                        } else {
                            requestWriteSettings(ContextMenuGroups.ALARM, trackIndex);
                        }
                    }
                    break;
                }

                case ContextMenuGroups.START_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null && item1.isDownloadable() && !item1.source.isLive()) {
                            // With the cache service bound the download is requested directly,
                            // otherwise an intent starts the service with the same request; the
                            // third argument matches the fallback's AUTOPLAY extra, which
                            // AudioCacheServiceReceiver reads before starting playback.
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, true);
                            } else {
                                Intent intent1 = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", item1.uri);
                                intent1.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", true);
                                startService(intent1);
                            }
                        }
                    }
                    break;
                }

                case ContextMenuGroups.CONTINUE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null && item1.isDownloadable() && !item1.source.isLive()) {
                            if (cacheService != null) {
                                // The same request as above with autoplay off, matching the
                                // fallback intent.
                                cacheService.download(item1.uri, false, false);
                            } else {
                                Intent intent1 = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", item1.uri);
                                intent1.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
                                startService(intent1);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound service; without it the pick does nothing.
                case ContextMenuGroups.CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                }

                // Streaming and playing both go through playTrack, which resumes from the cached
                // size.
                case ContextMenuGroups.STREAM: {
                    playTrack(trackIndex);
                    break;
                }

                case ContextMenuGroups.PLAY: {
                    playTrack(trackIndex);
                    break;
                }

                case ContextMenuGroups.PAUSE: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the player's current item of
                        // this playlist; picks on other rows are ignored.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            // If playing the playlist, check the current item against the menu's index
                            if (playlist.isCurrent(trackIndex)) {
                                // If they match, pause the audio service
                                audioService.playerType = 2;
                                audioService.setAutoPlay(true);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case ContextMenuGroups.STOP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            // If playing the playlist, check the current item against the menu's index
                            if (playlist.isCurrent(trackIndex)) {
                                // If they match, stop the audio service
                                audioService.playerType = 2;
                                audioService.setAutoPlay(true);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case ContextMenuGroups.SEEK: {
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        // Rewinding the current item seeks the player to 0; with the cache bound
                        // the row's cached size is also set to 0, which playTrack sends as the
                        // resume position, so the next play starts from the beginning.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                            // If they match, seek the audio service to the beginning
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSize(playlist.uriAt(trackIndex), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setSize(playlist.uriAt(trackIndex), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case ContextMenuGroups.DELETE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item1.uri);
                            } else {
                                Intent intent1 = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", item1.uri);
                                startService(intent1);
                            }
                        }
                    }
                    break;
                }

                case ContextMenuGroups.TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            item1.source.isLive();
                            // The item is remembered before the dialog opens, because
                            // onPrepareDialog for DIALOG_PROGRESS reads pendingItem to start the
                            // fetch.
                            pendingItem = item1;
                            showDialog(DialogIds.DIALOG_PROGRESS);
                        }
                    }
                    break;
                }

                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }

            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        // Return
        return handled;
    }

    /**
     * Builds the list, restores saved state and obtains the playlist, either built at once from
     * resource arrays or requested from the manager service when it can be expanded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MivorioActivity setup
        setToolbarTitle(R.string.Podcast25654_activity_title);

        // Set up list view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set up color
        if (toolbarColor == -1) {
            // The theme index is read only if no value is set yet.
            toolbarColor = AppResources.getThemeIndex(this);
        }

        // Load saved state
        boolean wasGettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SaveStateConstants.SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SaveStateConstants.LAST_BAD_HTML);
            // A saved item means a track-info fetch was running; wasGettingInfo passes that on to
            // the load below.
            pendingItem = savedInstanceState.getParcelable(SaveStateConstants.GETTING_TRACK_INFO);
            wasGettingInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString(SaveStateConstants.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SaveStateConstants.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SaveStateConstants.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SaveStateConstants.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SaveStateConstants.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SaveStateConstants.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SaveStateConstants.TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SaveStateConstants.STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean(SaveStateConstants.START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(SaveStateConstants.NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SaveStateConstants.PLAYLIST_IS_EXPANDABLE);
        }
        // A pending first-track play is never carried over a recreation.
        refreshPending = false;

        // Set up playlist
        if (!Podcast25654_PlaylistManager.isLoading(this)) {
            // A new load or build happens only when the manager is not already loading for this
            // screen, as it may be after a rotation during a load.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25654_track_types, R.array.Podcast25654_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age sent to the manager is 0 while a track-info dialog or fetch is
                // being restored and otherwise one day, 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long millisecs = showingTrackInfo || wasGettingInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(millisecs);
            } else {
                // A non-expandable playlist is built synchronously from the track arrays with
                // manual advance, repeat off and the order from getShuffleMode, then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PlaylistConstants.STORAGE_KEY;
                Playlist.PlaylistExpander expander1 = expander.withTracks(this, R.array.Podcast25654_track_files, R.array.Podcast25654_track_titles, R.array.Podcast25654_track_descriptions, R.array.Podcast25654_track_types);
                expander1.advanceMode = Playlist.AdvanceMode.MANUAL;
                expander1.orderMode = getShuffleMode();
                expander1.repeatMode = Playlist.RepeatMode.OFF;
                expander1.itemClassName = PlaylistConstants.ITEM_CLASS_NAME;
                playlist = expander1.build();
                refreshList();
            }
        } else {
            // During a running load the flags are computed here only on a fresh start, since after
            // recreation they came from the bundle; an expansion in progress shows the spinner,
            // deferred until the menu exists.
            if (savedInstanceState == null) {
                needRefresh = Playlist.isExpandable(this, R.array.Podcast25654_track_types, R.array.Podcast25654_track_files);
                playlistExpandable = needRefresh;
            }
            if (Podcast25654_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Mark this activity as volume adjustable
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner ads
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Recorded once at creation.
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs; their content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {

            case DialogIds.DIALOG_PROGRESS: {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, forgets the item and
                // discards the dialog; with no task running these are left as they are.
                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DialogIds.DIALOG_PROGRESS);
                            }
                        }
                    }
                );
                break;
            }

            case DialogIds.DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for onPrepareDialog to fill.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Dismissing the dialog either way clears showingTrackInfo so it
                                // is not recreated after the next rotation.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
                break;
            }

            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }

        }
        return dialog;
    }

    /**
     * Inflates the options menu and removes the entries this screen does not offer.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Set up share menu item
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and stored only when a refresh is possible; a spinner requested
        // earlier is shown now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels any info fetch so no result is delivered for it, and drops the player reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles toolbar actions; anything not handled here, including both shuffle entries, goes on
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        int resId = item.getItemId();
        if (resId == R.id.preferences) {
            intent = new Intent(Podcast25654.this, PodcastPreferences.class);
            startActivity(intent);
        } else if (resId == R.id.share) {
            // First see if there's a currently playing item
            String playingMessage = "";
            // The share text prefers the active player track: listening_to with its title, unless
            // the title is empty or equals the no_track string, followed by the item uri, so title
            // Episode 3 and uri ep3.mp3 give the listening-to line plus " ep3.mp3". Without an
            // active track the playlist's current item is labelled by buildItemLabel.
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    playingMessage = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (playingMessage.length() > 0) {
                        playingMessage += " ";
                    }
                    playingMessage += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // If there's no currently playing item, get the current item
                playingMessage = buildItemLabel(playlist.getCurrentItem());
            }
            String msg = playingMessage;
            // If nothing else works, make up a message
            if (msg.length() == 0) {
                // With nothing found, the message names the source for the current theme index.
                msg = getString(R.string.listening_to, AppResources.getSourceName(this, toolbarColor));
            }
            // Send the intent
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
        } else if (resId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (resId == R.id.refresh) {
            // Scroll position is saved before expanding so refreshList can return to it.
            savePlaylistState();
            expandPlaylist();
        } else if (resId == R.id.shuffle_mode_on) {
            handled = false;
        } else if (resId == R.id.shuffle_mode_off) {
            handled = false;
        } else if (resId == R.id.repeat_mode_off) {
            // Repeat entries change the mode without a toast, since the message is null; without a
            // playlist they are left to the base class.
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (resId == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (resId == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (resId == R.id.goto_current_track) {
            int track = -1;
            boolean matches = false;
            if (playlist != null && audioService != null) {
                matches = playlist.isSamePlaylist(audioService.getPlaylist());
                track = playlist.getCurrentIndex();
            }
            // Opens the episode screen at the current track only when the player holds this
            // playlist; the playlist is put in the manager's static slot before the screen starts,
            // as onItemClick does.
            if (matches && track != -1) {
                Intent currentIntent = new Intent(this, Podcast25654_Episode.class);
                currentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                currentIntent.putExtra("TRACK_INDEX", track);
                Podcast25654_PlaylistManager.setLoadedPlaylist(playlist);
                startActivity(currentIntent);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else {
            handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position, player state and current track each time the screen leaves the
        // foreground.
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Fills a managed dialog each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DialogIds.DIALOG_TRACK_INFO) {
            // Track fields are applied only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView scrollingText;

                // Title
                scrollingText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (scrollingText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        scrollingText.setText(trackInfoTitle);
                    } else {
                        scrollingText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                scrollingText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text together when its
                // value is non-empty and hides all three otherwise; showTrackInfo sets artist,
                // album and year to empty strings, so those stay hidden for dialogs it opens.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (scrollingText != null) {
                        scrollingText.setText(trackInfoArtist);
                        scrollingText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (scrollingText != null) {
                        scrollingText.setVisibility(View.GONE);
                    }
                }

                // Album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                scrollingText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (scrollingText != null) {
                        scrollingText.setText(trackInfoAlbum);
                        scrollingText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (scrollingText != null) {
                        scrollingText.setVisibility(View.GONE);
                    }
                }

                // Year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                scrollingText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (scrollingText != null) {
                        scrollingText.setText(trackInfoYear);
                        scrollingText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (scrollingText != null) {
                        scrollingText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                scrollingText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (scrollingText != null) {
                        scrollingText.setText(trackInfoShoutcast);
                        scrollingText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (scrollingText != null) {
                        scrollingText.setVisibility(View.GONE);
                    }
                }

                // Description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                scrollingText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (scrollingText != null) {
                        scrollingText.setText(trackInfoDescription);
                        scrollingText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text is laid
                            // out; ScrollView clamps scrollTo to the content height, which before
                            // layout would cut the offset short.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (scrollingText != null) {
                        scrollingText.setVisibility(View.GONE);
                    }
                }

            }
        } else if (dialogId == DialogIds.DIALOG_PROGRESS) {
            // The progress dialog starts the fetch for pendingItem: remote stream metadata for
            // live items, asset or file metadata otherwise, each listener passing its result to
            // showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    String uri = item.uri;
                    // A live uri equal to lastBadHtml is not queried again; the dialog opens with
                    // empty stream info instead.
                    if (hasNewBadHtml(uri)) {
                        pendingItem = item;
                        final AudioItem _item = item;
                        MetadataListener listener =
                            new MetadataListener() {
                                @Override
                                public final void metadataReceived(final StreamInfo result) {
                                    showTrackInfo(_item, result);
                                }
                            };
                        RemoteTrackInfoTask playerTask = new RemoteTrackInfoTask(listener);
                        infoTask = playerTask;
                        String[] input = { uri };
                        playerTask.execute(input);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    MetadataListener listener =
                        new MetadataListener() {
                            @Override
                            public final void metadataReceived(final StreamInfo result) {
                                showTrackInfo(item, result);
                            }
                        };
                    if (item.isAsset()) {
                        AssetInfoLoadTask playerTask = new AssetInfoLoadTask(listener);
                        infoTask = playerTask;
                        try {
                            String uri = item.uri;
                            // Asset paths are relative to the playlist folder when one is set, so
                            // folder audio and uri ep1.mp3 open audio/ep1.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor[] input = { getAssets().openFd(uri) };
                            playerTask.execute(input);
                        } catch (IOException e) {
                            // If the asset cannot be opened the fetch is abandoned and the
                            // progress dialog removed through the handler, after this prepare call
                            // has returned.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DialogIds.DIALOG_PROGRESS);
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are read from their uri by a file
                        // task.
                        FileInfoLoadTask playerTask = new FileInfoLoadTask(listener);
                        infoTask = playerTask;
                        String uri = item.uri;
                        String[] input = { uri };
                        playerTask.execute(input);
                    }
                }
            } else {
                // With no pending item, as after a cancelled fetch, the dialog is removed rather
                // than left spinning.
                if (handler != null) {
                    handler.post(
                        new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DialogIds.DIALOG_PROGRESS);
                            }
                        }
                    );
                }
            }
        }
    }

    /**
     * Shows the go-to-current-track entry only when the player holds this playlist and the
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            boolean matches = false;
            int track = -1;
            if (playlist != null && audioService != null) {
                matches = playlist.isSamePlaylist(audioService.getPlaylist());
            }
            if (playlist != null) {
                track = playlist.getCurrentIndex();
            }
            if (matches && track != -1) {
                visible = true;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group used when asking for storage permission; a grant performs
     * the pending set-as-sound for pendingId. The pending pair is cleared afterwards whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case ContextMenuGroups.RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case ContextMenuGroups.NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ContextMenuGroups.ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        }
        pendingGroup = -1;
        pendingId = -1;
    }

    /**
     * For manager-backed playlists, returning to the screen resumes ads and refreshes from the
     * manager: an expanded playlist is expanded again and a saved one reloaded with the one-day
     * maximum age; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();

            // load playlist or expand playlist
            PlaylistStatus status = Podcast25654_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being handed over across a configuration change; onPause clears the
        // flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, status and refresh state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a running fetch stores an item, so its absence tells onCreate no fetch was in
        // progress.
        if (pendingItem != null) {
            outState.putParcelable(SaveStateConstants.GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(SaveStateConstants.LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SaveStateConstants.SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SaveStateConstants.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SaveStateConstants.TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SaveStateConstants.TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SaveStateConstants.TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SaveStateConstants.TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SaveStateConstants.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SaveStateConstants.TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SaveStateConstants.START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(SaveStateConstants.NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(SaveStateConstants.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SaveStateConstants.STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the receivers; each step is skipped if it was already done
     * since the last onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get playerType
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Start audio service and bind if not already on or bound
        startAudioService();

        // Bind to cache service and start it if not already on
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // BIND_AUTO_CREATE creates the cache service if it is not running yet.
            bindService(new Intent("com.mivorio.dev245803.app667242.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up broadcast receivers
        if (cacheReceiver == null) {
            // Actions reported by the cache service; AudioCacheServiceReceiver acts on those it
            // recognises.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast25654.AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast25654.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app667242.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast25654.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast25654.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                // On API 33 and later the playlist receiver is registered as not exported, so
                // broadcasts from other apps do not reach it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(playlistReceiver, filter);
                }
            }
        }
    }

    /**
     * Reverses onStart: saves, cancels the cleanup pass, unbinds both services, unregisters the
     * receivers and clears cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist (if one is loaded)
        if (playlistExpandable && !Podcast25654_PlaylistManager.isSaving(this)) {
            // Manager-backed playlists are saved unless a save is already running.
            savePlaylist();
        }

        // Stop cleanup task
        if (cleanupTask != null) {
            cleanupTask.cancel(true);
            cleanupTask = null;
        }

        // Unbind from audio service
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        // The adapter's cache reference is dropped before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        // Unbind from cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        // Clean up broadcast receivers
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear cached views
        trackTitleView = null;
        // Cached views are forgotten so they are looked up again after a restart; hiding the
        // spinner also drops any deferred spinner request.
        seekBar = null;

        // Hide refresh progress
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        // -1 means no swatch colour, and the previous one is kept.
        if (background != -1) {
            toolbarSwatch = background;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // ItemAdapterClickListener implementation -------------------------------------------------------------------------

    @Override
    public final void onItemClick(int position) {
        // Opens the episode screen for the tapped row behind an interstitial ad, after putting the
        // playlist in the manager's static slot; negative positions are ignored.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast25654_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast25654_PlaylistManager.setLoadedPlaylist(playlist);
            AdLoader.showInterstitial(this, new AdClickAction(this, intent));
        }
    }

    // ItemAdapterContextListener implementation -----------------------------------------------------------------------

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A row menu is built only for a valid index; without a bound cache service the only entry
        // offered is share.
        if (playlist != null && playlist.isValidIndex(position)) {

            // Add title
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Remote downloadable items not yet downloaded get download, stream and player entries
            // chosen from cache state and player calls; local, non-downloadable or downloaded
            // items get play, pause, stop, rewind and delete chosen from the playlist's player
            // state.
            if (cacheService != null){
                // Add download options
                if (item != null && item.isDownloadable() && !item.isLocal() && !cacheService.isDownloaded(item.uri)) {
                    // Add download options
                    if (downloadEnabled) {
                        boolean canDownload = false;
                        if (cacheService != null) {
                            CacheItem.CacheState state = cacheService.getStatus(item.uri);
                            // Downloads are offered unless the item is queued, downloading,
                            // downloaded or playing, and download-and-play is also hidden while it
                            // streams.
                            canDownload = state != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(ContextMenuGroups.START_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(ContextMenuGroups.CONTINUE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Add option to cancel download if already downloading
                    if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(ContextMenuGroups.CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Add option to stream audio
                    String uri = item.uri;
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getStatus(uri);
                        // Streaming is offered unless the item already streams, downloads, is
                        // downloaded or plays.
                        canStream = state != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(ContextMenuGroups.STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Add play and pause options if item is current item
                    boolean currentLoaded = (audioService != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isCurrentItem = currentLoaded && playlist.isCurrent(position);
                    // A row that is the player's current item and playing gets pause and stop,
                    // plus rewind once the position is past 0.
                    if (isCurrentItem && audioService.isPlaying()) {
                        menu.add(ContextMenuGroups.PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Add stop options if item is current item
                    if (isCurrentItem) {
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            menu.add(ContextMenuGroups.STOP, position, 0, R.string.audio_context_menu_stop);
                            int currentPosition = -1;
                            if (audioService != null) {
                                currentPosition = audioService.getPosition();
                            }
                            if (currentPosition > 0) {
                                menu.add(ContextMenuGroups.SEEK, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            // For non-current rows, or a current one that is neither playing nor
                            // paused, rewind appears when the cache holds a saved size above 0.
                            int cacheSize = cacheService.getSize(item.uri);
                            if (cacheSize > 0) {
                                menu.add(ContextMenuGroups.SEEK, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        int cacheSize = cacheService.getSize(item.uri);
                        if (cacheSize > 0) {
                            menu.add(ContextMenuGroups.SEEK, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean currentLoaded = (audioService != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isCurrentItem = currentLoaded && playlist.isCurrent(position);
                    AudioService.PlayerState state = playlist.playerState;
                    // Play is offered unless this row is current and the playlist's state is
                    // Playing; pause needs Playing or Preparing, and stop any state except
                    // Stopped.
                    if (!isCurrentItem || state != AudioService.PlayerState.Playing) {
                        menu.add(ContextMenuGroups.PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentItem) {
                        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                            menu.add(ContextMenuGroups.PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(ContextMenuGroups.STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        int currentPosition = -1;
                        if (audioService != null) {
                            currentPosition = audioService.getPosition();
                        }
                        if (currentPosition > 0) {
                            menu.add(ContextMenuGroups.SEEK, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int cacheSize = cacheService.getSize(item.uri);
                        if (cacheSize > 0) {
                            menu.add(ContextMenuGroups.SEEK, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Add delete files options if item has already been downloaded
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        // Delete appears only for rows whose file is downloaded.
                        menu.add(ContextMenuGroups.DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Add share option
            if (shareEnabled) {
                menu.add(ContextMenuGroups.SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Private methods -------------------------------------------------------------------------------------------------

    private Playlist.OrderMode getShuffleMode() {
        // Order mode given to playlists built, loaded or expanded here.
        Playlist.OrderMode mode = Playlist.OrderMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.orderMode;
            } else if (audioService != null) {
                mode = audioService.getOrderMode();
            } else {
                mode = Playlist.OrderMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies a repeat mode to the player and the playlist, stores it, and shows the message when
     * one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set the mode on the service and (if used) the playlist
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the mode to preferences
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app667242.SoundBoardActivity", MODE_PRIVATE);
        // Stored by enum name under REPEAT_MODE with commit, which writes synchronously before
        // returning.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty message shows nothing, as for the options-menu repeat entries.
        if (message != null) {
            if (message.length() > 0) {
                if (message != null && message.length() > 0) {
                    // Show the message
                    if (toast == null) {
                        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    }
                    if (toast != null) {
                        toast.setText(message);
                        toast.show();
                    }
                }
            }
        }
    }

    /**
     * Carries the player's position and state onto a newly loaded playlist and hands it to the
     * player. Callers assign the playlist field first, so playlist and newPlaylist are the same
     * object here.
     */
    private void restoreServiceState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.sameAs(playlist)) {
                    // A player holding some other playlist is left alone and nothing changes.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the service's current item in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The player's index is trusted only if it points at the player's current
                    // item; otherwise that item is searched in the new playlist, first as an item
                    // and then by uri, so index -1 with the current item found at position 2 gives
                    // index 2.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, including -1, leaves the new playlist's index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied so rows can show it.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // A player with no playlist simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * False when the cache is unbound or the uri is null or empty; otherwise checks the cache path
     * on disk.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Builds the share text as listening_to around "title (artist, album, date) uri", dropping
     * missing parts and their separators; title Ep 1 with album Season 2 and no artist or date
     * gives "Ep 1 (Season 2) uri". Without a title only the uri is used, and a null item gives
     * listening_to with an empty label.
     */
    private String buildItemLabel(AudioItem item) {
        // Set up default label
        String itemLabel = "";

        // Build message
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                // Check item for details
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                if (hasArtist || hasAlbum || hasDate) {
                    itemLabel = title;
                    itemLabel += " (";
                    if (hasArtist) {
                        itemLabel += artist;
                        if (hasAlbum) {
                            itemLabel += ", " + album;
                        }
                        if (hasDate) {
                            // Dates are parsed and shown abbreviated, date only.
                            itemLabel += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        itemLabel += album;
                        if (hasDate) {
                            itemLabel += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        itemLabel += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    itemLabel += ")";
                } else {
                    itemLabel = title;
                }

                // Append uri
                if (itemLabel.length() > 0) {
                    // The space is always added here, since itemLabel already holds the non-empty
                    // title.
                    itemLabel += " ";
                }
                itemLabel += item.uri;

            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    itemLabel = item.uri;
                }
            }
        }

        // Add listening to
        String msg = getString(R.string.listening_to, itemLabel);

        // Return built label
        return msg;
    }

    /**
     * Stores the pending request and asks to open the system write-settings screen; the dialog's
     * positive button arrives as -1 and the negative as -2, per DialogInterface. The settings
     * screen returns to onActivityResult under request code 50.
     */
    private void requestWriteSettings(final int kind, int itemId) {
        // If not permitted to write settings directly, prompt user for permission
        pendingGroup = kind;
        pendingId = itemId;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {

                        case -1: { // YES
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev245803.app667242"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case -2: { // NO
                            pendingGroup = -1;
                            pendingId = -1;
                            break;
                        }

                        default: {
                            pendingGroup = -1;
                            pendingId = -1;
                            break;
                        }

                    } // switch
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingGroup = -1;
                    pendingId = -1;
                }
            }
        );
    }

    /**
     * Sets the sound at once if storage permission is held; otherwise asks for it, showing the
     * rationale dialog first when the system suggests one. The request code is the menu group, so
     * onRequestPermissionsResult knows which sound type to set.
     */
    private void requestPermissionThenSet(int kind, final int itemId) {
        // If permitted to write external storage, perform action; otherwise, prompt user for permission
        pendingGroup = kind;
        pendingId = itemId;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            switch (kind) {
                case ContextMenuGroups.RINGTONE:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ContextMenuGroups.NOTIFICATION:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ContextMenuGroups.ALARM:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingGroup = -1;
            pendingId = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {

                                case -1: { // YES
                                    ActivityCompat.requestPermissions(
                                        Podcast25654.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroup
                                    );
                                    break;
                                }

                                case -2: { // NO
                                    pendingGroup = -1;
                                    pendingId = -1;
                                    break;
                                }

                                default: {
                                    pendingGroup = -1;
                                    pendingId = -1;
                                    break;
                                }

                            } // switch
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingGroup = -1;
                            pendingId = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, kind);
            }
        }
    }

    /**
     * Hands an item to SetRingtoneService as ringtone, notification or alarm sound after checks,
     * each failure giving a toast: external storage must be mounted, a playlist and valid item
     * must exist, the item must not be live, and a ringtone needs a device whose phone type is not
     * PHONE_TYPE_NONE.
     */
    private void setAsSound(int itemId, int type) {
        // Background prerequisites
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemId)) {
                item = playlist.getItem(itemId);
            }
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                } else {
                    boolean hasMobile = true;
                    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    if (manager != null) {
                        hasMobile = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    }
                    if (!hasMobile && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Set the sound through SetRingtoneService
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; only the three types used here are accepted,
     * others throw.
     */
    private String getSoundTypeLabel(int type) {
        String message = null;
        switch (type) {

            case RingtoneManager.TYPE_RINGTONE: {
                message = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                message = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                message = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }

        }
        return message;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; cancelling
     * the dialog goes to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, yesListener)
            .setNegativeButton(android.R.string.cancel, yesListener)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * Records a uri for which hasNewBadHtml then returns false, so the track-info dialog skips its
     * remote metadata fetch.
     */
    public void setLastBadHtml(String uri) {
        lastBadHtml = uri;
    }

    /**
     * True only for a non-null uri different from lastBadHtml; a null lastBadHtml counts as
     * different.
     */
    private boolean hasNewBadHtml(String uri) {
        boolean retVal = false;
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Opens the track-info dialog for an item and its stream info; it may be called from a task
     * callback, so task state is cleared at once and the dialog work is posted to the main-thread
     * handler.
     */
    public void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clean up
        infoTask = null;
        pendingItem = null;

        // Show track info
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        // Remove progress dialog
                        removeDialog(DialogIds.DIALOG_PROGRESS);
                        // Set up dialog title
                        boolean hasMetadata = (info != null && info != StreamInfo.empty());
                        String source = "";
                        if (hasMetadata) {
                            source = info.getName();
                        }
                        // Set up text
                        if (hasMetadata) {
                            String eol = System.getProperty("line.separator");
                            if (source.length() > 0) {
                                // The title gets the stream name after two line separators when
                                // one is known.
                                trackInfoTitle = item.title
                                    + eol + eol
                                    + source;
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // The stream section holds five lines: online or offline, current and
                            // unique listeners, peak listeners, maximum listeners and bitrate.
                            trackInfoShoutcast = (info.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)
                            )
                            + eol
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + eol
                            + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + eol
                            + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + eol
                            + getString(R.string.metadata_bitrate, info.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // A newly opened dialog starts scrolled to the top.
                        trackInfoScrollY = 0;
                        // Show dialog
                        showingTrackInfo = true;
                        showDialog(DialogIds.DIALOG_TRACK_INFO);
                        // Set status text
                        String uri = item.uri;
                        // The status line then shows the item uri.
                        setStatusText(uri);
                    }
                }
            );
        }

    }

    /**
     * Asks the manager service to load the saved playlist file with the given maximum age; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager.action.LOAD", null, this, Podcast25654_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", PlaylistConstants.FILENAME);
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the text for saved state and shows it in the track title view, looked up lazily;
     * without that view only the field changes.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Makes the track current and asks the player to play it, binding if needed.
     */
    private void playTrack(int track) {
        // Set current track
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        // Play selected item
        AudioItem item = null;
        // The item comes from the adapter, so nothing plays before refreshList has created one or
        // while no player is bound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(track);
        }
        if (item != null && audioService != null) {

            // Set up playlist service
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            // Play selected item
            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast25654.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", track);
            if (cacheService != null) {
                int cacheSize = cacheService.getSize(item.uri);
                // The cached size is sent as SEEK_TO when it is 0 or more, so 45000 resumes there
                // while the rewind entry's 0 starts at the beginning; a negative size sends no
                // seek.
                if (cacheSize >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", cacheSize);
                }
            }
            startService(intent);
            // Forgets the cached status view so setStatusText looks it up afresh.
            trackTitleView = null;

            // Bind to audio service if not already bound
            if (!audioBound) {
                // The PLAY intent also serves as the bind intent when no binding exists yet.
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * True only with a bound player holding a playlist equal to this one; the short-circuit order
     * keeps the later calls from running on null.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = (audioService != null);
        playing = playing && (playlist != null);
        playing = playing && playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    }

    /**
     * Requests a fresh expansion from the resource arrays: an empty playlist with this screen's
     * settings is put in the manager's static slot for it to fill, and the manager is told to save
     * afterwards. The spinner shown here ends on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent(
            "com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Podcast25654_PlaylistManager.class
        );

        // Build an empty playlist for the manager to expand
        Playlist.PlaylistExpander expander =  new Playlist.PlaylistExpander(this);
        expander.path = PlaylistConstants.STORAGE_KEY;
        expander.advanceMode = Playlist.AdvanceMode.MANUAL;
        expander.orderMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = PlaylistConstants.ITEM_CLASS_NAME;
        Playlist playlist1 = expander.build();
        Podcast25654_PlaylistManager.setLoadedPlaylist(playlist1);

        // Notify Expander Service
        msgIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25654_track_files);
        msgIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25654_track_titles);
        msgIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25654_track_descriptions);
        msgIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25654_track_types);
        msgIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", PlaylistConstants.FILENAME);
        msgIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        showRefreshProgress();
    }

    /**
     * Binds the player with the START action and player type 2 unless it is bound or a bind is
     * already pending.
     */
    private void startAudioService() {
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Stores the first fully visible row and, with a playlist, its player state and current track
     * in this activity's own preferences; refreshList scrolls back to the stored row.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1, returned when no row is fully visible, is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        AudioService.PlayerState playerState = playlist.playerState;
                        editor.putString("playerState", playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static slot and asks the manager to save it to
     * the playlist file.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent(
            "com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager.action.SAVE",
            null,
            this,
            Podcast25654_PlaylistManager.class
        );
        msgIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", PlaylistConstants.FILENAME);
        Playlist cachedPlaylist = playlist;
        Podcast25654_PlaylistManager.setLoadedPlaylist(cachedPlaylist);
        startService(msgIntent);
    }

    /**
     * Creates the adapter on first use or swaps its playlist and cache, then scrolls to the saved
     * row.
     */
    private void refreshList() {
        // Show list
        if (recyclerView != null){
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast25654)
                );
            } else {
                PlaylistAdapter adapter1 = (PlaylistAdapter)adapter;
                if (adapter1 != null) {
                    adapter1.setPlaylist(playlist);
                    if (cacheService != null) {
                        adapter1.setCache(cacheService);
                    }
                }
            }

            // Scroll to saved item
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Defaults to row 0 when nothing was saved.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Play the first track if playback is pending
            if (refreshPending && playlist != null && audioService != null) {
                // A pending first-track play starts only when the player is stopped, or paused on
                // another playlist; the request is cleared either way.
                boolean currentLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentLoaded)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Shows the indeterminate spinner on the refresh action; before the menu exists the request is
     * kept in progressPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the spinner and drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Settings.System.canWrite exists from API 23; on earlier versions true is returned without a
     * check.
     */
    private boolean canWriteSettings() {
        // Check for write settings permission by API level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    // optional action overrides --------------------------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] retVal = this.getResources().getStringArray(R.array.activity_000_classes);
        return retVal;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings: if writing is
     * now allowed and a request is pending, it continues to the storage permission step, otherwise
     * the pending pair is cleared. The base class is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case 50: {
                if (canWriteSettings()) {
                    if (pendingGroup != -1 && pendingId != -1) {
                        requestPermissionThenSet(pendingGroup, pendingId);
                    }
                } else {
                    pendingGroup = -1;
                    pendingId = -1;
                }
                break;
            }

            default: {
                break;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Supplies the audio_main layout as this screen's content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
