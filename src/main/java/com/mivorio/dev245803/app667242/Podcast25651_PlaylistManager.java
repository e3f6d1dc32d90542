/*
 * Loads, expands and saves one playlist on a background worker thread, announcing each result by
 * broadcast. A load reads a file through a loader and keeps it only if it is new enough. An expand
 * rebuilds the playlist from four string-array resources and can save it straight after. A save
 * writes the playlist to a named file. Every step records its status both in a field and in
 * SharedPreferences, so the static query methods can read it from elsewhere in the app. Expand and
 * save work on a static current playlist, which must first be filled by a load or by
 * setCurrentPlaylist().
 */
package com.mivorio.dev245803.app667242;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous tasks requests in
 * a service on a separate handler thread.
 */
public class Podcast25651_PlaylistManager extends IntentService {

    /**
     * Name of the SharedPreferences file that holds the persisted status under the STATUS key.
     */
    static final String PREFS = "com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager";
    static final String STATUS = "STATUS";

    /**
     * Actions accepted in start intents; any other action is ignored by onHandleIntent().
     */
    static final String ACTION_LOAD = "com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent with CATEGORY_DEFAULT; the error broadcast always carries
     * EXTRA_STATUS and adds the filename or playlist id only when they are non-null.
     */
    static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_ERROR_ACTION = "com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions above, so senders and receivers must use
     * these constants rather than building the strings themselves.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app667242.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_DOWNLOAD_FILES_RES_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app667242.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Last status set by setStatus(); broadcastError() and the NOT_LOADED broadcast copy it, so it
     * must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Kept as fields so that onDestroy() and a cancel request can stop them.
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Written on the main thread by a cancel intent and read on the worker thread, hence volatile;
     * it is checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; it is written on the worker thread by a successful load or expansion.
     */
    static private Playlist currentPlaylist;
    static Playlist getCurrentPlaylist () { return currentPlaylist; }
    static void setCurrentPlaylist (Playlist playlist) { currentPlaylist = playlist; }

    public Podcast25651_PlaylistManager() {
        // The name passed to the superclass names the worker thread that runs onHandleIntent().
        super("Podcast25651_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The loader is left alone while the status is SAVING, so a save in progress is not cut short,
     * but a pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {

        // Request the loader or expander to stop.
        if (status != PlaylistStatus.SAVING &&
            playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning())){
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Tell the loader or expander to stop.
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMS =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);	// Default is one day.
                // An empty or missing filename fails at once: the status becomes ERROR_LOADING,
                // and the error broadcast carries the filename only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMS);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if some playlist was returned.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent intentBcast = new Intent();
                            intentBcast.setAction(PLAYLIST_LOADED_ACTION);
                            intentBcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist() see the new one; the status stays FRESH
                            // as set in loadPlaylist().
                            currentPlaylist = playlist;
                            intentBcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intentBcast);
                        }
                    } else {
                        // The status extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND or ERROR_LOADING. It stays LOADING if the loader was cancelled.
                        final Intent intentBcast = new Intent();
                        intentBcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        intentBcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentBcast.putExtra(EXTRA_STATUS, status.name());
                        intentBcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intentBcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the shared playlist; if none has been loaded or
                // set, the status becomes ERROR_EXPANDING and the error broadcast carries no ids.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final Playlist expandedPlaylist;
                    // Get the parms.
                    final String playlistId = playlist.id;
                    // The four resource ids default to 0, so callers must supply all four for
                    // getStringArray() to find real arrays.
                    final int downloadFilesResourceId = intent.getIntExtra(EXTRA_DOWNLOAD_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a missing filename leaves the choice to
                    // the extra, and savePlaylist() then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(filename)) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before expansion began stops here, before any
                    // resources are read.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so that onDestroy() or a cancel intent can stop it
                            // during expand(); the original playlist's metadata is copied onto it
                            // below.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] downloadFiles = resources.getStringArray(downloadFilesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expander.imageUrl = playlist.imageUrl;
                                // expand() takes the four arrays read above, and build() produces
                                // the new playlist that replaces the shared one.
                                expandedPlaylist =
                                        expander.expand(
                                                downloadFiles,
                                                titles,
                                                descriptions,
                                                trackTypes
                                        )
                                                .build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // An expander cancelled during expand() is reported as CANCELLED_EXPANDING
                    // with the id of the playlist it started from, whatever expand() returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent intentBcast = new Intent();
                            intentBcast.setAction(PLAYLIST_EXPANDED_ACTION);
                            intentBcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the shared one before the broadcast,
                            // and the broadcast carries its id.
                            currentPlaylist = expandedPlaylist;
                            intentBcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(intentBcast);
                        }
                        // Saving happens after the EXPANDED broadcast, so the persisted status
                        // then moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {		// Could not expand.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded even when there is no playlist or filename; savePlaylist()
                // then changes it to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    // Loads the playlist file, unless it is older than the given maximum age.
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before load() runs, so the age is measured from the start of
                // the request and not from when loading ended.
                final long currentTimeMS = System.currentTimeMillis();
                // load() sets the loader's timestamp and its state (cancelled or failed); read()
                // then builds the Playlist.
                playlistFile.load(this, filename);
                // Returns null when cancelled (status unchanged) or failed (status ERROR_LOADING).
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long lastModifiedMS = playlistFile.timestamp;
                    final long ageMS = currentTimeMS - lastModifiedMS;
                    if (maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * errorSaving stays true unless save() returns normally, so a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast with the
     * filename. The new loader goes into the shared field, where onDestroy() skips it while the
     * status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorSaving = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile =
                    new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                errorSaving = false;
                setStatus(PlaylistStatus.SAVED);
                final Intent intentBcast = new Intent();
                intentBcast.setAction(PLAYLIST_SAVED_ACTION);
                intentBcast.addCategory(Intent.CATEGORY_DEFAULT);
                intentBcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intentBcast);
            } catch (final IOException e1) {
                e1.printStackTrace();
            }
        }
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Static, so other components can read the last persisted status through any ContextWrapper
     * without binding to the service; it returns UNKNOWN if no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf() throws IllegalArgumentException for a stored name that is not a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit() writes synchronously, so the persisted status is already stored before any
     * broadcast that follows, and receivers that call getStatus() see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        // Set the in-memory status.
        this.status = status;
        // Persist it so getStatus() can read it.
        final SharedPreferences prefs = getSharedPreferences(PREFS,
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports whatever status was set last, so each caller calls setStatus() first.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intentBcast = new Intent();
        intentBcast.setAction(PLAYLIST_ERROR_ACTION);
        intentBcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intentBcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intentBcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intentBcast);
    }

    /**
     * Like the helpers below, this reads the persisted status, which may have been left by a
     * service instance that has since stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

}
