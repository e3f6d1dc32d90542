/*
 * An Android activity that lists the episodes of one podcast playlist, controls playback through a
 * bound AudioService and shows download state from a bound AudioCacheService. The playlist is
 * built at once from string-array resources, or, when those resources mark it expandable, it is
 * loaded or expanded by the Podcast25648_PlaylistManager service. That service returns its result
 * through a static cached playlist and a broadcast that PlaylistManagerReceiver handles. onStart
 * binds both services and registers four broadcast receivers, and onStop unbinds and unregisters
 * them again. Buttons, options items and context-menu groups become intents or calls on the
 * services, and a CacheCleanupTask brings cache entries in line with the playlist and player after
 * each connection or cache load.
 */
package com.mivorio.dev245803.app667242;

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

public class Podcast25648 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Static switch read only while building the context menu; while it is false, the download and
     * download-and-play entries are not added for any item.
     */
    private static boolean sDebugFlag = false;

    /**
     * Static helper shared by all instances; only isParentReachable consults it.
     */
    private static MivorioActivity.ActivityHelper sSharedBase = new MivorioActivity.ActivityHelper();

    /**
     * Set from the binder in audioServiceConnection and cleared only in onDestroy, so it keeps its
     * last value after onStop unbinds; callers guard it with null checks or with
     * isPlaylistPlaying.
     */
    private AudioService audioService;
    /**
     * Set when cacheServiceConnection connects; the adapter reads download state from it, and
     * playTrackAt reads stored resume positions from it.
     */
    private AudioCacheService audioCacheService;
    private AudioCache audioCache;
    /**
     * Looked up in onCreate; onStop, playTrackAt, the receivers and the service connections call
     * getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * Serves two jobs: refreshList uses it to restore the saved scroll row, and savePlaybackState
     * uses it to read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Theme index fetched once in onCreate, where -1 means not yet set; it is passed to
     * AppResources.getSourceName to build the fallback share text.
     */
    int listeningToTemplateId = -1;
    /**
     * seekBarUpdater and the POSITION_CHANGED handler skip all work while this is null, and onStop
     * clears it.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setStatusText; playTrackAt and onStop set it to null so the next status
     * update searches the layout again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Last text shown in the title view; it is saved in the instance state and re-applied in
     * onCreate so the message survives recreation.
     */
    private String statusText;
    /**
     * Playlist shown in the list. When the service already holds a matching playlist, this field
     * is replaced by the service's instance, so the list and player share one current index and
     * player state.
     */
    private Playlist playlist;
    /**
     * True when the track resources mark the playlist as one the manager service must load or
     * expand rather than one built directly. It gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start playback from track 0 once both the list and the audio service are ready;
     * refreshList or onServiceConnected consumes it, and onCreate resets it to false on every
     * creation.
     */
    private boolean pendingListRefresh;
    /**
     * Remembers that the refresh spinner should be showing while the refresh menu item did not
     * exist yet; onCreateOptionsMenu applies it as soon as the item is found.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the options menu keeps its refresh item; it is set whenever the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * Refresh item kept from the last menu creation, or null when the menu was trimmed;
     * showRefreshProgress and hideRefreshProgress attach and remove the spinner on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last toolbar color passed to onToolbarSwatchReady; a value of -1 never overwrites it.
     */
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Created once and reused by setRepeatMode, so each repeat change updates the text of this
     * single toast rather than building a new one.
     */
    private Toast toast = null;
    private int unusedFlagA = -536870913;
    private int unusedFlagB = -536870913;
    /**
     * Each receiver field is non-null only while that receiver is registered: onStart creates and
     * registers it only when the field is null, and onStop unregisters it and sets it to null.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The bound flags are set in onServiceConnected; the binding flags mark a bindService call
     * still in flight, so a second onStart does not bind again before the connection callback
     * arrives.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Same pairing for the audio service: startAudioService checks both flags, playTrackAt only
     * the bound one, and onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Gates for the ringtone, notification and alarm context-menu groups 1, 2 and 3; each of those
     * actions does nothing while its flag is false.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Controls both the per-item share entry added to the context menu and whether selecting group
     * 4 builds a share intent.
     */
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareMenuVisible = false;
    /**
     * Sound kind waiting on a permission (1 ringtone, 2 notification, 3 alarm), or -1 when nothing
     * waits. The same value is used as the runtime-permission request code, which
     * onRequestPermissionsResult switches on.
     */
    private int pendingPermissionRequestCode = -1;
    /**
     * Playlist index of the item to set as a sound while a permission is pending, or -1 when
     * nothing waits.
     */
    private int pendingPermissionGroup = -1;
    /**
     * Phase of statusBlinkTask, flipped on every tick.
     */
    private boolean statusBlinkOn = false;
    /**
     * Created with no looper argument while the activity is constructed on the main thread, so
     * Runnables posted to it from task callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Replaced without cancelling the previous task whenever a service connects or the cache file
     * loads; only onStop cancels the latest one.
     */
    private CacheCleanupTask cacheCleanupTask; // Current running task

    // Rotation detection
    private int displayRotation = -1;

    // Track info dialog data
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's content; it is captured in onSaveInstanceState while the
     * dialog shows and re-applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The info dialog text fields are filled by showTrackInfoDialog or TrackInfoResultHandler and
     * read by onPrepareDialog; an empty or null field hides its heading, divider and text views
     * together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. onPrepareDialog reads it to choose a loader, and it is
     * saved as a Parcelable so onCreate can tell that a fetch was interrupted by recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Metadata task in flight; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog should be visible; the dialog's OK button and cancel both clear
     * it, and it is saved so recreation can show the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Declared volatile so a write made on any thread is seen by later reads; it is saved in the
     * instance state under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * True only when both the service and the activity have playlists and isSamePlaylist reports a
     * match; it does not check whether audio is actually playing. prev and next use it to route to
     * the service, and AudioServiceReceiver uses it to drop broadcasts about other playlists.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaylistPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlaylistPlaying = playlist.isSamePlaylist(servicePlaylist);
        }
        return isPlaylistPlaying;
    }

    /**
     * Supplies the order mode used whenever a playlist is built here or reloaded by the manager
     * receiver.
     */
    private Playlist.OrderMode getPlaybackOrder() {
        Playlist.OrderMode orderMode = Playlist.OrderMode.SEQUENTIAL;

        if (orderMode == null) {
            if (playlist != null) {
                orderMode = playlist.orderMode;
            } else if (audioService != null) {
                orderMode = audioService.getOrderMode();
            } else {
                orderMode = Playlist.OrderMode.SEQUENTIAL;
            }
        }
        return orderMode;
    }

    /**
     * Hands the playlist to the manager service through its static cache before starting the SAVE
     * action. Only the file name travels in the intent, so the cache must be filled first or the
     * service has nothing current to write.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager.action.SAVE",
                null, this, Podcast25648_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", "Podcast25648_playlist.json");
        Podcast25648_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file, with msMaxAge limiting how old that file
     * may be. The answer arrives in PlaylistManagerReceiver: PLAYLIST_LOADED installs the cached
     * playlist, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long msMaxAge) {
        final Intent intent =
                     new Intent("com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager.action.LOAD",
                                null, this, Podcast25648_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", "Podcast25648_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.MAX_AGE_MILLISECS", msMaxAge);
        startService(intent);
    }

    /**
     * Seeds the manager's static cache with a playlist built from path, modes and item class only,
     * without the withTracks step onCreate uses. It then passes the four resource ids so the
     * service can fill in the tracks and save them afterwards. The spinner stays until
     * PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent intent =
                new Intent("com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Podcast25648_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast25648/podcast_playlist_667242_245803_25648";
        expander.advanceMode = Playlist.AdvanceMode.MANUAL;
        expander.orderMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev245803.app667242.Podcast25648_Episode";
        Podcast25648_PlaylistManager.setCachedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast25648_track_files);
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast25648_track_titles);
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast25648_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast25648_track_types);

        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", "Podcast25648_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Called even when the options menu does not exist yet; showRefreshProgress then records
        // the request for onCreateOptionsMenu.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps the playlist and cache into
     * the existing one, so the adapter instance survives reloads. The saved list row is re-applied
     * on every call, which returns the list to the row stored by savePlaybackState.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, audioCacheService, R.layout.podcast_list_row_podcast25648));
            } else {
                final PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCache(audioCacheService);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Start playing the list from the top if that flag is set and the service is
            // starting, or paused on another playlist
            if (pendingListRefresh && playlist != null && audioService != null) {
                // Example: a stopped service, or one paused on a different playlist, starts track
                // 0; a service paused on this same playlist keeps its paused track. The flag is
                // cleared in every case, so the check runs once.
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingListRefresh = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible and the layout
     * manager reports -1, together with the player state name and current index. commit writes
     * synchronously, so the values are on disk when onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves the list's current index, hands the playlist to the service and sends a play intent
     * with the track index and an optional seek position. It requires recyclerView to have an
     * adapter. When no service is connected nothing starts, although the list's index has already
     * moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", index);

                // Continue from the cached position if there is one
                if (audioCacheService != null) {
                    // getSize serves as the stored resume offset. A negative value means nothing
                    // is stored and no SEEK_TO extra is sent; after the rewind action stores 0,
                    // playback seeks to 0.
                    int cachedPosition = audioCacheService.getSize(item.uri);
                    if (cachedPosition >= 0) {
                        intent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", cachedPosition);
                    }
                }

                // May or may not be bound to the service at this point, so use startService()
                // to start it with the intent
                startService(intent);

                // Forces setStatusText to look the title view up again on its next call.
                trackTitleView = null;

                // Binds only when no connection is established; setting audioServiceBinding first
                // stops onStart from issuing a second bind while this one is pending.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Looks the time view up lazily and does nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Fallback that shows the info dialog with only the item's own title and description; it is
     * posted to uiHandler so it runs on the UI thread whichever thread queued it.
     */
    private class ShowTrackDialogTask implements Runnable {
        AudioItem item;
        Podcast25648 activity;

        ShowTrackDialogTask(Podcast25648 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            showTrackInfoDialog(item, null);
        }
    }

    /**
     * Reports on the UI thread that no track info could be shown at all.
     */
    private class TrackInfoErrorToast implements Runnable {
        Podcast25648 activity;

        TrackInfoErrorToast(Podcast25648 activity) {
            this.activity =  activity;
        }

        @Override
        public void run() {
            Toast.makeText(activity,
                    R.string.error_could_not_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callbacks for the remote lookup of a live item. Every outcome except cancellation ends in
     * the info dialog, with empty stream data when parsing fails or an error occurs.
     */
    private class AudioItemDownloadListener implements RemoteTrackInfoTask.AudioItemDownloadListener {
        Podcast25648 activity;
        AudioItem item;
        AudioItemDownloadListener(Podcast25648 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        @Override
        public void success(Object result) {
            // Parse failures are swallowed so the dialog still opens; a null or failed parse falls
            // back to StreamInfo.empty().
            String html = (String)result;
            StreamInfo streamInfo = null;
            try {
                streamInfo = StreamInfo.fromHtmlAndroid(html);
            } catch (Exception e) {
                if (BuildConfig.DEBUG) { e.printStackTrace(); }
            }
            if (streamInfo == null) {
                streamInfo = StreamInfo.empty();
            }
            activity.showTrackInfoDialog(item, streamInfo);
        }
        @Override
        public void badHtml(String html) {
            // Keeps the rejected response in lastBadHtml, which is saved across recreation, then
            // shows the dialog without stream data.
            lastBadHtml = html;
            uiHandler.post(new ShowTrackDialogTask(activity, item));
        }
        @Override
        public void cancelled() {
        }
        @Override
        public void error(Exception e) {
            // An error still opens the dialog, showing only the item's own title and description.
            activity.showTrackInfoDialog(item, StreamInfo.empty());
        }
    }

    /**
     * Clears the in-flight task state and posts the dialog work to uiHandler, so it can be called
     * from any thread. The posted work removes the progress dialog, fills the text fields and
     * shows dialog 2, whose views onPrepareDialog then fills from those fields. Artist, album and
     * year are blanked because this path carries no tag data.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Stream data counts only when present and not the empty() value. A non-empty
                    // stream name is appended after two line separators; for example item "Radio"
                    // with name "Live" gives "Radio", a blank line, then "Live".
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (streamInfo.getName().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + streamInfo.getName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five string resources joined by line separators: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        trackInfoShoutcast =
                                (streamInfo.online != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline))
                                        + newline
                                        + getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners,
                                        streamInfo.uniqueListeners) + newline
                                        + getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners) + newline
                                        + getString(R.string.metadata_max_listeners,
                                        streamInfo.maxListeners) + newline
                                        + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly opened dialog starts at the top; only recreation restores a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Receives tag data for local files and assets. A non-null result fills all fields and calls
     * removeDialog and showDialog directly rather than through uiHandler, so it relies on being
     * invoked on the UI thread. A null result falls back to the plain item dialog, and an error
     * shows a toast.
     */
    private class TrackInfoResultHandler
            implements TrackInfoTask.TrackInfoResultHandler {
        Podcast25648 activity;
        AudioItem item;

        TrackInfoResultHandler(Podcast25648 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        @Override
        public void success(Object result) {
            TrackInfo trackInfo = (TrackInfo)result;
            if (trackInfo != null) {
                trackInfoTitle = trackInfo.title;
                trackInfoArtist = trackInfo.artist;
                trackInfoAlbum = trackInfo.album;
                trackInfoYear = trackInfo.year;
                trackInfoDescription = trackInfo.description;
                showingTrackInfo = true;
                removeDialog(3);
                showDialog(2);
            } else {
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (uiHandler != null) {
                    uiHandler.post(new ShowTrackDialogTask(activity, item));
                }
            }
        }

        @Override
        public void error(Exception e) {
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (uiHandler != null) {
                uiHandler.post(new TrackInfoErrorToast(activity));
            }
        }

        @Override
        public void cancelled() {
        }
    }

    /**
     * Restores the dialog and refresh state first, because the playlist decision below reads
     * showingTrackInfo and the pending item. It then takes one of three paths: the manager is
     * busy, so only flags are restored and the spinner may return; the playlist is expandable, so
     * the saved file is requested; or the playlist is plain and is built from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast25648_activity_title);
        // The layout must provide R.id.recycler. setHasFixedSize tells RecyclerView that adapter
        // changes never change its own size, which saves a layout pass.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (listeningToTemplateId == -1) {
            this.listeningToTemplateId = AppResources.getThemeIndex(this);
        }
        boolean haveTrackInfoTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys read here must match the ones written in onSaveInstanceState exactly, including
            // the LastBad7Html spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                // Need to resume, if possible, getting song info
                haveTrackInfoTask = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every creation, so a start request from before a recreation never fires
        // afterwards.
        pendingListRefresh = false;
        // While the manager is loading or expanding, no new request is made; the running one
        // broadcasts its result to the receiver that onStart registers.
        if (!Podcast25648_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast25648_track_types,
                    R.array.Podcast25648_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
                long msMaxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || haveTrackInfoTask) {
                    // Never use cache when returning from tracking down track info
                    msMaxAge = 0;
                }
                loadPlaylistWithMaxAge(msMaxAge);
            } else {
                // A plain playlist takes its tracks straight from the four string arrays and is
                // shown immediately, with no round trip through the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast25648/podcast_playlist_667242_245803_25648";
                expander = expander.withTracks(this,
                        R.array.Podcast25648_track_files,
                        R.array.Podcast25648_track_titles,
                        R.array.Podcast25648_track_descriptions,
                        R.array.Podcast25648_track_types);
                expander.advanceMode = Playlist.AdvanceMode.MANUAL;
                expander.orderMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.mivorio.dev245803.app667242.Podcast25648_Episode";
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // A cold start
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast25648_track_types,
                        R.array.Podcast25648_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                }
            }
            // An expansion, unlike a load, gets its refresh spinner back after recreation.
            if (Podcast25648_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Make volume buttons change the music stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Puts a banner ad into the contentAdLayout container.
        AdLoader.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Cancels any metadata fetch so a late result does not open dialogs for this destroyed
     * instance, then drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Trims the inflated menu to the current state: share stays only when shareMenuVisible is set,
     * and refresh only when needRefreshAction is set. Keeping refreshMenuItem lets
     * showRefreshProgress attach its spinner, and a deferred spinner request is applied here. The
     * final call hands the inflater to the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Go to current track is visible only when the service holds this same playlist and that
     * playlist has a current index other than -1. The supportInvalidateOptionsMenu calls after
     * service or playlist changes make this check run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                visible = playlist.isSamePlaylist(servicePlaylist);
                visible &= playlist.getCurrentIndex() != -1;
            }
            menuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies only to expandable playlists. It reads the manager's last status: EXPANDED runs the
     * expansion again, SAVED reloads a file up to one day old, and any other status keeps the
     * in-memory playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus result =  Podcast25648_PlaylistManager.readStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Reads the default play mode, binds the audio service and the cache service unless each is
     * already bound or binding, and registers the four receivers. Only the playlist manager
     * receiver uses the exported-flag overload, and only on Android 13 and later.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        startAudioService();
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent("com.mivorio.dev245803.app667242.AudioCache.action.START", null, Podcast25648.this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null, so a second onStart without an
        // onStop in between cannot register the same receiver twice.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app667242.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                // On Android 13 and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
                // away from this receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(playlistManagerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(playlistManagerReceiver, filter);
                }
            }
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cleanup
     * pass, unbinds both services, detaches the cache from the adapter and unregisters every
     * receiver. This mirrors onStart, so the next onStart begins with clean flags.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast25648_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the current in memory playlist
            savePlaylist();
        }

        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter must drop its cache reference because the cache service is unbound just
        // below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((AudioCache) null);
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so later updates look the views up again.
        trackTitleView = null;
        seekBar = null;

        // Also resets refreshProgressPending, so the spinner of an expansion still running is not
        // restored when the menu is next created.
        hideRefreshProgress();
    }

    /**
     * Writes the list position and player state on every pause; refreshList reads the row back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Category string this screen reports to the base activity for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Answer comes from the shared static helper, given this activity and a fixed string key.
     */
    @Override
    protected boolean isParentReachable() {
        return sSharedBase.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent screens' class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classnames = getResources().getStringArray(
                R.array.activity_000_classes);
        return classnames;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * A color of -1 is ignored and the previous value kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Called by the base class to install the layout; audio_main must contain the views this class
     * looks up by id.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fields that onCreate reads back, under the same keys. The scroll offset is taken
     * from the live dialog only while it shows; otherwise no offset is written and onCreate
     * defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Routes the transport buttons. Play, pause and stop go to the service as intents. Prev and
     * next go to the service only while it plays this playlist; otherwise they move the list's own
     * current index and redraw. Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play uses the list's current index, or 0 without a playlist, and first gives the
                // service this playlist so the index refers to it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() :  0);
                intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                startService(intent);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // isPlaylistPlaying returns true only with a non-null audioService, so the calls below
            // cannot see a null service.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.OrderMode orderMode;
            String message;
            if (getPlaybackOrder() == Playlist.OrderMode.SEQUENTIAL) {
                orderMode = Playlist.OrderMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                orderMode = Playlist.OrderMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = playlist != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Example: ONE_TRACK becomes ALL_TRACKS with the repeating-all-songs toast. With no
            // playlist the current mode counts as OFF, so the next tap asks for ONE_TRACK.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the list, stores its enum name under REPEAT_MODE in a
     * named preferences file, and shows the message unless it is null or empty. The options menu
     * passes null for a silent change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev245803.app667242.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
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

    /**
     * True for any non-null string different from lastBadHtml; onPrepareDialog passes it an item
     * uri to decide whether a remote lookup is started.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Stores the text even when the view is missing, so onSaveInstanceState still carries it over.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. When the menu has not been
     * created yet, it records the request instead for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Clears the action view so the normal refresh icon returns, and drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressPending = false;
    }

    /**
     * Builds the two managed dialogs: id 2 is the track info dialog inflated from
     * audio_track_info, and id 3 is the indeterminate progress dialog shown while info loads.
     * Other ids go to the base class. Content is filled in onPrepareDialog, which runs on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                        .setCancelable(true)
                                        .setView(trackInfoView)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch, clears the pending item
                        // and removes the dialog so it is rebuilt on the next request.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For id 2, copies the stored fields into the info view and hides the heading, divider and
     * text of each empty field. For id 3, starts the metadata task that matches
     * pendingTrackInfoItem: a remote lookup for live items, an asset parser for assets, or a file
     * parser for everything else.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the new text has been laid out, so
                            // the saved offset is not clamped against old content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            }
        } else if (id == 3) {
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                // A live item is fetched remotely only when its uri differs from lastBadHtml;
                // otherwise the dialog opens at once with empty stream data.
                if (item.source.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        final RemoteTrackInfoTask task =
                                new RemoteTrackInfoTask(
                                        new AudioItemDownloadListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }  else {
                        showTrackInfoDialog(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    final TrackInfoResultHandler trackInfoResultHandler =
                            new TrackInfoResultHandler(this, item);
                    if (item.isAsset()) {
                        final AssetInfoLoadTask task = new AssetInfoLoadTask(trackInfoResultHandler);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            // Asset paths are relative to the playlist folder when it is set and
                            // non-empty; for example folder "ep" and uri "a.mp3" open "ep/a.mp3".
                            if (playlist != null && playlist.folder != null && !("".equals(playlist.folder))) {
                                uri = playlist.folder + "/" + item.uri;
                            }
                            AssetFileDescriptor assetFileDescriptor =  getAssets().openFd(uri);
                            task.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            // An asset that cannot be opened falls back to the plain item dialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ShowTrackDialogTask(this, item));
                            }
                        }
                    } else {
                        final FileInfoLoadTask task = new FileInfoLoadTask(trackInfoResultHandler);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to load, so only the error toast is
                // posted.
                if (uiHandler != null) {
                    uiHandler.post(new TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Each known item sets handled; anything not handled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Opens the episode screen at the current index, passing the playlist through the
            // manager's static cache, but only when the service holds this same playlist.
            // FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task and closes the
            // screens above it.
            case R.id.goto_current_track:
                String errorMessage = null;
                Intent intent = null;
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist);
                    int currentIndex = playlist.getCurrentIndex();
                    if (playlistsMatch && currentIndex != -1) {
                        intent = new Intent(this, Podcast25648_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast25648_PlaylistManager.setCachedPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        errorMessage = getString(R.string.no_current_track);
                    }
                } else {
                    errorMessage = getString(R.string.no_current_track);
                }
                if (errorMessage != null) {
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stops only the service, not the activity
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.repeat_mode_off:
                // Repeat choices from the menu need a playlist and change the mode without a
                // toast.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                  // The scroll row is saved first because refreshList re-applies it when the
                  // expanded playlist arrives.
                  savePlaybackState();
                  expandPlaylist();
                  handled = true;
                  break;
            case R.id.share:
                String nowPlayingText = "";
                // The share text tries the active service's track title and uri first, then the
                // list's current item, then a generic source name. A title equal to the no_track
                // string is not shared.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentItem);
                }
                if (nowPlayingText.length() == 0) {
                    String listeningTo = getString(R.string.listening_to, AppResources.getSourceName(this, listeningToTemplateId));
                    nowPlayingText =  listeningTo;
                }

                // The plain-text ACTION_SEND intent is started directly, without a chooser.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.preferences:
                Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, date) uri" wrapped in the listening_to string, dropping any
     * missing part; a year is parsed and shown as an abbreviated date. Example: title "Ep 1", no
     * artist, album "Show" and an empty year give "Ep 1 (Show) " followed by the uri. With no
     * title, only the uri is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        title += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                // A space always separates title and uri here, since the title is non-empty in
                // this branch.
                nowPlayingText = title + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        String listeningTo = getString(R.string.listening_to, nowPlayingText);
        return listeningTo;
    }

    /**
     * Sends the item at index id to SetRingtoneService as the given sound type after several
     * checks: external storage must be mounted, the item must exist and not be live, and a
     * ringtone (type 1) needs a device with a phone radio. Each failed check shows its own toast.
     */
    private void setItemAsSound(int id, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = true;
                        TelephonyManager telephonyManager =
                                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        // PHONE_TYPE_NONE means the device has no telephony radio, so it has
                        // nothing to ring.
                        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            hasPhone = false;
                        }
                        if (!hasPhone && soundType == 1) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the sound type codes 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String getSoundTypeName(int soundType) {
        String name = null;
        switch (soundType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * The first argument is the sound kind and the second the playlist index; both are stored
     * before a rationale dialog offers the system write-settings screen for this package.
     * Returning from that screen arrives in onActivityResult with request code 50, which resumes
     * the flow. Declining or cancelling resets both pending fields to -1.
     */
    private void checkWriteSettingsAndSetSound(int id, int soundType) {
        pendingPermissionRequestCode = id;
        pendingPermissionGroup = soundType;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package-scheme URI makes the settings screen open on this
                                // app's own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app667242"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionGroup = -1;
                                break;
                        }
                   }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequestCode = -1;
                pendingPermissionGroup = -1;
            }
        });
    }

    /**
     * The first argument is the sound kind 1, 2 or 3 and the second the playlist index passed on
     * to setItemAsSound. With WRITE_EXTERNAL_STORAGE granted it sets the sound at once. Otherwise
     * it requests the permission with the kind as request code, after a rationale when the
     * platform asks for one, and onRequestPermissionsResult completes the job.
     */
    private void checkStoragePermissionAndSetSound(int id, int soundType) {
        pendingPermissionRequestCode = id;
        pendingPermissionGroup = soundType;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast25648.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequestCode = -1;
                                        pendingPermissionGroup = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequestCode = -1;
                                pendingPermissionGroup = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, id);
            }
        } else {
            // Example: kind 3 with index 7 calls setItemAsSound(7, 4), making item 7 the alarm
            // sound.
            switch (id) {
                case 1:
                    setItemAsSound(soundType, 1);
                    break;
                case 2:
                    setItemAsSound(soundType, 2);
                    break;
                case 3:
                    setItemAsSound(soundType, 4);
                    break;
            }
            pendingPermissionRequestCode = -1;
            pendingPermissionGroup = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing with back or an outside touch goes to the cancel listener.
     */
    private void showPermissionRationale(String message,
            DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Negative indexes are ignored. The episode screen receives only the index, while the playlist
     * travels through the manager's static cache; the start intent is handed to
     * AdLoader.showInterstitial inside an AdClickAction.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast25648_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast25648_PlaylistManager.setCachedPlaylist(playlist);
            AdLoader.showInterstitial(this, new AdClickAction(this, intent));
        }
    }

    /**
     * Builds the per-item menu: the group id names the action and the item id carries the playlist
     * index that onContextItemSelected reads back. Downloadable items that are neither local nor
     * downloaded get cache-oriented entries; other items get play, pause, stop, rewind and delete
     * according to player state. Without the cache service only the header and share are added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                if (item != null && item.isDownloadable() &&
                        !item.isLocal() && !audioCacheService.isDownloaded(item.uri)) {
                    if (sDebugFlag) {
                        boolean canInitiateDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                            // Download entries need an item that is not queued, downloading,
                            // downloaded or playing; download-and-play is also left out while the
                            // item is streaming.
                            canInitiateDownload = state != CacheItem.CacheState.QUEUED
                                    && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED
                                    && state != CacheItem.CacheState.PLAYING;
                        }
                        if (canInitiateDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    boolean canCancelDownload = audioCacheService != null
                            && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (canCancelDownload) {
                        menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStartStreaming = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                        canStartStreaming = state != CacheItem.CacheState.STREAMING
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                    }
                    if (canStartStreaming) {
                        menu.add(14, index, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    // Active means the service holds this playlist and this row is its current
                    // item; only then do pause, stop and position-based rewind apply.
                    boolean isActive =
                            audioService != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrent(index);
                    if (isActive && audioService.isPlaying()) {
                        menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (isActive && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                        // Allow rewind even if there is no cache file
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getSize(item.uri) > 0) {
                            // Only add rewind if there is something cached
                            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean isActive =
                            audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(index);
                    // This branch reads the player state stored on the playlist rather than asking
                    // the service. Example: an active row in Preparing gets play, pause and stop,
                    // plus rewind when the service position is past 0; an inactive row gets play,
                    // plus rewind only when a position is stored.
                    AudioService.PlayerState state = playlist.playerState;
                    if (!isActive || state != AudioService.PlayerState.Playing) {
                        menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isActive) {
                        if (state == AudioService.PlayerState.Playing ||
                            state == AudioService.PlayerState.Preparing) {
                            menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        // Allow rewind even if there is no cache file
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getSize(item.uri) > 0) {
                            // Only add rewind if there is something cached
                            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only for items the cache reports as fully downloaded.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the playlist
     * index. Every group listed here reports handled even when its preconditions fail, so only
     * unknown groups or an id of -1 reach the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case 15:
                    // Play and stream both go through playTrackAt, which also resumes from any
                    // stored position.
                    playTrackAt(id);
                    handled = true;
                    break;
                case 14:
                    playTrackAt(id);
                    handled = true;
                    break;
                // Download (group 12) and download-and-play (group 11) differ only in the autoplay
                // flag; without a bound cache service the same request is sent to it as an intent
                // instead.
                case 12:
                    if (playlist != null) {
                        AudioItem streamingItem = playlist.getItem(id);
                        if (streamingItem != null) {
                            if (streamingItem.isDownloadable() && !streamingItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(streamingItem.uri, false, false);
                                } else {
                                    final Intent intent = new Intent(
                                            "com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI",
                                            streamingItem.uri);
                                    intent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem streamingItem = playlist.getItem(id);
                        if (streamingItem != null) {
                            if (streamingItem.isDownloadable() && !streamingItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(streamingItem.uri, false, true);
                                } else {
                                    final Intent intent = new Intent(
                                            "com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI",
                                            streamingItem.uri);
                                    intent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(id);
                        if (cachedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(cachedItem.uri);
                            } else {
                                final Intent intent = new Intent(
                                        "com.mivorio.dev245803.app667242.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", cachedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem downloadingItem = playlist.getItem(id);
                        if (downloadingItem != null) {
                            // Cancelling needs the bound service; this action has no intent
                            // fallback.
                            audioCacheService.cancelDownload(downloadingItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 16:
                    // Pause and stop act only when the row is the service's current item in this
                    // same playlist, so choosing them on any other row does nothing.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(id)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(id)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                case 18:
                    // Rewind seeks the player to 0 when the row is current, and with a cache
                    // service always stores position 0 so the next play starts from the beginning.
                    // The list redraws only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean serviceUpdated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                            serviceUpdated = true;
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.uriAt(id), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.uriAt(id), 0);
                                serviceUpdated = true;
                            }
                        }
                        if (serviceUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    // Shares the selected item rather than the current track, falling back to the
                    // generic source text when the built text is empty.
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        String nowPlayingText = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    String listeningTo =
                                            getString(R.string.listening_to,
                                                    AppResources.getSourceName(this, listeningToTemplateId));
                                    nowPlayingText = listeningTo;
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    // Fetching info runs through the progress dialog: setting the pending item and
                    // showing dialog 3 makes onPrepareDialog start the matching task.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            boolean itemIsLive = audioItem.source.isLive();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 1:
                    // Each sound kind first checks the write-settings permission; when it is
                    // missing, the settings detour runs before the storage permission step.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSetSound(1, id);
                        } else {
                            checkWriteSettingsAndSetSound(1, id);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSetSound(2, id);
                        } else {
                            checkWriteSettingsAndSetSound(2, id);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings() ) {
                            checkStoragePermissionAndSetSound(3, id);
                        } else {
                            checkWriteSettingsAndSetSound(3, id);
                        }
                    }
                    handled = true;
                    break;
            }
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Request codes 1 to 3 are the sound kinds used as request codes earlier. On a grant, the
     * pending index is set as ringtone, notification or alarm (type 4). Pending state is cleared
     * afterwards for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionGroup, 1);
                }
                break;
            }
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionGroup, 2);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionGroup, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionGroup = -1;
    }

    /**
     * Code 50 marks the return from the write-settings screen. If the permission is now granted
     * and a request is still pending, the storage permission step continues with the saved kind
     * and index; without the permission the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequestCode != -1 && pendingPermissionGroup != -1) {
                    checkStoragePermissionAndSetSound(pendingPermissionRequestCode,
                            pendingPermissionGroup);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingPermissionGroup = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Settings.System.canWrite exists only from Android 6.0 (M), so older versions count as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWriteSettings = false;
            }
        }

        return canWriteSettings;
    }

    /**
     * Binds with auto-create using the START action; the binding flag stops repeated calls, such
     * as from onStart and the cache receiver, from stacking bind requests before
     * onServiceConnected runs.
     */
    private void startAudioService() {
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.START", null,
                    Podcast25648.this, AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * If the service already holds a playlist matching neither the activity's playlist nor the new
     * one, this returns without touching the service. When it matches only the new one, the
     * service's current index is reused if it still points at the playing item; otherwise the
     * playing item is searched for in the new list, first as an item and then by uri. The
     * service's player state is copied onto the new list before it is handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Continue playing the same episode on the new playlist
                    int playlistPosition = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3 but item 3 is no longer the playing item;
                    // the playing item found at 5 in the new list becomes its current index. If it
                    // is not found, the index is -1 and isValidIndex leaves the new list
                    // unchanged.
                    if (playlistPosition == -1 ||
                            !AudioItem.isSameItem(servicePlaylist.getItem(playlistPosition),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistPosition = newPlaylist.indexOf(currentItem);
                            if (playlistPosition == -1) {
                                playlistPosition = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            playlistPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistPosition)) {
                        newPlaylist.setCurrentIndex(playlistPosition);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * On connect, adopts the service: an empty or missing service playlist receives this one, and
     * a matching one replaces the activity's instance. A cleanup pass then brings cache entries in
     * line, a pending start request plays track 0, and the options menu is rebuilt for the
     * go-to-current-track item.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Using the service's object keeps the current index and player state in
                        // one place for both sides.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = ((PlaylistAdapter) adapter);
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                }

                cacheCleanupTask = new CacheCleanupTask();
                if (cacheCleanupTask != null) {
                    cacheCleanupTask.execute();
                }

                if (pendingListRefresh) {
                    // This will also set the playlist
                    playTrackAt(0);
                    pendingListRefresh = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag drops; audioService keeps its last value.
            audioServiceBound = false;
        }
    };

    /**
     * On connect, passes this screen's cache file name to queueFile, gives the cache to the
     * adapter and runs a cleanup pass. A LOADED broadcast carrying that same file name later
     * triggers another pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.queueFile("Podcast25648_cache.dat");
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    audioService.setAutoPlay(true);
                }
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter playlistAdapter = ((PlaylistAdapter) adapter);
                if (playlistAdapter != null) {
                    playlistAdapter.setCache(audioCacheService);
                }
            }

            // Determine initial caching state
            cacheCleanupTask = new CacheCleanupTask();
            if (cacheCleanupTask != null) {
                cacheCleanupTask.execute();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The adapter is detached from the cache so it stops reading a disconnected service.
            cacheServiceBound = false;
            audioCache = null;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter playlistAdapter = ((PlaylistAdapter) adapter);
                if (playlistAdapter != null) {
                    playlistAdapter.setCache((AudioCache) null);
                }
            }
        }
    };

    // Toggles the visibility of the current time view
    private BlinkTimer statusBlinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the visibility, so the time text blinks at the timer's interval;
            // nothing happens until the view has been looked up.
            if (currentTimeView != null) {
                if (statusBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms only while the service reports playing, so it stops on
            // its own after a pause or stop. A position of -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast25648.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev245803.app667242.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to cache broadcasts. Status changes redraw the list; a finished or already-cached
     * download with autoplay set starts that item if it is in this playlist; deletion of a listed
     * item shows a toast; loading of this screen's cache file triggers a cleanup pass.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int listPosition = -1;
                    if (playlist != null) {
                        // indexOf returns -1 for uris not in this playlist, and those broadcasts
                        // are ignored.
                        listPosition = playlist.indexOf(fromUri);
                    }
                    if (listPosition != -1) {
                        boolean autoPlay =
                                intent.getBooleanExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setAutoPlay(true);
                            }
                            final Intent playIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY",
                                    null, Podcast25648.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", listPosition);
                            playIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                            // startAudioService then binds only when no binding exists or is in
                            // flight.
                            startService(playIntent);
                            startAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int listPosition = -1;
                    if (playlist != null) {
                        listPosition = playlist.indexOf(fromUri);
                    }
                    if (listPosition != -1) {
                        Toast.makeText(Podcast25648.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILENAME");
                if (filename != null && filename.equals("Podcast25648_cache.dat")) {
                    cacheCleanupTask = new CacheCleanupTask();
                    if (cacheCleanupTask != null) {
                        cacheCleanupTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast25648.this,
                            message,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this activity's playlist. STATE_CHANGED
     * redraws the rows, POSITION_CHANGED moves the seek bar and time text, and ERROR puts the
     * message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATE");
                    final int playerType = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev245803.app667242.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                        }
                    }
                } else if ("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev245803.app667242.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Completes the requests made by loadPlaylistWithMaxAge and expandPlaylist. LOADED and
     * EXPANDED take the playlist from the manager's static cache, reset repeat to OFF, re-sync the
     * service and redraw. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // samePlaylist is computed before the playlist is replaced. It is false without a
                // service, and true when the service has no playlist or holds the old one; for
                // example a service with a null playlist is handed the new list below.
                boolean samePlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = getPlaybackOrder();
                Playlist templist = Podcast25648_PlaylistManager.getCachedPlaylist();
                if (templist != null) {
                    playlist = templist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Unlike the expansion branch, a successful load writes the playlist back at
                    // once.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                Playlist templist = null;

                boolean samePlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = getPlaybackOrder();
                templist = Podcast25648_PlaylistManager.getCachedPlaylist();
                if (templist != null) {
                    playlist = templist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the manager's cache held no playlist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String playlistManagerStatus =
                        intent.getStringExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS");
                if (playlistManagerStatus != null) {
                    PlaylistStatus statusCode;
                    try {
                        // An unknown status name ends handling here instead of throwing out of the
                        // receiver.
                        statusCode = PlaylistStatus.valueOf(playlistManagerStatus);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (statusCode) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over every playlist item that brings cache entries in line. Downloaded flags
     * are cleared for files no longer on disk, queued items start downloading when storage allows,
     * and PLAYING or STREAMING marks on items that are not current become STOPPED. The current
     * item is then marked STREAMING, PLAYING or PAUSED from the service's state. It returns
     * whether anything changed, and onPostExecute redraws only then.
     */
    final class CacheCleanupTask extends AsyncTask<Void, CacheItem, Boolean> {

        public CacheCleanupTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean needRefreshList = false;
            if (playlist != null && audioCacheService != null) {
                // When external storage is not readable, every downloaded entry counts as missing
                // and is reset.
                boolean autoDelete = StorageUtils.isExternalStorageReadable();
                boolean autoDownload = StorageUtils.isExternalStorageAvailable();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (isCurrentPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // When the service is on another playlist, comparisons run against
                        // AudioItem.empty() and isCurrentPlaylist stays false, so no row is marked
                        // current below.
                        currentItem = AudioItem.empty();
                    }
                    int playlistSize = playlist.size();
                    // isCancelled is checked on every item, so cancelling in onStop ends the loop
                    // early.
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String audioItemUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameItem(currentItem);
                            if (audioCacheService.contains(audioItemUri)) {
                                // Items marked as downloaded whose file no longer exists are
                                // marked as not downloaded. Also, clean up stopped items
                                CacheItem item = audioCacheService.getItem(audioItemUri);
                                if (item.downloaded) {
                                    boolean exists = autoDelete
                                            && audioCacheService != null
                                            && audioItemUri != null
                                            && audioItemUri.length() > 0
                                            && (new File(audioCacheService.getFilePath(audioItemUri))).exists();
                                    if (!exists) {
                                        audioCacheService.setDownloaded(audioItemUri, false);
                                        needRefreshList = true;
                                    }
                                }
                                CacheItem.CacheState state = item.state;
                                // Example: with storage available, a QUEUED item that is
                                // downloadable and not live starts a download without autoplay; a
                                // QUEUED live item stays queued.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else {

                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrentItem || !isCurrentPlaylist) {
                                            audioCacheService.setStatus(audioItemUri, CacheItem.CacheState.STOPPED);
                                            needRefreshList = true;
                                        }
                                    }
                                }
                            }
                            // Current-item marks are set even when the uri had no cache entry yet.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(audioItemUri, CacheItem.CacheState.STREAMING);
                                        needRefreshList = true;
                                    } else {
                                        audioCacheService.setStatus(audioItemUri, CacheItem.CacheState.PLAYING);
                                        needRefreshList = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(audioItemUri, CacheItem.CacheState.PAUSED);
                                    needRefreshList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only check that downloaded items still exist.
                    int playlistSize = playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String audioItemUri = audioItem.uri;
                            if (audioCacheService.contains(audioItemUri)) {
                                CacheItem item = audioCacheService.getItem(audioItemUri);
                                if (item.downloaded) {
                                    boolean exists = autoDelete
                                            && audioCacheService != null
                                            && audioItemUri != null
                                            && audioItemUri.length() > 0
                                            && (new File(audioCacheService.getFilePath(audioItemUri))).exists();
                                    if (!exists) {
                                        audioCacheService.setDownloaded(audioItemUri, false);
                                        needRefreshList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(needRefreshList);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean needRefreshList) {
            // A cancelled task skips the redraw, since onStop may already have run.
            if (!isCancelled()) {
                if (needRefreshList && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
