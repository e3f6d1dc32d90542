/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. The last playlist that was
 * loaded or expanded is kept in a static field. The expand and save actions read that field, and
 * other components in the process can get or set it. Each action also writes a PlaylistStatus to
 * shared preferences under the key STATUS, so readStatus and the is* helpers can tell from any
 * context what the service last did. A CANCEL intent is handled in onStartCommand on the main
 * thread before it is queued, and it flags the running loader or expander so the worker can stop
 * early.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Podcast25653_PlaylistManager extends IntentService {
	/**
	 * Shared across the whole process. A successful load or expand replaces it, and the EXPAND and
	 * SAVE actions read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy, which run
	 * on the main thread, read it to cancel the work.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and not cleared in this class, so once it is set, a later LOAD on the
	 * same instance ends as CANCELLED_LOADING and a later EXPAND returns early.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status given to setStatus. broadcastError and the NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status;

	public Podcast25653_PlaylistManager() {
		super("Podcast25653_PlaylistManager");
		
		// Only the field starts as UNKNOWN; the preferences are not written until the first
		// setStatus call.
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist, or null if loading is cancelled, fails, finds no file or the file is
	 * stale. On cancel the status is left unchanged, so it stays LOADING; on hasFailed it becomes
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		this.playlistStore = new Playlist.PlaylistLoader();
		
		if (this.playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				// A missing file surfaces as FileNotFoundException and leads to NOT_FOUND. The
				// content is parsed only later, after the age check passes.
				this.playlistStore.load(this, filename);
				
				if (this.playlistStore.isCancelled()) {
					// Cancelled
				} else
				if (this.playlistStore.hasFailed()) {
					// Error
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				} else{
					long modTime = this.playlistStore.timestamp;
					
					long age = now - modTime;
					// A maxAge of zero or less turns the age check off, and a timestamp in the
					// future (negative age) counts as stale. Example: with the default of one day,
					// 86,400,000 ms, a file written 25 hours ago has an age of 90,000,000 ms, so
					// it is STALE and null is returned without reading its content.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						result = this.playlistStore.read(this);
						this.setStatus(PlaylistStatus.FRESH);
					}	
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the same preferences file that setStatus writes, so it works from any context even
	 * when the service is not running. It returns UNKNOWN if the key was never written, and
	 * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus constant
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager", 0);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			
			result = PlaylistStatus.valueOf(name);
		}
		
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast25653_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist to filename and broadcasts PLAYLIST_SAVED with that filename. A null
	 * playlist, a null or empty filename, or an IOException ends instead in ERROR_SAVING plus an
	 * ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		if ((playlist != null) && (filename != null) && 
				!"".equals(filename)) {
			// Save the playlist
			this.setStatus(PlaylistStatus.SAVING);
			
			// The loader that wraps this playlist replaces the one left by any load, so CANCEL now
			// targets the save. onDestroy leaves it alone while the status is SAVING.
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			
			if (this.playlistStore != null) {
				try {
					this.playlistStore.save(this, filename);
					
					this.setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(broadcast);
					
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} // if
		
		if (!success) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first and the change is then committed synchronously, so the broadcast
	 * that usually follows, and any readStatus call, already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Callers set the status just before calling this, so the ERROR broadcast's STATUS extra tells
	 * receivers which step failed or was cancelled. Filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		boolean result = false;
		
		PlaylistStatus status = Podcast25653_PlaylistManager.readStatus(ctx);
		result = (status == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	/**
	 * These helpers check only the persisted status, so they reflect the last setStatus call,
	 * which may have come from an instance that has since stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		boolean result = false;
		
		PlaylistStatus status = Podcast25653_PlaylistManager.readStatus(ctx);
		result = ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
		
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		boolean result = false;
		
		PlaylistStatus status = Podcast25653_PlaylistManager.readStatus(ctx);
		result = ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
		
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A pending or running loader is marked cancelled unless a save is in progress, so saving is
	 * not cut off. A pending or running expander is always asked to cancel.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.playlistStore != null) && 
				(this.playlistStore.isPending() || this.playlistStore.isRunning())) {
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((this.expander != null) && (
			this.expander.isPending() || this.expander.isRunning()
		)) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            String actionName = intent.getAction();
            
            // LOAD reads the file named in the FILENAME extra. It broadcasts PLAYLIST_LOADED,
            // PLAYLIST_NOT_LOADED or ERROR.
            if ("com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.action.LOAD".equals(actionName)) {
            	// Loading a playlist
            	this.setStatus(PlaylistStatus.LOADING);
            	
            	final String PARAM_FILENAME =
            		"com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME"; 
            	final String PARAM_MAX_AGE =
            		"com.mivorio.dev245803.app667242.PlaylistManager.extra.MAX_AGE_MILLISECS";
            	
            	// 86,400,000 ms is used when the intent has no MAX_AGE extra. Passing 0 or less
            	// disables the staleness check.
            	final long ONE_DAY = (1000 * 60 * 60 * 24); 
            	
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                long maxAge = intent.getLongExtra(PARAM_MAX_AGE, ONE_DAY);
                
                Playlist newPlaylist = null;
                
                // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                	newPlaylist = this.loadPlaylist(filename, maxAge);
                	
	    			// A result is broadcast only if neither the CANCEL flag nor the loader or
	    			// expander reports cancellation. Otherwise even a playlist that did load is
	    			// dropped, and CANCELLED_LOADING is reported.
	    			if (!this.cancelled &&
	    				((this.playlistStore == null) || !this.playlistStore.isCancelled()) &&
	    				((this.expander == null) || !this.expander.isCancelled())
	    			) {
	                	// Still need to broadcast not loaded                	
		                if (newPlaylist != null) {
		                	if (newPlaylist != null) {
		                		Intent broadcast = new Intent();
		                		broadcast.setAction(
		                	"com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.broadcast.PLAYLIST_LOADED"
		                		);
		                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                		// The playlist becomes the shared current one before receivers are
		                		// told, so they can fetch it with getCurrentPlaylist.
		                		this.currentPlaylist = newPlaylist;
		    					broadcast.putExtra(
		    		"com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", filename
		    					);
		                		this.sendBroadcast(broadcast);
		    				}
		                }  else {
		            		// NOT_LOADED carries the status that loadPlaylist left, such as
		            		// NOT_FOUND, STALE or ERROR_LOADING.
		            		Intent broadcast = new Intent();
		            		broadcast.setAction(
		            "com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
			    			);
		            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        			broadcast.putExtra(
		    	"com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS", this.status.name()
		        			);
	    					broadcast.putExtra(
	        		"com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", filename
	    					);	
		                    this.sendBroadcast(broadcast);
		                }
	    			} else {
	    				// Cancelled
	    				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				this.broadcastError(filename, null);
	    			}
                } else {
                	this.setStatus(PlaylistStatus.ERROR_LOADING);
                	this.broadcastError(filename, null);
                }
            } else 
            if ("com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.action.EXPAND".equals(actionName)) {
            	// Expanding a playlist
            	this.setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion starts from the shared current playlist and uses its id, folder and
            	// metadata. Without one, the request fails with ERROR_EXPANDING and an ERROR
            	// broadcast that has neither filename nor id.
            	Playlist playlistToExpand = Podcast25653_PlaylistManager.currentPlaylist;
            	Playlist playlist = null;
            	if (playlistToExpand != null) {
                	final String PARAM_FILES_RES_ID =
                		"com.mivorio.dev245803.app667242.PlaylistManager.extra.FILES_RES_ID"; 
                	final String PARAM_TITLES_RES_ID =
                		"com.mivorio.dev245803.app667242.PlaylistManager.extra.TITLES_RES_ID";
                	final String PARAM_DESCRIPTIONS_RES_ID =
                    	"com.mivorio.dev245803.app667242.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
                	final String PARAM_TRACK_TYPES_RES_ID =
                    	"com.mivorio.dev245803.app667242.PlaylistManager.extra.TRACK_TYPES_RES_ID";
                	
                	final String PARAM_FILENAME =
                    	"com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME";
                	final String PARAM_SAVE_PLAYLIST =
                    	"com.mivorio.dev245803.app667242.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
                	
                    final String playlistId = playlistToExpand.id;
                	
                    // All four resource ids default to 0, so the caller has to supply each one.
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PARAM_FILENAME);
                    // Saving follows only when it is requested and the filename is not empty. A
                    // null filename still passes this test and then ends as ERROR_SAVING inside
                    // savePlaylist.
                    boolean saveAfterExpanding = intent.getBooleanExtra(PARAM_SAVE_PLAYLIST, false)
                    && !"".equals(filename);
                    
        			// A CANCEL received before expansion starts ends the request here, before any
        			// expander is created.
        			if (this.cancelled) {
        				// Cancelled
        				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				this.broadcastError(null, playlistToExpand.id);
        				
        				playlist = null;
        				return;
        			} else
        			if (playlistToExpand != null) {
                    	Resources res = this.getResources();
                    	if (res != null) {
	                    	// The expander takes the source playlist's id and folder and copies
	                    	// its title, description, author and link. expand then builds the
	                    	// tracks from the four resource string arrays.
	                    	this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
	                    	if (this.expander != null) {
	                    		String[] files = res.getStringArray(filesResId);
	                    		String[] titles = res.getStringArray(titlesResId);
	                    		String[] descriptions = res.getStringArray(descriptionsResId);
	                    		String[] trackTypes = res.getStringArray(trackTypesResId);
	                    		
	                    		this.expander.title = playlistToExpand.title;
	                    		this.expander.description = playlistToExpand.description;
	                    		this.expander.author = playlistToExpand.author;
	                    		this.expander.link = playlistToExpand.link;
	            
	                    		playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
	                    	}
                    	}
        			}
        			
        			// Cancellation is checked before the result, so an expander cancelled mid-run
        			// reports CANCELLED_EXPANDING even if build returned a playlist.
        			if ((this.expander != null) && ((this.expander.isCancelled()))) {
        				// Cancelled
        				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				this.broadcastError(null, playlistId);
        			} else
        			if (playlist != null) {
        				this.setStatus(PlaylistStatus.EXPANDED);
        				if (playlist != null) {
                    		Intent broadcast = new Intent();
                    		broadcast.setAction(
        		"com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    		);
                    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		// The expanded playlist replaces the shared one before the broadcast,
                    		// and the optional save below writes this new playlist.
                    		this.currentPlaylist = playlist;
        					broadcast.putExtra(
        		"com.mivorio.dev245803.app667242.PlaylistManager.extra.PLAYLIST_ID", playlist.id
        					);
                    		this.sendBroadcast(broadcast);
        				}
        				// Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING,
        				// so the persisted status ends there rather than at EXPANDED.
        				if (saveAfterExpanding) {
        					this.savePlaylist(playlist, filename);
        				}
        			} else {
        				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        				this.broadcastError(null, playlistId);
        			}
            	} else {
            		// There's no playlist to expand
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.broadcastError(null, null);
            	}
            } else 
            if ("com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.action.SAVE".equals(actionName)) {
            	// SAVE writes whatever playlist is currently shared. If none is set, savePlaylist
            	// reports ERROR_SAVING.
            	this.setStatus(PlaylistStatus.SAVING);
            	
            	Playlist playlistToSave = Podcast25653_PlaylistManager.currentPlaylist;
            	
            	final String PARAM_FILENAME =
                	"com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME";

            	String filename = intent.getStringExtra(PARAM_FILENAME);
            	this.savePlaylist(playlistToSave, filename);
            } else
            if ("com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.action.CANCEL".equals(actionName)) {
            	// The cancellation is handled in onStartCommand
            }
        }
	}

	/**
	 * Runs on the main thread when an intent arrives, before super queues it behind any running
	 * request. This is how CANCEL reaches a load or expand already in progress on the worker.
	 * stopSelf then asks the system to stop the service, and the queued CANCEL intent does nothing
	 * in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && "com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			
			if (this.playlistStore != null) {
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
