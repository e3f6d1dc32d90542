/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast with a default category. Each step writes a
 * PlaylistStatus both to a field and to private SharedPreferences, so other components can query
 * progress through the static readStatus helpers. A loaded or expanded playlist is kept in the
 * static cachedPlaylist, which later expand and save requests operate on, so a load normally has
 * to come first. Cancel requests arrive through onStartCommand on the main thread and flag the
 * current loader or expander, which the worker checks after each step.
 */
package com.mivorio.dev245803.app667242;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25648_PlaylistManager extends IntentService {

    /**
     * Preference key holding the status enum's name(); the same preferences file is written by
     * setStatus and read by readStatus.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Incoming actions dispatched in onHandleIntent, except CANCEL, which takes effect in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager.action.CANCEL";

    /**
     * Outgoing broadcast actions; the ERROR broadcast carries the status name in EXTRA_STATUS.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app667242.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app667242.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default maximum file age for LOAD when the intent has no EXTRA_MAX_AGE_MILLISECS: 24 × 60 ×
     * 60 × 1000 = 86400000 ms.
     */
    private static final long MILLISECS_1DAY = 86400000L;

    // Current playlist, set after loading or expanding
    private static Playlist cachedPlaylist;

    /**
     * Volatile because the main thread (onStartCommand, onDestroy) reads and changes these while
     * the worker thread runs onHandleIntent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL request and never cleared on this instance; stopSelf follows, so a new
     * service instance starts with false.
     */
    private volatile boolean cancelled = false;

    public Podcast25648_PlaylistManager() {
        super("Podcast25648_PlaylistManager");
    }

    static Playlist getCachedPlaylist () {
        return cachedPlaylist;
    }

    /**
     * Returns null unless the file loads and is fresh enough; the status is left as FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING, or unchanged (still LOADING) when the loader was cancelled or
     * failed.
     */
    private Playlist loadPlaylist (String fileName, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // The time is taken before loading, so the age is measured from when the request
            // began, not from when the read finished.
            long curTime = System.currentTimeMillis();
            loader.load(this, fileName);

            // Stop if loading was cancelled or failed
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }

            long fileAge = curTime - loader.timestamp;

            // An age check only applies for a positive maximum; a negative age (file stamped in
            // the future) also counts as stale. Example: a file stamped 2 days ago gives 172800000
            // > 86400000, so STALE and a null playlist.
            if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
            }

        } catch (FileNotFoundException e) {

            // A missing file is reported as NOT_FOUND rather than as a loading error, so receivers
            // can tell the two apart.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {

            e.printStackTrace();
            setStatus (PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_STATUS)) {
            // Stored values are always written from status.name(), so valueOf maps them back to
            // the same constant.
            status = PlaylistStatus.valueOf (sp.getString (KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCachedPlaylist (Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader and broadcasts PLAYLIST_SAVED; a null playlist, a null
     * or empty file name, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist (Playlist playlist, String fileName) {

        if (playlist != null && fileName != null && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader (playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, fileName);

                setStatus (PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(broadcastIntent);

                // Returning here keeps a successful save from reaching the error path below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus (PlaylistStatus.ERROR_SAVING);
        // The error broadcast sends a null playlist id, so only the file name identifies which
        // save failed.
        broadcastError(fileName, null);
    }

    /**
     * Every status change goes through here so that the field and the persisted copy stay equal;
     * commit writes synchronously, so a readStatus right after sees the new value.
     */
    private void setStatus (PlaylistStatus status) {

        this.status = status;

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev245803.app667242.Podcast25648.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString (KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status first, because the current status name is what tells receivers which
     * operation failed or was cancelled.
     */
    private void broadcastError (String fileName, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These checks read the persisted status, not the field, so callers without a service instance
     * can ask about progress.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader that is saving is left running so the file is not cut off mid-write; pending or
     * running loads and expansions are marked cancelled.
     */
    @Override
    public void onDestroy() {

        // Shouldn't cancel saving
        if (status != PlaylistStatus.SAVING) {

            // Try cancelling loader connection
            if (loader != null
                    && (loader.isPending()
                        || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Try cancelling expander
        if (expander != null
                && (expander.isPending()
                    || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, so LOAD, EXPAND and SAVE never overlap
     * within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus (PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra means one day; passing 0 or less disables the staleness
                // check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_1DAY);

                if (fileName != null && !"".equals(fileName)) {

                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    boolean fileCancelled = false;
                    // Cancellation wins over any result, so a playlist read just before a cancel
                    // is discarded and not cached.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        fileCancelled = true;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // Only overwrites LOADING; a more specific outcome from loadPlaylist such
                        // as STALE or NOT_FOUND is kept and sent in EXTRA_STATUS.
                        if (status == PlaylistStatus.LOADING) {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcastIntent);
                    }

                    if (!fileCancelled && playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is replaced only on a successful, uncancelled load;
                            // failures leave the previous playlist in place.
                            cachedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    }

                } else {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                    setStatus (PlaylistStatus.EXPANDING);

                    Playlist playlist;

                    // Takes one snapshot of the static cache so that a concurrent
                    // setCachedPlaylist cannot change the source midway through expanding.
                    final Playlist cached = cachedPlaylist;

                    if (cached != null) {

                        final String playlistId = cached.id;
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String fileNameSaveAfterExpanding = intent.getStringExtra(EXTRA_FILENAME);
                        // Saving needs the boolean extra and a file name other than ""; a missing
                        // (null) name passes this check and then makes savePlaylist report
                        // ERROR_SAVING.
                        final boolean saveAfterExpanding = (!"".equals(fileNameSaveAfterExpanding) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                        // Snapshot of the volatile flag, so the early-cancel branch and the result
                        // handling below agree even if a cancel arrives in between.
                        final boolean cancelledEarly = cancelled;
                        if (cancelledEarly) {
                            playlist = null;
                            setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, cached.id);
                        } else if (cached != null) {

                            Resources resources = getResources();
                            if (resources != null) {

                                // The expander starts from the cached playlist's id and title;
                                // author, image, description and link are copied over next so the
                                // expanded playlist keeps them.
                                expander = new Playlist.PlaylistExpander(cached.id, cached.title);

                                if (expander != null) {

                                    String[] resFiles = resources.getStringArray(filesResId);
                                    String[] resTitles = resources.getStringArray(titlesResId);
                                    String[] resDescriptions = resources.getStringArray(descriptionsResId);
                                    String[] resTrackTypes = resources.getStringArray(trackTypesResId);

                                    expander.author = cached.author;
                                    expander.imageUrl = cached.imageUrl;
                                    expander.description = cached.description;
                                    expander.link = cached.link;

                                    // The four string arrays are read from the resource ids given
                                    // in the intent and passed to expand in this order: files,
                                    // titles, descriptions, track types.
                                    playlist = expander.expand(resFiles, resTitles, resDescriptions, resTrackTypes).build();

                                } else {
                                    playlist = null;
                                }

                            } else {
                                playlist = null;
                            }

                        } else {
                            playlist = null;
                        }

                        // A cancel seen by the expander after the early check is reported as
                        // CANCELLED_EXPANDING; a null result without cancellation is
                        // ERROR_EXPANDING.
                        boolean fileCancelled = cancelledEarly;
                        if (!cancelledEarly && expander != null && expander.isCancelled()) {
                            fileCancelled = true;
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (!cancelledEarly && playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }

                        if (!fileCancelled && playlist != null) {

                            setStatus(PlaylistStatus.EXPANDED);

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the cache before the broadcast
                                // goes out, so receivers calling getCachedPlaylist see the new
                                // one.
                                cachedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(broadcastIntent);
                            }

                            // Saving runs only after a successful expansion, on the same worker
                            // thread, so the status moves from EXPANDED to SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, fileNameSaveAfterExpanding);
                            }
                        }

                    } else {
                        // Expanding needs an earlier LOAD or setCachedPlaylist; without a cached
                        // playlist the error broadcast has neither file name nor id.
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again; setting it here first makes the state visible as
                // soon as the request is picked up.
                setStatus (PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist (cachedPlaylist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL reach a loader or
     * expander that the worker is still busy with.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service once the current work is flagged; onDestroy then repeats the
                // cancellation for any loader or expander still running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
