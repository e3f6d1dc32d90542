/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a fuller playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in memory and in private SharedPreferences, so the static helpers can report progress to
 * other components without a reference to the service. The loaded or expanded playlist is kept in
 * a static field that callers share. Outcomes are announced with broadcasts carrying the filename,
 * playlist id or status.
 */
package com.mivorio.dev245803.app667242;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25655_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus; volatile because onStartCommand and onDestroy run on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current load or save, kept so a CANCEL intent or onDestroy can flag it
	 * CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader m_loader;
	private volatile Playlist.PlaylistExpander m_expander;
	/**
	 * Set only by a CANCEL intent; LOAD and EXPAND check it and report cancellation instead of a
	 * result.
	 */
	private volatile boolean m_cancelled;

	/**
	 * Playlist shared with callers: set after a successful LOAD or EXPAND, and read as the source
	 * for EXPAND and SAVE.
	 */
	private static Playlist m_currentPlaylist = null;
	
	public Podcast25655_PlaylistManager() {
		super("Podcast25655_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return m_currentPlaylist;
	}
		
	/**
	 * Reads the status persisted by setStatus, returning UNKNOWN when none has been written yet;
	 * it needs only a context, so any component can call it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences shPrefs = context.getSharedPreferences(
			"com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager", Context.MODE_PRIVATE);
		if(shPrefs != null && shPrefs.contains("STATUS")) {
			String statusName = shPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		m_currentPlaylist = value;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not flagged cancelled; a pending or running load is flagged,
		// and a pending or running expansion is cancelled either way.
		if(m_status != PlaylistStatus.SAVING) {
			if(m_loader != null && (m_loader.isPending() || m_loader.isRunning())) {
				m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(m_expander != null && (m_expander.isRunning() || m_expander.isPending())) {
			m_expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// okay if intent is null
		if(intent != null) {
			// CANCEL is handled here because this runs on the main thread as soon as the intent
			// arrives, while onHandleIntent would only see it after the current work finishes.
			if("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				m_cancelled = true;
				if(m_loader != null) {
					m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(m_expander != null) {
					m_expander.cancel();
				}
				stopSelf();
			}
		}
		// Passing the intent on queues it for onHandleIntent; a CANCEL intent reaches there too
		// and is ignored.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		m_status = status;
		SharedPreferences shPrefs = getSharedPreferences(
			"com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager",
			Context.MODE_PRIVATE);
		if(shPrefs != null) {
			SharedPreferences.Editor editor = shPrefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers get the current m_status to tell which step failed; the filename and playlist id
	 * are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS", m_status.name());
		if(filename != null) {
			intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Returns the playlist only when the file loaded, was not cancelled and is fresh enough;
	 * otherwise returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left
	 * unchanged if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		m_loader = new Playlist.PlaylistLoader();
		if(m_loader != null) {
			try {
				// The time is taken before loading, so time spent reading does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				m_loader.load(this, filename);
				if(!m_loader.isCancelled() && !m_loader.hasFailed()) {
					long age = now - m_loader.timestamp;
					// A maxAgeMillis of zero or less turns the check off, and a timestamp in the
					// future (negative age) counts as stale. Example: with the one-day default of
					// 86,400,000 ms, a file saved 25 hours ago has an age of 90,000,000 and is
					// STALE, so its contents are not read.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = m_loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if(m_loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// okay if intent is null
		if(intent != null) {
			final String action = intent.getAction();
			if("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				final long maxAge = intent.getLongExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A CANCEL may arrive while loading; any of the three flags turns the result
					// into CANCELLED_LOADING, even if a playlist was read.
					if(m_cancelled || (m_loader != null && m_loader.isCancelled()) ||
						(m_expander != null && m_expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so receivers can fetch it
								// through getCurrentPlaylist.
								m_currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Here the status holds STALE, NOT_FOUND or ERROR_LOADING,
							// and it is sent to the receivers.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS", m_status.name());
							broadcastIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion starts from whatever the last LOAD or EXPAND left in the shared field.
				Playlist origPlaylist = m_currentPlaylist;
				if(origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// The id is kept aside so that error broadcasts sent after expansion still
					// name the original playlist.
					String playlistId = origPlaylist.id;
					int filesResId = intent.getIntExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs the SAVE_AFTER_EXPANDING extra and a filename
					// that is not empty.
					boolean save = (!"".equals(filename) &&
						intent.getBooleanExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if(m_cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					}
					else {
						if(origPlaylist != null) {
							Resources resources = getResources();
							if(resources != null) {
								// The expander starts with the original id and title and copies
								// the remaining metadata. It then builds a new playlist from the
								// four string arrays read from the given resource ids.
								m_expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
								if(m_expander != null) {
									String[] urls = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descs = resources.getStringArray(descsResId);
									String[] typeStrings = resources.getStringArray(typesResId);
									m_expander.description = origPlaylist.description;
									m_expander.link = origPlaylist.link;
									m_expander.author = origPlaylist.author;
									m_expander.imageUrl = origPlaylist.imageUrl;
									playlist = m_expander.expand(urls, titles, descs, typeStrings).build();
								}
							}
						}
					}
					// A cancellation that arrived during expansion wins over any result that was
					// built.
					if(m_expander != null && m_expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if(playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if(playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								m_currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(broadcastIntent);
							}
							// The save runs after the EXPANDED broadcast, so receivers learn of
							// the new playlist before its status moves on to SAVING and then SAVED
							// or ERROR_SAVING.
							if(save) {
								savePlaylistFile(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			}
			else if("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME");
				// Writes whatever playlist is current; savePlaylistFile reports ERROR_SAVING if
				// none has been loaded or expanded yet.
				savePlaylistFile(m_currentPlaylist, filename);
			}
			else if("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Rejects a null playlist or a null or empty filename up front. Otherwise it wraps the
	 * playlist in a new loader kept in m_loader and writes it, ending in SAVED or ERROR_SAVING
	 * with a matching broadcast.
	 */
	private void savePlaylistFile(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			m_loader = new Playlist.PlaylistLoader(playlist);
			if(m_loader != null) {
				try {
					m_loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

}
