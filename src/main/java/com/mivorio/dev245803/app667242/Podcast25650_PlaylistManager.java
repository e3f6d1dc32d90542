/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome by broadcast. onStartCommand catches CANCEL intents on the main thread before they are
 * queued: it sets the cancelled flag and cancels the active loader or expander, while
 * onHandleIntent runs LOAD, EXPAND and SAVE one at a time. Each step records its PlaylistStatus
 * through writeStatus, both in a field and in shared preferences, so readStatus and the is*
 * helpers can follow progress from other components. The static currentPlaylist is replaced by a
 * successful LOAD or EXPAND and is the input to EXPAND and SAVE, so one of those, or
 * setCurrentPlaylist, must come first.
 */
package com.mivorio.dev245803.app667242;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev245803.app667242.Playlist.PlaylistExpander;
import com.mivorio.dev245803.app667242.Playlist.PlaylistLoader;
import com.mivorio.dev245803.app667242.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25650_PlaylistManager extends IntentService {

	/**
	 * Preferences file holding only the SAVED_STATUS key; writeStatus writes it and readStatus
	 * reads it, so the status outlives each service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager";
	private static final String SAVED_STATUS = "STATUS";
	/**
	 * Default age limit when a LOAD intent omits EXTRA_MAX_AGE_MILLISECS: 24*60*60*1000 =
	 * 86,400,000, which still fits in an int.
	 */
	private static final int MILLISECS_PER_DAY = 24 * 60 * 60 * 1000; // 1 day in milliseconds

	private static final String ACTION_LOAD = "com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager.broadcast.ERROR";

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
	 * Static, so it outlives each service instance; EXPAND and SAVE read it, and a successful LOAD
	 * or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist = null;	// playlist shared with the rest of the app

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; broadcast extras report this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and checked by LOAD and EXPAND on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Reassigned by both loadPlaylist and savePlaylist, so it always refers to the latest load or
	 * save; the cancel paths use it to reach that work.
	 */
	private volatile PlaylistLoader playlistFile;

	/**
	 * Convenience method for getting global current playlist
	 * @return Current playlist or null if no current playlist is defined
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Convenience method to sets global current playlist
	 * @param value Playlist to be set as current
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * Convenience method to read current PlaylistManager status
	 * @param context Context used to read the saved preferences
	 * @return Current PlaylistManager status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when the preferences or the key are absent; a stored name that
		// matches no constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences appPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE); 
		if (appPrefs != null && appPrefs.contains(SAVED_STATUS))
			value = PlaylistStatus.valueOf(appPrefs.getString(SAVED_STATUS, PlaylistStatus.UNKNOWN.name()));
		return value;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus value = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so while an expand runs
		// isExpanding, isLoading and isSaving all return true.
		return value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus value = readStatus(context);
		return value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING;
	}	
	
	public Podcast25650_PlaylistManager() {
		// The name passed to super names the worker thread that runs onHandleIntent.
		super("Podcast25650_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is left running so its save can finish writing;
		// otherwise a pending or running load is marked cancelled. The expander is cancelled in
		// either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning())
					playlistFile.state = LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Test for cancel before passing stuff to super and potentially queueing job.
    	if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onHandleIntent runs queued intents one after another, so a
			// queued cancel would only be seen after the job it is meant to stop; onHandleIntent
			// later ignores the CANCEL intent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf leads to onDestroy, which repeats the cancellation for any loader or
				// expander still pending or running.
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
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A limit of 0 or less accepts a file of any age, as loadPlaylist documents.
				final long maxMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxMillisecs);
					// Cancellation is checked before the result, so a cancel wins even if a
					// playlist came back; the status is written before broadcastError because the
					// broadcast reports the status field.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {	// if all is well
							final Intent onLoadedIntent = new Intent();
							onLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							onLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is made current before the broadcast so receivers find
							// it; loadPlaylist has already written FRESH.
							currentPlaylist = playlist;
							onLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(onLoadedIntent);
						}
					}
					else {
						final Intent onNotLoadedIntent = new Intent();
						onNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						onNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds whatever loadPlaylist last wrote, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						onNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						onNotLoadedIntent.putExtra(EXTRA_FILENAME, filename); 
						sendBroadcast(onNotLoadedIntent);
					}
				}
				else {
					// Reached when the filename extra is null or empty, so loading is never
					// attempted.
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the current playlist, so a later change to the static field
				// does not affect this expand.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Each of the four resource-id extras defaults to 0 when it is missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME); 	// needed for saving after expanding
					// A null filename passes this check because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expanding so a CANCEL or onDestroy on the
							// main thread can cancel it mid-run.
							playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] sFiles = resources.getStringArray(filesResId);
								final String[] sTitles = resources.getStringArray(titlesResId);
								final String[] sDescriptions = resources.getStringArray(descriptionsResId);
								final String[] sTrackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								playlistExpander.link = playlist.link;
								playlistExpander.imageUrl = playlist.imageUrl;

								expandedPlaylist = playlistExpander.expand(sFiles, sTitles, sDescriptions, sTrackTypes).build();
							}
						}
					}
					// As with LOAD, cancellation is checked before the result, so a cancelled
					// expand reports CANCELLED_EXPANDING even if a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						// Make the new playlist current and broadcast "expanded" intent
						// before taking time to save the new playlist.
						writeStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {	// if all is well
							final Intent onExpandedIntent = new Intent();
							onExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							onExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							onExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);	// value = expanded playlist Id
							sendBroadcast(onExpandedIntent);
						}
						// The save runs after the broadcast, so the status goes EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is neither a filename nor an id to report.
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// once job is cancelled, do nothing else in this job
			}
		}
    }
	
	/**
	 * Loads the playlist from file unless the file is older than
	 * maxAgeMillisecs (a value of 0 or less accepts any age).
	 * 
	 * @param filename name of the playlist file
	 * @param maxAgeMillisecs maximum accepted age of the file
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		playlistFile = new PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken when loading begins and used as "now" for the age check. Example: with the
				// default limit of 86,400,000, a file stamped 90,000,000 ms before this is STALE
				// and null is returned; a timestamp later than this gives a negative age and is
				// also STALE when the limit is positive.
				final long filedate = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// If open() was cancelled, status stays LOADING; if it failed without an exception,
				// status becomes ERROR_LOADING. Either way null is returned.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long ageInMillisecs = filedate - playlistFile.timestamp;
					// If the file is too old, mark it stale; otherwise read the playlist.
					if (maxAgeMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs))	{
						writeStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistFile.read(this);
						// FRESH is written only after read returns, so STALE and FRESH never
						// follow each other in one load.
						writeStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.hasFailed()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				// This catch comes before the IOException one because FileNotFoundException is its
				// subclass, and the order is needed to tell NOT_FOUND from ERROR_LOADING.
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Sends SAVED on success; invalid arguments or an IOException from save fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (filename != null && !"".equals(filename) && playlist != null) {
			// SAVING is written before playlistFile is replaced, so onDestroy leaves this save
			// running.
			writeStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, filename);
				writeStatus(PlaylistStatus.SAVED);
				final Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes PlaylistStatus enum value to both the field and the saved preference 
	 * 
	 * @param status new status
	 */
	private void writeStatus(PlaylistStatus status) {
		// The field is set first and then saved; commit writes synchronously on the calling
		// thread, so readStatus elsewhere sees the new value once this returns.
		this.status = status;
		SharedPreferences appPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE); 
		if (appPrefs != null) {
			SharedPreferences.Editor prefsEditor = appPrefs.edit(); 
			if (prefsEditor != null) {
			    prefsEditor.putString(SAVED_STATUS, status.name());
			    prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field, which is why each caller runs writeStatus before
		// broadcastError; filename and playlist-id extras are added only when they are non-null.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);	// value = filename of the playlist that failed
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(errorIntent);
	}
}
