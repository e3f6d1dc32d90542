/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome by broadcast. onHandleIntent dispatches on the action. LOAD reads a file through
 * Playlist.PlaylistLoader and keeps it only if it is recent enough. EXPAND builds a new playlist
 * from the loaded one plus four string-array resources through Playlist.PlaylistExpander, and can
 * then save it. SAVE writes the loaded playlist. Results are kept in a static field, so EXPAND and
 * SAVE depend on an earlier successful LOAD or EXPAND. Status changes go through setStatus, which
 * also persists them so other components can query them statically, while CANCEL is intercepted in
 * onStartCommand so it can interrupt running work.
 */
package com.mivorio.dev245803.app667242;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25654_PlaylistManager extends IntentService {

    public Podcast25654_PlaylistManager() {
		super("Podcast25654_PlaylistManager");
	}

    /**
     * Static, so it outlives any one service instance and is shared with callers. Only a
     * successful LOAD or EXPAND replaces it.
     */
    private static Playlist loadedPlaylist = null;
    static Playlist getLoadedPlaylist() {
        return Podcast25654_PlaylistManager.loadedPlaylist;
    }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reads the persisted copy written by setStatus, so it works from any component without a
     * service instance. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    static void setLoadedPlaylist(Playlist p) {
        Podcast25654_PlaylistManager.loadedPlaylist = p;
    }

    /**
     * Holds the loader created by the latest load or save, so cancellation and onDestroy can reach
     * the operation in progress.
     */
    private volatile Playlist.PlaylistLoader storage = null;

    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set only by onStartCommand. Once true, it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled = false;

	@Override
    public void onCreate() {
		super.onCreate();
	}

    @Override
    public void onDestroy() {
        // A running save is deliberately left to finish, while a load in progress is marked
        // cancelled so loadPlaylist stops using it.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME");
                // Defaults to one day (24 × 60 × 60 × 1000 ms).
                long maxAge = intent.getLongExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

                // A missing or empty filename never reaches the loader and ends as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist that loaded just
                    // before a cancel is discarded rather than published.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p != null) {
                        if (p != null) {
                            Intent b = new Intent();
                            b.setAction("com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast goes out, so receivers
                            // can fetch it through getLoadedPlaylist. The status stays FRESH, as
                            // loadPlaylist set it.
                            setLoadedPlaylist(p);
                            b.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(b);
                        }
                    }
                    else {
                        Intent b = new Intent();
                        b.setAction("com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        b.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        b.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS", status.name());
                        b.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(b);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
			}
			else if ("com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = getLoadedPlaylist();
                String playlistId;
                Playlist ep = null;
                String expandedFilename;
                boolean saveAfterExpanding = false;

                if (p != null) {
                    playlistId = p.id;

                    // Each id defaults to 0 when the extra is absent.
                    int res = intent.getIntExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILES_RES_ID", 0);
                    int tres = intent.getIntExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int dres = intent.getIntExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int tyres = intent.getIntExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    expandedFilename = intent.getStringExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test. With the flag set, the later
                    // savePlaylist call then ends in ERROR_SAVING.
                    if (!"".equals(expandedFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A cancel that arrived before expansion started is reported without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    else if (p != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(res);
                                String[] titles = r.getStringArray(tres);
                                String[] desciptions = r.getStringArray(dres);
                                String[] types = r.getStringArray(tyres);
                                // The expanded playlist inherits the loaded playlist's metadata,
                                // and only its tracks come from the resource arrays.
                                expander.author = p.author;
                                expander.description = p.description;
                                expander.imageUrl = p.imageUrl;
                                expander.link = p.link;
                                ep = expander.expand(files, titles, desciptions, types).build();
                            }
                        }
                    }

                    // An expander cancelled mid-run takes precedence over any playlist it may have
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (ep != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (ep != null) {
                            Intent b = new Intent();
                            b.setAction("com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before receivers are
                            // told, and any following save writes this new playlist.
                            setLoadedPlaylist(ep);
                            b.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.PLAYLIST_ID", ep.id);
                            sendBroadcast(b);
                        }

                        if (saveAfterExpanding) {
                            // Saving moves the status on from EXPANDED to SAVED or ERROR_SAVING
                            // and sends its own broadcast.
                            savePlaylist(ep, expandedFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			}
			else if ("com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME");
                // If nothing is loaded, savePlaylist reports ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), filename);
			}
            else if ("com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
		}
    }

    /**
     * Returns a playlist only when loading neither failed nor was cancelled and the file is fresh
     * enough. Otherwise it returns null and leaves the reason in the status. If the loader was
     * cancelled without failing, the status stays LOADING and the caller detects the cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The clock is read before loading, so time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);

                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long lastModified = storage.timestamp;
                    long age = now - lastModified;

                    // a max age of zero or less never marks the playlist as stale
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        p = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException, so a missing file is reported as NOT_FOUND rather
                // than a general load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    private void savePlaylist(Playlist p, String filename) {
        // A save requires both a playlist and a non-empty filename, otherwise it falls through to
        // the error path below.
        if (p != null && filename != null & !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing storage points cancellation at this save. onDestroy leaves it alone
            // because the status is SAVING.
            storage = new Playlist.PlaylistLoader(p);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent b = new Intent();
                    b.setAction("com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    b.addCategory(Intent.CATEGORY_DEFAULT);
                    b.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(b);

                    // Returning here keeps the success case from falling through to the error
                    // broadcast below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached when the inputs are missing or the write threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The in-memory field and the persisted copy are updated together. commit writes
     * synchronously, so getStatus already sees the new value when the broadcast that usually
     * follows is received.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", s.name());
                ed.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the specific error or cancel
     * status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent b = new Intent();
        b.setAction("com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager.broadcast.ERROR");
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            b.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            b.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(b);
    }

    static boolean isExpanding(ContextWrapper cw){
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

    static boolean isLoading(ContextWrapper cw){
        PlaylistStatus s = getStatus(cw);
        // An expansion also counts as loading.
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw){
        PlaylistStatus s = getStatus(cw);
        // EXPANDING counts as saving too, since an EXPAND request can end with a save.
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.Podcast25654.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (storage != null) {
                    // Marking the loader cancelled lets loadPlaylist and the LOAD branch see it
                    // through isCancelled.
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Requests the service stop, after which onDestroy runs its own cancellation
                // checks.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued through super and later reaches onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }


}
