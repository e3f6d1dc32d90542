package com.mivorio.dev245803.app667242;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService responsible for dealing with {@link Playlist}:
 * <ul>
 * <li>Loading a {@link Playlist} object from a file in internal storage,</li>
 * <li>Storing a {@link Playlist} object to a file in internal storage,</li>
 * <li>Generating (expanding) a {@link Playlist} object from resources.</li>
 * </ul>
 * Results are reported with broadcast messages.
 * <p><h3>Broadcasting Messages</h3></p>
 * There are 5 types of broadcast messages:
 * <ol>
 * <li><strong>Error</strong> - triggered by a problem with, or the cancelling of, loading, storing
 * or generating a {@link Playlist}</li>
 * <li><strong>Playlist Loaded</strong> - triggered when a {@link Playlist} object has been loaded from
 * a file into the {@link #currentPlaylist} field</li>
 * <li><strong>Playlist Not Loaded</strong> - triggered when no {@link Playlist} object has been loaded
 * from a file (for example because the file is stale, missing or could not be read)</li>
 * <li><strong>Playlist Saved</strong> - triggered when a {@link Playlist} object has been saved
 * to a file</li>
 * <li><strong>Playlist expanded</strong> - triggered when a {@link Playlist} object has been
 * generated from resources.</li>
 * </ol>
 * <p><h3>Error Messages</h3></p>
 * An error intent is triggered every time there is a problem with loading, storing or generating a
 * {@link Playlist}, or when loading or generating has been cancelled.
 * <br>It includes the following details:
 * <ul>
 * <li>The name of the file being loaded from or saved to (for an error with loading or with saving)
 * or the ID of the {@link Playlist} object being generated (for an error with generating).</li>
 * <li>A status string describing the error. Note this is a <code>String</code> for easy transmission,
 * which can be converted to a {@link PlaylistStatus} value.</li>
 * </ul>
 * <p><h3>Playlist Loaded Messages</h3></p>
 * A 'Playlist loaded' intent is triggered when:
 * <ul>
 * <li>a {@link Playlist} object has been loaded from a file into {@link #currentPlaylist} and no error has occurred.</li>
 * </ul>
 * It includes the following details:
 * <ul>
 * <li>The name of the file being loaded from.</li>
 * </ul>
 * <p><h3>Playlist Not Loaded Messages</h3></p>
 * A 'Playlist not loaded' intent is triggered when:
 * <ul>
 * <li>no {@link Playlist} object has been loaded from the file.</li>
 * </ul>
 * It includes the following details:
 * <ul>
 * <li>A status string describing the reason why this was triggered.
 * Note this is a <code>String</code> for easy transmission,
 * which can be converted to a {@link PlaylistStatus} value.</li>
 * <li>The name of the file being loaded from.</li>
 * </ul>
 * <p><h3>Playlist Saved Messages</h3></p>
 * A 'Playlist saved' intent is triggered when:
 * <ul>
 * <li>a {@link Playlist} object has been saved to a file and no error has occurred.</li>
 * </ul>
 * It includes the following details:
 * <ul>
 * <li>The name of the file being saved to.</li>
 * </ul>
 * <p><h3>Playlist Expanded Messages</h3></p>
 * A 'Playlist expanded' intent is triggered when:
 * <ul>
 * <li>a {@link Playlist} object has been generated from resources and no error has occurred.</li>
 * </ul>
 * It includes the following details:
 * <ul>
 * <li>The ID of the {@link Playlist} object being generated.</li>
 * </ul>
 * <p><h3>Controlling the Service</h3></p>
 * To set the service working, send it an <code>Intent</code> containing:
 * <ul>
 * <li>an instruction (one of the <code>ACTION_</code> constants as the <code>Intent</code> action),</li>
 * <li>the relevant details for carrying out the instruction (in the <code>EXTRA_</code> extras).</li>
 * </ul>
 */
public class Podcast25656_PlaylistManager extends IntentService {

    /** Status of the playlist manager. Held in shared prefs. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Has the app asked for the current load or expand process to be cancelled? */
    private volatile boolean cancelled;
    /** Holds a reference to the playlist loader while loading / saving. */
    private volatile Playlist.PlaylistLoader loader;
    /** Holds a reference to the playlist expander while expanding. */
    private volatile Playlist.PlaylistExpander expander;

    /** Currently loaded playlist. */
    private static Playlist currentPlaylist;

    /** Available standard intent actions. */
    public static final String ACTION_LOAD = "com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager.action.CANCEL";

    /** Available broadcasts. */
    public static final String NOTIFY_ERROR = "com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager.broadcast.ERROR";
    public static final String NOTIFY_PLAYLIST_LOADED = "com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String NOTIFY_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String NOTIFY_PLAYLIST_SAVED = "com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String NOTIFY_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Intent extra keys for broadcasting status details. */
    public static final String EXTRA_FILENAME = "com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.PLAYLIST_ID";

    /** Intent extra keys for the resource IDs used when expanding a playlist. */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Intent extra keys for loading playlist from file in internal storage. */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app667242.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Intent extra keys for expanding and saving an expanded playlist to file in internal storage. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app667242.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** {@link SharedPreferences} file and key holding the playlist manager status. */
    private static final String PREFS_PLAYLIST_STATUS = "com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager";
    private static final String PREFS_PLAYLIST_STATUS_KEY = "STATUS";



    /**
     * The name passed to super becomes the name of the worker thread on which onHandleIntent runs.
     */
    public Podcast25656_PlaylistManager() {
        super("Podcast25656_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A pending or running load is marked cancelled, but a save in progress (status SAVING) is
     * left to finish. An unfinished expand is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel the loader if it's unfinished, unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Stop any expanding thread if it's in progress
        if (expander != null && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        // Do the standard onDestroy stuff.
        super.onDestroy();
    }



    //region // Code to deal with IntentService.
    // ----------
    // -- This is the method that deals with the asynchronous instruction.
    // ----------
    @Override
    protected void onHandleIntent(Intent intent) {
        // This runs on the single worker thread, one queued intent at a time, so load, expand and
        // save never overlap within this service. Cancel requests arrive on the main thread
        // through onStartCommand, which is why the flags and helper fields are volatile.
        if (intent != null) {
            final String action = intent.getAction();
            // If it's a load playlist request.
            if (ACTION_LOAD.equals(action)) {
                // Set the playlist manager status and store in shared prefs.
                setStatus(PlaylistStatus.LOADING);
                // Extract other details from the intent.
                final String extra_filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one
                // day. Passing 0 or less switches the age check off in loadPlaylist.
                final long extra_maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename reports ERROR_LOADING. The error broadcast then carries
                // no filename extra, because broadcastError skips null values.
                if (extra_filename != null && !"".equals(extra_filename)) {
                    // Load the playlist.
                    final Playlist playlist = loadPlaylist(extra_filename, extra_maxage);
                    // Broadcast results, unless the operation has been cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(extra_filename, null); // Code reuse - same method used as for error
                    } else {
                        // A null playlist means loadPlaylist did not load one. EXTRA_STATUS then
                        // carries whatever status it left behind, such as STALE or NOT_FOUND.
                        if (playlist != null) {
                            // Only broadcast valid results.
                            if (playlist != null) {
                                // Broadcast the results.
                                final Intent notification = new Intent();
                                notification.setAction(NOTIFY_PLAYLIST_LOADED);
                                notification.addCategory(Intent.CATEGORY_DEFAULT);
                                // Update our playlist and inform the sender.
                                currentPlaylist = playlist;
                                notification.putExtra(EXTRA_FILENAME, extra_filename);
                                sendBroadcast(notification);
                            }
                        } else {
                            // We want to notify the app we're not updating the playlist.
                            final Intent notification = new Intent();
                            notification.setAction(NOTIFY_PLAYLIST_NOT_LOADED);
                            notification.addCategory(Intent.CATEGORY_DEFAULT);
                            notification.putExtra(EXTRA_STATUS, status.name());
                            notification.putExtra(EXTRA_FILENAME, extra_filename);
                            sendBroadcast(notification);
                        }
                    }
                } else {
                    // No file to load from.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(extra_filename, null); // Code reuse - same method used as for error
                }
            }
            // If it's an expand playlist request.
            else if (ACTION_EXPAND.equals(action)) {
                // Set the playlist manager status and store in shared prefs.
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist.
                final Playlist temp_playlist = currentPlaylist;
                if (temp_playlist != null) {
                    Playlist playlist = null;
                    final String playlist_id = temp_playlist.id;
                    // Extract other details from the intent.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int desc_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String extra_filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename that is not empty. A null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save_after_expanding = !"".equals(extra_filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    // Expand the playlist, unless the operation has been cancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id); // Code reuse - same method used as for error
                        return;
                    } else {
                        if (temp_playlist != null) {
                            final Resources temp_res = getResources();
                            if (temp_res != null) {
                                // Start expanding the playlist in memory.
                                expander = new Playlist.PlaylistExpander(temp_playlist.id, temp_playlist.title);
                                if (expander != null) {
                                    // Expand the playlist and broadcast results.
                                    final String[] files = temp_res.getStringArray(files_res_id);
                                    final String[] titles = temp_res.getStringArray(titles_res_id);
                                    final String[] descriptions = temp_res.getStringArray(desc_res_id);
                                    final String[] types = temp_res.getStringArray(types_res_id);
                                    // Make sure the Playlist fields are set for the expander.
                                    expander.author = temp_playlist.author;
                                    expander.imageUrl = temp_playlist.imageUrl;
                                    expander.description = temp_playlist.description;
                                    expander.link = temp_playlist.link;
                                    // Extract the playlist (it could be null!).
                                    playlist = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // If the expansion process has been cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id); // Code reuse - same method used as for error
                    } else {
                        if (playlist != null) {
                            // Only broadcast valid results.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                // Broadcast the results.
                                final Intent notification = new Intent();
                                notification.setAction(NOTIFY_PLAYLIST_EXPANDED);
                                notification.addCategory(Intent.CATEGORY_DEFAULT);
                                // Update our playlist and inform the sender.
                                currentPlaylist = playlist;
                                notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(notification);
                            }
                            // Save the expanded playlist if requested.
                            if (save_after_expanding) savePlaylist(playlist, extra_filename);
                        } else {
                            // Playlist is null, so not expanded properly. Stick in error.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist_id); // Code reuse - same method used as for error
                        }
                    }
                } else {
                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is neither a filename nor an ID to report, so
                    // the broadcast carries the status only.
                    broadcastError(null, null); // Code reuse - same method used as for error
                }
            }
            // If it's a save playlist request.
            else if (ACTION_SAVE.equals(action)) {
                // Set the playlist manager status and store in shared prefs.
                setStatus(PlaylistStatus.SAVING);
                // Extract other details from the intent.
                final String extra_filename = intent.getStringExtra(EXTRA_FILENAME);
                // Save the playlist.
                savePlaylist(currentPlaylist, extra_filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }


    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // We might want to cancel an expand or load.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set our boolean cancel flag = no further processing can take place.
                cancelled = true;
                // Set the loader state to cancelled.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Tell the expander we want to cancel the expand operation.
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service.
                stopSelf();
            }
        }
        // The super call is what queues the intent for onHandleIntent, including CANCEL intents.
        return super.onStartCommand(intent, flags, startId);
    }
    //endregion Code to deal with IntentService.



    //region // Code to deal with the playlist manager status
    // ----------
    // -- Static playlist stuff
    // ----------
    /**
     * @return The currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return The current status of the playlist manager, read from shared prefs documenting the
     *         status last written out from the PlaylistManager using {@link #setStatus}.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Get our private shared preferences, using a unique filepath, and protected so only this
        // app can access them.
        final SharedPreferences sp =
                contextWrapper.getSharedPreferences(PREFS_PLAYLIST_STATUS, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREFS_PLAYLIST_STATUS_KEY)) {
                status = PlaylistStatus
                        .valueOf(sp.getString(PREFS_PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Setter for the currently loaded playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Setter for the current status of the playlist manager. It's written out to shared prefs so
     * it can be read with {@link #readStatus}.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Use Shared Preferences to record the status of the PlaylistManager.
        // Get our private shared preferences, using a unique filepath, and protected so only this
        // app can access them.
        final SharedPreferences sp =
                getSharedPreferences(PREFS_PLAYLIST_STATUS, MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These read the persisted status, not the field, so they work from any component with a
     * ContextWrapper.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    //endregion Code to deal with the playlist manager status



    //region // Methods for loading an asynchronous list of tracks using the PlaylistLoader.
    /**
     * Loads a {@link Playlist} stored in a file in internal storage, unless the file is older
     * than the given maximum age.
     *
     * @param filename filename within the app's internal storage area.
     * @param max_file_age_millisecs maximum age of the file; 0 or less means no limit.
     * @return the loaded {@link Playlist}, or null if it was not loaded.
     */
    private Playlist loadPlaylist(
            final String filename
            , final long max_file_age_millisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return result;

        try {
            // The time is taken before the file is opened, so the time spent opening does not add
            // to the file's age.
            long now = System.currentTimeMillis();
            loader.load(Podcast25656_PlaylistManager.this, filename);
            // If the loader has been cancelled or has failed then it cannot load.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                boolean loading = false;
                long file_age = now - loader.timestamp;
                // If a maximum file age is set then use it.
                if (max_file_age_millisecs > 0) {
                    // A negative age, meaning a timestamp in the future, counts as stale. For
                    // example, with a maximum of 86,400,000 ms a file 25 hours old (90,000,000 ms)
                    // is STALE, while one 23 hours old is loaded.
                    if (!(file_age < 0 || file_age > max_file_age_millisecs)) loading = true;
                } else {
                    loading = true;
                }
                // Now check if we should load it.
                if (loading) {
                    // Load the playlist into the app.
                    result = loader.read(Podcast25656_PlaylistManager.this);
                    // Set status to playlist loaded.
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    // Playlist too stale.
                    // Set status to 'playlist stale'.
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // Handle exceptions.
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Broadcast an error or cancellation together with the current status.
     *
     * @param filename filename within the app's internal storage area.
     * @param playlist_id ID of the {@link Playlist} concerned.
     */
    private void broadcastError(final String filename, final String playlist_id) {
        // Broadcast the results.
        final Intent notification = new Intent();
        notification.setAction(NOTIFY_ERROR);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast reports the current status field, so callers set the status before calling
        // this.
        notification.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            notification.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            notification.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(notification);
    }

    /**
     * Saves a {@link Playlist} object already loaded into memory to a file in internal storage.
     *
     * @param playlist the {@link Playlist} to save to internal storage.
     * @param filename filename within the app's internal storage area.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Check we have valid parameters.
        if (playlist == null || filename == null || "".equals(filename) ) {
            // Invalid input is reported straight away and no loader is created.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null); // Code reuse - same method used as for
            // other errors
            return;
        }
        // Set the status of the program so the app doesn't try to save more than once at a time.
        setStatus(PlaylistStatus.SAVING);
        // Create a new PlaylistLoader object for dealing with writing a Playlist to
        // internal storage.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        // Store the playlist in storage.
        try {
            loader.save(Podcast25656_PlaylistManager.this, filename);
            // Status becomes SAVED before the broadcast, so receivers that call readStatus see
            // SAVED.
            setStatus(PlaylistStatus.SAVED);
            // Broadcast a Saved message and add the filename
            final Intent notification2 = new Intent();
            notification2.setAction(NOTIFY_PLAYLIST_SAVED);
            notification2.addCategory(Intent.CATEGORY_DEFAULT);
            notification2.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(notification2);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null); // Code reuse - same method used as for
            // other errors
        }
    }
    //endregion Methods for saving and loading an asynchronous list of tracks.



}
