/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and ringtone
 * requests for it through three started or bound services: AudioService plays tracks,
 * AudioCacheService keeps download and resume state per URI, and Podcast25656_PlaylistManager
 * loads, expands and saves the playlist file. Each service reports back through broadcasts that
 * the inner receivers turn into adapter refreshes, playlist swaps or toasts. The `playlist` field
 * is the shared model: the receivers, PlaylistSyncTask and the click handlers read and replace it.
 * onStart binds and registers everything, and onStop undoes it in reverse. A playlist handed to
 * the service is always tagged with playerType 2.
 */
package com.mivorio.dev245803.app667242;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast25656 extends MivorioActivity implements View.OnClickListener,
											PlaylistAdapter.ItemClickListener,
											PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * Dialog ids for the showDialog/onCreateDialog/onPrepareDialog flow; the progress dialog
	 * starts a track info load, and that load's result then opens the track info dialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;

	/**
	 * Context menu group ids; onContextItemSelected switches on the group and reads the row
	 * position from the item id. Groups 1 to 3 double as permission request codes, which
	 * onRequestPermissionsResult maps back to ringtone types, so these three values must stay in
	 * step with the cases there.
	 */
	private static final int RINGTONE_CONTEXT_MENU_GROUPID = 1;
	private static final int NOTIFICATION_CONTEXT_MENU_GROUPID = 2;
	private static final int ALARM_CONTEXT_MENU_GROUPID = 3;
	private static final int AUDIO_CONTEXT_MENU_SHARE_GROUPID = 4;
	private static final int AUDIO_CONTEXT_MENU_SET_SHOW_INFO_GROUPID = 6;
	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUPID = 11;
	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_GROUPID = 12;
	private static final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUPID = 13;
	private static final int AUDIO_CONTEXT_MENU_STREAM_GROUPID = 14;
	private static final int AUDIO_CONTEXT_MENU_PLAY_GROUPID = 15;
	private static final int AUDIO_CONTEXT_MENU_PAUSE_GROUPID = 16;
	private static final int AUDIO_CONTEXT_MENU_STOP_GROUPID = 17;
	private static final int AUDIO_CONTEXT_MENU_REWIND_GROUPID = 18;
	private static final int AUDIO_CONTEXT_MENU_DELETE_GROUPID = 19;

	/**
	 * Request code that lets onActivityResult recognise the return from the system write-settings
	 * screen opened by requestWriteSettingsPermissionFor.
	 */
	private static final int REQUEST_PERMISSION_CHANGE_WRITE_SETTINGS = 50;

	// Class for interacting with the main interface of the service.
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// On connect, the service gets this playlist if it holds none. If it already plays the
		// same playlist, its instance is adopted here so that both sides share one current index
		// and player state.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Called by bindService() once the connection to the service is
			// established; the binder holds a reference to the service object.

			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			// Set before the playlist checks so startAudioService and playTrack see the bind as
			// done even when no playlist has loaded yet.
			audioServiceBound = true;

			// Copy the current playlist to the service but only if this is the playlist
			// being played.
			
			if (playlist != null && audioService != null)
			{
				// An empty service playlist counts as free: a service with nothing queued takes
				// over this list, and autoplay is turned on for it.
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					
					audioService.playerType = 2;
	
					audioService.setAutoPlay(true);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Replacing the local reference, not copying into it, makes later index
					// changes by the service visible to the adapter without another hand-over.
					playlist = servicePlaylist;
					
					audioService.playerType = 2;
	
					audioService.setAutoPlay(true);
					
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Reconciles cache states with the service's now-known playback state. The task
				// does nothing until the cache service is bound too, so which of the two
				// connections completes second decides when the reconciliation happens.
				startPlaylistSync();
				
				// A pending restart could not run while no service was bound; now it starts the
				// first track.
				if (needsPlaylistRestart)
				{
					playTrack(0);
					needsPlaylistRestart = false;
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can re-evaluate
			// goto_current_track, which needs audioService to be set.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			audioServiceBound = false;
		}
	};
	
	// Class for interacting with the audio cache service.
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the cache service. The cache is asked to load this
			// podcast's cache file, and its LOADED broadcast for that name later triggers another
			// sync in AudioCacheServiceReceiver.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			
			cacheServiceBound = true;

			audioCacheService.queueFile("Podcast25656_cache.dat");
			
			if (audioService != null && playlist != null)
			{
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					audioService.setAutoPlay(true);
				}
			}
			
			// The adapter reads download and resume state from the cache, so it gets the cache as
			// soon as the cache is available.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null)
			{
				adapter.setCache(audioCacheService);
			}

			startPlaylistSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			
			// Clearing the cache from the adapter keeps row binding from querying a service that
			// is gone.
			pendingSession = null;
			
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null)
			{
				adapter.setCache((AudioCache)null);
			}
		}
	};
	
	// This receives messages from the audio service and updates the display as needed.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is ignored unless the service is playing this activity's playlist, so
		 * another podcast's playback never changes this screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (isPlaylistPlaying())
			{
				if ("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED".equals(action))
				{
					intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATE");
					
					intent.getIntExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 0);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED".equals(action))
				{
					// Position updates carry the playback position in SEEK_POSITION. The same
					// value drives the seek bar and the formatted time, so the seek bar's max must
					// be in the same unit.
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.SEEK_POSITION", 0);
						
						seekBar.setProgress(seekPosition);
						
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}
				}
				else if ("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev245803.app667242.broadcast.ERROR".equals(action))
				{
					// Service errors replace the track title line through setStatusText. The text
					// is also kept in statusText so it survives recreation.
					String message = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
					
					if (message != null)
					{
						setStatusText(message);
					}
				}
			}
		}	
	}
	
	// This receives messages from the audio cache service.
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Any cache status change may alter a row's download or playing badge, so the whole
			// list is redrawn.
			if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED".equals(action) ||
						"com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// A finished download, or one that was already cached, starts playback only when
				// the broadcast carries AUTOPLAY and the URI belongs to this playlist. indexOf
				// returns -1 for foreign URIs, and those are skipped.
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0)
				{
					int trackIndex = -1;

					if (playlist != null)
					{
						trackIndex = playlist.indexOf(fromUri);
					}

					if (trackIndex != -1)
					{
						// The playlist is handed to the service first, so the PLAY intent's
						// TRACK_INDEX refers to this list. startAudioService then binds if nothing
						// is bound or pending, so later broadcasts and menu updates find
						// audioService.
						if (intent.getBooleanExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false))
						{
							if (audioService != null)
							{
								audioService.setPlaylist(playlist);

								audioService.playerType = 2;

								audioService.setAutoPlay(true);
							}

							Intent playIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, Podcast25656.this, AudioService.class);

							playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);

							startService(playIntent);

							startAudioService();
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0)
				{
					// The deletion toast is shown only for files of this playlist, because cache
					// broadcasts can concern any URI.
					if (playlist != null && playlist.indexOf(fromUri) != -1)
					{
						Toast.makeText(Podcast25656.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED".equals(action))
			{
				String whichFile = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILENAME");
				
				// LOADED fires for any cache file. Only this podcast's file triggers a fresh sync
				// and redraw, because only then can the downloaded flags for this list be checked.
				if (whichFile != null && whichFile.equals("Podcast25656_cache.dat"))
				{
					startPlaylistSync();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
				
				if (message != null && message.length() > 0)
				{
					Toast.makeText(Podcast25656.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	// This receives messages from the set ringtone service.
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev245803.app667242.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	// This receives messages from the playlist manager.
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// LOADED and EXPANDED both adopt the manager's current playlist. Only LOADED saves it
			// again here, because the expand request already asked the manager to save after
			// expanding.
			if ("com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before `playlist` is replaced. It is true when the service holds no
				// playlist or plays the old one. Example: the service idle with a null playlist
				// gives true, so the freshly loaded list is pushed to it below.
				boolean isPlaying = audioService != null &&
									(audioService.getPlaylist() == null ||
									 audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Repeat is reset to OFF on each load and the order mode is taken from
				// currentShuffleMode, so the repeat choice is not restored from the loaded file.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				
				Playlist.OrderMode orderMode = currentShuffleMode();
				
				Playlist foundPlaylist = Podcast25656_PlaylistManager.getCurrentPlaylist();

				if (foundPlaylist != null)
				{
					playlist = foundPlaylist;
					
					playlist.repeatMode = repeatMode;
					
					playlist.orderMode = orderMode;

					syncPlaylistFromService(playlist);
					
					refreshAdapter();
					
					savePlaylist();
					
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);

						audioService.playerType = 2;
					}
										
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was usable (missing or too old for MAX_AGE_MILLISECS), so it
				// is rebuilt from the resource arrays; the answer comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlaying = audioService != null &&
									(audioService.getPlaylist() == null ||
									 audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				
				Playlist.OrderMode orderMode = currentShuffleMode();
				
				Playlist foundPlaylist = Podcast25656_PlaylistManager.getCurrentPlaylist();

				if (foundPlaylist != null)
				{
					playlist = foundPlaylist;
					
					playlist.repeatMode = repeatMode;
					
					playlist.orderMode = orderMode;
					
					syncPlaylistFromService(playlist);
					
					refreshAdapter();
					
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);

						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				
				// The indicator started by expandPlaylist is hidden whether or not a playlist was
				// found.
				hideRefreshIndicator();
			}
			else if ("com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status arrives as an enum name. An unknown name is dropped silently instead
				// of letting valueOf's exception escape onReceive.
				String statusString = intent.getStringExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS");
				
				if (statusString != null)
				{
					PlaylistStatus status;
					try
					{
						status = PlaylistStatus.valueOf(statusString);
					}
					catch (IllegalArgumentException e)
					{
						return;
					}
					
					// Only an expansion failure needs UI work here: without it the refresh spinner
					// from expandPlaylist would stay up.
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshIndicator();
						break;
				
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Builds share text as "title (album, artist, date) uri". Example: title "Ep 1", album "A",
	 * artist "B", no year gives "Ep 1 (A, B) uri". Without album or artist the parentheses hold
	 * just the date. Without a title only the URI is used, and with neither the placeholder gets
	 * an empty string. The result is always wrapped by R.string.listening_to.
	 */
	private String describeNowPlaying(AudioItem track)
	{
		String whichTrack = "";
		
		if (track != null)
		{
			String title = track.title;

			if (title != null && title.length() > 0)
			{
				String album  = track.album;
				String artist = track.artist;
				String year   = track.year;

				boolean hasAlbum  = (album  != null && album.length()  > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear   = (year   != null && year.length()   > 0);

				whichTrack = title;
				
				if (hasAlbum || hasArtist || hasYear)
				{
					whichTrack += " (";

					if (hasAlbum)
					{
						whichTrack += album;

						if (hasArtist)
						{
							whichTrack += ", " + artist;
						}

						if (hasYear)
						{
							// The year field is parsed as a date and shown abbreviated in the
							// device locale, not as raw text.
							Date d = DateParser.parse(year);
							long millis = d.getTime();
							whichTrack += ", " + DateUtils.formatDateTime(this,  millis, DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else
					{
						if (hasArtist)
						{
							whichTrack += artist;

							if (hasYear)
							{
								Date d = DateParser.parse(year);
								long millis = d.getTime();
								whichTrack += ", " + DateUtils.formatDateTime(this,  millis, DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else
						{
							if (hasYear)
							{
								Date d = DateParser.parse(year);
								long millis = d.getTime();
								whichTrack += DateUtils.formatDateTime(this,  millis, DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}

					whichTrack += ")";
				}

				if (whichTrack.length() > 0)
				{
					whichTrack += " ";
				}

				// The URI is appended after a single space so the shared text carries a link to
				// the episode.
				whichTrack += track.uri;
			}
			else
			{
				String url = track.uri;

				if (url != null && url.length() > 0)
				{
					whichTrack = track.uri;
				}
			}
		}

		// Even a null track yields a non-empty listening_to sentence, so callers' length checks on
		// the result do not detect a missing track.
		return getString(R.string.listening_to, whichTrack);
	}

	/**
	 * When set, the first track is started once the service is bound (onServiceConnected) or the
	 * adapter is refreshed while the service is stopped or paused on another list; both paths
	 * clear it afterwards.
	 */
	private boolean needsPlaylistRestart;

	/**
	 * Reconciles AudioCacheService entries with the files on disk and the service's playback
	 * state, off the UI thread. doInBackground returns whether any cache entry changed, and
	 * onPostExecute redraws the list only then. It reads the activity's playlist and service
	 * fields directly, so those references may change while it runs; the loops check isCancelled
	 * on every item so onStop can stop them.
	 */
	final class PlaylistSyncTask extends AsyncTask
	{
		public PlaylistSyncTask()
		{
		}
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean didUpdate = false;
			
			if (playlist != null && audioCacheService != null)
			{
				// keepCache follows StorageUtils' readable check and autoDownload its available
				// check. When storage is unreadable, every downloaded flag is cleared because the
				// files cannot be reached.
				final boolean keepCache = StorageUtils.isExternalStorageReadable();
				final boolean autoDownload = StorageUtils.isExternalStorageAvailable();

				if (audioService != null)
				{
					final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

					// When the service plays another playlist, an empty item stands in so that no
					// row matches as the current track.
					AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					
					final int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String fromUri = item.uri;

							// A row is the live track only if this playlist is the service's and
							// the item matches the service's current item; both conditions are
							// needed before its status is set from the player.
							boolean isCurrentTrack = item.isSameItem(currentItem);

							if (audioCacheService.contains(fromUri))
							{
								CacheItem cacheItem = audioCacheService.getItem(fromUri);

								boolean isDownloaded = cacheItem.downloaded;

								// A downloaded flag survives only while storage is readable and
								// isCachedFile finds the file at the cache's path. Deleting a file
								// outside the app thus shows as not downloaded on the next sync.
								if (isDownloaded)
								{								
									if (!keepCache || !isCachedFile(fromUri))
									{
										audioCacheService.setDownloaded(fromUri, false);

										didUpdate = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// Entries left QUEUED start downloading here, except live sources
								// and undownloadable items, which can't be fetched as files.
								// Starting a download does not set didUpdate; the cache's own
								// STATUS_CHANGE broadcast redraws the list.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.source.isLive())
									{
										audioCacheService.download(item.uri, false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING badge on any row other than the live
									// track is stale and is reset to STOPPED.
									if (!isPlaying || !isCurrentTrack)
									{
										audioCacheService.setStatus(fromUri,  CacheItem.CacheState.STOPPED);

										didUpdate = true;
									}
								}
							}

							// The live track's status is taken from the service: streaming vs
							// local playback while playing, PAUSED while paused. A stopped service
							// leaves the status as reset above.
							if (isPlaying && isCurrentTrack)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										
										didUpdate = true;
									}
									else
									{
										audioCacheService.setStatus(fromUri,  CacheItem.CacheState.PLAYING);
										
										didUpdate = true;
									}
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									
									didUpdate = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the on-disk check runs; playing badges
					// are left alone because the playback state is unknown.
					final int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String fromUri = item.uri;

							if (audioCacheService.contains(fromUri))
							{
								CacheItem cacheItem = audioCacheService.getItem(fromUri);

								boolean isDownloaded = cacheItem.downloaded;

								if (isDownloaded)
								{								
									if (!keepCache || !isCachedFile(fromUri))
									{
										audioCacheService.setDownloaded(fromUri, false);

										didUpdate = true;
									}
								}
							}
						}
					}
				}
			}
			
			// The result is boxed because the raw AsyncTask signature returns Object;
			// onPostExecute unboxes it again.
			return new Boolean(didUpdate);
		}
		
		/**
		 * A cancelled task skips the redraw; recyclerView is checked because the activity may be
		 * tearing down.
		 */
		@Override protected final void onPostExecute(Object result)
		{
			final Boolean didUpdate = (Boolean)result;
			
			if (!isCancelled() && didUpdate.booleanValue() && recyclerView != null)
			{
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override protected final void onCancelled()
		{
		}
	}

	/**
	 * Only the latest sync task is held, so onStop cancels that one.
	 */
	private PlaylistSyncTask playlistSyncTask;

	/**
	 * Set by the service connections; null until bound. audioService is also cleared in onDestroy.
	 * Nearly every method checks these for null first.
	 */
	private AudioService		audioService;
	private AudioCacheService	audioCacheService;

	/**
	 * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
	 * null checks in onStart prevent double registration.
	 */
	private AudioServiceReceiver	audioServiceReceiver;
	private AudioCacheServiceReceiver	audioCacheServiceReceiver;
	private SetRingtoneReceiver		setRingtoneReceiver;
	private PlaylistManagerReceiver	playlistManagerReceiver;
	
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private static boolean debugMode = false;

	/**
	 * Bound means the connection callback ran; BindRequested means bindService was called but may
	 * not have answered yet. Both flags together keep startAudioService and onStart from binding
	 * twice, and onStop resets both.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;

	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;

	/**
	 * Set when showRefreshIndicator runs before the options menu exists; onCreateOptionsMenu then
	 * shows the spinner on the refresh item. Saved across recreation.
	 */
	private boolean refreshIndicatorPending;
	/**
	 * Whether the refresh action stays in the options menu; true only for expandable playlists.
	 */
	private boolean refreshActionNeeded;
	private MenuItem refreshMenuItem;

	/**
	 * True when the resource arrays describe a playlist that must be expanded through the playlist
	 * manager. This decides between loading/expanding via the manager and building the list
	 * directly in onCreate, and it controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingConfiguration;

	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCache pendingSession;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private int toolbarColor;
	private String statusText;

	/**
	 * Theme index from AppResources, read once in onCreate; it selects the source name used in
	 * fallback share text.
	 */
	int listeningToStyle = -1;

	/**
	 * Default play mode read from PodcastPreferences in onStart.
	 */
	private PlaybackMode streamType = PlaybackMode.STREAM;

	/**
	 * One toast is reused so repeated repeat-mode taps replace its text instead of queueing
	 * several toasts.
	 */
	private Toast repeatToast = null;

	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;

	private boolean refreshBlinkState = false;

	/**
	 * Handler on the UI thread; track-info callbacks from background tasks post through it before
	 * touching dialogs.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastDisplayRotation = -1;

	/**
	 * Second step of the ringtone, notification and alarm flow, reached once write-settings access
	 * is confirmed. pendingType is the playlist row index. If storage write is already granted,
	 * the sound is set at once. Otherwise the runtime request uses the group as request code, and
	 * onRequestPermissionsResult finishes the job. The pending pair is reset to -1 whenever the
	 * flow ends.
	 */
	private void requestStoragePermissionFor(int pendingGroup, int pendingType)
	{			
		pendingPermissionGroup = pendingGroup;		
		pendingPermissionType = pendingType;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user; the permission is requested
				// again only if the user accepts it.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int whichButton)
					{
						switch (whichButton)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The field, not the parameter, is used here because the dialog
							// answers later; declining or cancelling resets the pending pair so a
							// stale request cannot fire later.
							ActivityCompat.requestPermissions(Podcast25656.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionGroup);
							break;

						case DialogInterface.BUTTON_NEUTRAL:
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionGroup = -1;
							pendingPermissionType = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionGroup = -1;
						pendingPermissionType = -1;
					}
				};

				showPermissionRationale(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingGroup);
			}
		}
		else
		{
			// Permission has already been granted
			switch (pendingGroup)
			{
			// Group 1, 2 or 3 selects ringtone, notification or alarm sound. TYPE_ALL & TYPE_ALARM
			// evaluates to TYPE_ALARM, since TYPE_ALL has every type bit set. ringtoneTypeName
			// uses the same expression, so the two must stay identical.
			case 1:
				setAsRingtoneType(pendingType, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtoneType(pendingType, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtoneType(pendingType, RingtoneManager.TYPE_ALL & RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingPermissionGroup = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * The request code is the context menu group that asked (1 ringtone, 2 notification, 3 alarm),
	 * and pendingPermissionType still holds the row index. An empty grantResults array means the
	 * request was interrupted, and then nothing is set. Any other code goes to the superclass.
	 */
	@Override public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// permission was granted
				setAsRingtoneType(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// permission was granted
				setAsRingtoneType(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// permission was granted
				setAsRingtoneType(pendingPermissionType, RingtoneManager.TYPE_ALL & RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Reset after every result, granted or not, so a later grant cannot replay an old row.
		pendingPermissionGroup = -1;
		pendingPermissionType = -1;
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist. maxAgeMillis bounds how old the
	 * file may be; callers pass 24*60*60*1000 = 86,400,000 ms (one day) or 0 to force a fresh
	 * expansion. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager.action.LOAD", null, this, Podcast25656_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", "Podcast25656_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
	 * scroll view.
	 */
	private View	trackInfoView;
	
	/**
	 * Vertical scroll of the description in the track info dialog, saved across recreation and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The track whose info the progress dialog is loading. It is parcelled in onSaveInstanceState
	 * so a rotation mid-load restarts the load, and it is cleared on success, on failure, on
	 * cancel and in onDestroy.
	 */
	AudioItem pendingTrackInfoItem;
	
	/**
	 * The running info loader, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * A URI compared by isNewBadHtml, and restored and saved with the instance state; volatile
	 * because track info callbacks may read it from another thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Completion callback of the info loaders, which may call it off the UI thread. All dialog
	 * work is therefore posted to uiHandler, where the progress dialog is removed before the info
	 * dialog is shown, so the two never overlap.
	 */
	void showTrackInfo(final AudioItem fromTrack,
			final StreamInfo streamInfo)
	{
		trackInfoTask = null;
		
		pendingTrackInfoItem = null;
		
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(PROGRESS_DIALOG);

					applyTrackInfo(fromTrack, streamInfo);

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);
					
					isNewBadHtml(fromTrack.uri);
				}
			});
		}
	}
	
	/**
	 * Converts a loaded StreamInfo into the strings onPrepareDialog displays. StreamInfo.empty()
	 * is compared by identity and treated like null. With a stream, the title gets the stream name
	 * after a blank line, and a multi-line block lists online state, listeners, peak, maximum and
	 * bitrate. Album, artist and year are always blanked, so their rows are hidden; the
	 * description comes from the item.
	 */
	private void applyTrackInfo(AudioItem item, StreamInfo streamInfo)
	{
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String crnl = System.getProperty("line.separator");
			
			if (streamInfo.getName().length() > 0)
			{
				trackInfoTitle = item.title + crnl + crnl + streamInfo.getName();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			trackInfoShoutcast = (streamInfo.online != 0 ?
									getString(R.string.metadata_status_online) :
									getString(R.string.metadata_status_offline))
									+ crnl +
									getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + 
									crnl + 
									getString(R.string.metadata_peak_listeners,    streamInfo.peakListeners) +
									crnl + 
									getString(R.string.metadata_max_listeners,     streamInfo.maxListeners) +
									crnl + 
									getString(R.string.metadata_bitrate,           streamInfo.bitrate);
		}
		else
		{
			trackInfoTitle     = item.title;
			trackInfoShoutcast = "";
		}
		
		trackInfoYear = "";
		trackInfoAlbum = "";
		trackInfoArtist = "";
		trackInfoDescription = item.description;
	}

	private int pendingPermissionGroup = -1;		
	private int pendingPermissionType = -1;

	/**
	 * Shared rationale dialog. OK and Cancel both go to one listener, which switches on the
	 * button; dismissing through back goes to cancelListener.
	 */
	private void showPermissionRationale(String reason,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(reason)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	/**
	 * True for any non-null URI other than lastBadHtml; a live item whose URI equals it skips the
	 * remote fetch and shows empty stream info.
	 */
	private boolean isNewBadHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * cache's path for it. PlaylistSyncTask uses it to clear stale downloaded flags.
	 */
	private boolean isCachedFile(String fromUri)
	{
		boolean isCached = false;
		
		if (audioCacheService != null && fromUri != null && fromUri.length() > 0)
		{
			File cachedFile = new File(audioCacheService.getFilePath(fromUri));
			
			if (cachedFile.exists())
			{
				isCached = true;
			}
		}
		
		return isCached;
	}

	/**
	 * First step when the system won't let the app write settings (API 23+). After the rationale
	 * the system page for this package opens, and onActivityResult rechecks the access before
	 * moving on to the storage permission. Declining resets the pending pair.
	 */
	private void requestWriteSettingsPermissionFor(int pendingGroup, int pendingType)
	{
		pendingPermissionGroup = pendingGroup;		
		pendingPermissionType = pendingType;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int whichButton)
			{
				switch (whichButton)
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					
					intent.setData(Uri.parse("package:com.mivorio.dev245803.app667242"));
					
					Podcast25656.this.startActivityForResult(intent, REQUEST_PERMISSION_CHANGE_WRITE_SETTINGS);
					
					break;
				}

				case DialogInterface.BUTTON_NEUTRAL:
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionGroup = -1;
					pendingPermissionType = -1;
					break;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionGroup = -1;
				pendingPermissionType = -1;
			}
		};

		showPermissionRationale(getString(R.string.write_settings_permission_request), listener, cancelListener);			
	}
	
	/**
	 * Makes a freshly loaded playlist agree with what the service is doing, then hands it to the
	 * service. If the service plays a different playlist, the method returns early and the service
	 * keeps its own. For the same playlist, the index of the service's current item is recomputed
	 * when the service's index is -1 or points at another item. Example: service index 3 holds a
	 * different item, the live item sits at row 5 of the found list, so the current index becomes
	 * 5.
	 */
	private void syncPlaylistFromService(Playlist foundPlaylist)
	{
		if (audioService != null && foundPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// Only update the playback index when the service plays a
				// different playlist than the current one.

				if (!servicePlaylist.sameAs(playlist))
				{
					// Nothing to do unless the new playlist is the one being
					// played by the service.
					
					if (!servicePlaylist.isSamePlaylist(foundPlaylist))
					{
						return;
					}

					// The -1 check comes first so getItem is never called with -1; the
					// short-circuit prevents it.
					int currentIndex = servicePlaylist.getCurrentIndex();
					
					if (currentIndex == -1 ||
						!AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						// Current index is invalid or doesn't play the same
						// track that the service is playing.
						
						AudioItem serviceItem = audioService.getCurrentItem();
						
						if (serviceItem != null)
						{
							// Matching tries the whole item first, then only the URI, so an
							// episode whose metadata changed on refresh is still found.
							currentIndex = foundPlaylist.indexOf(serviceItem);
							
							if (currentIndex == -1)
							{
								// Try to match based on just the URI.
								
								currentIndex = foundPlaylist.indexOf(serviceItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					
					// Only a valid index is applied; with no match the found playlist keeps its
					// own index.
					if (foundPlaylist.isValidIndex(currentIndex))
					{
						foundPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Player state is copied even when the list was not re-indexed, so context menus
				// built from playlist.playerState reflect the service.
				foundPlaylist.playerState = audioService.getPlayerState();
			}
			
			audioService.setPlaylist(foundPlaylist);
			
			audioService.playerType = 2;
		}
	}

	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	
	/**
	 * Shows service messages in the track title view, looked up lazily because playTrack and
	 * onStop null the cached reference.
	 */
	private void setStatusText(String message)
	{
		statusText = message;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(message);
		}
	}

	/**
	 * Applies the repeat mode to the service and to the local playlist, then persists its name
	 * under REPEAT_MODE. Those preferences are a named file, separate from the activity
	 * preferences that savePlaybackState writes. A non-empty message is shown in the shared toast;
	 * the options menu passes null to stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev245803.app667242.SoundBoardActivity", Context.MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (repeatToast == null)
			{
				repeatToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (repeatToast != null)
			{
				repeatToast.setText(message);
				repeatToast.show();
			}
		}
	}
	
	/**
	 * Plays row trackIndex. The index is set on the playlist first, then the playlist goes to the
	 * service with autoplay, and a play intent is sent. The item comes from the adapter, so a
	 * missing adapter or unbound service makes this a no-op after the index change.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);

			audioService.playerType = 2;

			audioService.setAutoPlay(true);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
			
			if (audioCacheService != null)
			{
				// The cache's stored size for the URI is sent as SEEK_TO when it is zero or more,
				// so playback resumes where it stopped; rewinding sets it to 0.
				int seekPosition = audioCacheService.getSize(item.uri);
				
				if (seekPosition >= 0)
				{
					playIntent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekPosition);
				}
			}

			startService(playIntent);

			// Dropped so setStatusText finds the view again.
			trackTitleView = null;
			
			// Binding with the same play intent lets a first play also connect the activity to the
			// service.
			if (!audioServiceBound)
			{
				audioServiceBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Sends row trackIndex to SetRingtoneService as the given RingtoneManager type. It refuses
	 * when external storage isn't mounted, when the index is invalid, for live streams, and for
	 * the ringtone type on devices without telephony. A missing TelephonyManager counts as a
	 * phone. The service answers with RINGTONE_SET or ERROR broadcasts.
	 */
	private void setAsRingtoneType(final int trackIndex, final int what)
	{
		final String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				
				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this,  getString(R.string.unable_to_set_live_stream, ringtoneTypeName(what)), Toast.LENGTH_LONG).show();
						return;
					}
					
					TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					
					boolean isPhoneDevice = (manager != null) ? manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
					
					if (!isPhoneDevice && what == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_TYPE", what);

					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(what)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three types used by the permission flow are accepted; any other value throws, so
	 * callers must not pass other RingtoneManager constants.
	 */
	private String ringtoneTypeName(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALL & RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Rebuilds the playlist from the four resource arrays through the playlist manager. An
	 * expander-built shell is published as the manager's current playlist before the service
	 * starts. SAVE_AFTER_EXPANDING makes the manager write the result to the JSON file. The
	 * spinner shown here is hidden by the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcasts.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast25656_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Podcast25656/podcast_playlist_667242_245803_25656";
		expander.advanceMode = Playlist.AdvanceMode.MANUAL;
		expander.orderMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev245803.app667242.Podcast25656_Episode";
		
		Playlist expandedPlaylist = expander.build();

		Podcast25656_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

		intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILES_RES_ID",  R.array.Podcast25656_track_files);
		intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25656_track_titles);
		intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25656_track_descriptions);
		intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Podcast25656_track_types);
		
		intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", "Podcast25656_playlist.json");
		
		intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshIndicator();
	}
	
	/**
	 * The adapter is created once and afterwards only gets the new playlist and cache, so its row
	 * layout and listeners stay in place. The cache is passed only when bound, so a refresh while
	 * the cache is unbound leaves the adapter's cache as it is.
	 */
	private void refreshAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast25656));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
					
					if (audioCacheService != null)
					{
						adapter.setCache(audioCacheService);
					}
				}
			}

			// Restores the first visible row stored by savePlaybackState, with 0 when nothing was
			// saved.
			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);

			if (sharedPrefs != null)
			{
				int listIndex = sharedPrefs.getInt("listIndex", 0);
				
				// Restore the saved scroll position of the list.
				
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			// A pending restart starts from the top only if the service is stopped or paused on
			// another list, so a running session of this playlist isn't interrupted.
			if (needsPlaylistRestart && playlist != null && audioService != null)
			{
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
				{
					playTrack(0);
				}
				
				needsPlaylistRestart = false;
			}
		}
	}

	/**
	 * The order mode that PlaylistManagerReceiver and both expander builds copy into the playlist,
	 * and that the shuffle button compares with SEQUENTIAL.
	 */
	private Playlist.OrderMode currentShuffleMode()
	{
		Playlist.OrderMode orderMode = Playlist.OrderMode.SEQUENTIAL;
		
		if (orderMode == null)
		{
			if (playlist != null)
			{
				orderMode = playlist.orderMode;
			}
			else if (audioService != null)
			{
				orderMode = audioService.getOrderMode();
			}
			else
			{
				orderMode = Playlist.OrderMode.SEQUENTIAL;
			}
		}
		
		return orderMode;
	}
	
	/**
	 * Stores the list's scroll position, player state and current track in this activity's
	 * preferences. It is called on pause and before a manual refresh, so refreshAdapter can
	 * restore the scroll after the list is rebuilt.
	 */
	private void savePlaybackState()
	{
		// Save list index and playback state to preferences.
		
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION)
			{
				// No item is completely visible; use the first item of the list.
				
				listIndex = 0;
			}

			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);

			if (sharedPrefs != null)
			{
				SharedPreferences.Editor editor = sharedPrefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					// playerState must be non-null here because name() is called on it directly.
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
 		}
	}

	/**
	 * Each run flips the current-time label between visible and invisible; how often it runs is
	 * set by BlinkTimer.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (refreshBlinkState)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				refreshBlinkState = !refreshBlinkState;
			}
		}
	});

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	/**
	 * Polls the service position once a second while it plays and reposts itself via the seek bar
	 * only while isPlaying holds, so polling stops by itself when playback pauses or stops. A null
	 * seek bar also ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();

					// -1 means no position; the bar gets -1 but the label shows 0:00 instead of
					// formatting a negative time.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);

						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);

						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * The usual gate for service-driven UI: the service is bound and plays a playlist that
	 * isSamePlaylist matches with this one.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean allowed = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			allowed = Settings.System.canWrite(this);
		}
		
		return allowed;
	}
	
	/**
	 * The menu item exists only after onCreateOptionsMenu; calls before that set the pending flag
	 * so the menu shows the spinner when built.
	 */
	private void showRefreshIndicator()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			
			refreshIndicatorPending = false;
		}
		else
		{
			refreshIndicatorPending = true;
		}
	}
	
	/**
	 * Clears the spinner and the pending flag, so an indicator requested before the menu existed
	 * won't appear later.
	 */
	private void hideRefreshIndicator()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		}

		refreshIndicatorPending = false;
	}
	
	/**
	 * The manager saves whatever it holds as current, so the playlist is published to it before
	 * the SAVE intent starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager.action.SAVE", null, this, Podcast25656_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", "Podcast25656_playlist.json");
		
		Podcast25656_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}
	
	/**
	 * Binds only; it does not start playback. The extra tags the bind as player type 2. The two
	 * flags prevent a second bind while one is pending or done.
	 */
	private void startAudioService()
	{
		if (!audioServiceBound && !audioServiceBindRequested)
		{
			audioServiceBindRequested = true;

			Intent startIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.START", null, this, AudioService.class);

			startIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);

			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Each call starts a new sync task.
	 */
	private void startPlaylistSync()
	{
		playlistSyncTask = new PlaylistSyncTask();

		if (playlistSyncTask != null)
		{
			playlistSyncTask.execute(new Void[0]);
		}
	}

	/**
	 * Back from the write-settings page: with access granted and a request still pending, the flow
	 * goes on to the storage permission; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_PERMISSION_CHANGE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionGroup != -1 && pendingPermissionType != -1)
				{
					requestStoragePermissionFor(pendingPermissionGroup, pendingPermissionType);
				}
			}
			else
			{
				pendingPermissionGroup = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player controls. Play sends the current index (0 without a playlist). Prev and
	 * next go to the service when it plays this playlist; otherwise they only move the local index
	 * and redraw. The repeat indicator cycles through the three modes.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();
			
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					
					audioService.playerType = 2;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast25656.this, audioService.getClass());

					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					
					playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
					
					startService(playIntent);
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Podcast25656.this, audioService.getClass());

					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast25656.this, audioService.getClass());

					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// Without service playback, prev/next change only the highlighted track; nothing
				// is played.
				if (isPlaylistPlaying())
				{
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, Podcast25656.this, audioService.getClass());

					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
				
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Podcast25656.this, audioService.getClass());

					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				if (currentShuffleMode() == Playlist.OrderMode.SEQUENTIAL)
				{
					Playlist.OrderMode newOrderMode = Playlist.OrderMode.SHUFFLE;
					
					String message = getString(R.string.audio_shuffle_is_on);					
				}
				else
				{
					Playlist.OrderMode newOrderMode = Playlist.OrderMode.SEQUENTIAL;
					
					String message = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycle OFF -> ONE_TRACK -> ALL_TRACKS -> OFF.
				
				Playlist.RepeatMode repeatMode = playlist != null ?
													playlist.repeatMode : Playlist.RepeatMode.OFF;
				
				// Example: repeat OFF becomes ONE_TRACK with a toast; a null playlist counts as
				// OFF, so the first tap still selects ONE_TRACK for the service and preferences.
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
					
				default:
					break;
				}
			}
		}
	}

	/**
	 * Sets up the list, restores track-info and refresh state, then obtains the playlist. An
	 * expandable playlist is loaded through the manager (one day max age, or 0 when a track info
	 * dialog must be reacquired). A fixed one is built at once from the resource arrays. If the
	 * manager is already loading or expanding, no second request starts and the broadcasts
	 * received after onStart deliver the result.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
 		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast25656_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		
		recyclerView.setLayoutManager(layoutManager);
				
		if (listeningToStyle == -1)
		{
			listeningToStyle = AppResources.getThemeIndex(this);
		}

		// True when the track info dialog was showing or still loading
		// when the activity state was saved.
		
		boolean needReacquire;
		
		if (savedInstanceState != null)
		{
	        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			
			// A load in progress (pendingTrackInfoItem saved) or a visible dialog both count as
			// needing reacquisition.
			needReacquire = pendingTrackInfoItem != null ? true : showingTrackInfo;
			
			trackInfoTitle     = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum     = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist    = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear      = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
			{
				setStatusText(statusText);
			}
				
			refreshIndicatorPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			needReacquire = false;
		}
		
		// Set default states.
		
		needsPlaylistRestart = false;
		
		// Only one load/expand runs at a time; while one is active, this instance relies on the
		// receiver registered in onStart for the result.
		if (!Podcast25656_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25656_track_types, R.array.Podcast25656_track_files);

			if (playlistExpandable)
			{
				refreshActionNeeded = true;
				
				// 24 * 60 * 60 * 1000 = 86,400,000 ms; a saved playlist older than one day is
				// rejected by the load.
				long loadTime = 24 * 60 * 60 * 1000;
				
				if (showingTrackInfo || needReacquire)
				{
					// Force a fresh load of the playlist.
					
					loadTime = 0;
				}

				startPlaylistLoad(loadTime);
			}
			else
			{
				// Non-expandable playlists come straight from the resource arrays with the same
				// expander settings that expandPlaylist uses, and are shown without any service
				// round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				
				expander.path = "Podcast25656/podcast_playlist_667242_245803_25656";
				
				Playlist.PlaylistExpander trackExpander = expander.withTracks(this,
						R.array.Podcast25656_track_files,
						R.array.Podcast25656_track_titles,
						R.array.Podcast25656_track_descriptions,
						R.array.Podcast25656_track_types);
				
				trackExpander.advanceMode = Playlist.AdvanceMode.MANUAL;
				trackExpander.orderMode = currentShuffleMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.itemClassName = "com.mivorio.dev245803.app667242.Podcast25656_Episode";
								
				playlist = trackExpander.build();

				refreshAdapter();
			}
		}
		else
		{
			// On a fresh start the expandability flags are recomputed here; after recreation the
			// restored values are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
							R.array.Podcast25656_track_types, R.array.Podcast25656_track_files);

				refreshActionNeeded = playlistExpandable;
			}
			
			if (Podcast25656_PlaylistManager.isExpanding(this))
			{
				showRefreshIndicator();
			}
		}

		// Makes the volume keys control music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
		// What is the orientation (rotation) of the Activity Context's display?
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();
		
		if (display != null)
		{
			lastDisplayRotation = display.getRotation();
		}
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	/**
	 * TRACK_INFO_DIALOG inflates the info layout and keeps the view for onPrepareDialog and
	 * onSaveInstanceState; closing it either way clears showingTrackInfo so it isn't restored.
	 * PROGRESS_DIALOG is indeterminate, and cancelling it cancels the running loader and removes
	 * the dialog so the next showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case TRACK_INFO_DIALOG:

			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);

			dialog = builder.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
			break;

		case PROGRESS_DIALOG:

			ProgressDialog progressDialog = new ProgressDialog(this);

			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));

			progressDialog.setIndeterminate(true);
			
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							
							trackInfoTask = null;
							
							pendingTrackInfoItem = null;			

							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Builds the options menu. Share is shown as an action only when shareMenuVisible. The refresh
	 * item is kept, and remembered for the spinner, only when refreshActionNeeded; otherwise it is
	 * removed and the reference cleared so the indicator methods fall back to the pending flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if (shareMenuVisible)
		{
			MenuItem shareMenu = menu.findItem(R.id.share);
			
			if (shareMenu != null)
			{
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenu != null)
				{
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (refreshActionNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshIndicatorPending)
			{
				showRefreshIndicator();
			}
		}
		else
		{
			refreshMenuItem = null;
			
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Cancels an unfinished info loader so its callback doesn't open dialogs on a destroyed
	 * activity.
	 */
	@Override protected void onDestroy()
	{
		super.onDestroy();
		
		// Cancel a track info task that is still running.

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);

			trackInfoTask = null;          
		}

		pendingTrackInfoItem = null;
		
		audioService = null;
	}

	/**
	 * Returns true for handled items, otherwise defers to the superclass. The repeat items count
	 * as handled only when a playlist exists. The shuffle items fall through unhandled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handledItem = false;

		String title = "";
		
		switch (item.getItemId())
		{
		case R.id.preferences:
		{
			startActivity(new Intent(this, PodcastPreferences.class));
			
			handledItem = true;
			break;
		}

		case R.id.share:
		{
			// With an active service the text names the service's track title (skipped when it is
			// empty or the no_track string) plus the current URI. Otherwise the local current
			// track is described, and with neither the source name is used.
			if (audioService != null && audioService.isActive())
			{
				String nowPlaying = audioService.getTrackTitle();

				if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
				{
					title = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem item1 = audioService.getCurrentItem();
				
				if (item1 != null)
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					
					title += item1.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				title = describeNowPlaying(playlist.getCurrentItem());
			}
			
			if (title.length() == 0)
			{
				title = getString(R.string.listening_to,
						AppResources.getSourceName(this, listeningToStyle));
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(shareIntent);

			handledItem = true;
			break;
		}

		case R.id.stop:
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast25656.this, audioService.getClass());

				startService(stopIntent);
			}
			
			handledItem = true;
			break;
		}
		
		case R.id.refresh:
		{
			// The scroll position is saved before expansion so refreshAdapter can restore it on
			// the rebuilt list.
			savePlaybackState();

			expandPlaylist();
			
			handledItem = true;
			break;
		}

		case R.id.shuffle_mode_on:
		{
			Playlist.OrderMode orderMode = Playlist.OrderMode.SHUFFLE;
			
			break;
		}

		case R.id.shuffle_mode_off:
		{
			Playlist.OrderMode orderMode = Playlist.OrderMode.SEQUENTIAL;
			
			break;
		}

		case R.id.repeat_mode_off:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);

				handledItem = true;
			}
			
			break;
		}

		case R.id.repeat_mode_single:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	
				handledItem = true;
			}
			
			break;
		}

		case R.id.repeat_mode_all:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

				handledItem = true;
			}
			
			break;
		}

		// Opens the episode screen for the current track only when the service plays this
		// playlist; the playlist is published to the manager first. CLEAR_TOP reuses an episode
		// screen already on the back stack.
		case R.id.goto_current_track:
		{
			if (playlist != null && audioService != null)
			{
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				
				int trackIndex = playlist.getCurrentIndex();
				
				if (playlistPlaying && trackIndex != -1)
				{
					Intent intent = new Intent(this, Podcast25656_Episode.class);
					
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					intent.putExtra("TRACK_INDEX", trackIndex);
					
					Podcast25656_PlaylistManager.setCurrentPlaylist(playlist);
					
					startActivity(intent);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			
			handledItem = true;
			break;
		}

		default:
			break;
		}

		return handledItem || super.onOptionsItemSelected(item);
	}

	/**
	 * Playback state is saved whenever the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();
		
		retainingConfiguration = false;
	}
	
	/**
	 * TRACK_INFO_DIALOG: each field is shown with its heading and rule when non-empty, and all
	 * three are hidden otherwise; the title always shows, with a placeholder when empty.
	 * PROGRESS_DIALOG: starts the loader that fits the pending item. Live streams use
	 * RemoteTrackInfoTask unless isNewBadHtml rejects the URI; assets are read from the APK;
	 * anything else goes to FileInfoLoadTask. All of them finish through showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG)
		{
	        // The view is filled only while the dialog is meant to be visible; a stale prepare
	        // after it was closed leaves it untouched.
	        if (showingTrackInfo && trackInfoView != null)
	        {
        		// Note: we always show song title
        		
				TextView titleTextView   = (TextView)trackInfoView.findViewById(R.id.title_text);
				
				if (titleTextView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleTextView.setText(trackInfoTitle);
					}
					else
					{
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				
	        	// Show heading and field for artist
	        	
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine    = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView  = (TextView)trackInfoView.findViewById(R.id.artist_text);
        		
        		if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        		{
        			if (artistHeading != null)
        			{
        				artistHeading.setVisibility(View.VISIBLE);
        			}
        			
        			if (artistLine != null)
        			{
        				artistLine.setVisibility(View.VISIBLE);
        			}
        			
        			if (artistTextView != null)
        			{
        				artistTextView.setText(trackInfoArtist);
        				
        				artistTextView.setVisibility(View.VISIBLE);
        			}
        		}
        		else
        		{
        			if (artistHeading != null)
        			{
        				artistHeading.setVisibility(View.GONE);
        			}
        			
        			if (artistLine != null)
        			{
        				artistLine.setVisibility(View.GONE);
        			}
        			
        			if (artistTextView != null)
        			{
        				artistTextView.setVisibility(View.GONE);
        			}
        		}

        		// Show label and field for album

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine    = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView   = (TextView)trackInfoView.findViewById(R.id.album_text);
				
        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        		{
        			if (albumHeading != null)
        			{
        				albumHeading.setVisibility(View.VISIBLE);
        			}

        			if (albumLine != null)
        			{
        				albumLine.setVisibility(View.VISIBLE);
        			}

        			if (albumTextView != null)
        			{
        				albumTextView.setText(trackInfoAlbum);

        				albumTextView.setVisibility(View.VISIBLE);
        			}
        		}
        		else
        		{
        			if (albumHeading != null)
        			{
        				albumHeading.setVisibility(View.GONE);
        			}

        			if (albumLine != null)
        			{
        				albumLine.setVisibility(View.GONE);
        			}

        			if (albumTextView != null)
        			{
        				albumTextView.setVisibility(View.GONE);
        			}
        		}

        		// Show label and field for year

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine    = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView   = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
        		{
        			if (yearHeading != null)
        			{
        				yearHeading.setVisibility(View.VISIBLE);
        			}

        			if (yearLine != null)
        			{
        				yearLine.setVisibility(View.VISIBLE);
        			}

        			if (yearTextView != null)
        			{
        				yearTextView.setText(trackInfoYear);

        				yearTextView.setVisibility(View.VISIBLE);
        			}
				}
				else
        		{
        			if (yearHeading != null)
        			{
        				yearHeading.setVisibility(View.GONE);
        			}

        			if (yearLine != null)
        			{
        				yearLine.setVisibility(View.GONE);
        			}

        			if (yearTextView != null)
        			{
        				yearTextView.setVisibility(View.GONE);
        			}
        		}

        		// Show headings and fields for Shoutcast or Icecast stuff

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView   = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        		{
        			if (shoutcastHeading != null)
        			{
        				shoutcastHeading.setVisibility(View.VISIBLE);
        			}

        			if (shoutcastLine != null)
        			{
        				shoutcastLine.setVisibility(View.VISIBLE);
        			}

        			if (shoutcastTextView != null)
        			{
        				shoutcastTextView.setText(trackInfoShoutcast);

        				shoutcastTextView.setVisibility(View.VISIBLE);
        			}
        		}
        		else
        		{
        			if (shoutcastHeading != null)
        			{
        				shoutcastHeading.setVisibility(View.GONE);
        			}

        			if (shoutcastLine != null)
        			{
        				shoutcastLine.setVisibility(View.GONE);
        			}

        			if (shoutcastTextView != null)
        			{
        				shoutcastTextView.setVisibility(View.GONE);
        			}
        		}

        		// Show label and field for description

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine    = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView   = (TextView)trackInfoView.findViewById(R.id.description_text);

        		if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        		{
        			if (descriptionHeading != null)
        			{
        				descriptionHeading.setVisibility(View.VISIBLE);
        			}

        			if (descriptionLine != null)
        			{
        				descriptionLine.setVisibility(View.VISIBLE);
        			}

        			if (descriptionTextView != null)
        			{
        				descriptionTextView.setText(trackInfoDescription);

        				descriptionTextView.setVisibility(View.VISIBLE);

        				// Restore the saved scroll position once the view is laid out.
        				
        				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
        				
        				if (scrollView != null)
        				{
        					scrollView.post(new Runnable()
        					{
        						@Override
        						public final void run()
        						{
        							scrollView.scrollTo(0, trackInfoScrollY);
        						}
        					});
        				}
        			}
        		}
        		else
        		{
        			if (descriptionHeading != null)
        			{
        				descriptionHeading.setVisibility(View.GONE);
        			}

        			if (descriptionLine != null)
        			{
        				descriptionLine.setVisibility(View.GONE);
        			}

        			if (descriptionTextView != null)
        			{
        				descriptionTextView.setVisibility(View.GONE);
        			}
        		}
			}
		}
		else if (id == PROGRESS_DIALOG)
		{
			// A local copy, because the listener and the later showTrackInfo call clear the field.
			final AudioItem item = pendingTrackInfoItem;

			if (item != null)
			{
				if (item.source.isLive())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingTrackInfoItem = item;

						TrackInfoTask.TrackInfoLoadListener listener = new TrackInfoTask.TrackInfoLoadListener()
							{
								@Override
								public void onTrackInfoLoadComplete(StreamInfo streamInfo)
								{
									showTrackInfo(item, streamInfo);
								}
							};

						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);

						trackInfoTask = task;

						task.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;

					TrackInfoTask.TrackInfoLoadListener listener = new TrackInfoTask.TrackInfoLoadListener()
						{
							@Override
							public void onTrackInfoLoadComplete(StreamInfo streamInfo)
							{
								showTrackInfo(item, streamInfo);
							}
						};

					if (item.isAsset())
					{
						AssetInfoLoadTask task = new AssetInfoLoadTask(listener);

						trackInfoTask = task;

						try
						{
							// Asset paths are relative to the playlist folder. Example: folder
							// "pod" and uri "ep1.mp3" open "pod/ep1.mp3"; with no folder the URI
							// is opened as is.
							String fullFile = item.uri;

							String path = playlist != null ? playlist.folder : null;
							
							if (path != null && !"".equals(path))
							{
								fullFile = path + "/" + fullFile;
							}
							
							AssetFileDescriptor afd = this.getAssets().openFd(fullFile);

							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e)
						{
							// A missing asset ends the load: the state is cleared and the progress
							// dialog is replaced by an error toast on the UI thread.
							e.printStackTrace();
							
							trackInfoTask = null;          
							
							pendingTrackInfoItem = null;			

							if (uiHandler != null)
							{
								uiHandler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(PROGRESS_DIALOG);

										Toast.makeText(Podcast25656.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
					{
						FileInfoLoadTask task = new FileInfoLoadTask(listener);

						trackInfoTask = task;

						task.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// No pending item (for example after a reset) cannot be loaded, so the progress
				// dialog closes with an error.
				if (uiHandler != null)
				{
					uiHandler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(PROGRESS_DIALOG);

							Toast.makeText(Podcast25656.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	
	/**
	 * goto_current_track is visible only when the service plays this playlist and it has a current
	 * index, the same test onOptionsItemSelected applies.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		
		if (menuItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				
				int trackIndex = playlist.getCurrentIndex();

				boolean visible = (playlistPlaying && trackIndex != -1);
				
				menuItem.setVisible(visible);
			}
			else
			{
				menuItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * When returning to an expandable playlist, the manager's last status picks the next step:
	 * EXPANDED triggers a fresh expansion, SAVED a reload limited to one day. Other statuses start
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdLoader.resume();

			final PlaylistStatus status = Podcast25656_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Marks that the instance is being kept across a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfiguration = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate. The description scroll is captured only while the
	 * info dialog shows, since its view is gone otherwise.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	    
	    if (pendingTrackInfoItem != null)
	    {
	    	outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
	    }

	    outState.putString("LastBad7Html", lastBadHtml);

	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
	    if (showingTrackInfo && trackInfoView != null)
	    {
    		 View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		 
    		 if (scrollView != null)
    		 {
    			 trackInfoScrollY = scrollView.getScrollY();
    			 
	    		 outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		 }
	    }
		    
	    outState.putString("TrackInfoTitle",     trackInfoTitle);
	    outState.putString("TrackInfoAlbum",     trackInfoAlbum);
	    outState.putString("TrackInfoArtist",    trackInfoArtist);
	    outState.putString("TrackInfoYear",      trackInfoYear);
	    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    outState.putString("TrackInfoDescription", trackInfoDescription);

	    outState.putBoolean("StartProgressWhenActionReady", refreshIndicatorPending);

	    outState.putBoolean("NeedRefreshAction", refreshActionNeeded);

	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    
	    outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds both services and registers the four receivers, once per start. The null and flag
	 * checks keep repeated onStart calls from binding or registering twice. From API 33 (TIRAMISU)
	 * the playlist manager receiver is registered as not exported.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		streamType = PodcastPreferences.getDefaultPlayMode(this);

		startAudioService();

		// The cache service is bound with a START action so it loads its cache file. Its
		// connection queues this podcast's file and starts a sync.
		if (!cacheServiceBound && !cacheServiceBindRequested)
		{
			cacheServiceBindRequested = true;
			
			Intent startIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.START", null, this, AudioCacheService.class);
			
			bindService(startIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED");
			
			filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE");
			
			filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE");
			
			filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED");
			
			filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED");
			
			filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			
			if (audioCacheServiceReceiver != null)
			{
				registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED");
			
			filter.addAction("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667242.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction("com.mivorio.dev245803.app667242.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			
			filter.addAction("com.mivorio.dev245803.app667242.Podcast25656.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				{
					registerReceiver(playlistManagerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				}
				else
				{
					registerReceiver(playlistManagerReceiver, filter);
				}
			}
		}
	}
	
	/**
	 * Reverses onStart. An expandable playlist is saved unless the manager is busy saving or
	 * expanding, the sync task is cancelled, and both services are unbound with their flags reset
	 * so the next onStart binds again. The adapter loses its cache before the cache service is
	 * unbound, the receivers are unregistered and nulled, and the cached views are dropped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable && !Podcast25656_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (playlistSyncTask != null)
		{
			playlistSyncTask.cancel(true);
			
			playlistSyncTask = null;
		}

		if (audioServiceBound)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		if (adapter != null)
		{
			adapter.setCache((AudioCache)null);
		}
		
		if (cacheServiceBound)
		{
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
		}

		if (audioCacheServiceReceiver != null)
		{
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		
		seekBar = null;
		
		hideRefreshIndicator();
	}

	/**
	 * White header colours are ignored, so toolbarColor keeps its last non-white value.
	 */
	@Override
	protected void onToolbarSwatchReady(int headerColor, int lightColor)
	{		
		if (headerColor != Color.WHITE)
		{
			toolbarColor = headerColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Negative rows (no position) are ignored. The episode screen opens for the tapped row after
	 * an interstitial ad, through AdClickAction. The playlist is published to the manager before
	 * that.
	 */
	@Override
	public final void onItemClick(int whichRow)
	{
		if (whichRow >= 0)
		{
			final Intent intent = new Intent(this, Podcast25656_Episode.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			intent.putExtra("TRACK_INDEX", whichRow);
			
			Podcast25656_PlaylistManager.setCurrentPlaylist(playlist);
			
			AdLoader.showInterstitial(this,  new AdClickAction(this, intent));
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);	
	}

	/**
	 * Builds the row's context menu; every item carries the row position as its id for
	 * onContextItemSelected. Items not downloadable, local or already downloaded get
	 * play/pause/stop/rewind/delete. Remote undownloaded items get cancel-download, stream, pause,
	 * stop and rewind choices from the cache status. Share is added when shareEnabled, and nothing
	 * is added for an invalid position.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		AudioService.PlayerState playerState;

		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (audioCacheService != null)
			{
				if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isDownloaded(item.uri))
				{
					if (debugMode)
					{
						String uri = item.uri;

						boolean canDownload = false;
						
						if (audioCacheService != null)
						{
							CacheItem.CacheState status = audioCacheService.getStatus(uri);
							
							// Download is offered only in debugMode and only when the item is not
							// already queued, downloading, downloaded or playing;
							// download-and-play is also hidden while streaming.
							if (status	!= CacheItem.CacheState.QUEUED &&
										status	!= CacheItem.CacheState.DOWNLOADING &&
										status	!= CacheItem.CacheState.DOWNLOADED &&
										status	!= CacheItem.CacheState.PLAYING)
							{
								canDownload = true;
							}
						}

						if (canDownload)
						{
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUPID, position, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(AUDIO_CONTEXT_MENU_DOWNLOAD_GROUPID, position, 0, R.string.audio_context_menu_download);
						}
					}
					
					boolean isDownloading = false;
					
					String uri = item.uri;

					if (audioCacheService != null)
					{
						CacheItem.CacheState status = audioCacheService.getStatus(uri);
						
						if (status	== CacheItem.CacheState.DOWNLOADING)
						{
							isDownloading = true;
						}
					}

					if (isDownloading)
					{
						menu.add(AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUPID, position, 0, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;
					
					String uri2 = item.uri;

					if (audioCacheService != null)
					{
						CacheItem.CacheState status = audioCacheService.getStatus(uri2);
						
						// Streaming is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						if (status	!= CacheItem.CacheState.STREAMING &&
									status	!= CacheItem.CacheState.DOWNLOADING &&
									status	!= CacheItem.CacheState.DOWNLOADED &&
									status	!= CacheItem.CacheState.PLAYING)
						{
							canStream = true;
						}
					}

					if (canStream)
					{
						menu.add(AUDIO_CONTEXT_MENU_STREAM_GROUPID, position, 0, R.string.audio_context_menu_stream);
					}
					
					boolean isPlaylistPlaying = false;
					
					if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						isPlaylistPlaying = true;
					}
					
					boolean isCurrentIndex = (isPlaylistPlaying && playlist.isCurrent(position));
					
					// Pause needs live playback of this row, while stop also allows a paused row.
					// Rewind needs a position above zero from the service, or for other rows a
					// stored resume size above zero.
					if (isCurrentIndex && audioService.isPlaying())
					{
						menu.add(AUDIO_CONTEXT_MENU_PAUSE_GROUPID, position, 0, R.string.audio_context_menu_pause);
					}
					
					if (isCurrentIndex && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(AUDIO_CONTEXT_MENU_STOP_GROUPID, position, 0, R.string.audio_context_menu_stop);
						
						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(AUDIO_CONTEXT_MENU_REWIND_GROUPID, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						if (audioCacheService.getSize(item.uri) > 0)
						{
							menu.add(AUDIO_CONTEXT_MENU_REWIND_GROUPID, position, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
				else
				{
					boolean isPlaylistPlaying = false;
					
					if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						isPlaylistPlaying = true;
					}
					
					boolean isCurrentIndex = (isPlaylistPlaying && playlist.isCurrent(position));
					
					playerState = playlist.playerState;
					
					// For local or downloaded items the buttons follow playlist.playerState, which
					// syncPlaylistFromService copies from the service. Play is hidden only when
					// this row is current and Playing.
					if (!isCurrentIndex || playerState != AudioService.PlayerState.Playing)
					{
						menu.add(AUDIO_CONTEXT_MENU_PLAY_GROUPID, position, 0, R.string.audio_context_menu_play);
					}
					
					if (isCurrentIndex)
					{
						if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing)
						{
							menu.add(AUDIO_CONTEXT_MENU_PAUSE_GROUPID, position, 0, R.string.audio_context_menu_pause);
						}

						if (playerState != AudioService.PlayerState.Stopped)
						{
							menu.add(AUDIO_CONTEXT_MENU_STOP_GROUPID, position, 0, R.string.audio_context_menu_stop);
						}
						
						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(AUDIO_CONTEXT_MENU_REWIND_GROUPID, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						if (audioCacheService.getSize(item.uri) > 0)
						{
							menu.add(AUDIO_CONTEXT_MENU_REWIND_GROUPID, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					
					if (item != null && audioCacheService.isDownloaded(item.uri))
					{
						menu.add(AUDIO_CONTEXT_MENU_DELETE_GROUPID, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			
			if (shareEnabled)
			{
				menu.add(AUDIO_CONTEXT_MENU_SHARE_GROUPID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * The item id holds the row position, and -1 marks items not built by onCreateItemContextMenu.
	 * The group picks the action. The ringtone, notification and alarm groups go through the
	 * write-settings and storage permission chain. Download actions fall back to intents to the
	 * cache service while it is unbound. Unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handledItem = false;

		int position = item.getItemId();
		
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		Intent intent = null;

		switch (item.getGroupId())
		{
		case RINGTONE_CONTEXT_MENU_GROUPID:
		{
			handledItem = true;
			
			if (ringtoneMenuEnabled)
			{
		        if (canWriteSettings())
				{
		        	requestStoragePermissionFor(RINGTONE_CONTEXT_MENU_GROUPID, position);
				}
				else
				{
					requestWriteSettingsPermissionFor(RINGTONE_CONTEXT_MENU_GROUPID, position);
				}
			}
			
			break;
		}
		
		case NOTIFICATION_CONTEXT_MENU_GROUPID:
		{
			handledItem = true;
			
			if (notificationMenuEnabled)
			{
		        if (canWriteSettings())
				{
					requestStoragePermissionFor(NOTIFICATION_CONTEXT_MENU_GROUPID, position);
				}
				else
				{
					requestWriteSettingsPermissionFor(NOTIFICATION_CONTEXT_MENU_GROUPID, position);
				}
			}
			
			break;
		}
		
		case ALARM_CONTEXT_MENU_GROUPID:
		{
			handledItem = true;
			
			if (alarmMenuEnabled)
			{
		        if (canWriteSettings())
				{
					requestStoragePermissionFor(ALARM_CONTEXT_MENU_GROUPID, position);
				}
				else
				{
					requestWriteSettingsPermissionFor(ALARM_CONTEXT_MENU_GROUPID, position);
				}
			}
			
			break;
		}
		
		case AUDIO_CONTEXT_MENU_SHARE_GROUPID:
		{
			handledItem = true;
			
			if (shareEnabled)
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						String title = describeNowPlaying(audioItem);

						if (title.length() == 0)
						{
							title = getString(R.string.listening_to,
												AppResources.getSourceName(this, listeningToStyle));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, title);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null)
				{
					startActivity(intent);
				}
			}
			
			break;
	    }
		
		case AUDIO_CONTEXT_MENU_SET_SHOW_INFO_GROUPID:
		{
			handledItem = true;

			if (playlist != null)
			{
				AudioItem item2 = playlist.getItem(position);
				
				if (item2 != null)
				{
					item2.source.isLive();

					// The pending item is read by onPrepareDialog when showDialog shows the
					// progress dialog, which starts the loader.
					pendingTrackInfoItem = item2;

					showDialog(PROGRESS_DIALOG);
				}
        	}

			break;
		}
		
		case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUPID:
		{
			handledItem = true;
			
			if (playlist != null)
			{
				AudioItem item2 = playlist.getItem(position);
				
				if (item2 != null)
				{
					if (item2.isDownloadable() && !item2.source.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(item2.uri, false, true);
						}
						else
						{
							// Without a bound cache service, the download request is sent as an
							// intent with AUTOPLAY true; AudioCacheServiceReceiver starts playback
							// when a DOWNLOADED or ALREADY_IN_CACHE broadcast carries that flag.
							intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", item2.uri);

							intent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", true);

							startService(intent);
						}
					}
				}
        	}
			break;
		}
		
		case AUDIO_CONTEXT_MENU_DOWNLOAD_GROUPID:
		{
			handledItem = true;
			
			if (playlist != null)
			{
				AudioItem item2 = playlist.getItem(position);
				
				if (item2 != null)
				{
					if (item2.isDownloadable() && !item2.source.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(item2.uri, false, false);
						}
						else
						{
							intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", item2.uri);

							intent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);

							startService(intent);
						}
					}
				}
        	}
			break;
		}
		
		case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUPID:
		{
			handledItem = true;
			
			if (playlist != null && audioCacheService != null)
			{
				AudioItem item2 = playlist.getItem(position);
				
				if (item2 != null)
				{
					audioCacheService.cancelDownload(item2.uri);
				}
			}
			break;
		}
		
		case AUDIO_CONTEXT_MENU_STREAM_GROUPID:
		{
			handledItem = true;
			
			playTrack(position);
			break;
		}

		case AUDIO_CONTEXT_MENU_PLAY_GROUPID:
		{
			handledItem = true;
			
			playTrack(position);
			break;
		}

		case AUDIO_CONTEXT_MENU_PAUSE_GROUPID:
		{
			handledItem = true;
			
			if (audioService != null && playlist != null)
			{
				// Pause and stop act only when this row is the service's current track in this
				// playlist; otherwise they do nothing but still count as handled.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrent(position))
				{
					audioService.playerType = 2;

					audioService.setAutoPlay(true);

					Intent intent1 = new Intent(audioService.getPauseAction(), null, Podcast25656.this, audioService.getClass());

					startService(intent1);
				}
			}
			break;
		}

		case AUDIO_CONTEXT_MENU_STOP_GROUPID:
		{
			handledItem = true;
			
			if (audioService != null && playlist != null)
			{
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrent(position))
				{
					audioService.playerType = 2;

					audioService.setAutoPlay(true);

					Intent intent1 = new Intent(audioService.getStopAction(), null, Podcast25656.this, audioService.getClass());

					startService(intent1);
				}
			}
			break;
		}
		
		// Rewinding the live track seeks the service to 0 and resets its stored resume size; for
		// any other row only the stored size is reset, so its next play via playTrack starts from
		// 0.
		case AUDIO_CONTEXT_MENU_REWIND_GROUPID:
		{
			handledItem = true;
			
			boolean refreshDisplay = false;

			if (audioService != null && playlist != null)
			{
				boolean playlistPlaying = false;
				
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrent(position))
				{
					playlistPlaying = true;
				}

				if (playlistPlaying)
				{
					audioService.playerType = 2;

					audioService.setAutoPlay(true);

					audioService.seekTo(0);

					if (audioCacheService != null)
					{
						audioCacheService.setSize(playlist.uriAt(position), 0);
					}

					refreshDisplay = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setSize(playlist.uriAt(position), 0);				

					refreshDisplay = true;
				}
				
				if (refreshDisplay)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		
		// Deletes the cached file directly or through a DELETE intent; the cache's DELETED
		// broadcast then shows the toast in AudioCacheServiceReceiver.
		case AUDIO_CONTEXT_MENU_DELETE_GROUPID:
		{
			handledItem = true;
			
			if (playlist != null)
			{
				AudioItem item2 = playlist.getItem(position);
				
				if (item2 != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteCachedFile(item2.uri);
					}
					else
					{
						intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", item2.uri);

						startService(intent);
					}
				}
        	}
			break;
		}
		
		default:
			return super.onContextItemSelected(item);
		}
		
		return handledItem;
	}

	/**
	 * True while the track info dialog should be shown; saved with the instance, and after
	 * recreation it forces a fresh playlist load in onCreate.
	 */
	boolean showingTrackInfo;
}
