/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, which handles
 * queued intents one at a time. onHandleIntent dispatches on the action: LOAD reads a file and
 * checks its age, EXPAND builds a new playlist from the current one plus four string-array
 * resources and can then save it, and SAVE writes the current playlist. Progress is stored as a
 * status name in private SharedPreferences, so the static helpers can query it, and each outcome
 * is sent as a broadcast. EXPAND and SAVE need currentPlaylist set first, by a successful LOAD or
 * by setCurrentPlaylist.
 */
package com.mivorio.dev245803.app667242;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.IOException;

public class Podcast25649_PlaylistManager extends IntentService
{
	/**
	 * Static so it outlives this service instance; LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. Once set, the flag stays set for this instance, so a LOAD or
	 * EXPAND queued behind a CANCEL also ends as cancelled.
	 */
	private volatile boolean cancelRequested = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted value rather than a field, so any component with a context sees the
	 * latest setStatus. Returns UNKNOWN when the key is absent; valueOf throws
	 * IllegalArgumentException if the stored string is not an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager",MODE_PRIVATE);
		if((prefs != null)&&(prefs.contains("STATUS")))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status==PlaylistStatus.LOADING) ||
			   (status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status==PlaylistStatus.SAVING) ||
			   (status==PlaylistStatus.EXPANDING);
	}
	
	public Podcast25649_PlaylistManager()
	{
		super("Podcast25649_PlaylistManager");
	}
	
	/**
	 * Returns a playlist only when the file loads, is not cancelled and is young enough; otherwise
	 * it returns null, with the status saying why. For example, with max_age 86400000 and a
	 * timestamp 172800000 ms before loadTime, age exceeds max_age, so the status becomes STALE. A
	 * max_age of 0 or less turns the age check off, and a timestamp later than loadTime (negative
	 * age) also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long max_age)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				long loadTime = System.currentTimeMillis();
				loader.load(this,filename);
			
				// On a plain cancel the status stays LOADING here, and onHandleIntent then sets
				// CANCELLED_LOADING.
				if((loader.isCancelled())||(loader.hasFailed()))
				{
					if(loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					long age = loadTime - loader.timestamp;
	
					if((max_age > 0)&&
					   ((age < 0)||(age > max_age)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The playlist is read only after the age check passes.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(java.io.FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(java.io.IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING with no write attempted.
	 * Otherwise the status moves from SAVING to SAVED and sends PLAYLIST_SAVED with the filename,
	 * or becomes ERROR_SAVING and sends an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if((playlist == null)||(filename == null)||
		   ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
		{
			return;
		}
		try
		{
			loader.save(this,filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME",filename);
			sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}
	
	/**
	 * Updates both the field and the preferences. Because commit writes synchronously, a getStatus
	 * call made right after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager",MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so setStatus must run before this to tell
	 * receivers which failure happened. The filename and playlist id extras are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent intent = new Intent();
		intent.setAction(
				"com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS",
				status.name());
		if(filename != null)
		{
			intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME",
					filename);
		}
		if(playlist_id != null)
		{
			intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.PLAYLIST_ID",
							playlist_id);
		}
		sendBroadcast(intent);
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * A loader is not cancelled while the status is SAVING, so a save that is under way is not
	 * interrupted. A loader is cancelled by writing its state directly, and an expander through
	 * cancel().
	 */
	@Override
	public void onDestroy()
	{
		if((status != PlaylistStatus.SAVING)&&
		   (loader != null))
		{
			if((loader.isRunning()) ||
			   (loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if((expander != null)&&
		   ((expander.isRunning())||
			(expander.isPending())))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if("com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// true as soon as the worker starts on this intent.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME");
				final long max_age = intent.getLongExtra(
						"com.mivorio.dev245803.app667242.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L); // one day
				if((filename == null)||("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, max_age);
				// Cancellation is checked after the load returns, since a CANCEL from
				// onStartCommand can arrive while loadPlaylist runs.
				if((cancelRequested)||
				   ((loader!=null)&&(loader.isCancelled()))||
				   ((expander!=null)&&(expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
					return;
				}
				
				if(playlist != null)
				{
					if(playlist != null)
					{
						Intent bcastIntent = new Intent();
						bcastIntent.setAction("com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is updated before the broadcast, so receivers calling
						// getCurrentPlaylist get the new list.
						currentPlaylist = playlist;
						bcastIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME",filename);
						sendBroadcast(bcastIntent);
					}
				}
				else
				{
					Intent bcastIntent = new Intent();
					bcastIntent.setAction("com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra lets receivers tell apart the null results, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					bcastIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS", status.name());
					bcastIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bcastIntent);
				}
			}
			else if("com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Later steps read this local copy, so a setCurrentPlaylist call during expansion
				// does not change the template.
				Playlist template = currentPlaylist;
				if(template == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
				String playlist_id = template.id;
				// Each id defaults to 0 when absent; callers must supply all four, because
				// getStringArray on an id that does not exist throws Resources.NotFoundException.
				int files_res_id = intent.getIntExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILES_RES_ID", 0);
				int titles_res_id = intent.getIntExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TITLES_RES_ID",0);
				int descriptions_res_id = 
					intent.getIntExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
				int track_types_res_id =
					intent.getIntExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
				String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME");
				// "".equals(null) is false, so a null filename with the flag set still leads to
				// savePlaylist, which then reports ERROR_SAVING.
				boolean save_after_expanding = (!"".equals(filename))&&
						intent.getBooleanExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist playlist = null;
				if(cancelRequested)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,template.id);
					return;
				}
				else if(template != null)
				{
					Resources resources = getResources();
					if( (resources != null)
					  )
					{
						// The expander takes its id and title from the template and copies the
						// rest of the template's metadata, so only the tracks come from the
						// resource arrays.
						expander = new Playlist.PlaylistExpander(template.id,
								template.title);
						if(expander != null)
						{
							String[] files = resources.getStringArray(files_res_id);
							String[] titles = resources.getStringArray(titles_res_id);
							String[] descriptions = resources.getStringArray(descriptions_res_id);
							String[] trackTypes = resources.getStringArray(track_types_res_id);
							expander.title = template.title;
							expander.description = template.description;
							expander.link = template.link;
							expander.imageUrl = template.imageUrl;
							playlist = expander.expand(files,titles,descriptions,trackTypes).build();
						}
					}
				}
				
				// Checked after expand because a CANCEL can stop the expander partway, and a
				// cancel then outranks any playlist that was built.
				if((expander!=null) && (expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlist_id);
					return;
				}
				else if(playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					if(playlist != null)
					{
						Intent bcastIntent = new Intent();
						bcastIntent.setAction("com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						bcastIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						sendBroadcast(bcastIntent);
					}
					
					// The save runs after the EXPANDED broadcast, so receivers see EXPANDED and
					// then SAVING, SAVED or ERROR_SAVING.
					if(save_after_expanding)
					{
						savePlaylist(playlist,filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlist_id);
					return;
				}
			}
			else if("com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(
						"com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist,filename);
			}
			else if("com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so a CANCEL takes
	 * effect at once instead of waiting behind queued work. The intent is still passed to super,
	 * and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			if("com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				// Flag the cancel request and cancel any running loader or expander
				cancelRequested = true;
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
