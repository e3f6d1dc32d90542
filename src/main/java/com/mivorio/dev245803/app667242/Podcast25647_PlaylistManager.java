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
 * Performs background loading, expanding and saving of the playlist.
 */
public class Podcast25647_PlaylistManager extends IntentService {
	// Private data
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrored into shared preferences by setStatus, so the static getters can read it from any
	 * context and after this instance is destroyed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent. It
	 * is only ever set to true, so it stays set for every later intent this instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each load or save. Volatile because onStartCommand and onDestroy cancel it from
	 * the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Creates a new instance.
	 */
	public Podcast25647_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast25647_PlaylistManager");
	}
	
	/**
	 * Gets the status of the playlist.
	 * @param wrapper a context wrapper.
	 * @return the status of the playlist.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Get the status from shared preferences
		final SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager", Context.MODE_PRIVATE);
		// With no stored value the result is UNKNOWN. valueOf throws IllegalArgumentException if
		// the stored string is not a PlaylistStatus constant name.
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}	
	
	/**
	 * Returns true if the specified wrapper's playlist is being expanded.
	 * @param wrapper a context wrapper.
	 * @return true if the specified wrapper's playlist is being expanded.
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the specified wrapper's playlist is loading or being expanded.
	 * @param wrapper a context wrapper.
	 * @return true if the specified wrapper's playlist is loading or being expanded.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the specified wrapper's playlist is saving or expanding.
	 * @param wrapper a context wrapper.
	 * @return true if the specified wrapper's playlist is saving or expanding.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets the playlist.
	 * @return the playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives this service, which IntentService stops once its queue
		// is empty.
		return currentPlaylist;
	}

	/**
	 * Sets the playlist.
	 * @param playlist the playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Podcast25647_PlaylistManager.currentPlaylist = playlist;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish writing its file; only loads are cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// An expansion is cancelled whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if (Podcast25647_PlaylistManager.ACTION_LOAD.equals(action)) {			
				// Set before the filename is checked, so an empty filename still moves from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Podcast25647_PlaylistManager.EXTRA_FILENAME);
				// With no extra the limit is ONE_DAY_MILLISECS (86,400,000 ms).
				long maxAge = intent.getLongExtra(Podcast25647_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Podcast25647_PlaylistManager.ONE_DAY_MILLISECS);
				Playlist newPlaylist = null;
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAge);
				
					// Don't publish the result if loading or expanding was cancelled
					if (cancelled ||  ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Null when the file was stale, missing or unreadable. The NOT_LOADED
						// broadcast carries the status loadPlaylist left (STALE, NOT_FOUND,
						// ERROR_LOADING).
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								final Intent broadcast = new Intent();
			                	broadcast.setAction(Podcast25647_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			                	// Published before the broadcast is sent, so receivers calling
			                	// getCurrentPlaylist get the new playlist.
			                	Podcast25647_PlaylistManager.setCurrentPlaylist(newPlaylist);
			                	broadcast.putExtra(Podcast25647_PlaylistManager.EXTRA_FILENAME, filename);
			            		sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
		                	broadcast.setAction(Podcast25647_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                	broadcast.putExtra(Podcast25647_PlaylistManager.EXTRA_STATUS, status.name());
		                	broadcast.putExtra(Podcast25647_PlaylistManager.EXTRA_FILENAME, filename);
		            		sendBroadcast(broadcast);						
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Podcast25647_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);				
				Playlist newPlaylist = null;
				// Get the current playlist
				final Playlist currentPl = Podcast25647_PlaylistManager.getCurrentPlaylist();  
				// Expansion needs a loaded playlist; without one the error broadcast carries
				// neither filename nor id.
				if (currentPl != null) {
					// Save to retain it
					final Playlist playlist = currentPl;
					// Captured up front so every error broadcast below can name the playlist.
					final String playlistId = playlist.id;
					// Get the data from the action
					final int filesId = intent.getIntExtra(Podcast25647_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(Podcast25647_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(Podcast25647_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(Podcast25647_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Podcast25647_PlaylistManager.EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Podcast25647_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion began.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);				
						broadcastError(null, currentPl.id);						
						return;
					} else if (currentPl != null) {				
						final Resources res = getResources();
						if (res != null) {
							// Get the expander and configure it
							expander = new Playlist.PlaylistExpander(currentPl.id, currentPl.title);
							if (expander != null) {
								// Get the data
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] types = res.getStringArray(typesId);
								// Set the expander properties from the current playlist
								expander.description = currentPl.description;
								expander.imageUrl = currentPl.imageUrl;
								expander.author = currentPl.author;
								expander.link = currentPl.link;
								// Do the actual expansion and get the resulting Playlist object
								newPlaylist = expander.expand(files, titles, descriptions, types).build();  
							}
						}								
					}			
					// Handle result
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);				
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// Set before the broadcast. A save that follows moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							final Intent broadcast = new Intent();
		                	broadcast.setAction(Podcast25647_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                	Podcast25647_PlaylistManager.setCurrentPlaylist(newPlaylist);
		                	broadcast.putExtra(Podcast25647_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
		            		sendBroadcast(broadcast);							
						}
						
						// Runs after EXPANDED is broadcast, so receivers may see the status change
						// afterwards.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);				
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);				
					broadcastError(null, null);
				}
			} else if (Podcast25647_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Podcast25647_PlaylistManager.EXTRA_FILENAME);
				// A null current playlist or an empty filename ends in ERROR_SAVING.
				savePlaylist(Podcast25647_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (Podcast25647_PlaylistManager.ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as intents arrive, so a cancel takes effect while onHandleIntent
		// is still busy with earlier work.
		if (intent != null) {
			final String action = intent.getAction();
			if (Podcast25647_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels the same loader and
				// expander again.
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}	

	/**
	 * Loads a playlist.
	 * @param filename the filename of the playlist.
	 * @param maxAge maximum age of the playlist in milliseconds.
	 * @return Playlist object
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		// Load playlist from disk
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the time spent loading does not count toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel the result is null and the status stays LOADING; a reported error sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Is playlist file still fresh?
					final long ageMs = now - loader.timestamp;
					// maxAge <= 0 means no limit. A timestamp in the future gives a negative age
					// and counts as stale. With a one-day limit, a file saved 2 h ago (7,200,000
					// ms) is fresh; one saved 25 h ago (90,000,000 ms) is stale.
					if (maxAge <= 0 || (ageMs >= 0 && ageMs <= maxAge)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
		    } catch (FileNotFoundException fe) {
		    	// A missing file is an expected case, so no stack trace is printed.
		    	setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException ie) {
		    	ie.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}
		return playlist;
	}

	/**
	 * Save a playlist.
	 * @param playlist the playlist to save.
	 * @param filename filename for the playlist.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);				
			broadcastError(filename, null);		
			return;
		}

		// SAVING must be set before the write so onDestroy leaves this loader alone.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) { 
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
            	broadcast.setAction(Podcast25647_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcast.putExtra(Podcast25647_PlaylistManager.EXTRA_FILENAME, filename);
        		sendBroadcast(broadcast);				
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);				
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Broadcasts a playlist error.
	 * @param filename filename of playlist.
	 * @param playlistId ID of the playlist.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
    	broadcast.setAction(Podcast25647_PlaylistManager.BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	// Reads the status field, so callers set the status first.
    	broadcast.putExtra(Podcast25647_PlaylistManager.EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcast.putExtra(Podcast25647_PlaylistManager.EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcast.putExtra(Podcast25647_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    	}
		sendBroadcast(broadcast);
	}
	
	/**
	 * Sets the status of the playlist.
	 * @param status
	 */
	private void setStatus(final PlaylistStatus status) {
		// Saving uses commit rather than apply, so the new status is written before this returns
		// and getStatus sees it at once.
		this.status = status;
		// Put it into the shared preferences
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}	
	
	/**
	 * Action to request the playlist to be loaded.
	 */
	public final static String ACTION_LOAD = "com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager.action.LOAD";
	/**
	 * Action to cancel loading or expanding of the playlist.
	 */
	public final static String ACTION_CANCEL = "com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager.action.CANCEL";
	/**
	 * Action to request the playlist to be expanded.
	 */
	public final static String ACTION_EXPAND = "com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager.action.EXPAND";
	/**
	 * Action to request the playlist to be saved.
	 */
	public final static String ACTION_SAVE = "com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager.action.SAVE";
	
	/**
	 * Broadcast sent when the playlist is loaded.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast sent when the playlist is expanded.
	 */
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast sent when the playlist is not loaded.
	 */
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast sent when the playlist is saved.
	 */
	public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Generic error broadcast.
	 */
	public final static String BROADCAST_ERROR = "com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager.broadcast.ERROR";
		
	/**
	 * The filename extra.
	 */
	public final static String EXTRA_FILENAME = "com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum age of the saved playlist before it is considered stale.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app667242.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The status extra.
	 */
	public final static String EXTRA_STATUS = "com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS";
	/**
	 * The playlist ID extra.
	 */
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * String array resource files extra.
	 */
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * String array resource titles extra.
	 */
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * String array resource descriptions extra.
	 */
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * String array resource track types extra.
	 */
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app667242.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Save after expanding extra.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app667242.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * One day in milliseconds.
	 */
	public final static long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24; 
}
