package com.mivorio.dev245803.app667242;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A Service to load, expand and save playlists on its worker thread and keep the status of
 * the last action performed in a shared preference.
 * <p>
 * The results of each action are sent as broadcasts.
 * </p>
 */
public class Podcast25652_PlaylistManager extends IntentService {

    /**
	 * Intent actions supported by the PlaylistManager service.
	 */
	private final static String ACTION_LOAD = "com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager.action.LOAD";
	private final static String ACTION_SAVE = "com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager.action.SAVE";
	private final static String ACTION_EXPAND = "com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager.action.EXPAND";
	private final static String ACTION_CANCEL = "com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager.action.CANCEL";

	/**
	 * Intent extras used by the PlaylistManager service.
	 */
	// Request extras
	private final static String EXTRA_FILENAME = "com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app667242.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app667242.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Result extras
	private final static String EXTRA_STATUS = "com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Broadcasts emitted by the PlaylistManager service.
	 */
	private final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = "com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager.broadcast.ERROR";

	/**
	 * Name used for the shared preference file.
	 */
	private final static String PREF_NAME = "com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager";

	/**
	 * The current playlist loaded by the Service.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Static, so the playlist is shared by every instance of this service and outlives any one
	 * instance within the process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Current status of the PlaylistManager Service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The current Playlist Loader, if any.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The current Playlist Expander, if any.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * An indicator used to cancel the current process if it is set to true.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates the Service with a named worker thread.
	 */
	public Podcast25652_PlaylistManager() {
		// Names the worker thread on which onHandleIntent runs, one intent at a time.
		super("Podcast25652_PlaylistManager");
	}

	/**
	 * Returns the status last stored by the PlaylistManager.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Reads the persisted value rather than the in-memory field, so callers outside the
		// service get the last committed status even after the service has stopped.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
		// constant.
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the current Playlist to the given instance.
     */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns TRUE if the Playlist Manager is expanding the current Playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Returns TRUE if the Playlist Manager is loading or expanding the current Playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Returns TRUE if the Playlist Manager is saving or expanding the current Playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Loads and returns the Playlist at the given file with an optional maximum age parameter.
	 * Returns null if the file is missing, could not be read or is older than the maximum age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Load the playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startLoadTime = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader finished without throwing, no status is set here and the caller's
				// status (LOADING) stays in place. A failure without throwing sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long dataAge = startLoadTime - loader.timestamp;
					// A max age of zero or less turns the age check off. A negative age, meaning a
					// timestamp later than the start time, counts as stale. With the default
					// 86,400,000 ms, data written 90,000,000 ms before the start is STALE and null
					// is returned.
					if (maxAgeMillis <= 0L || (dataAge >= 0L && dataAge <= maxAgeMillis)) {
						// Extract data from the loaded data descriptor
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves the given playlist to the given filename and broadcasts an update
     * once a successful save has taken place.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Cleared only after save returns without an exception. A null playlist or a null or empty
		// filename goes straight to ERROR_SAVING.
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Save current playlist data
			setStatus(PlaylistStatus.SAVING);
			// The save also goes through the loader field, so a CANCEL during a save marks this
			// loader as well.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that the playlist has been saved
					Intent updateIntent = new Intent();
					updateIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
					updateIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(updateIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The status is already ERROR_SAVING here, so the STATUS extra of the error broadcast
			// reports that value.
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the current status to that given and stores it in a shared preference.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before persisting, so broadcastError, which reads the field, reports
		// this new status. commit() writes synchronously, so getStatus sees the value as soon as
		// this returns.
		this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
	}

	/**
	 * Broadcasts an error Intent along with any given extras.
	 */
	private void broadcastError(String filename, String extraId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Put the status name in the Intent as a way of indicating what type of process
		// was being performed when the error occurred.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		// Add any given filename as an extra to better identify what caused an error
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		// Add any given extra Id as an extra to better identify what caused an error
		if (extraId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, extraId);
		}
		sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Kill any pending loader/expander
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		// Continue with normal destruction
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one
				// day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Only send the update if processing wasn't cancelled
					if (!cancelled &&
							// The loader status isn't cancelled
							(loader == null || !loader.isCancelled()) &&
							// The expander status isn't cancelled
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent updateIntent = new Intent();
								updateIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set this service's playlist to point to the loaded playlist
								currentPlaylist = playlist;
								// Include the filename in the broadcast for identification
								// purposes
								updateIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(updateIntent);
							}
						} else {
							// Send an update to indicate the playlist wasn't loaded along with
							// the status so that the receiver can decide how to handle the
							// failure
							Intent updateIntent = new Intent();
							updateIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This status is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING if the loader finished without
							// throwing.
							updateIntent.putExtra(EXTRA_STATUS, status.name());
							updateIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(updateIntent);
						}
					} else {
						// The status changes before the error broadcast, so its STATUS extra is
						// CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Build the expanded playlist from the current playlist and the string array
				// resources given by their IDs
				final Playlist currentPlaylist = Podcast25652_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					boolean broadcastExpanded = false;
					Playlist expandedPlaylist = null;
					// Captured up front for the error broadcasts below.
					String playlistId = currentPlaylist.id;
					// All four IDs must be supplied. The default 0 is not a valid resource ID, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns off saving after expansion. A null filename
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					if ("".equals(filename)) {
						broadcastExpanded = false;
					} else {
						broadcastExpanded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// The flag is set only in onStartCommand and is never cleared, so after one
					// CANCEL every later load or expand on this instance reports as cancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								// Get the filenames and titles to add to the Playlist and then build
								// the expanded Playlist
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// This local copy of the volatile field is used for the setters
								// and the build below.
								Playlist.PlaylistExpander expander = this.expander;
								// Carry over the artwork, category, media type and version of the
								// current Playlist
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.link = currentPlaylist.link;
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expandedPlaylist =
									expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result. A playlist built after
					// expander.cancel() is dropped, and currentPlaylist keeps its previous value.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent updateIntent = new Intent();
							updateIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set this Service's playlist to point to the expanded playlist
							Podcast25652_PlaylistManager.currentPlaylist = expandedPlaylist;
							// Include the expanded Playlist ID in the broadcast
							updateIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(updateIntent);
						}
						// Save the playlist after expanding if this was requested
						if (broadcastExpanded) {
							// The save runs after the EXPANDED broadcast, so receivers always get
							// EXPANDED before SAVED or the saving error.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves the static current playlist. If none has been loaded or expanded, it
				// is null and the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do. All processing is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so these flags reach
		// a job already running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Flag the cancellation and stop any loader or expander that is in progress
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();

		}
		// The CANCEL intent is still passed on and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
