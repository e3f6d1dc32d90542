package com.mivorio.dev245803.app667242;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev245803.app667242.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {

	/**
	 * loadedFile stays empty until a LOADED reply names a file. pendingFile holds a file waiting
	 * for the current save to finish before it is loaded.
	 */
	private String loadedFile = "";
	private String pendingFile = "";

    private AudioCache cache = new AudioCacheMap();
    
    private final Handler handler = new Handler();

    @Override
    public final CacheItem getItem(String uri) {
    	// cache is null after onDestroy. Every delegate then returns a neutral value (empty item,
    	// empty string, false, -1 or NONE) instead of throwing.
    	if (cache!=null){
    		return cache.getItem(uri);
    	}else{
    		return CacheItem.empty();
    	}
    }

    @Override
    public final String getCacheDirectory() {
    	if (cache!=null){
    		return cache.getCacheDirectory();
    	}else{
    		return "";
    	}
    }

    /** Optional listener for cache events */
    private AudioCache.CacheListener listener;
    @Override
    public final void setListener(final AudioCache.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setSize(final String uri, final int size) {
    	if (cache!=null){
    		cache.setSize(uri, size);
    	}
    }

    @Override
    public final void setStatusAndValue(final String uri, final int value, final CacheItem.CacheState status) {
    	if (cache!=null){
    		cache.setStatusAndValue(uri, value, status);
    	}
    }

    @Override
    public final void setStatus(final String uri, final CacheItem.CacheState status) {
    	if (cache!=null){
    		cache.setStatus(uri, status);
    	}
    }

    @Override
    public final void setPath(final String uri, final String path) {
    	if (cache!=null){
    		cache.setPath(uri, path);
    	}
    }

    @Override
    public final void setDownloaded(final String uri, final boolean downloaded) {
    	if (cache!=null){
    		cache.setDownloaded(uri, downloaded);
    	}
    }

	public final boolean download(String uri, boolean overwrite, boolean autoplay) {
		// true means the request was answered from the cache or handed to FileDownloader, not that
		// the file is on disk. false is returned only for a null cache, an empty or null uri, or
		// unavailable storage.
		boolean result = true; 
		
		if (cache == null) {
			return false;
		}

		// no uri submited, return
		if (uri == null) {
			return false;
		}
		if (uri.length() <= 0) {
			return false;
		}

		// already downloaded, return 
		if (!overwrite) {
			if (cache.isDownloaded(uri)) {
				String toFile = cache.getFilePath(uri);
				// The downloaded flag alone is not enough. If the file is gone from disk,
				// execution falls through and the file is requested again.
				if ((new File(toFile)).exists()) {
					// No download is started in this branch. Callers learn the outcome from
					// ALREADY_IN_CACHE, which carries the same uri, path and autoplay extras as a
					// DOWNLOADED broadcast.
					cache.setStatus(uri, CacheItem.CacheState.READY);

					Intent alreadyBroadcast = new Intent();
					alreadyBroadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
					alreadyBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

					alreadyBroadcast.putExtra(EXTRA_FROM_URI, uri);
					alreadyBroadcast.putExtra(EXTRA_TO_PATH, toFile);
					alreadyBroadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
					sendBroadcast(alreadyBroadcast);
					return result;
				}
			}
		}

		if (StorageUtils.isExternalStorageAvailable()) {
			// kick off the request to download file
			cache.setStatus(uri, CacheItem.CacheState.QUEUED);

			// Initialize the directory for storing downloaded files.
			File cacheDir = new File(cache.getCacheDirectory());
			// The result is ignored; mkdirs also returns false when the directory already exists.
			cacheDir.mkdirs();

			// The path from createFilePath is stored first and then read back through getFilePath
			// for the intent, so the downloader is given the path the cache records.
			String toPath = cache.createFilePath(uri);
			cache.setPath(uri, toPath);
			
			Intent downloadIntent = new Intent(this, FileDownloader.class);
			
			downloadIntent.putExtra(EXTRA_FROM_URI, uri);
			
			downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
			downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*"); //$NON-NLS-1$
			downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
			downloadIntent.putExtra(EXTRA_OVERWRITE, overwrite); // without overwrite, already downloaded files are handled above
			
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html"); //$NON-NLS-1$
			
			downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
			// Progress comes back only as FileDownloader broadcasts, which FileDownloaderReceiver
			// turns into cache updates.
			startService(downloadIntent);
			
		} else {
			result = false;
		}	
		return result;
	}

    public static final String BROADCAST_ERROR = "com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev245803.app667242.extra.FROM_URI";
    public static final String EXTRA_TO_PATH  = "com.mivorio.dev245803.app667242.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER  = "com.mivorio.dev245803.app667242.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev245803.app667242.extra.AUTOPLAY";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev245803.app667242.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev245803.app667242.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String EXTRA_FILE = "com.mivorio.dev245803.app667242.extra.FILE";
    private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev245803.app667242.extra.AUDIO_CACHE";
	
	/**
	 * This is used when no message is available, so EXTRA_FILE is sent empty.
	 */
	void broadcastError(){
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_FILE, "");		 //$NON-NLS-1$
		sendBroadcast(errorBroadcast);		
	}

    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_STATUS = "com.mivorio.dev245803.app667242.extra.STATUS";

	void broadcastStatus(String audioUrl, CacheState status) {
		Intent statusBroadcast = new Intent();
		statusBroadcast.setAction(BROADCAST_STATUS_CHANGE);
		statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as the enum constant's name, so renaming a CacheState constant
		// changes what receivers get. Receivers can map it back with CacheState.valueOf.
		statusBroadcast.putExtra(EXTRA_STATUS, status.name());	
		statusBroadcast.putExtra(EXTRA_FILE, audioUrl);	
		sendBroadcast(statusBroadcast);	
	}

	@Override
	public final boolean contains(String audioUrl) {
    	if (cache!=null){
    		return cache.contains(audioUrl) ;
    	}else{
        	return false;
    	}
	}
	
	@Override
	public final boolean isDownloaded(String uri) {
    	if (cache!=null){
    		return cache.isDownloaded(uri) ;
    	}else{
        	return false;
    	}
	}

	@Override
	public final int getSize(String uri) {
    	if (cache!=null){
    		return cache.getSize(uri);
    	}else{
        	return -1;
    	}
	}

	@Override
	public final CacheState getStatus(String uri) {
    	if (cache!=null){
    		return cache.getStatus(uri);
    	}else{
        	return CacheState.NONE;
    	}
	}

	@Override
	public final String getFilePath(String uri) {
		if (cache!=null){
			return cache.getFilePath(uri);
		}else{
			return "";
		}
	}

	@Override
	public final String getFileName(String uri) {
		if (cache!=null){
			return cache.getFileName(uri);
		}else{
			return "";
		}
	}
	
	@Override
	public final String createFilePath(String uri) {
		if (cache!=null){
			return cache.createFilePath(uri);
		}else{
			return "";
		}
	}

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
    	// The EMPTY map is treated like null and replaced with a fresh map, so the service never
    	// stores entries in it.
    	if (cache==null || cache==AudioCacheMap.EMPTY){
    		cache = new AudioCacheMap();
    	}
    	
        // Every status change from the map becomes a STATUS_CHANGE broadcast and is then passed to
        // the listener set through setListener, if any. The LOADED handler repeats this wiring for
        // each map it installs.
        this.cache.setListener(new CacheListener() {
        	@Override
            public void onStatusChanged(final String uri, final CacheItem.CacheState status) {
                broadcastStatus(uri, status);
                if(listener!=null) {
                	listener.onStatusChanged(uri, status);
                }
            }
        });

        // register receiver to listen to downloaded broadcast intents
        if (this.downloaderReceiver == null) {
            // set up the intent filter to only pickup downloaded intents and those
            // intents related to our downloads in some way
            IntentFilter downloadedFilter = new IntentFilter("com.mivorio.dev245803.app667242.FileDownloader.broadcast.DOWNLOADED");
            // These action names must equal the ones FileDownloader broadcasts; otherwise the
            // receiver never fires.
            downloadedFilter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.ERROR");
            
            // All senders add CATEGORY_DEFAULT. An intent matches only if every category it
            // carries is listed in the filter, so dropping this line would stop delivery.
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this.downloaderReceiver, downloadedFilter);
            }
        }

        // register receiver to listen to cache save broadcast intents
        if (this.saverReceiver == null) {
            // set up the intent filter to only pickup saved, cancelled, and error intents
            IntentFilter savedFilter = new IntentFilter("com.mivorio.dev245803.app667242.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.mivorio.dev245803.app667242.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.mivorio.dev245803.app667242.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, savedFilter);
                // Save state starts cleared whenever the receiver is registered, so no stale
                // savingFile blocks the first save.
                this.saving = false;
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            // set up the intent filter to only pickup loaded intents and those
            // intents related to the loader in some way
            IntentFilter loadedFilter = new IntentFilter("com.mivorio.dev245803.app667242.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.mivorio.dev245803.app667242.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.mivorio.dev245803.app667242.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, loadedFilter);
                this.loading = false;
                this.loadingFile = "";
            }
        }
    }

    /** Registers a receiver that only gets broadcasts sent from within this app. */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists only from API 33 (TIRAMISU). Older versions use the
        // two-argument registration, which takes no export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            // Clearing savingFile here is what lets the saveCache call below go through. If it
            // still held the loaded filename, the duplicate-save check in saveCache would drop the
            // final save.
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }

        // persist the currently loaded cache
        this.saveCache(this.loadedFile);

        // This runs after the save because saveCache returns early when cache is null. The saver
        // receiver is already unregistered at this point, so the outcome of this last save is
        // never seen by this service.
        if (this.cache != null) {
            this.cache.setListener(null);
        }
        this.cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

	/** Indicates whether we are currently loading or not */
	private boolean loading;

	/**
	 * File currently being loaded, or if empty, no file currently being loaded
	 */
	private String loadingFile;

	/** Indicates whether we are currently saving a file or not */
	private boolean saving;

	/** File currently being saved, or if empty, no file being saved */
	private String savingFile;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev245803.app667242.AudioCache.action.START")) {
            // not much to do - it is started
        	
        } else if (action.equals("com.mivorio.dev245803.app667242.AudioCache.action.SAVE_CACHE")) {
            String cacheFile = intent.getStringExtra(EXTRA_FILENAME);
            if (cacheFile == null || cacheFile.length() == 0) {
                // SAVE_CACHE and LOAD_CACHE fall back to the same default filename, so a save
                // without a filename can be read back by a load without one.
                cacheFile = "com.mivorio.dev245803.app667242_cache.dat";
            }
            this.saveCache(cacheFile);

        } else if (action.equals("com.mivorio.dev245803.app667242.AudioCache.action.LOAD_CACHE")) {
            String cacheFile = intent.getStringExtra(EXTRA_FILENAME);
            if (cacheFile == null || cacheFile.length() == 0) {
                cacheFile = "com.mivorio.dev245803.app667242_cache.dat";
            }
            this.loadCache(cacheFile);
            
        } else if (action.equals("com.mivorio.dev245803.app667242.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
			
		} else if(action.equals("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD")) {
			
		  String uri = intent.getStringExtra(EXTRA_FROM_URI);
		  boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
		  boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
		  download( uri, overwrite, autoplay);
		  
		} else if(action.equals("com.mivorio.dev245803.app667242.AudioCache.action.DELETE")) {
			
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(uri);
			
		}

        // not restarted by the system once killed
        return Service.START_NOT_STICKY;
    }
    
    /**
    * Saves the offline file cache. Present the filename without path.
    */
    final void saveCache(final String filename) {
		// nothing to save without a filename
		if ((filename == null) || (filename.length() <= 0)) {
			return;
		}
		
		// The cast below requires cache to be an AudioCacheMap. That holds for every non-null
		// value this class assigns to it.
		if (cache == null) {
			return; // nothing to save
		}

		// If this file is already being saved, just ignore
		if (filename.equals(this.savingFile)) {
			return;
		}

		// kick off the service to save file to persistence
		Intent saveIntent = new Intent(this, AudioCacheSaver.class);

		// save this object to persistence area
		saveIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);

		// filename of data to persist
		saveIntent.putExtra(EXTRA_FILENAME, filename);

		// set the save state
		this.saving = true;
		// savingFile stays set until the saver replies with the same filename. Until then, repeat
		// saves of that name are dropped. Saving a different name replaces savingFile, so the
		// earlier reply no longer matches and is ignored, including its pending-load step.
		this.savingFile = filename;

		startService(saveIntent);
	}

	/** Loads an offline file cache from storage. */
	final void loadCache(final String filename) {
		// nothing to load without a filename
		if ((filename == null) || (filename.length() <= 0)) {
			return;
		}
		
		if (cache == null) {
			return; // do not load as not initialized
		}

		// If this file is not already loading, go
		else if (!filename.equals(this.loadingFile)) {

			// kick off the service to load file from persistence
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);

			// filename of data to load
			loadIntent.putExtra(EXTRA_FILENAME, filename);

			// set the load state
			this.loading = true;
			// Until the loader replies, repeat loads of the same name are ignored. Starting a
			// different name replaces loadingFile, so the earlier load's LOADED reply no longer
			// matches and its map is discarded.
			this.loadingFile = filename;

			startService(loadIntent);

			// remove the pending file
			if (filename.equals(this.pendingFile)) {
				// pendingFile is cleared only when it is the file now being loaded; a different
				// pending name is kept.
				this.pendingFile = "";
			}
		}
	}
    
    
    /**
     * Queue a file to load by filename; the currently loaded cache is saved first. Ignored if
     * the filename is the currently loaded filename. Present filename without path.
     */
    public final void queueFile(final String filename) {
        // filename must not be null, and an empty name is ignored. loadedFile stays empty until a
        // load has completed, and in that state there is nothing to save before loading.
        if(filename.length() > 0) {
            if(this.loadedFile == null || this.loadedFile.length() == 0) {
                // Just load the new file
                this.loadCache(filename);
            } else if(!filename.equals(this.loadedFile)) {
                // The file is not the same one that is currently loaded. Save the current cache with
                // the file name. Once this file has successfully saved, this service will then start
                // loading the new file corresponding to filename, automatically.
                this.pendingFile = filename;
                // The load of the pending file is started by AudioCacheSaverReceiver when the save
                // reports SAVED, CANCELLED or ERROR. A save that fails or is cancelled therefore
                // still moves on to the new file.
                this.saveCache(this.loadedFile);
            } else {
                // Same filename as the one that is loaded, just ignore
                this.pendingFile = "";
            }
        }
    }
    
// ----- Download support start -----
    
    public final void cancelDownload(final String uri) {
        if(this.cache != null && uri != null && uri.length() > 0) {
            // Only a download in progress can be cancelled.
            CacheState status = this.cache.getStatus(uri);
            // An item that is still QUEUED is not cancelled. A cancel request goes out only after
            // the downloader has reported DOWNLOADING.
            if(status == CacheState.DOWNLOADING) {
                // Cancel an in-progress download through the downloader service
                Intent downloadCancelIntent = new Intent("com.mivorio.dev245803.app667242.FileDownloader.action.CANCEL",
                                                         null, getApplicationContext(), FileDownloader.class);
                downloadCancelIntent.putExtra(EXTRA_FROM_URI, uri);
                startService(downloadCancelIntent);
            }
        }
    }
    
    /** Receiver for download notifications */
    private FileDownloaderReceiver downloaderReceiver;

    /** Receiver for events from the downloader object - notifies on file downloads */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // pull the original URI out of extras
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                // only track downloads of cached uris
                if ((uri != null) && (uri.length() > 0)) {
                    
                    // Broadcasts for uris the cache does not contain are ignored and leave the
                    // cache untouched.
                    if(cache.contains(uri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(uri, CacheState.DOWNLOADING);
                        broadcastDownloading(uri, toPath);
                    }
                }
            }

            if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                
                // pull the original URI out of extras
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                // download of file complete
                if ((uri != null) && (uri.length() > 0)) {
                    if(cache.contains(uri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The downloaded flag is set before the status, so anything notified of
                        // the DOWNLOADED status already finds isDownloaded true.
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                        broadcastDownloaded(uri, toPath, autoplay);
                    }
                }
                
            } else if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // pull the original URI out of extras
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                // download has been cancelled for file
                if ((uri != null) && (uri.length() > 0)) {
                    if(cache.contains(uri)) {
                        cache.setStatus(uri, CacheState.CANCELLED);
                    }
                }
                
            } else if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.ERROR".equals(action)) {

                // pull the original URI out of extras
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                // error in downloading file
                if ((uri != null) && (uri.length() > 0)) {
                    if(cache.contains(uri)) {
                        // The item keeps its path in ERROR. download() does not check the status,
                        // so a later call requests the file again.
                        cache.setStatus(uri, CacheState.ERROR);

                        // relay error message
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty message from the downloader is relayed; otherwise the
                        // broadcast goes out without one.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastError(errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /** Broadcast for DOWNLOADING */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADING"; //$NON-NLS-1$

    
    /** Broadcast for DOWNLOADED */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED"; //$NON-NLS-1$

    
    void broadcastDownloading(String fromUri, String toPath){
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_DOWNLOADING);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_FROM_URI, fromUri);		 //$NON-NLS-1$
		errorBroadcast.putExtra(EXTRA_TO_PATH, toPath);		 //$NON-NLS-1$
		sendBroadcast(errorBroadcast);		
	}
    
    void broadcastDownloaded(String fromUri, String toPath, boolean autoplay){
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_DOWNLOADED);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_FROM_URI, fromUri);		 //$NON-NLS-1$
		errorBroadcast.putExtra(EXTRA_TO_PATH, toPath);		 //$NON-NLS-1$
		errorBroadcast.putExtra(EXTRA_AUTOPLAY, autoplay);		 //$NON-NLS-1$
		sendBroadcast(errorBroadcast);		
	}
    
// ----- Download support end -----


// ----- Save and load persistence support start -----
 
				
    /** Receiver for cache save notifications */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Receiver for events from the cache saver - notifies on saved, cancelled or failed saves
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
        	
            String action = intent.getAction();
            
            if ("com.mivorio.dev245803.app667242.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // check to make sure it is the filename we want
                if ((filename != null) && filename.equals(savingFile)) {
                   
                    // broadcast the saved filename
                    broadcastSaved(filename);

                    // saving is done
                    saving = false;
                    savingFile = "";

                    // If we may have to load a new file, then do so immediately
                    if(pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        // loadCache already clears pendingFile when it starts that load. This also
                        // clears it when loadCache returned early, for example because the file
                        // was already loading or cache was null.
                        pendingFile = "";
                    }
                }
                
            } else if ("com.mivorio.dev245803.app667242.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // check to make sure it is the filename we want
                if ((filename != null) && filename.equals(savingFile)) {
                    // relay the cancellation
                    broadcastCancelled(filename);

                    // reset to not saving
                    saving = false;
                    savingFile = "";

                    // If we may have to load a new file, then do so immediately
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
                
            } else if ("com.mivorio.dev245803.app667242.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // check to make sure it is the filename we want
                if ((filename != null) && filename.equals(savingFile)) {
                    // relay error message
                    broadcastError();

                    // reset to not saving
                    saving = false;
                    savingFile = "";

                    // If we may have to load a new file, then do so immediately
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // A failed save also triggers the pending load, and the map that was not
                        // saved is replaced once LOADED arrives.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
 }
    
    
    /** Receiver for cache load notifications */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Receiver for events from the cache loader - notifies on loaded, cancelled or failed loads
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app667242.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // check to make sure it is the filename we want
                if ((filename != null) && filename.equals(loadingFile)) {
                	// This replaces the whole map, so entries and statuses from the previous cache
                	// are dropped. loadedFile is set only here, and queueFile compares against it
                	// from now on.
                	cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                	
                	loadedFile = filename;
                    if(filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    
                    // The map read from the intent is not the object onCreate configured, so the
                    // listener is attached again. Without it, status changes after a load would
                    // send no STATUS_CHANGE broadcasts and never reach the external listener.
                    AudioCacheService.this.cache.setListener(new CacheListener() {
                    	@Override
                        public void onStatusChanged(final String uri, final CacheItem.CacheState status) {
			                broadcastStatus(uri, status);
			                if(listener!=null) {
			                	listener.onStatusChanged(uri, status);
			                }
			            }
                    });
                	
                    // broadcast the loaded filename
                    broadcastLoaded(filename);

                    // reset to not loading
                    loading = false;
                    loadingFile = "";
                }
                
            } else if ("com.mivorio.dev245803.app667242.AudioCacheLoader.broadcast.CANCELLED".equals(action)) 
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // check to make sure it is the filename we want
                if ((filename != null) && filename.equals(loadingFile)) {
                    // relay the cancellation
                    broadcastCancelled(filename);

                    // reset to not loading
                    loading = false;
                    // A cancelled or failed load leaves cache and loadedFile unchanged.
                    loadingFile = "";
                }
                
            } else if ("com.mivorio.dev245803.app667242.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // check to make sure it is the filename we want
                if ((filename != null) && filename.equals(loadingFile)) {
                    // relay error message
                    broadcastError();

                    // reset to not loading
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }
    
    
// ----- Save and load persistence support end -----
    
    
// ----- Delete support start -----
      
    /** Deletes the downloaded file of a cached uri from disk. */
    public final boolean deleteCachedFile(final String uri) {
    	boolean result = true;
        // Once these checks pass, true is returned even when the path is empty or the delete is
        // still pending. DELETED or ERROR is broadcast only when a file was actually found.
        if (this.cache != null && uri != null && uri.length() > 0 && StorageUtils.isExternalStorageAvailable()
                && this.cache.isDownloaded(uri)) {

                // delete file
                final String filePath = this.cache.getFilePath(uri);
                if(filePath != null && filePath.length() > 0) {

                    if((new File(filePath)).exists())
                    {
                    	 final String file = uri;
 
                        // The cache and broadcasts are updated in onComplete, not when this method
                        // returns.
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteListener() {
                            @Override
                            public void onComplete(boolean success) {
                                if(success) {
                                    // Update the cache accordingly
                                    cache.setDownloaded(file, false);
                                    // After deletion the item is back to READY with downloaded
                                    // false, so a later download() fetches it again.
                                    cache.setStatus(file, CacheItem.CacheState.READY);

                                    broadcastDeleted(file, filePath);
                                    
                                } else {
                                    // Did not succeed. Must still be downloaded
                                    broadcastError(file, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });

                        deleter.execute(filePath);
                    }else{
                    	// A downloaded flag with no file on disk is corrected directly, and no
                    	// DELETED broadcast is sent in this case.
                    	this.cache.setDownloaded(uri, false);
                    	this.cache.setStatus(uri, CacheItem.CacheState.READY);                        	
                    }
                }
        }else{
        	result = false;
        }
        return result;
    }
  
    /** Broadcast for DELETED */
    public static final String BROADCAST_DELETED = "com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED"; //$NON-NLS-1$



    /** Broadcast for CANCELLED */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED"; //$NON-NLS-1$

    /** Broadcast for LOADED */
    public static final String BROADCAST_LOADED = "com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED"; //$NON-NLS-1$

    /** Broadcast for SAVED */
    public static final String BROADCAST_SAVED = "com.mivorio.dev245803.app667242.AudioCache.broadcast.SAVED"; //$NON-NLS-1$


	public static final String EXTRA_FILENAME = "com.mivorio.dev245803.app667242.extra.FILENAME"; 

	void broadcastDeleted(String fromUri, String toPath) {
		Intent deleteBroadcast = new Intent();
		deleteBroadcast.setAction(BROADCAST_DELETED);
		deleteBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		deleteBroadcast.putExtra(EXTRA_FROM_URI, fromUri); // $NON-NLS-1$
		deleteBroadcast.putExtra(EXTRA_TO_PATH, toPath); // $NON-NLS-1$
		sendBroadcast(deleteBroadcast);
	}

    
	/** Broadcasts an error file download */
	void broadcastError(String errorMessage) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_FILE, errorMessage); //$NON-NLS-1$
		sendBroadcast(errorBroadcast);
	}
	
	
    
	/**
	 * Save and load cancellations both use this broadcast with only the filename, so receivers
	 * cannot tell which of the two was cancelled.
	 */
	void broadcastCancelled(String fromUri){
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_CANCELLED);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_FILENAME, fromUri);		 //$NON-NLS-1$
		sendBroadcast(errorBroadcast);		
	}
	
    void broadcastLoaded(String fromUri){
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_LOADED);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_FILENAME, fromUri);		 //$NON-NLS-1$
		sendBroadcast(errorBroadcast);		
	}
    
    void broadcastSaved(String fromUri){
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_SAVED);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_FILENAME, fromUri);		 //$NON-NLS-1$
		sendBroadcast(errorBroadcast);		
	}
    
    void broadcastError(String filename, String errorMessage) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage); //$NON-NLS-1$
		errorBroadcast.putExtra(EXTRA_FILE, filename); //$NON-NLS-1$
		sendBroadcast(errorBroadcast);
	}
// ----- Delete support end -----
}
