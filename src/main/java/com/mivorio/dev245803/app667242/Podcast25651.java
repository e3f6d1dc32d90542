/*
 * Shows one podcast's episodes in a RecyclerView and drives playback, downloads, sharing and
 * ringtone actions for them through background services. The playlist is either built directly
 * from resource arrays or, when those arrays need expanding, loaded or expanded by the playlist
 * manager service, whose broadcasts PlaylistManagerReceiver turns into a new playlist that is
 * handed to the player and redrawn. onStart binds the audio player and audio cache services and
 * registers four broadcast receivers; onStop unbinds and unregisters them, so service references
 * and receivers are live only between those two calls. CacheSyncTask reconciles cache records with
 * files on disk and with the player's state, and the per-row context menu routes menu group ids to
 * actions.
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

import com.mivorio.dev245803.app667242.CacheItem.CacheState;
import com.mivorio.dev245803.app667242.Playlist.AdvanceMode;
import com.mivorio.dev245803.app667242.Playlist.AdvanceReason;
import com.mivorio.dev245803.app667242.Playlist.OrderMode;
import com.mivorio.dev245803.app667242.Playlist.PlaylistExpander;
import com.mivorio.dev245803.app667242.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Activity that acts as its own click listener, row-click listener and row context-menu builder
 * for the PlaylistAdapter it creates in refreshList.
 */
public class Podcast25651 extends MivorioActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * Dialog ids for showDialog/removeDialog: DialogWaiting shows a spinner while a track info
	 * task runs, then showTrackInfo swaps it for DialogTrackInfo.
	 */
	private static final int DialogTrackInfo = 2;
	private static final int DialogWaiting = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue a
	 * pending ringtone action.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * When set, the context menu for a remote, undownloaded episode also offers download and
	 * download-and-play entries.
	 */
	private static boolean debugEnabled = false;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
	 * replays the spinner once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh menu item is kept; it is set for playlists that must be expanded
	 * through the playlist manager.
	 */
	private boolean refreshNeeded;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCache cacheData;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Together with pendingTrackIndex, remembers which ringtone action (1 ringtone, 2
	 * notification, 3 alarm) and which track wait behind the permission dialogs; -1 means nothing
	 * is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private String statusText;
	/**
	 * When true, the first track is played once both a playlist and the player service are
	 * available; onCreate clears it.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	/**
	 * True when the track arrays need expansion through the playlist manager; onRestart and onStop
	 * only load, expand or save the playlist when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * The bound flags say a connection is live; the pending flags say bindService was already
	 * called, so onStart and startAudioService do not bind twice before onStop resets both.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindPending;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentReachability = new MivorioActivity.ActivityHelper();
	private Podcast25651.CacheSyncTask cacheSyncTask;
	/**
	 * The track info fields below are written to and restored from the saved instance state so the
	 * info dialog survives activity recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Uri compared by differsFromLastBad; it is saved and restored under the key "LastBad7Html".
	 * Marked volatile since it can be read outside the UI thread.
	 */
	volatile String lastHtml;
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info the DialogWaiting spinner is loading; onPrepareDialog reads it to start the
	 * matching task, and it is parcelled on save so the load can restart after recreation.
	 */
	AudioItem pendingTrackItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * One toast is reused so repeated repeat-mode changes replace the shown text instead of
	 * queuing one toast per tap.
	 */
	private Toast statusToast = null;
	/**
	 * Replaced in onStart by the play mode configured in PodcastPreferences.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private int pendingSeekPosition = -536870913;
	private int pendingSeekOffset = -536870913;
	private boolean playerServiceBound = false;
	private boolean playerBindPending = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareEnabled = false;
	private boolean shareAvailable = false;
	private SeekBar seekBar;
	/**
	 * Holds the visibility the blink runnable applies next, then flips; starting from false the
	 * first run hides the time, the second shows it, and so on.
	 */
	private boolean timeBlinkVisible = false;
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Toggle the visibility of the current time text.
			if(timeCurrentView != null) {
				if(timeBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	private int toolbarColor;
	/**
	 * -1 means the theme index is not resolved yet; onCreate fills it from AppResources.
	 */
	int themeId = -1;
	/**
	 * Connection to the player service. On connect it either hands this screen's playlist to an
	 * idle player or adopts the player's own instance when both describe the same playlist, so
	 * list rows show the live current index and state.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			// The binder exposes the service through serviceRef rather than a getter.
			ServiceBinder bind = (ServiceBinder) arg1;
			AudioService service = (AudioService) bind.serviceRef.get();
			Podcast25651.this.audioService = service;
			playerServiceBound = true;
			if((playlist != null) && (audioService != null)) {
				Playlist current = audioService.getPlaylist();
				// A player with no playlist, or an empty one, receives this playlist and is told
				// to autoplay.
				if((current == null) || (current.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				} else {
					if(playlist.isSamePlaylist(current)) {
						// If they are the same playlist then copy the
						// current state.
						playlist = current;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				}
				// Cache statuses depend on what the player is doing, so a sync runs once the
				// player is known.
				cacheSyncTask = new CacheSyncTask();
				if(cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// Consumes the autoplay request that was waiting for the service; the flag is
				// cleared so it fires only once.
				if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Makes onPrepareOptionsMenu recompute whether "go to current track" is visible now
			// that the player is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			playerServiceBound = false;
		}
	};
	/**
	 * Connection to the audio cache service, which tracks download status per episode uri and
	 * gives the adapter per-row cache state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			ServiceBinder bind = (ServiceBinder) arg1;
			AudioCacheService service = (AudioCacheService) bind.serviceRef.get();
			cacheService = service;
			cacheServiceBound = true;
			// Asks the cache service to load this podcast's cache control file; the LOADED
			// broadcast carrying the same name later triggers another sync in
			// AudioCacheServiceReceiver.
			cacheService.queueFile("Podcast25651_cache.dat");
			if((audioService != null) && (playlist != null)) {
				Playlist current = audioService.getPlaylist();
				if(playlist.isSamePlaylist(current)) {
					audioService.setAutoPlay(true);
				}
			}
			// The adapter needs the cache service to draw download and playing status on each row.
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if(adapter != null) {
				adapter.setCache(cacheService);
			}
			// Sync right away with whatever records are already loaded; the LOADED broadcast
			// repeats it once the control file is read.
			cacheSyncTask = new CacheSyncTask();
			if(cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing cacheData and the adapter's cache stops rows from querying a disconnected
			// service.
			cacheServiceBound = false;
			cacheData = null;
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if(adapter != null) {
				adapter.setCache(null);
			}
		}
	};
	/**
	 * Refreshes the seek bar and elapsed time from the player's position. It re-posts itself every
	 * 1000 ms only while the player is playing, so it stops by itself once playback pauses or
	 * stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int iCurrent = audioService.getPosition();
					String sCurrent;
					// A position of -1 is passed to the seek bar unchanged but shown as "0:00".
					if(iCurrent != -1) {
						seekBar.setProgress(iCurrent);
						sCurrent = TimeFormatter.formatTime(iCurrent);
					} else {
						seekBar.setProgress(iCurrent);
						sCurrent = "0:00";
					}
					// The time view is looked up lazily because onStop drops view references and
					// it may be absent from the layout.
					if(timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}
					if(timeCurrentView != null) {
						timeCurrentView.setText(sCurrent);
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Background pass over the playlist that reconciles cache records with the files on disk and
	 * with the player's state. doInBackground returns whether any record was changed so
	 * onPostExecute can redraw the list; isCancelled is checked before each item so onStop can end
	 * the loop early.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(Void[] params) {
			boolean changed = false;
			if((playlist != null) && (cacheService != null)) {
				// Readable storage gates the file-existence check below; available storage gates
				// starting queued downloads.
				boolean cacheEnabled = StorageUtils.isExternalStorageReadable();
				boolean autoDownloadEnabled = StorageUtils.isExternalStorageAvailable();
				if(audioService != null) {
					// When the player holds another playlist, an empty item is used so no entry
					// here counts as the current one.
					boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = ((isPlayingCurrentPlaylist == true) ? audioService.getCurrentItem() : AudioItem.empty());
					int count = playlist.size();
					// Example: a record flagged downloaded whose file was removed from the
					// download directory gets setDownloaded(false) and changed becomes true.
					// Records not flagged downloaded are never promoted here.
					for(int i = 0; (i < count) && (isCancelled() == false); ++i) {
						AudioItem item = playlist.getItem(i);
						if(item != null) {
							String itemUrl = item.uri;
							boolean sameItem = item.isSameItem(currentItem);
							if(cacheService.contains(itemUrl) == true) {
								CacheItem cis = cacheService.getItem(itemUrl);
								boolean downloaded = true;
								if(cis.downloaded == true) {
									// The file is supposed to be downloaded into
									// the local cache. Check that the file does
									// exist
									if(cacheEnabled) {
										boolean exists = false;
										if((cacheService != null) && (itemUrl != null) && (itemUrl.length() > 0)) {
											// Get the path to the downloaded
											// file
											String filePath = cacheService.getFilePath(itemUrl);
											File file = new File(filePath);
											exists = file.exists();
										}
										// Unreadable storage is treated like a missing file, so
										// every downloaded flag in the playlist is cleared while
										// storage is unavailable.
										if(exists == false) {
											downloaded = false;
										}
									} else {
										downloaded = false;
									}
									if(downloaded != cis.downloaded) {
										cacheService.setDownloaded(itemUrl, downloaded);
										changed = true;
									}
								}
								CacheState cs = cis.state;
								// Only remote, non-live episodes are downloaded automatically; the
								// two false arguments match the plain download action of the
								// context menu.
								if((autoDownloadEnabled == true) && (cs == CacheState.QUEUED)) {
									// Auto-download of music enabled, and the
									// file is queued up for downloading.
									if(item.isRemote()) {
										if(item.source.isLive() == false) {
											cacheService.download(item.uri, false, false);
										}
									}
								} else if((cs == CacheState.PLAYING) || (cs == CacheState.STREAMING)) {
									// A PLAYING or STREAMING mark left on an episode the player is
									// no longer on is reset to STOPPED.
									if((isPlayingCurrentPlaylist == false) || (sameItem == false)) {
										// The media is no longer playing.
										cacheService.setStatus(itemUrl, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current episode's status follows the live player state, even
							// when the cache holds no record for it yet; paused yields PAUSED, and
							// a stopped player leaves the status unchanged.
							if((isPlayingCurrentPlaylist == true) && (sameItem == true)) {
								if(audioService.isPlaying()) {
									if(audioService.isStreaming()) {
										cacheService.setStatus(itemUrl, CacheState.STREAMING);
										changed = true;
									} else {
										cacheService.setStatus(itemUrl, CacheState.PLAYING);
										changed = true;
									}
								} else if(audioService.isPaused()) {
									cacheService.setStatus(itemUrl, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// The audio service is not currently running. We need to
					// update the download status.
					int count = playlist.size();
					// Without a player only the downloaded flags are checked; playing statuses are
					// left as they are.
					for(int i = 0; (i < count) && (isCancelled() == false); ++i) {
						AudioItem item = playlist.getItem(i);
						if(item != null) {
							String itemUrl = item.uri;
							if(cacheService.contains(itemUrl) == true) {
								CacheItem cis = cacheService.getItem(itemUrl);
								boolean downloaded = true;
								if(cis.downloaded == true) {
									// The file is supposed to be downloaded into
									// the local cache. Check that the file does
									// exist
									if(cacheEnabled) {
										boolean exists = false;
										if((cacheService != null) && (itemUrl != null) && (itemUrl.length() > 0)) {
											// Get the path to the downloaded
											// file
											String filePath = cacheService.getFilePath(itemUrl);
											File file = new File(filePath);
											exists = file.exists();
										}
										if(exists == false) {
											downloaded = false;
										}
									} else {
										downloaded = false;
									}
									if(downloaded != cis.downloaded) {
										cacheService.setDownloaded(itemUrl, downloaded);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// The boxed result carries the changed flag to onPostExecute on the UI thread.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A task cancelled by onStop must not touch the list, since its adapter may already
			// have lost its cache service.
			if(isCancelled() == false) {
				boolean changed = result.booleanValue();
				if((changed == true) && (Podcast25651.this.trackList != null)) {
					// If we changed anything in the playlist then we need to
					// notify the list view that the data set has changed.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Nothing to do
		}
	}

	/**
	 * Reacts to cache service broadcasts: status changes redraw the list, finished downloads may
	 * start playback, deletions and errors are shown as toasts, and a loaded control file triggers
	 * a cache sync.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// The status of a cached item has changed.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				// Redraw only; the adapter reads each row's status from the cache service again.
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Both a fresh download and one already cached carry the source uri, which must
				// belong to this playlist for playback to start.
				String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if((filename != null) && (filename.length() > 0)) {
					int index = -1;
					if(playlist != null) {
						index = playlist.indexOf(filename);
					}
					// Playback starts only when the download was requested with AUTOPLAY, as the
					// download-and-play entry (group 11) does. The PLAY intent carries the track's
					// index, and startAudioService binds to the player if this screen is not bound
					// yet.
					if((index != -1) && (intent.getBooleanExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false) == true)) {
						// Update the player service with the new playlist
						if(audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
						}
						Intent play = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, Podcast25651.this,
							AudioService.class);
						play.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", index);
						play.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
						startService(play);
						startAudioService();
					}
				}
			} else if("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED".equals(action) == true) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if((filename != null) && (filename.length() > 0)) {
					// The toast is shown only for uris in this playlist, so deletions made for
					// other podcasts stay silent.
					if((playlist != null) && (playlist.indexOf(filename) != -1)) {
						Toast.makeText(Podcast25651.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED".equals(action) == true) {
				// The cache service has finished loading the cache control
				// file so we can start a background task to synchronize the
				// cache control file with the actual contents in the download
				// directory.
				String fn = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILENAME");
				// The cache service may load control files for other screens; only this podcast's
				// file starts a sync here.
				if((fn != null) && fn.equals("Podcast25651_cache.dat")) {
					cacheSyncTask = new CacheSyncTask();
					if(cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR".equals(action) == true) {
				// An empty or missing error message shows no toast.
				String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
				if((errorMessage != null) && (errorMessage.length() > 0)) {
					Toast.makeText(Podcast25651.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev245803.app667242.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Player broadcasts are ignored unless the player holds this screen's playlist, so another
	 * podcast's playback never moves this seek bar or redraws this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(isPlayingCurrentPlaylist()) {
				if("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED".equals(action)) {
					// The position extra defaults to 0 when absent, which resets the bar to the
					// start.
					if(seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String current = TimeFormatter.formatTime(position);
						if(timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if(timeCurrentView != null) {
							timeCurrentView.setText(current);
						}
					}
				} else if("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Nothing to do
				} else if("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do
				} else if("com.mivorio.dev245803.app667242.broadcast.ERROR".equals(action)) {
					// Player errors are written into the track title view through setStatusText,
					// which also keeps the text for the saved state.
					String message = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
					if(message != null) {
						setStatusText(message);
					}
				}
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the current one, a
	 * failed load falls back to expanding from resources, and expansion results stop the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true) {
				// Update the playlist from the one that was loaded.
				boolean playOnStart = false;
				if(audioService != null) {
					Playlist current = audioService.getPlaylist();
					if((current == null) || (current.isSamePlaylist(playlist) == true)) {
						// The current playlist being played by the player is
						// the same as the playlist we just loaded so the
						// player gets the updated playlist.
						playOnStart = true;
					}
				}
				// The loaded playlist's own repeat and order settings are overwritten with repeat
				// OFF and the order from getShuffleMode.
				RepeatMode repeatMode = RepeatMode.OFF;
				OrderMode orderMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast25651_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.orderMode = orderMode;
					// syncPlayerPlaylist keeps the player on the same episode within the new
					// playlist, then the list is redrawn and the result saved back through the
					// manager.
					syncPlayerPlaylist(playlist);
					refreshList();
					savePlaylist();
					if(playOnStart == true) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if("com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true) {
				// When no stored playlist could be loaded, the playlist is rebuilt from the
				// resource arrays.
				expandPlaylist();
			} else if("com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true) {
				// Update the playlist from the one that was created.
				boolean playOnStart = false;
				if(audioService != null) {
					Playlist current = audioService.getPlaylist();
					if((current == null) || (current.isSamePlaylist(playlist) == true)) {
						// The current playlist being played by the player is
						// the same as the playlist we just expanded so the
						// player gets the updated playlist.
						playOnStart = true;
					}
				}
				RepeatMode repeatMode = RepeatMode.OFF;
				OrderMode orderMode = getShuffleMode();
				// Same steps as a load, without savePlaylist here, because expandPlaylist already
				// asked the manager to save after expanding.
				Playlist expandedPlaylist = Podcast25651_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.orderMode = orderMode;
					syncPlayerPlaylist(playlist);
					refreshList();
					if(playOnStart == true) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
				// The spinner shown by expandPlaylist is hidden even when the manager returned no
				// playlist.
				hideRefreshProgress();
			} else if("com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true) {
				// Nothing to do
			} else if("com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager.broadcast.ERROR".equals(action) == true) {
				// The status travels as an enum name; an unknown name makes valueOf throw and the
				// broadcast is dropped.
				String status = intent.getStringExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS");
				if(status != null) {
					PlaylistStatus ps;
					try {
						ps = PlaylistStatus.valueOf(status);
					} catch(IllegalArgumentException e) {
						return;
					}
					// Only an expansion failure needs handling, to stop the refresh spinner; other
					// error statuses are ignored.
					switch(ps) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Builds share text as "title (artist, album, date) uri" wrapped in the listening_to string.
	 * Missing parts are skipped: title "Ep 1" with artist "A" and a date gives "Ep 1 (A, <short
	 * date>) <uri>"; with no title only the uri is used; a null item gives an empty track text.
	 */
	private String describeItem(AudioItem item) {
		String trackTitle = "";
		if(item != null) {
			trackTitle = item.title;
			if((trackTitle != null) && (trackTitle.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = ((artist != null) && artist.length() > 0);
				boolean hasAlbum = ((album != null) && album.length() > 0);
				boolean hasDate = ((date != null) && date.length() > 0);
				if(hasArtist || hasAlbum || hasDate) {
					String text = trackTitle + " (";
					if(hasArtist) {
						text += artist;
						if(hasAlbum) {
							text += ", " + album;
						}
						if(hasDate) {
							// The stored date string goes through DateParser and is shown as an
							// abbreviated, localised date.
							Date d = DateParser.parse(date);
							String sDate = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							text += ", " + sDate;
						}
					} else if(hasAlbum) {
						text += album;
						if(hasDate) {
							Date d = DateParser.parse(date);
							String sDate = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							text += ", " + sDate;
						}
					} else if(hasDate) {
						Date d = DateParser.parse(date);
						String sDate = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						text += sDate;
					}
					text += ")";
					trackTitle = text;
				}
				// A space separates the description from the uri that always follows it when a
				// title exists.
				if(trackTitle.length() > 0) {
					trackTitle += " ";
				}
				trackTitle += item.uri;
			} else {
				String url = item.uri;
				if((url != null) && (url.length() > 0)) {
					trackTitle = item.uri;
				} else {
					trackTitle = "";
				}
			}
		} else {
			trackTitle = "";
		}
		// The result is never empty, because the format string wraps even an empty track text.
		String textToShare = getString(R.string.listening_to, trackTitle);
		return textToShare;
	}

	/**
	 * Records the pending action, then either runs it at once when storage write permission is
	 * already granted, or asks for it. The system reply reaches onRequestPermissionsResult with
	 * requestType as the request code, where 1, 2 and 3 select ringtone, notification and alarm.
	 */
	private void requestStoragePermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; after the user sees the
				// explanation, try again to request the permission.
				String dlgMessage = getString(R.string.file_save_permission_request);
				// A confirmed rationale re-requests with the pending type; declining or cancelling
				// clears the pending action so a later result does nothing.
				DialogInterface.OnClickListener dlgClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Podcast25651.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener dlgCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(dlgMessage, dlgClickListener, dlgCancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// Permission already held: the action runs now and the pending values are cleared;
			// type -1 or any other value does nothing.
			switch(requestType) {
				default:
				case -1: {
					break;
				}
				case 1: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Request codes 1 to 3 mirror the request types used by requestStoragePermission; the track
	 * comes from pendingTrackIndex. The pending values are cleared for every code, including ones
	 * handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch(requestCode) {
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
			case 1: {
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist if it is no older than
	 * maxAgeMillis; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent playlistIntent = new Intent("com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager.action.LOAD", null,
			Podcast25651.this, Podcast25651_PlaylistManager.class);
		String filename = "Podcast25651_playlist.json";
		playlistIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", filename);
		playlistIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}

	/**
	 * Called from track info task listeners. It clears the task and pending item at once, then on
	 * the UI thread replaces the waiting spinner with the info dialog, using stream details when
	 * there are any.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if(uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DialogWaiting);
					// StreamInfo.empty() is compared by identity, marking a lookup that produced
					// nothing.
					if((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
						String newLine = System.getProperty("line.separator");
						if(streamInfo.getName().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + streamInfo.getName();
						} else {
							trackInfoTitle = item.title;
						}
						// The stream block lists online state, current and unique listeners, peak,
						// maximum and bitrate, one per line.
						trackInfoShoutcast = ((streamInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
							+ newLine
							+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
							+ newLine
							+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
							+ newLine
							+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
							+ newLine
							+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Album, artist and year are always emptied here, so onPrepareDialog hides
					// those rows and shows only title, stream details and description.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DialogTrackInfo);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode to the player and the playlist, stores its name under REPEAT_MODE, and
	 * shows status as a toast when it is non-empty; passing null updates silently, as the options
	 * menu does.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String status) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app667242.SoundBoardActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the value is on disk before the method returns.
				editor.commit();
			}
		}
		if((status != null) && (status.length() > 0)) {
			if(statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(statusToast != null) {
				statusToast.setText(status);
				statusToast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	// Returns true when the url is not the one that last failed.
	private boolean differsFromLastBad(String url) {
		return (url != null) && !url.equals(lastHtml);
	}

	// Hands the new playlist to the player, keeping the current track and
	// state of the player when it plays the same playlist.
	private void syncPlayerPlaylist(Playlist newPlaylist) {
		// Nothing happens without a player or a new playlist; when the player has no playlist the
		// new one is simply handed over.
		if((audioService != null) && (newPlaylist != null)) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if(audioPlaylist != null) {
				Playlist.prepare();
				// A player holding an unrelated playlist is left untouched. When the player
				// already holds this screen's playlist, the index search is skipped and only the
				// player state is copied.
				if(audioPlaylist.sameAs(playlist) == false) {
					if(audioPlaylist.isSamePlaylist(newPlaylist) == false) {
						return;
					}
					// The player's index is kept if its item still matches the playing item;
					// otherwise the playing item is looked up in the new list, first as an item,
					// then by uri. Example: the player is on index 3 but the refreshed list holds
					// that episode at 5, so 5 is used.
					int newPosition = audioPlaylist.getCurrentIndex();
					if((newPosition == -1) || (AudioItem.isSameItem(audioPlaylist.getItem(newPosition),
						audioService.getCurrentItem()) == false)) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							newPosition = newPlaylist.indexOf(currentItem);
							if(newPosition == -1) {
								newPosition = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							newPosition = -1;
						}
					}
					// When no position is found, the new playlist keeps its own current index.
					if(newPlaylist.isValidIndex(newPosition) == true) {
						newPlaylist.setCurrentIndex(newPosition);
					}
				}
				// Copying the player state lets rows and the context menu show play or pause for
				// the right episode.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Keeps the text for the saved state and shows it in the track title view, which is looked up
	 * again after onStop or playTrack drop the reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Sets the current index, hands the playlist to the player and sends a PLAY intent for the
	 * track. A cache size of zero or more is sent as SEEK_TO, so after a rewind (which stores 0)
	 * playback restarts from the start. If the player is not bound yet it is bound now.
	 */
	private void playTrack(int trackIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem playItem = null;
		if(adapter != null) {
			// The item comes from the adapter; a null item or a missing player leaves only the
			// index change.
			playItem = (AudioItem) adapter.getItem(trackIndex);
		}
		if((playItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent play = new Intent(audioService.getPlayAction(), null, Podcast25651.this, audioService.getClass());
			play.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
			if(cacheService != null) {
				int cachedPosition = cacheService.getSize(playItem.uri);
				if(cachedPosition >= 0) {
					play.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", cachedPosition);
				}
			}
			startService(play);
			// Dropped so setStatusText finds the view again.
			trackTitleView = null;
			if(playerServiceBound == false) {
				playerBindPending = true;
				bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Sends a track to SetRingtoneService as a ringtone, notification or alarm sound. It shows a
	 * toast instead when external storage is not mounted, there is no playlist, the index is
	 * invalid, the item is a live stream, or a ringtone is asked for on a device without a phone
	 * radio.
	 */
	private void setAsRingtone(int sourceIndex, int ringType) {
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(sourceIndex)) {
					item = playlist.getItem(sourceIndex);
				}
				if(item != null) {
					if(item.source.isLive() == true) {
						Toast
							.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringType)), Toast.LENGTH_LONG)
							.show();
					} else {
						TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						// True only when a TelephonyManager exists and reports no phone type; in
						// that case just the ringtone type is refused.
						boolean ignoreInvalidType = (((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) == true) ? false : true;
						if((ignoreInvalidType == true) && (ringType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(Podcast25651.this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_TYPE", ringType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three supported ring types to display names; TYPE_ALL and any other value throw
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringType) {
		String type;
		switch(ringType) {
			default:
			case RingtoneManager.TYPE_ALL: {
				throw new IllegalArgumentException("Invalid type: " + ringType);
			}
			case RingtoneManager.TYPE_RINGTONE: {
				type = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				type = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				type = getString(R.string.alarm_sound);
				break;
			}
		}
		return type;
	}

	/**
	 * Builds a fresh playlist holder, makes it the manager's current playlist, then asks the
	 * manager to fill it from the resource arrays and save it afterwards. The result arrives as
	 * PLAYLIST_EXPANDED, whose handler reads it back through getCurrentPlaylist.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Podcast25651_PlaylistManager.class);
		PlaylistExpander expanderBuilder = new PlaylistExpander(this);
		expanderBuilder.path = "Podcast25651/podcast_playlist_667242_245803_25651";
		expanderBuilder.advanceMode = AdvanceMode.MANUAL;
		expanderBuilder.orderMode = getShuffleMode();
		expanderBuilder.repeatMode = RepeatMode.OFF;
		expanderBuilder.itemClassName = "com.mivorio.dev245803.app667242.Podcast25651_Episode";
		Playlist mainPlaylist = expanderBuilder.build();
		// Set before the intent is sent, so the manager's current playlist is the new holder when
		// the service starts.
		Podcast25651_PlaylistManager.setCurrentPlaylist(mainPlaylist);
		playlistIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25651_track_files);
		playlistIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25651_track_titles);
		playlistIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast25651_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25651_track_types);
		playlistIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", "Podcast25651_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		// The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and updates it afterwards, restores the scroll position
	 * stored by savePosition, then serves a pending autoplay request.
	 */
	private void refreshList() {
		if(trackList != null) {
			if(trackList.getAdapter() == null) {
				PlaylistAdapter pla = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast25651);
				trackList.setAdapter(pla);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
					if(cacheService != null) {
						adapter.setCache(cacheService);
					}
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				// Defaults to the top row when no position has been saved.
				int position = prefs.getInt("listIndex", 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}
			// Autoplay starts the first track when the player is active, or when it is paused on a
			// different playlist; in all other cases nothing plays. Either way the request is
			// consumed.
			if((autoPlayPending == true) && (playlist != null) && (audioService != null)) {
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isActive()) {
					// The player is currently active so start the first
					// track of the updated playlist.
					playTrack(0);
				} else if(audioService.isPaused() == true) {
					if(isPlayingCurrentPlaylist == false) {
						// If the playlist is different from what we were
						// playing then play the first track.
						playTrack(0);
					}
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Gives the order mode used for built and loaded playlists; the fallback chain runs only when
	 * the initial value is null.
	 */
	private OrderMode getShuffleMode() {
		OrderMode orderMode = OrderMode.SEQUENTIAL;
		if(orderMode == null) {
			if(playlist != null) {
				orderMode = playlist.orderMode;
			} else if(audioService != null) {
				orderMode = audioService.getOrderMode();
			} else {
				orderMode = OrderMode.SEQUENTIAL;
			}
		}
		return orderMode;
	}

	/**
	 * Menu items encode the track index as the item id and the action as the group id, as set up
	 * in onCreateItemContextMenu; an id of -1 or an unknown group goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int index = item.getItemId();
		if(index != -1) {
			switch(item.getGroupId()) {
				default: {
					handled = super.onContextItemSelected(item);
					break;
				}
				// Ringtone-type actions run only when allowed; without write-settings access the
				// system settings screen is requested first, and onActivityResult continues with
				// the storage permission.
				case 1: {
					if(ringtoneAllowed == true) {
						if(canWriteSettings()) {
							requestStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				}
				case 2: {
					if(notificationSoundAllowed == true) {
						if(canWriteSettings()) {
							requestStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				}
				case 3: {
					if(alarmSoundAllowed == true) {
						if(canWriteSettings()) {
							requestStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				}
				// Shares the row's description as plain text through the system chooser.
				case 4: {
					if(shareEnabled == true) {
						String trackTitle = "";
						Intent notificationIntent = null;
						if(playlist != null) {
							AudioItem playItem = playlist.getItem(index);
							if(playItem != null) {
								trackTitle = describeItem(playItem);
								if(trackTitle.length() == 0) {
									trackTitle = getString(R.string.listening_to, AppResources.getSourceName(this, themeId));
								}
								notificationIntent = new Intent(Intent.ACTION_SEND);
								notificationIntent.setType("text/plain");
								notificationIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(notificationIntent != null) {
							startActivity(notificationIntent);
						}
					}
					break;
				}
				// Only records the item and shows the spinner; onPrepareDialog for DialogWaiting
				// starts the matching info task.
				case 6: {
					if(playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if(item2 != null) {
							item2.source.isLive();
							pendingTrackItem = item2;
							showDialog(DialogWaiting);
						}
					}
					break;
				}
				// Plain download: local files and live streams are skipped. Without a bound cache
				// service a DOWNLOAD intent is sent instead, its AUTOPLAY extra matching the last
				// download argument.
				case 12: {
					if(playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if(item2 != null) {
							boolean isLiveStream = (item2.isRemote() == false) ? false : item2.source.isLive();
							if((item2.isRemote() == true) && (isLiveStream == false)) {
								String filename = item2.uri;
								if(cacheService != null) {
									cacheService.download(filename, false, false);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", filename);
									cacheIntent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
					break;
				}
				// Download and play: same as the plain download but with autoplay on, so the
				// DOWNLOADED broadcast starts playback.
				case 11: {
					if(playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if(item2 != null) {
							boolean isLiveStream = (item2.isRemote() == false) ? false : item2.source.isLive();
							if((item2.isRemote() == true) && (isLiveStream == false)) {
								String filename = item2.uri;
								if(cacheService != null) {
									cacheService.download(filename, false, true);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", filename);
									cacheIntent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", true);
									startService(cacheIntent);
								}
							}
						}
					}
					break;
				}
				// Cancelling needs the bound service; without it the choice does nothing.
				case 13: {
					if((playlist != null) && (cacheService != null)) {
						AudioItem item2 = playlist.getItem(index);
						if(item2 != null) {
							cacheService.cancelDownload(item2.uri);
						}
					}
					break;
				}
				// Stream and play both go through playTrack, which resumes from the cached
				// position.
				case 14: {
					playTrack(index);
					break;
				}
				case 15: {
					playTrack(index);
					break;
				}
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the player holds.
				case 16: {
					if((audioService != null) && (playlist != null)
						&& ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) == true)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent pause = new Intent(audioService.getPauseAction(), null, Podcast25651.this, audioService.getClass());
						startService(pause);
					}
					break;
				}
				case 17: {
					if((audioService != null) && (playlist != null)
						&& ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) == true)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent stop = new Intent(audioService.getStopAction(), null, Podcast25651.this, audioService.getClass());
						startService(stop);
					}
					break;
				}
				// Rewind: on the current track the player seeks to 0 as well; in both cases the
				// stored position for the uri is reset to 0, so the next playTrack starts from the
				// beginning.
				case 18: {
					if((audioService != null) && (playlist != null)) {
						boolean isPlayingCurrentPlaylist = ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) == true) ? true
							: false;
						boolean needRefresh = false;
						if(isPlayingCurrentPlaylist == true) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if(cacheService != null) {
								cacheService.setSize(playlist.uriAt(index), 0);
							}
							needRefresh = true;
						} else {
							if(cacheService != null) {
								cacheService.setSize(playlist.uriAt(index), 0);
								needRefresh = true;
							}
						}
						if(needRefresh == true) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached file directly or through a DELETE intent; the DELETED
				// broadcast then shows a toast for this playlist.
				case 19: {
					if(playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if(item2 != null) {
							if(cacheService != null) {
								String filename = item2.uri;
								cacheService.deleteCachedFile(filename);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								String filename = item2.uri;
								cacheIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", filename);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The answer is computed by the shared helper for the "material" key.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * After the write-settings screen: with access granted the pending ringtone action continues
	 * to the storage permission step; without it the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS: {
				if(canWriteSettings() == true) {
					if((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
						requestStoragePermission(pendingRequestType, pendingTrackIndex);
					}
				} else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons and the repeat indicator.
	 */
	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();
			// Play hands over the playlist and starts the playlist's current index, or 0 without a
			// playlist.
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent play = new Intent(audioService.getPlayAction(), null, Podcast25651.this, audioService.getClass());
					int current = (playlist != null) ? playlist.getCurrentIndex() : 0;
					play.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", current);
					play.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
					startService(play);
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(), null, Podcast25651.this, audioService.getClass());
					startService(pause);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, Podcast25651.this, audioService.getClass());
					startService(stop);
				}
			} else if(id == R.id.prev) {
				// Previous and next go to the player when it holds this playlist; otherwise only
				// the local current index moves and the list is redrawn.
				if(isPlayingCurrentPlaylist() == true) {
					Intent prev = new Intent(audioService.getPrevAction(), null, Podcast25651.this, audioService.getClass());
					startService(prev);
				} else {
					if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.next) {
				if(isPlayingCurrentPlaylist() == true) {
					Intent next = new Intent(audioService.getNextAction(), null, Podcast25651.this, audioService.getClass());
					startService(next);
				} else {
					if(playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.indicator_shuffle) {
				if(getShuffleMode() == OrderMode.SEQUENTIAL) {
					OrderMode newMode = OrderMode.SHUFFLE;
					String status = getString(R.string.audio_shuffle_is_on);
				} else {
					OrderMode newMode = OrderMode.SEQUENTIAL;
					String status = getString(R.string.audio_shuffle_is_off);
				}
			} else if(id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				RepeatMode currentMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
				switch(currentMode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * Restores the track info and menu state, then gets a playlist: if the manager is idle, an
	 * expandable playlist is loaded from its saved file and anything else is built straight from
	 * the resource arrays; if the manager is busy, only the flags and spinner are restored and the
	 * broadcast result fills the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast25651_activity_title);
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		if(themeId == -1) {
			themeId = AppResources.getThemeIndex(this);
		}
		boolean needsShoutcast = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// The info dialog's data is needed again when a lookup was running or the dialog was
			// open.
			needsShoutcast = (pendingTrackItem != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setStatusText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		autoPlayPending = false;
		// Starting a second load or expansion is avoided while the manager is still working from
		// an earlier instance.
		if(Podcast25651_PlaylistManager.isLoadingOrExpanding(this) == false) {
			// Find out if the playlist is expandable.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25651_track_types, R.array.Podcast25651_track_files);
			if(playlistExpandable == true) {
				refreshNeeded = true;
				// A fresh start allows a saved playlist up to 24 * 60 * 60 * 1000 = 86,400,000 ms
				// old; with an info dialog to restore, 0 is passed.
				loadPlaylist(((!showingTrackInfo) && (needsShoutcast == false)) ? (24 * 60 * 60 * 1000) : 0);
			} else {
				// Non-expandable playlists are built in place from the four resource arrays, with
				// manual advance, repeat OFF and the episode class as item class.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Podcast25651/podcast_playlist_667242_245803_25651";
				PlaylistExpander builder = expander.withTracks(this, R.array.Podcast25651_track_files, R.array.Podcast25651_track_titles,
					R.array.Podcast25651_track_descriptions, R.array.Podcast25651_track_types);
				builder.advanceMode = AdvanceMode.MANUAL;
				builder.orderMode = getShuffleMode();
				builder.repeatMode = RepeatMode.OFF;
				builder.itemClassName = "com.mivorio.dev245803.app667242.Podcast25651_Episode";
				playlist = builder.build();
				refreshList();
			}
		} else {
			if(savedInstanceState == null) {
				// The playlist loading or expanding process may have started in
				// the last activity.
				boolean isExpandable = Playlist.isExpandable(this, R.array.Podcast25651_track_types, R.array.Podcast25651_track_files);
				// Only decided here when there is no saved state; otherwise the restored flags are
				// kept.
				refreshNeeded = isExpandable;
				playlistExpandable = isExpandable;
			}
			// An expansion in progress keeps the refresh spinner visible.
			if(Podcast25651_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adContainer);
		// The rotation at creation is stored in displayRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the two dialogs; their content is filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
			case DialogTrackInfo: {
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// Get the view that we will be using for the popup and add it
				// to an alert dialog.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				// trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll offset.
				android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
				alertDialogBuilder.setView(trackInfoView);
				alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing the dialog clears the flag so it is not restored after
						// recreation.
						showingTrackInfo = false;
					}
				});
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = alertDialogBuilder.create();
				break;
			}
			case DialogWaiting: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner cancels the running task and forgets the item, so
						// no info dialog appears later.
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DialogWaiting);
						}
					}
				});
				break;
			}
		}
		return dialog;
	}

	/**
	 * Inflates the options menu, keeping share only when shareAvailable is set and refresh only
	 * when refreshNeeded is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean theReturn = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if(shareAvailable == true) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshItem is kept for the spinner; a spinner requested earlier is shown now.
		if(refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if(progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		theReturn = true;
		// Passes the inflater and the result to the base class's own menu hook.
		return super.onCreateOptionsMenu(inflater, menu, theReturn);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancel the pending track info task.
		if(trackInfoTask != null) {
			// A task still running after destruction is cancelled, so its listener does not post
			// to a dead activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Options menu actions; unhandled items fall through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
			default: {
				handled = false;
				break;
			}
			case R.id.preferences: {
				Intent startPrefs = new Intent(Podcast25651.this, PodcastPreferences.class);
				startActivity(startPrefs);
				break;
			}
			case R.id.share: {
				String trackTitle = "";
				// While the player is active, the share text is the player's title (unless it is
				// the no_track text) followed by the current uri; otherwise the playlist's current
				// item is described.
				if((audioService != null) && (audioService.isActive() == true)) {
					String title = audioService.getTrackTitle();
					if((title != null) && (title.length() > 0) && (title.equals(getString(R.string.no_track)) == false)) {
						trackTitle = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null) {
						if(trackTitle.length() > 0) {
							trackTitle += " ";
						}
						trackTitle += currentItem.uri;
					}
				} else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					trackTitle = describeItem(playlist.getCurrentItem());
				}
				// An empty text is replaced by a listening-to message naming the source.
				if(trackTitle.length() == 0) {
					trackTitle = getString(R.string.listening_to, AppResources.getSourceName(this, themeId));
				}
				Intent notificationIntent = new Intent(Intent.ACTION_SEND);
				notificationIntent.setType("text/plain");
				notificationIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(notificationIntent);
				break;
			}
			case R.id.stop: {
				if(audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, Podcast25651.this, audioService.getClass());
					startService(stop);
				}
				break;
			}
			// The scroll position is saved first so refreshList can restore it after the expanded
			// playlist arrives.
			case R.id.refresh: {
				savePosition();
				expandPlaylist();
				break;
			}
			case R.id.shuffle_mode_on: {
				OrderMode newOrderMode = OrderMode.SHUFFLE;
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				OrderMode newOrderMode = OrderMode.SEQUENTIAL;
				handled = false;
				break;
			}
			// The repeat items change mode without a toast; with no playlist they are left
			// unhandled for super.
			case R.id.repeat_mode_off: {
				if(playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if(playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if(playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			// Opens the episode screen for the current track only when the player holds this
			// playlist; otherwise a toast says there is no current track.
			case R.id.goto_current_track: {
				boolean startedCurrentSong = false;
				if((playlist != null) && (audioService != null)) {
					boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					if((isPlayingCurrentPlaylist == true) && (trackIndex != -1)) {
						Intent detailIntent = new Intent(Podcast25651.this, Podcast25651_Episode.class);
						detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						detailIntent.putExtra("TRACK_INDEX", trackIndex);
						Podcast25651_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(detailIntent);
						startedCurrentSong = true;
					}
				}
				if(startedCurrentSong == false) {
					Toast.makeText(Podcast25651.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
		// super sees the item only when no case here handled it.
		return ((handled == true) || super.onOptionsItemSelected(item));
	}

	/**
	 * The scroll position and player state are saved each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		configChanging = false;
	}

	/**
	 * "Go to current track" is visible only when the player holds this playlist and it has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem jumpToPlaying = menu.findItem(R.id.goto_current_track);
		if(jumpToPlaying != null) {
			boolean visible = false;
			if((playlist != null) && (audioService != null)) {
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if((isPlayingCurrentPlaylist == true) && (currentTrack != -1)) {
					visible = true;
				}
			}
			jumpToPlaying.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * DialogTrackInfo fills each section and hides the heading, line and text of empty ones;
	 * DialogWaiting starts the task matching the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DialogTrackInfo: {
				// Fill the track info view with the current track info.
				if((showingTrackInfo == true) && (trackInfoView != null)) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(titleText != null) {
						// A missing title shows the track_has_no_title text instead of an empty
						// line.
						if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if(artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if(artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if(albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if(albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if(yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if(yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if(shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if(shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if(descriptionText != null) {
							String sDescription = trackInfoDescription;
							descriptionText.setText(sDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
							// The scroll is posted so it runs after the text is laid out,
							// restoring the offset saved across recreation.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if(descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Live streams use the remote stream lookup unless the uri equals lastHtml, in which
			// case the dialog opens with empty stream info. Assets and files are read with their
			// own loader tasks.
			case DialogWaiting: {
				AudioItem item = pendingTrackItem;
				if(item != null) {
					final AudioItem finalItem = item;
					if(item.source.isLive() == true) {
						if(differsFromLastBad(item.uri) == true) {
							pendingTrackItem = item;
							// The live listener shows the item captured here rather than the one
							// passed back by the task.
							TrackInfoTypeListener myTypeListener = new TrackInfoTypeListener() {
								@Override
								public void TrackInfoReady(String type, AudioItem item, StreamInfo streamInfo) {
									trackInfoTask = null;
									showTrackInfo(finalItem, streamInfo);
								}
							};
							RemoteTrackInfoTask ssTask = new RemoteTrackInfoTask(myTypeListener);
							trackInfoTask = ssTask;
							ssTask.execute(new String[] {item.uri});
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						// Read the info of an asset or a file.
						pendingTrackItem = item;
						TrackInfoTypeListener streamListener = new TrackInfoTypeListener() {
							@Override
							public void TrackInfoReady(String type, AudioItem item, StreamInfo streamInfo) {
								trackInfoTask = null;
								showTrackInfo(item, streamInfo);
							}
						};
						if(item.isAsset() == true) {
							AssetInfoLoadTask ssTask = new AssetInfoLoadTask(streamListener);
							trackInfoTask = ssTask;
							try {
								String assetName = item.uri;
								// Asset names are prefixed with the playlist folder when one is
								// set: folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
								if((playlist != null) && (playlist.folder != null) && ("".equals(playlist.folder) == false)) {
									assetName = playlist.folder + "/" + assetName;
								}
								AssetFileDescriptor aFd = getAssets().openFd(assetName);
								ssTask.execute(aFd);
							} catch(IOException e) {
								// When the asset cannot be opened, the spinner is removed and the
								// uri is shown as status text.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if(uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DialogWaiting);
											setStatusText(finalItem.uri);
										}
									});
								}
							}
						} else {
							FileInfoLoadTask ssTask = new FileInfoLoadTask(streamListener);
							trackInfoTask = ssTask;
							ssTask.execute(new String[] {item.uri});
						}
					}
				} else {
					// With no pending item, the spinner is removed again at once.
					if(uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DialogWaiting);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * On return, an expandable playlist is refreshed from the manager: EXPANDED triggers a new
	 * expansion, SAVED a load of the saved file up to one day old, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable == true) {
			AdLoader.resume();
			PlaylistStatus ps = Podcast25651_PlaylistManager.getStatus(this);
			if(ps == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(ps == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle instanceState) {
		super.onRestoreInstanceState(instanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog data, the spinner and refresh flags, and the status text so
	 * onCreate can rebuild them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the view only while the dialog is showing; otherwise the
		// value from the last save or restore is not written.
		if(showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds both services and registers the receivers; each step is skipped when already done,
		// and onStop reverses all of them.
		super.onStart();
		// Set the default play mode to the configured play mode for the podcast.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		startAudioService();
		// BIND_AUTO_CREATE starts the cache service if needed; the pending flag blocks a second
		// bind until onStop.
		if((cacheServiceBound == false) && (cacheBindPending == false)) {
			cacheBindPending = true;
			Intent service = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.START", null, Podcast25651.this,
				AudioCacheService.class);
			bindService(service, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if(cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667242.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app667242.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				// Only the playlist receiver is registered with RECEIVER_NOT_EXPORTED on Android
				// 13 and later; the other three use the plain form.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(playlistReceiver, filter);
				}
			}
		}
	}

	private boolean canWriteSettings() {
		// Before Android M no runtime grant is needed to write settings, so this returns true.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(Podcast25651.this) : true;
	}

	/**
	 * Stores the pending action and offers to open the system write-settings screen for this
	 * package; the return is handled in onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		String dlgMessage = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener dlgClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev245803.app667242"));
						startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener dlgCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(dlgMessage, dlgClickListener, dlgCancelListener);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(playlistExpandable == true) {
			boolean saving = Podcast25651_PlaylistManager.isSavingOrExpanding(this);
			if(saving == false) {
				savePlaylist();
			}
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(playerServiceBound == true) {
			unbindService(playerConnection);
			playerServiceBound = false;
			playerBindPending = false;
		}
		// The adapter loses the cache before unbinding so rows stop querying the service.
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		if(adapter != null) {
			adapter.setCache(null);
		}
		if(cacheServiceBound == true) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
		}
		if(cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		// The spinner is cleared so it does not reappear with stale state on restart.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int headerColor, int swatchDarkMutedColor) {
		if(headerColor != -1) {
			toolbarColor = headerColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * True only when both the player and a playlist exist and the player holds the same playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null) && (playlist != null)) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
	 * player state and current index, in the activity's private preferences.
	 */
	private void savePosition() {
		if(layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", position);
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Binds to the player with a START action and the player type extra; once bound,
	 * playerConnection hands over the playlist.
	 */
	private void startAudioService() {
		if((playerServiceBound == false) && (playerBindPending == false)) {
			playerBindPending = true;
			Intent service = new Intent("com.mivorio.dev245803.app667242.audio.action.START", null, Podcast25651.this, AudioService.class);
			service.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
			bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Removes the spinner and cancels any deferred request to show it.
	 */
	private void hideRefreshProgress() {
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Makes this playlist the manager's current one and asks the manager to save it to the JSON
	 * file.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.mivorio.dev245803.app667242.Podcast25651.PlaylistManager.action.SAVE", null,
			Podcast25651.this, Podcast25651_PlaylistManager.class);
		String filename = "Podcast25651_playlist.json";
		playlistIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", filename);
		Podcast25651_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Shows the spinner on the refresh item, or, before the menu exists, sets progressPending so
	 * onCreateOptionsMenu shows it later.
	 */
	private void showRefreshProgress() {
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Opens the episode screen for the clicked row through an interstitial ad action; the
	 * manager's current playlist is set so the episode screen reads the same list.
	 */
	@Override
	public void onItemClick(int position) {
		if(position >= 0) {
			Intent detailIntent = new Intent(Podcast25651.this, Podcast25651_Episode.class);
			detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			detailIntent.putExtra("TRACK_INDEX", position);
			Podcast25651_PlaylistManager.setCurrentPlaylist(playlist);
			AdClickAction rca = new AdClickAction(Podcast25651.this, detailIntent);
			AdLoader.showInterstitial(Podcast25651.this, rca);
		}
	}

	/**
	 * Builds the row's context menu with the group ids that onContextItemSelected handles. Local
	 * or downloaded episodes get play, pause, stop, rewind and delete by player state; remote ones
	 * get stream, cancel download and transport actions by cache status.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if(playlist != null) {
			if(playlist.isValidIndex(index)) {
				AudioItem playItem = playlist.getItem(index);
				if(playItem != null) {
					menu.setHeaderTitle(playItem.title);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if(cacheService != null) {
					// A local, non-remote or already downloaded episode takes the first branch;
					// anything else is remote and not cached.
					if((playItem == null) || (playItem.isRemote() == false) || (playItem.isLocal() == true) || (cacheService.isDownloaded(playItem.uri) == true)) {
						// The file is local or already downloaded.
						boolean isCurrentSong = (audioService != null && (playlist.isSamePlaylist(audioService
							.getPlaylist()) && playlist.isCurrent(index) == true)) ? true
							: false;
						// The playlist's stored player state decides whether play is offered: it
						// is hidden only while the current episode is playing.
						AudioService.PlayerState state = playlist.playerState;
						if((isCurrentSong == false) || (state != AudioService.PlayerState.Playing)) {
							// Not playing the current song
							menu.add(15, index, 0, R.string.audio_context_menu_play);
						}
						if(isCurrentSong == true) {
							if((state == AudioService.PlayerState.Playing) || (state == AudioService.PlayerState.Preparing)) {
								menu.add(16, index, 0, R.string.audio_context_menu_pause);
							}
							if(state != AudioService.PlayerState.Stopped) {
								menu.add(17, index, 0, R.string.audio_context_menu_stop);
							}
							if((audioService != null) && (audioService.getPosition() > 0)) {
								menu.add(18, index, 0, R.string.audio_context_menu_rewind);
							}
						} else {
							// For other episodes, rewind appears when a stored position greater
							// than zero exists.
							if(cacheService.getSize(playItem.uri) > 0) {
								menu.add(18, index, 0, R.string.audio_context_menu_rewind);
							}
						}
						if((playItem != null) && (cacheService.isDownloaded(playItem.uri) == true)) {
							menu.add(19, index, 0, R.string.audio_context_menu_delete);
						}
					} else {
						// The file is remote and not in the local cache.
						if(debugEnabled) {
							String filename = playItem.uri;
							boolean canDownload = false;
							CacheState cs;
							// Downloads are offered only when the episode is not queued,
							// downloading, downloaded or playing; download-and-play is also hidden
							// while it streams.
							if((cacheService != null) && ((cs = cacheService.getStatus(filename)) != CacheState.QUEUED)
								&& (cs != CacheState.DOWNLOADING) && (cs != CacheState.DOWNLOADED) && (cs != CacheState.PLAYING)) {
								canDownload = true;
							}
							if(canDownload == true) {
								if(cacheService.getStatus(playItem.uri) != CacheState.STREAMING) {
									menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
								}
								menu.add(12, index, 0, R.string.audio_context_menu_download);
							}
						}
						String filename = playItem.uri;
						boolean downloading = (cacheService != null) && (cacheService.getStatus(filename) == CacheState.DOWNLOADING);
						if(downloading == true) {
							menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
						}
						// Streaming is offered unless the episode is already streaming,
						// downloading, downloaded or playing.
						boolean canStream = false;
						CacheState cacheState;
						if((cacheService != null) && ((cacheState = cacheService.getStatus(filename)) != CacheState.STREAMING)
							&& (cacheState != CacheState.DOWNLOADING) && (cacheState != CacheState.DOWNLOADED)
							&& (cacheState != CacheState.PLAYING)) {
							canStream = true;
						}
						if(canStream) {
							menu.add(14, index, 0, R.string.audio_context_menu_stream);
						}
						// Pause needs an actively playing current episode; stop and rewind also
						// accept a paused one.
						boolean isCurrentSong = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrent(index);
						if(isCurrentSong && audioService.isPlaying()) {
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						if(isCurrentSong && (audioService.isPlaying() || audioService.isPaused())) {
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
							if((audioService != null) && (audioService.getPosition() > 0)) {
								menu.add(18, index, 0, R.string.audio_context_menu_rewind);
							}
						} else if(cacheService.getSize(playItem.uri) > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
				// Sharing is added for every valid row when enabled, whatever the cache state.
				if(shareEnabled == true) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		// The activity's layout comes from audio_main.
		setContentView(R.layout.audio_main);
	}
}
