/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService
 * and downloads and saved positions through a bound AudioCacheService. onStart binds both services
 * and registers four broadcast receivers; onStop saves state, cancels the cache sync, unbinds and
 * unregisters, so every service call is guarded for absence. The playlist is built at once from
 * resource arrays or loaded and expanded asynchronously by Podcast25655_PlaylistManager, whose
 * broadcasts swap it into the adapter and service. Menu choices become service intents, and
 * ringtone actions pass through a write-settings then storage permission chain held in
 * pendingRequestType and pendingItemId.
 */
package com.mivorio.dev245803.app667242;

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

import java.io.File;
import java.io.IOException;

public class Podcast25655 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * Gates the download and download-and-play entries in onCreateItemContextMenu; while false
	 * those groups (11 and 12) are never added, though cancel, stream and the rest still are.
	 */
	private static boolean downloadMenuEnabled = false;

	private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

	/**
	 * -1 means the slot is not resolved yet; onCreate fills it from AppResources.getThemeIndex,
	 * and the share paths pass it to AppResources.getSourceName for the fallback text.
	 */
	int appSlot = -1;
	/**
	 * Holds a ringtone request across the asynchronous permission steps: 1 ringtone, 2
	 * notification, 3 alarm, paired with the row index in pendingItemId. -1 in either means
	 * nothing is pending, and every exit path resets both together.
	 */
	private int pendingRequestType = -1;
	private int pendingItemId = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	private Playlist playlist;
	private AudioCache dataSource;

	private Podcast25655.CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;
	/**
	 * These three flags gate context menu groups 1, 2 and 3; selecting one of those groups while
	 * its flag is false does nothing but still counts as handled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = false;
	private boolean showShareAction = false;
	/**
	 * Flipped on every blinkTask tick, so the elapsed-time label alternates between shown and
	 * hidden.
	 */
	private boolean timeTextVisible = false;
	/**
	 * Created with the no-argument constructor while the activity is built, so its posts run on
	 * the main thread; the track info callbacks use it to touch dialogs and fields from there.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;

	private View trackInfoView;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose details are being fetched for dialog 3. Non-null tells onPrepareDialog to
	 * start a fetch, and it is saved in the instance state so a fetch interrupted by recreation
	 * restarts.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewHtml; a live item whose uri equals this value skips the remote fetch and
	 * shows empty stream info.
	 */
	volatile String lastFailedHtml;
	private boolean playlistExpandable;
	/**
	 * When true, the first service connection or adapter refresh starts track 0 and then clears
	 * it; onCreate sets it false.
	 */
	private boolean playOnConnect;
	/**
	 * Set when a configuration change retains the instance and cleared again in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers a progress request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh item stays in the options menu; true only for playlists that the
	 * manager expands.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	/**
	 * One Toast reused by setRepeatMode, so quick repeated taps replace its text instead of
	 * queuing new toasts.
	 */
	private Toast toast = null;
	private int swatchColor = -536870913;
	private int swatchBodyColor = -536870913;
	private int themeColor;

	/**
	 * On connect the service playlist is reconciled with ours: an empty service gets our playlist,
	 * an equal one replaces our instance so indices and play state match what is really playing,
	 * and a different one is left alone. A cache sync then runs and, if requested, track 0 starts.
	 */
	private ServiceConnection audioConnection = new ServiceConnection () {
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
			// The binder carries a reference to the service; get() on it yields the running
			// AudioService instance.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist searchPlaylist = audioService.getPlaylist();

				if (searchPlaylist == null ||
						searchPlaylist.size() == 0) {
					// Need to send playlist and play state

					audioService.setPlaylist(playlist);
					// The same player type value 2 is set on the service and sent as the
					// PLAYER_TYPE extra everywhere this activity talks to the service.
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				} else if (playlist.isSamePlaylist(searchPlaylist)) {
					// Adopting the service's instance keeps the current index and player state
					// shared, so later isCurrent checks agree with the service.
					playlist = searchPlaylist;

					audioService.playerType = 2;
					audioService.setAutoPlay(true);

					RecyclerView.Adapter adapter = recyclerView.getAdapter ();

					if (adapter != null) {
						((PlaylistAdapter)adapter).setPlaylist(searchPlaylist);
					}
				}

				// An AsyncTask instance can run only once, so each sync needs a fresh
				// CacheSyncTask; the previous reference is simply replaced.
				cacheSyncTask = new Podcast25655.CacheSyncTask ();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute ();
				}

				if (playOnConnect) {
					playTrack (0);
					playOnConnect = false;
				}
			}

			// The goto-current-track item depends on the service, so the menu is rebuilt once it
			// is known.
			supportInvalidateOptionsMenu ();
		}

		@Override
		public void onServiceDisconnected(ComponentName component) {
			// Only the bound flag is cleared; the service reference stays until onDestroy.
			audioBound = false;
		}
	};

	private AudioService audioService;
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * On connect the cache file is loaded, autoplay is re-enabled if the service plays our
	 * playlist, the adapter gets the cache to show per-row state, and a sync runs against whatever
	 * the cache holds so far.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection () {
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// The LOADED broadcast for this same file name makes AudioCacheServiceReceiver run a
			// second sync once loading finishes.
			cacheService.loadCache("Podcast25655_cache.dat");

			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setAutoPlay(true);
			}

			RecyclerView.Adapter adapter = recyclerView.getAdapter ();

			if (adapter != null) {
				((PlaylistAdapter)adapter).setCache(cacheService);
			}

			cacheSyncTask = new Podcast25655.CacheSyncTask ();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute ();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName component) {
			cacheBound = false;
			// The adapter's cache is also cleared so rows stop reading a disconnected service.
			dataSource = null;

			RecyclerView.Adapter adapter = recyclerView.getAdapter ();

			if (adapter != null) {
				((PlaylistAdapter)adapter).setCache((AudioCache)null);
			}
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Each tick shows the label when the flag is true and hides it when false, then flips the
	 * flag; starting from false the first tick hides the label and the second shows it.
	 */
	private BlinkTimer blinkTask = new BlinkTimer (new Runnable () {
		@Override
		public void run () {
			if (currentTimeView != null) {
				if (timeTextVisible) {
					currentTimeView.setVisibility (View.VISIBLE);
				} else {
					currentTimeView.setVisibility (View.INVISIBLE);
				}

				timeTextVisible = !timeTextVisible;
			}
		}
	});

	/**
	 * Reads the service position, moves the seek bar and formats the time; it reposts itself every
	 * 1000 ms only while the service reports playing, so the loop stops by itself on pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run () {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition ();

					// A position of -1 means the service has none, so the label resets to 0:00.
					if (position != -1) {
						seekBar.setProgress (position);
						setCurrentTimeText (TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress (position);
						setCurrentTimeText ("0:00");
					}

					// If it's still playing, call again after a second to update the display
					if (audioService.isPlaying()) {
						seekBar.postDelayed (progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// Builds the share text: title (album, artist, date) followed by the URI

	private String buildTrackLabel(AudioItem item) {
		// Example: title "Ep", artist "Ann", no album, date "d" gives "Ep (Ann, d') " followed by
		// the uri, where d' is the parsed date in the device's short date format; with no album,
		// artist or date it is "Ep uri". With no title only the uri is used, and a null item
		// leaves the text empty.
		String trackLabelText = "";

		// Watch for a null item coming in

		if (item != null) {
			String title = item.title;

			if (title != null && title.length () > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;

				boolean haveAlbum = album != null && album.length () > 0;
				boolean haveArtist = artist != null && artist.length () > 0;
				boolean haveYear = year != null && year.length () > 0;

				trackLabelText = title;

				if (haveAlbum || haveArtist || haveYear) {
					trackLabelText = title + " (";

					if (haveAlbum) {
						trackLabelText += album;

						if (haveArtist) {
							trackLabelText += ", " + artist;
						}

						if (haveYear) {
							// DateParser.parse turns the stored date string into a Date, shown
							// date-only with abbreviated names.
							trackLabelText += ", " +
									DateUtils.formatDateTime (this, DateParser.parse(year).getTime(),
											DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveArtist) {
						trackLabelText += artist;

						if (haveYear) {
							trackLabelText += ", " +
									DateUtils.formatDateTime (this, DateParser.parse(year).getTime(),
											DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveYear) {
						trackLabelText += DateUtils.formatDateTime (this, DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);
					}

					trackLabelText += ")";
				}

				// Reached only with a non-empty title, so the space always separates the label
				// from the uri.
				if (trackLabelText.length() > 0) trackLabelText += " ";
				trackLabelText += item.uri;
			} else {
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					trackLabelText = item.uri;
				}
			}
		}

		// The label is wrapped in the listening_to format string.
		return getString (R.string.listening_to, trackLabelText);
	}

	/**
	 * The request type is stored first because the dialog and permission result arrive later and
	 * read it back. With permission already granted the sound is set at once; otherwise the system
	 * request uses requestType as its request code, so onRequestPermissionsResult maps codes 1, 2
	 * and 3 back to the sound type.
	 */
	private void requestStoragePermission (final int requestType, final int itemId) {
		pendingRequestType = requestType;
		pendingItemId = itemId;

		if (ContextCompat.checkSelfPermission
				(this,
						"android.permission.WRITE_EXTERNAL_STORAGE") !=
				PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted

			if (ActivityCompat.shouldShowRequestPermissionRationale
					(this,
							"android.permission.WRITE_EXTERNAL_STORAGE")) {
				// Explain why the permission is needed before asking for it
				showConfirmDialog (getString (R.string.file_save_permission_request),
						new DialogInterface.OnClickListener () {

							@Override
							public void onClick (DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions
												(Podcast25655.this,
														new String[]
																{"android.permission.WRITE_EXTERNAL_STORAGE"},
														pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel or any other button drops the pending request so
										// a later result cannot act on it.
										pendingRequestType = -1;
										pendingItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener () {

							@Override
							public void onCancel (DialogInterface dialog) {
								pendingRequestType = -1;
								pendingItemId = -1;
							}
						});
			} else {
				// No rationale is needed, so the system dialog is shown directly; the stored
				// pending values wait for the result.
				ActivityCompat.requestPermissions
						(this,
								new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
								requestType);
			}
		} else {
			// We have permission, so we can proceed
			switch (requestType) {
				// Types 1, 2 and 3 map to ringtone, notification and alarm; any other value does
				// nothing but is still cleared below.
				case 1:
					setAsSound (itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound (itemId,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound (itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Cleared because the request finished synchronously.
			pendingRequestType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist; the outcome returns as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, never as a
	 * return value.
	 */
	private void loadPlaylist (long maxAge) {
		Intent startIntent = new Intent ("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast25655_PlaylistManager.class);

		startIntent.putExtra ("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", "Podcast25655_playlist.json");
		// Callers pass 0 or 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
		startIntent.putExtra ("com.mivorio.dev245803.app667242.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(startIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the one requestWriteSettingsPermission starts the system settings
		// screen with.
		if (requestCode == 50) {
			// The grant is read back from the system rather than from resultCode; once granted,
			// the stored request continues with the storage permission step.
			if (canWriteSettings ()) {
				// Permission is granted

				if (pendingRequestType != -1 && pendingItemId != -1) {
					// We landed here after a pending request to write settings

					requestStoragePermission (pendingRequestType, pendingItemId);
				}
			} else {
				// Throw out the request

				pendingRequestType = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult (requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed ();
	}

	/**
	 * Dispatches the player bar buttons. Play hands our playlist to the service and starts it at
	 * the playlist's current index; prev and next go through the service only when it holds our
	 * playlist, otherwise they just move the local cursor.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Stays 0 when there is no playlist, so playback starts at the first track.
					int currentTrack = 0;

					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent startIntent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());

					if (playlist != null) {
						currentTrack = playlist.getCurrentIndex ();
					}

					startIntent.putExtra ("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", currentTrack); // Tell the service where to start
					startIntent.putExtra ("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);

					startService (startIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds another playlist, only the on-screen cursor moves and the
				// list is redrawn; nothing is sent to the service.
				if (isServicePlayingPlaylist()) {
					// The service is actively playing the playlist

					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					// Make the playlist go to the previous item as if the operation had succeeded

					playlist.previous ();

					RecyclerView.Adapter adapter;

					adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged(); // Force UI update
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					// The service is actively playing the playlist

					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					// Make the playlist go to the next item as if the operation had succeeded

					playlist.advance (Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter;

					adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged(); // Force UI update
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.OrderMode newOrder;
				String prompt;

				if (getShuffleMode() == Playlist.OrderMode.SEQUENTIAL) {
					newOrder = Playlist.OrderMode.SHUFFLE;
					prompt = getString (R.string.audio_shuffle_is_on);
				} else {
					newOrder = Playlist.OrderMode.SEQUENTIAL;
					prompt = getString (R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
				// playlist the mode reads as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode newMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (newMode) {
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
	 * Context menu items are added with the action code as group id and the row position as item
	 * id, so the group picks the action and the id is the playlist index. Every known group counts
	 * as handled even when its guards skip the action; unknown groups and id -1 go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int index = item.getItemId ();

		if (index != -1) {
			switch (item.getGroupId()) {
				// Download and play: uses the bound cache service directly, or when unbound sends
				// a DOWNLOAD intent with AUTOPLAY true so the DOWNLOADED broadcast later starts
				// playback. Live sources and local items are skipped.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null && audioItem.isRemote()) {
							if (!audioItem.source.isLive()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true);
								} else {
									Intent downloadIntent =
											new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService.class);

									downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null && audioItem.isRemote()) {
							if (!audioItem.source.isLive()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, false);
								} else {
									Intent downloadIntent =
											new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService.class);

									downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				// Cancel needs the bound service; there is no intent fallback as for download and
				// delete.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Delete the cached file, directly when bound or via a DELETE intent that starts
				// the cache service otherwise.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile (audioItem.uri);
							} else {
								Intent deleteIntent =
										new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE",
												null,
												getApplicationContext(),
												AudioCacheService.class);

								deleteIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				// Stream (14) and play (15) both start the row through playTrack.
				case 14:
					// For this activity, these match

					playTrack (index);
					break;
				case 15:
					// For this activity, these match

					playTrack (index);
					break;
				// Pause, stop and rewind act only when the service holds our playlist and this row
				// is its current track; for other rows they do nothing.
				case 16:
					if (audioService != null && playlist != null) {
						boolean trackIsInPlaylist = false;

						if (playlist != null && audioService != null) {
							trackIsInPlaylist =
									playlist.isSamePlaylist (audioService.getPlaylist()) &&
											playlist.isCurrent (index);
						}

						if (trackIsInPlaylist) {
							// This is the track the service is playing, so set the player type and send a
							// pause

							audioService.playerType = 2;
							audioService.setAutoPlay (true);

							startService (new Intent (audioService.getPauseAction(), null, this, audioService.getClass ()));
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean trackIsInPlaylist = false;

						if (playlist != null && audioService != null) {
							trackIsInPlaylist =
									playlist.isSamePlaylist (audioService.getPlaylist()) &&
											playlist.isCurrent (index);
						}

						if (trackIsInPlaylist) {
							// This is the track the service is playing, so set the player type and send a
							// stop

							audioService.playerType = 2;
							audioService.setAutoPlay (true);

							startService (new Intent (audioService.getStopAction(), null, this, audioService.getClass ()));
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean trackIsInPlaylist = false;

						if (playlist != null && audioService != null) {
							trackIsInPlaylist =
									playlist.isSamePlaylist (audioService.getPlaylist()) &&
											playlist.isCurrent (index);
						}

						if (trackIsInPlaylist) {
							// This is the track the service is playing, so set the player type and send a
							// position change

							audioService.playerType = 2;
							audioService.setAutoPlay (true);
							// Rewind seeks the player to the start and zeroes the cache's stored
							// size for the uri, which playTrack reads back as the SEEK_TO
							// position.
							audioService.seekTo(0);

							if (cacheService != null) {
								// Clearing the stored value also hides the rewind entry, which is
								// offered only while it is above 0.
								cacheService.setSize(playlist.uriAt (index), 0);
							}

							handled = true;
						} else if (cacheService != null) {
							cacheService.setSize(playlist.uriAt (index), 0);
							handled = true;
						}

						if (handled) {
							RecyclerView.Adapter adapter;

							adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged(); // Force UI update
							}
						}
					}
					break;
				// Info: the item is parked in pendingItem and dialog 3 is shown; onPrepareDialog
				// starts the fetch that later replaces it with dialog 2.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							audioItem.source.isLive();

							pendingItem = audioItem;

							showDialog(3);
						}
					}

					break;
				// If settings can already be written the chain starts at the storage permission;
				// otherwise the write-settings screen comes first and onActivityResult continues
				// to the storage step.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings ()) {
							requestStoragePermission (1, index);
						} else {
							requestWriteSettingsPermission (1, index);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings ()) {
							requestStoragePermission (2, index);
						} else {
							requestWriteSettingsPermission (2, index);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings ()) {
							requestStoragePermission (3, index);
						} else {
							requestWriteSettingsPermission (3, index);
						}
					}
					break;
				// Share the row's label as plain text through the system chooser; nothing starts
				// when the item or playlist is missing.
				case 4:
					if (shareEnabled) {
						Intent i = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);

							if (audioItem != null) {
								String trackLabelText = buildTrackLabel (audioItem);

								// Falls back to the app's source name when the label comes back
								// empty.
								if (trackLabelText.length () == 0) {
									// Still no track name, so use the app name

									trackLabelText =
											getString (R.string.listening_to,
													AppResources.getSourceName(this, appSlot));
								}

								// Launch share intent

								i = new Intent (Intent.ACTION_SEND);
								i.setType ("text/plain");
								i.putExtra (Intent.EXTRA_TEXT, trackLabelText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (i != null) {
							startActivity (i);
						}
					}

					break;
				default:
					return super.onContextItemSelected (item);
			}

			// Reached for every known group, whether or not its action ran.
			handled = true;
		} else {
			// Fall through to the default behavior

			handled = super.onContextItemSelected (item);
		}

		return (handled);
	}

	/**
	 * Restores dialog and refresh state from the bundle, then picks a playlist source. If the
	 * manager is idle, an expandable playlist is loaded asynchronously while a fixed one is built
	 * at once from resource arrays; if the manager is busy only the refresh progress is shown and
	 * its broadcast supplies the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle (R.string.Podcast25655_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize (true);
		layoutManager = new LinearLayoutManager (this);
		recyclerView.setLayoutManager (layoutManager);

		if (appSlot == -1) {
			appSlot = AppResources.getThemeIndex (this);
		}

		// True when a track info fetch or dialog is being restored; the load then uses a maximum
		// age of 0 instead of a day.
		boolean flipAwayScrollY = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			flipAwayScrollY = pendingItem != null || showingTrackInfo;

			trackTitle = savedInstanceState.getString ("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString ("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString ("TrackInfoArtist");
			trackYear = savedInstanceState.getString ("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString ("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString ("StatusText");

			if (statusText != null) {
				setStatusText (statusText);
			}

			progressPending =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh =
					savedInstanceState.getBoolean ("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean ("PlaylistIsExpandable");
		}

		playOnConnect = false;

		// Starting a load or build while the manager is busy is avoided; its pending broadcast
		// will deliver the playlist.
		if (!Podcast25655_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Podcast25655_track_types,
							R.array.Podcast25655_track_files);

			// An expandable playlist keeps the refresh item in the menu.
			if (playlistExpandable) {
				needRefresh = true;

				if (showingTrackInfo || flipAwayScrollY) {
					// Track info is pending, so just load what's there

					loadPlaylist (0);
				} else {
					// Refresh the playlist once a day

					loadPlaylist (24 * 60 * 60 * 1000);
				}
			} else {
				// A fixed playlist is built synchronously from four parallel resource arrays of
				// files, titles, descriptions and types, with manual advance and repeat off.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = "Podcast25655/podcast_playlist_667242_245803_25655";

				Playlist.PlaylistExpander resourceExpander =
						expander.
								withTracks (this,
										R.array.Podcast25655_track_files,
										R.array.Podcast25655_track_titles,
										R.array.Podcast25655_track_descriptions,
										R.array.Podcast25655_track_types);

				resourceExpander.advanceMode = Playlist.AdvanceMode.MANUAL;
				resourceExpander.orderMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.itemClassName = "com.mivorio.dev245803.app667242.Podcast25655_Episode";

				playlist = resourceExpander.build();

				refreshAdapter();
			}
		} else {
			// After recreation the restored flags are kept; only a fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Podcast25655_track_types,
								R.array.Podcast25655_track_files);
				needRefresh = playlistExpandable; // Force a refresh if there is an action
			}

			if (Podcast25655_PlaylistManager.isExpanding(this)) {
				// Expander is still working, so show the progress

				showRefreshProgress ();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation at creation time is recorded for later comparison.
		Display display = ((WindowManager)getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay ();

		if (display != null) {
			lastRotation = display.getRotation ();
		}
	}

	/**
	 * Dialog 3 is an indeterminate progress shown while track info is fetched; cancelling it
	 * cancels the task and removes the dialog so the next showDialog builds a fresh one. Dialog 2
	 * wraps the inflated info layout kept in trackInfoView for onPrepareDialog to fill.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 3:
				ProgressDialog progressDialog = new ProgressDialog (this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Only acts when a task exists; a cancel with no task leaves pendingItem as it is.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener () {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel (true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog (3);
						}
					}
				});

				dialog = progressDialog;
				break;
			case 2:
				trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);

				dialog =
						new android.support.v7.app.AlertDialog.Builder (this).
								setCancelable (true).
								setView (trackInfoView).
								setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener () {
									@Override
									public void onClick (
											DialogInterface dialog,
											int which) {
										// Clearing the flag on OK or cancel stops
										// onSaveInstanceState from saving the dialog as open.
										showingTrackInfo = false;
									}
								}).
								setOnCancelListener (new DialogInterface.OnCancelListener () {

									@Override
									public void onCancel (DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}).
								create ();
				break;
			default:
				dialog = super.onCreateDialog (id);
				break;
		}

		return (dialog);
	}

	/**
	 * Share is forced onto the toolbar when enabled, else removed. The refresh item is kept only
	 * when needRefresh is set and cached in refreshItem so the progress view can be swapped in; a
	 * progress request made before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem (R.id.share);

			if (item != null) {
				// Always show share on the toolbar

				item.setShowAsAction
						(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction
							(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove Share option

			menu.removeItem (R.id.share);
		}

		if (needRefresh) {
			// Leave the item, but also prepare to swap the view

			refreshItem = menu.findItem (R.id.refresh);

			if (progressPending) {
				showRefreshProgress ();
			}
		} else {
			// Remove it

			refreshItem = null;

			menu.removeItem (R.id.refresh);
		}

		return super.onCreateOptionsMenu (inflater, menu, true);
	}

	/**
	 * Cancels any running info fetch and drops the item and service references after the
	 * superclass has run.
	 */
	@Override
	protected void onDestroy ()
	{
		super.onDestroy ();

		if (trackInfoTask != null) {
			trackInfoTask.cancel (true);
			trackInfoTask = null;
		}

		pendingItem = null;

		audioService = null;
	}

	/**
	 * Opens the episode detail screen for a tapped row. The playlist is stored as the manager's
	 * current playlist so the detail screen works on the same instance, and the launch intent is
	 * handed to AdLoader.showInterstitial wrapped in an AdClickAction rather than started here.
	 */
	@Override
	public final void onItemClick (int trackIndex) {
		if (trackIndex >= 0) {
			Intent intent =
					new Intent(this,
							Podcast25655_Episode.class);

			intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackIndex);

			// Save the playlist, since the detail activity may come back there

			Podcast25655_PlaylistManager.setCurrentPlaylist(playlist);

			// CLEAR_TOP brings back an existing detail activity instead of stacking another.
			AdClickAction action =
					new AdClickAction
							(this,
									intent);

			AdLoader.showInterstitial(this, action);
		}
	}

	/**
	 * Share text prefers the service's current title and uri when it is active, then the
	 * playlist's current item, then the app name. Refresh saves the list position before asking
	 * the manager to expand. Repeat items need a playlist and otherwise fall to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.preferences:
				startActivity (new Intent (this, PodcastPreferences.class));
				break;
			case R.id.share:
				String trackLabelText = "";

				// Test to see whether this is playing

				if (audioService != null && audioService.isActive()) {
					// The no_track placeholder title is ignored so it never appears in shared
					// text.
					String title = audioService.getTrackTitle();

					if (title != null && title.length () > 0 &&
							!title.equals (getString (R.string.no_track))) {
						trackLabelText =
								getString (R.string.listening_to, title);
					}

					AudioItem item1 = audioService.getCurrentItem();

					if (item1 != null) {
						if (trackLabelText.length () > 0) {
							trackLabelText += " ";
						}

						trackLabelText += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Used only when the playlist has a current index; -1 skips to the fallback.
					AudioItem item2 = playlist.getCurrentItem ();

					trackLabelText = buildTrackLabel (item2);
				}

				if (trackLabelText.length () == 0) {
					// Still no track name, so use the app name

					trackLabelText =
							getString (R.string.listening_to,
									AppResources.getSourceName(this, appSlot));
				}

				// Launch share intent

				Intent i = new Intent (Intent.ACTION_SEND);
				i.setType ("text/plain");
				i.putExtra (Intent.EXTRA_TEXT, trackLabelText);
				startActivity (i);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.refresh:
				// Saving first keeps the scroll position and current track while the new playlist
				// is built.
				savePlaylistState ();

				expandPlaylist ();
				break;
			case R.id.shuffle_mode_on: {
				Playlist.OrderMode newOrder = Playlist.OrderMode.SHUFFLE;
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.OrderMode newOrder = Playlist.OrderMode.SEQUENTIAL;
				handled = false;
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode
							(Playlist.RepeatMode.OFF,
									null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode
							(Playlist.RepeatMode.ONE_TRACK,
									null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode
							(Playlist.RepeatMode.ALL_TRACKS,
									null);
				} else {
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean trackIsInPlaylist = playlist.isSamePlaylist (audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();

					// Either no playlist of ours in the service or no current index shows the same
					// toast.
					if (!trackIsInPlaylist || currentTrack == -1) {
						// The service is not playing a track of this playlist

						Toast.makeText(this,
								R.string.no_current_track,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent =
								new Intent(this,
										Podcast25655_Episode.class);

						intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);

						// Save the playlist, since the detail activity may come back there

						Podcast25655_PlaylistManager.setCurrentPlaylist(playlist);

						startActivity (intent);
					}
				} else {
					Toast.makeText(this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
				break;
			default:
				handled = false;
				break;
		}

		// Short-circuit: the superclass is consulted only for unhandled items.
		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Saves scroll position and player state whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause () {
		super.onPause ();

		savePlaylistState ();

		configChanging = false;
	}

	/**
	 * Case 3 starts the fetch matching the item: RemoteTrackInfoTask for live streams,
	 * AssetInfoLoadTask for bundled assets, FileInfoLoadTask for other uris. Each result ends in
	 * showTrackInfo or the callback below, which removes dialog 3 and shows dialog 2. Case 2 fills
	 * the info layout from the trackXxx fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 3: {
				final AudioItem item = pendingItem;

				if (item != null) {
					// Live streams get listener and bitrate data from the remote task rather than
					// tag data.
					if (item.source.isLive()) {
						// A uri equal to lastFailedHtml skips the network and shows the item with
						// empty stream info.
						if (isNewHtml(item.uri)) {
							pendingItem = item;

							RemoteTrackInfoTask.Callback callback = new RemoteTrackInfoTask.Callback() {
								@Override
								public void onStreamInfo(StreamInfo streamInfo) {
									showTrackInfo(item, streamInfo);
								}
							};
							RemoteTrackInfoTask streamInfoTask = new RemoteTrackInfoTask(callback);

							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						pendingItem = item;

						// Runs with the tag values; an empty title falls back to the playlist
						// title, and the description always comes from the item.
						TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
							@Override
							public void onTrackInfo(String title, String album, String artist, String year) {
								trackInfoTask = null;
								pendingItem = null;

								removeDialog (3);

								trackTitle = title != null && title.length() > 0 ? title : item.title;
								trackAlbum = album;
								trackArtist = artist;
								trackYear = year;
								trackShoutcast = "";
								trackDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;

								showDialog (2);
							}
						};

						if (item.isAsset()) {
							AssetInfoLoadTask assetTask = new AssetInfoLoadTask(callback);

							trackInfoTask = assetTask;

							try {
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "pods" and uri "a.mp3" open "pods/a.mp3"; a null
								// or empty folder opens "a.mp3" as is.
								String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								// An unreadable asset still shows a dialog, posted with null
								// stream info so only the title and description appear.
								e.printStackTrace();

								trackInfoTask = null;
								pendingItem = null;

								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, null);
										}
									});
								}
							}
						} else {
							FileInfoLoadTask urlTask = new FileInfoLoadTask(callback);

							trackInfoTask = urlTask;
							urlTask.execute(new String[]{item.uri});
						}
					}
				} else if (uiHandler != null) {
					// With nothing pending, as after recreation once a fetch already finished, the
					// progress dialog is removed through a post rather than while it is being
					// prepared.
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog (3);
						}
					});
				}

				break;
			}
			case 2:
				// Runs only while the dialog is meant to be open and its view exists.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView =
							(TextView) trackInfoView.
									findViewById (R.id.title_text);

					if (titleTextView != null) {
						if (trackTitle != null && trackTitle.length () > 0) {
							titleTextView.setText(trackTitle);
						} else {
							titleTextView.setText (getString(R.string.track_has_no_title));
						}
					}

					View headerView =
							trackInfoView.findViewById (R.id.artist_heading);
					View lineView =
							trackInfoView.findViewById (R.id.artist_line);
					TextView textView =
							(TextView) trackInfoView.findViewById (R.id.artist_text);

					// Artist, album, year, stream status and description each follow the same
					// rule: a non-empty value shows heading, divider and text, and an empty or
					// null value hides all three with GONE so no gap remains.
					if (trackArtist != null && trackArtist.length () > 0) {
						if (headerView != null) {
							headerView.setVisibility (View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility (View.VISIBLE);
						}
						if (textView != null) {
							textView.setText (trackArtist);
							textView.setVisibility (View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility (View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility (View.GONE);
						}
						if (textView != null) {
							textView.setVisibility (View.GONE);
						}
					}

					headerView =
							trackInfoView.findViewById (R.id.album_heading);
					lineView =
							trackInfoView.findViewById (R.id.album_line);
					textView =
							(TextView) trackInfoView.findViewById (R.id.album_text);

					if (trackAlbum != null && trackAlbum.length () > 0) {
						if (headerView != null) {
							headerView.setVisibility (View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility (View.VISIBLE);
						}
						if (textView != null) {
							textView.setText (trackAlbum);
							textView.setVisibility (View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility (View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility (View.GONE);
						}
						if (textView != null) {
							textView.setVisibility (View.GONE);
						}
					}

					headerView =
							trackInfoView.findViewById (R.id.year_heading);
					lineView =
							trackInfoView.findViewById (R.id.year_line);
					textView =
							(TextView) trackInfoView.findViewById (R.id.year_text);

					if (trackYear != null && trackYear.length () > 0) {
						if (headerView != null) {
							headerView.setVisibility (View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility (View.VISIBLE);
						}
						if (textView != null) {
							textView.setText (trackYear);
							textView.setVisibility (View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility (View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility (View.GONE);
						}
						if (textView != null) {
							textView.setVisibility (View.GONE);
						}
					}

					headerView =
							trackInfoView.findViewById (R.id.shoutcast_heading);
					lineView =
							trackInfoView.findViewById (R.id.shoutcast_line);
					textView =
							(TextView) trackInfoView.findViewById (R.id.shoutcast_text);

					if (trackShoutcast != null && trackShoutcast.length () > 0) {
						if (headerView != null) {
							headerView.setVisibility (View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility (View.VISIBLE);
						}
						if (textView != null) {
							textView.setText (trackShoutcast);
							textView.setVisibility (View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility (View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility (View.GONE);
						}
						if (textView != null) {
							textView.setVisibility (View.GONE);
						}
					}

					headerView =
							trackInfoView.findViewById (R.id.description_heading);
					lineView =
							trackInfoView.findViewById (R.id.description_line);
					textView =
							(TextView) trackInfoView.findViewById (R.id.description_text);

					if (trackDescription != null && trackDescription.length () > 0) {
						if (headerView != null) {
							headerView.setVisibility (View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility (View.VISIBLE);
						}
						if (textView != null) {
							textView.setText (trackDescription);
							textView.setVisibility (View.VISIBLE);

							// Restore the saved scroll position once the view is laid out

							final ScrollView scrollView =
									(ScrollView)trackInfoView.
											findViewById (R.id.scrollview);

							if (scrollView != null) {
								// Posted so the scroll happens after layout; earlier the content
								// has no height and scrollTo would have no effect.
								scrollView.post (new Runnable () {
									@Override
									public void run () {
										scrollView.scrollTo (0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility (View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility (View.GONE);
						}
						if (textView != null) {
							textView.setVisibility (View.GONE);
						}
					}
				}
				break;
		}
	}

	/**
	 * Goto-current-track is visible only when the service holds our playlist and it has a current
	 * index other than -1.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;

		menuItem = menu.findItem(R.id.goto_current_track);

		if (menuItem != null) {
			if (playlist != null && audioService != null) {
				// The menu choice is only enabled if the service is playing this playlist and it
				// has a valid current track

				boolean inPlaylist = playlist.isSamePlaylist (audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex ();

				boolean visible = false;

				if (inPlaylist && currentTrack != -1) {
					visible = true;
				}

				menuItem.setVisible (visible);
			} else {
				menuItem.setVisible (false);
			}
		}

		return super.onPrepareOptionsMenu (menu);
	}

	/**
	 * Codes 1, 2 and 3 are the request types passed by requestStoragePermission; the result
	 * carries no item, so the stored pendingItemId supplies it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted

					setAsSound (pendingItemId,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted

					setAsSound (pendingItemId,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted

					setAsSound (pendingItemId,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult (requestCode,
						permissions, grantResults);
				break;
		}

		// Cleared after every result, granted, denied or unrelated.
		pendingRequestType = -1;
		pendingItemId = -1;
	}

	/**
	 * On returning from the stopped state an expandable playlist is refreshed according to the
	 * manager's saved status: EXPANDED triggers a new expansion, SAVED a load accepting files up
	 * to a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.resume();

			PlaylistStatus status =
					Podcast25655_PlaylistManager.readStatus
							(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist ();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist (24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks the teardown as a configuration change; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;

		return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Keys here must match the ones read back in onCreate. The scroll position is read from the
	 * live view only while the info dialog is open; otherwise it is not written and onCreate falls
	 * back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			// If a track info task is running, allow the task to be restarted when we come back

			savedInstanceState.putParcelable
					("GettingTrackInfo", pendingItem);
		}

		// The key name is used exactly as onCreate reads it.
		savedInstanceState.putString ("LastBad7Html",
				lastFailedHtml);
		savedInstanceState.putBoolean ("ShowingTrackInfo",
				showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView =
					trackInfoView.findViewById (R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY ();

				savedInstanceState.putInt ("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}

		savedInstanceState.putString ("TrackInfoTitle",
				trackTitle);
		savedInstanceState.putString ("TrackInfoAlbum",
				trackAlbum);
		savedInstanceState.putString ("TrackInfoArtist",
				trackArtist);
		savedInstanceState.putString ("TrackInfoYear",
				trackYear);
		savedInstanceState.putString ("TrackInfoShoutcast",
				trackShoutcast);
		savedInstanceState.putString ("TrackInfoDescription",
				trackDescription);
		savedInstanceState.putBoolean ("StartProgressWhenActionReady",
				progressPending);
		savedInstanceState.putBoolean ("NeedRefreshAction",
				needRefresh);
		savedInstanceState.putBoolean ("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString ("StatusText",
				statusText);
	}

	/**
	 * Binding and registration are each guarded by flags or null checks, so they happen once per
	 * start; onStop clears the flags and nulls the receivers so the next onStart repeats them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getDefaultPlayMode (this);

		bindAudioService();

		// The requested flag blocks a second bind while the first connection is still pending.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("com.mivorio.dev245803.app667242.AudioCache.action.START",
							null,
							this,
							AudioCacheService.class),
					cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// The cache receiver listens for download, status, delete, load, cancel and error
		// broadcasts from AudioCacheService.
		if (cacheReceiver == null) {
			IntentFilter filter =
					new IntentFilter
							("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED");

			filter.addAction
					("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction
					("com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction
					("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED");
			filter.addAction
					("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED");
			filter.addAction
					("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED");
			filter.addAction
					("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver ();

			if (cacheReceiver != null) {
				registerReceiver (cacheReceiver, filter);
			}
		}

		if (audioReceiver == null) {
			IntentFilter filter =
					new IntentFilter
							("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED");

			filter.addAction
					("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction
					("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED");
			filter.addAction
					("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED");
			filter.addAction
					("com.mivorio.dev245803.app667242.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver ();

			if (audioReceiver != null) {
				registerReceiver (audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter
							("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_SET");

			filter.addAction
					("com.mivorio.dev245803.app667242.SetRingtoneService.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver ();

			if (ringtoneReceiver != null) {
				registerReceiver (ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter =
					new IntentFilter
							("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction
					("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction
					("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction
					("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction
					("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver ();

			if (playlistReceiver != null) {
				// From Android 13 the receiver is registered as not exported, so only broadcasts
				// from this app reach it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver (playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver (playlistReceiver, filter);
				}
			}
		}
	}

	/**
	 * Undoes onStart in reverse: saves an expandable playlist unless the manager is already saving
	 * or expanding, cancels the sync, unbinds both services, unregisters all receivers and drops
	 * cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable &&
				!Podcast25655_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist ();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel (true);
			cacheSyncTask = null;
		}

		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		// The adapter loses its cache reference before the cache service is unbound so rows stop
		// reading it.
		RecyclerView.Adapter adapter = recyclerView.getAdapter ();

		if (adapter != null) {
			((PlaylistAdapter)adapter).setCache((AudioCache)null);
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (cacheReceiver != null) {
			unregisterReceiver (cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver (audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver (ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver (playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes setStatusText and playTrack look them up again.
		trackTitleView = null;

		seekBar = null;

		hideRefreshProgress ();
	}

	/**
	 * A color of -1 is ignored and keeps the previous theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int bodyColor) {
		if (color != -1) {
			themeColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint ()
	{
	}

	/**
	 * Builds the per-row menu, tagging each entry with its action group and the row position.
	 * Remote items not yet downloaded get download, cancel, stream and player controls; local or
	 * downloaded items get play, pause, stop, rewind and delete. With the cache service unbound
	 * only share can appear.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
		String title = null;
		AudioItem item = null;

		// An out-of-range position yields an empty menu.
		if (playlist != null && playlist.isValidIndex(pos)) {
			item = playlist.getItem(pos);
			title =
					item != null? item.title :
							getString(R.string.audio_context_menu_title);

			menu.setHeaderTitle (title);

			if (cacheService != null) {
				if (item != null && item.isRemote() && !item.isLocalFile() &&
						!cacheService.isDownloaded (item.uri)) {
					if (downloadMenuEnabled) {
						// Downloads are allowed by this build

						boolean downloadEnabled = false;

						if (cacheService != null) {
							CacheItem.CacheState downloadState = cacheService.getStatus(item.uri);

							// Download is offered unless the item is queued, downloading,
							// downloaded or playing; download-and-play is also hidden while it
							// streams.
							downloadEnabled = downloadState != CacheItem.CacheState.QUEUED
									&& downloadState != CacheItem.CacheState.DOWNLOADING
									&& downloadState != CacheItem.CacheState.DOWNLOADED
									&& downloadState != CacheItem.CacheState.PLAYING;
						}

						if (downloadEnabled) {
							if (cacheService.getStatus(item.uri)
									!= CacheItem.CacheState.STREAMING) {
								menu.add(11, pos, 0,
										R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, pos, 0,
									R.string.audio_context_menu_download);
						}
					}

					// Cancel appears only for an active download.
					if (cacheService != null &&
							cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						// Download in progress, so offer to cancel it

						menu.add(13, pos, 0,
								R.string.audio_context_menu_cancel_download);
					}

					// Stream is offered unless the item is streaming, downloading, downloaded or
					// playing.
					boolean streamEnabled = false;

					if (cacheService != null) {
						CacheItem.CacheState streamState = cacheService.getStatus(item.uri);

						streamEnabled = streamState != CacheItem.CacheState.STREAMING
								&& streamState != CacheItem.CacheState.DOWNLOADING
								&& streamState != CacheItem.CacheState.DOWNLOADED
								&& streamState != CacheItem.CacheState.PLAYING;
					}

					if (streamEnabled) {
						menu.add(14, pos, 0,
								R.string.audio_context_menu_stream);
					}

					// Whether this is the track the service is playing

					boolean isCurrentTrack = (audioService != null &&
							playlist.isSamePlaylist (audioService.getPlaylist())) &&
							playlist.isCurrent (pos);

					// isCurrentTrack needs both the same playlist in the service and this row as
					// current.
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add (16, pos, 0, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrack && (audioService.isPlaying() ||
							audioService.isPaused())) {
						menu.add(17, pos, 0, R.string.audio_context_menu_stop);

						// Can only rewind if the player has moved past the start

						if (audioService != null &&
								audioService.getPosition() > 0) {
							menu.add(18, pos,
									0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getSize (item.uri) > 0) {
						// Ready to rewind from a saved seek position

						menu.add(18, pos,
								0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Here play state comes from playlist.playerState rather than a live service
					// query.
					boolean audioServiceIsPlaying = false;
					boolean trackIsInPlaylist = false;

					if (audioService != null && playlist.isSamePlaylist (audioService.getPlaylist())) {
						trackIsInPlaylist = true;
					}

					if (trackIsInPlaylist && playlist.isCurrent (pos)) {
						audioServiceIsPlaying = true;
					}

					// For the current row the stored state picks entries: Playing or Preparing
					// allows pause, anything but Stopped allows stop.
					AudioService.PlayerState state = playlist.playerState;

					// Play is offered on every row except the current one while it is Playing.
					if (!audioServiceIsPlaying || state != AudioService.PlayerState.Playing) {
						// The current track is not being played or the player is stopped

						menu.add(15, pos, 0, R.string.audio_context_menu_play);
					}

					if (audioServiceIsPlaying) {
						if (state == AudioService.PlayerState.Playing
								|| state == AudioService.PlayerState.Preparing) {
							menu.add(16, pos, 0, R.string.audio_context_menu_pause);
						}

						if (state != AudioService.PlayerState.Stopped) {
							menu.add(17, pos, 0, R.string.audio_context_menu_stop);
						}

						// Can only rewind if the player has moved past the start

						if (audioService != null &&
								audioService.getPosition() > 0) {
							menu.add(18, pos,
									0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getSize (item.uri) > 0) {
						// Ready to rewind from a saved seek position

						menu.add(18, pos,
								0, R.string.audio_context_menu_rewind);
					}

					// Delete appears only when the cache reports the file as downloaded.
					if (item != null && cacheService.isDownloaded (item.uri)) {
						menu.add(19, pos, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Offer share option

			if (shareEnabled) {
				menu.add
						(4, pos, 0, R.string.audio_context_menu_share);
			}
		}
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
		return (getResources().
				getStringArray
						(R.array.activity_000_classes));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	/**
	 * Looks the view up lazily and caches it; a missing view makes the call a no-op.
	 */
	private void setCurrentTimeText (String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById (R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText (text);
		}
	}

	/**
	 * The text is stored even when the view is missing, so onSaveInstanceState keeps it.
	 */
	private void setStatusText (String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById (R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText (text);
		}
	}

	/**
	 * Moves the playlist cursor, then starts the service at that index with the cached resume
	 * position. Without an adapter item or a service reference only the cursor moves; the service
	 * is bound with the same intent when not yet bound.
	 */
	private void playTrack (int index) {
		if (playlist != null) {
			playlist.setCurrentIndex (index);
		}

		PlaylistAdapter adapter;

		adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem audioItem = null;

		// The item comes from the adapter, so the adapter must already hold this playlist.
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem (index);
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);

			Intent startIntent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());

			startIntent.putExtra ("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", index); // Tell the service where to start

			if (cacheService != null) {
				int position = cacheService.getSize (audioItem.uri);

				// Any stored value of 0 or more is sent, so a rewound track starts at 0
				// explicitly.
				if (position >= 0) {
					startIntent.putExtra ("com.mivorio.dev245803.app667242.extra.SEEK_TO", position);
				}
			}

			startService (startIntent);

			trackTitleView = null; // Force re-query

			// Binding with the play intent lets the connection callback reconcile playlists once
			// the service answers.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(startIntent,
						audioConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, a non-live source, and
	 * for ringtones a phone-capable device; each failure shows its own toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound (int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.source.isLive()) {
						// Can't set a live stream as a ringtone

						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// TelephonyManager.PHONE_TYPE_NONE
						// TelephonyManager.PHONE_TYPE_CDMA
						// TelephonyManager.PHONE_TYPE_GSM
						// TelephonyManager.PHONE_TYPE_SIP

						boolean phoneEnabled;
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);

						// A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE
						// blocks ringtones.
						if (telephonyManager != null) {
							phoneEnabled = telephonyManager.getPhoneType ()
									!= TelephonyManager.PHONE_TYPE_NONE;
						} else {
							phoneEnabled = true;
						}

						// Notification and alarm sounds are still allowed on devices without
						// telephony.
						if (!phoneEnabled && type == RingtoneManager.TYPE_RINGTONE) {
							// Can't use the general ringtone value on a non-phone device

							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent =
									new Intent(this,
											SetRingtoneService.class);

							intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws.
	 */
	private String getSoundTypeName (int type) {
		String name = null;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * Starts an asynchronous expansion through the manager service and shows refresh progress,
	 * which PLAYLIST_EXPANDED or ERROR_EXPANDING later hides.
	 */
	private void expandPlaylist() {
		Intent startIntent = new Intent ("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast25655_PlaylistManager.class);

		// Same path and modes as the synchronous build in onCreate, but without withTracks; the
		// resource ids go to the manager in the intent instead.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);

		expander.path = "Podcast25655/podcast_playlist_667242_245803_25655";
		expander.advanceMode = Playlist.AdvanceMode.MANUAL;
		expander.orderMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev245803.app667242.Podcast25655_Episode";

		// Hand the built playlist to the manager

		Podcast25655_PlaylistManager.setCurrentPlaylist(expander.build());

		startIntent.putExtra ("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25655_track_files);
		startIntent.putExtra ("com.mivorio.dev245803.app667242.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25655_track_titles);
		startIntent.putExtra ("com.mivorio.dev245803.app667242.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25655_track_descriptions);
		startIntent.putExtra ("com.mivorio.dev245803.app667242.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25655_track_types);
		startIntent.putExtra ("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", "Podcast25655_playlist.json"); // File the expanded playlist is saved to
		// After expanding, the manager also saves to the JSON file named above.
		startIntent.putExtra ("com.mivorio.dev245803.app667242.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(startIntent);

		showRefreshProgress ();
	}

	/**
	 * The first call creates the adapter, with a null cache when the cache service is not yet
	 * bound; later calls swap in the current playlist. The saved scroll row is then restored and a
	 * requested autoplay runs.
	 */
	private void refreshAdapter () {
		if (recyclerView != null) {
			if (recyclerView.getAdapter () == null) {
				recyclerView.setAdapter
						(new PlaylistAdapter (this,
								this,
								this,
								playlist,
								cacheService,
								R.layout.podcast_list_row_podcast25655));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();

				if (adapter != null) {
					adapter.setPlaylist(playlist);

					if (cacheService != null) {
						adapter.setCache (cacheService);
					}
				}
			}

			// Restore viewport

			SharedPreferences preferences = getPreferences (MODE_PRIVATE);

			if (preferences != null) {
				// listIndex is written by savePlaylistState; 0 when never saved.
				int listIndex = preferences.getInt ("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition (listIndex);
				}
			}

			// Playback restarts from track 0 only when the service is stopped, or paused on
			// another playlist; otherwise the request is dropped.
			if (playOnConnect &&
					playlist != null && audioService != null) {
				boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() &&
								!inPlaylist)) {
					// It's not playing what we want to play, so start it over again.

					playTrack (0);
				}

				playOnConnect = false;
			}
		}
	}

	private Playlist.OrderMode getShuffleMode () {
		Playlist.OrderMode mode = Playlist.OrderMode.SEQUENTIAL;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.orderMode;
			} else if (audioService != null) {
				mode = audioService.getOrderMode();
			} else {
				mode = Playlist.OrderMode.SEQUENTIAL;
			}
		}

		return (mode);
	}

	// Saves the list position and the player state

	private void savePlaylistState () {
		// Without a layout manager nothing is saved at all.
		if (layoutManager != null) {
			int index =
					layoutManager.
							findFirstCompletelyVisibleItemPosition ();

			// -1 means no row is fully visible, stored as 0 so the restore scrolls to the top.
			if (index == -1) {
				index = 0;
			}

			SharedPreferences preferences = getPreferences (MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit ();

				if (editor != null) {
					editor.putInt ("listIndex", index);

					if (playlist != null) {
						editor.putString ("playerState", playlist.playerState.name());
						editor.putInt ("currentTrack",
								playlist.getCurrentIndex ());
					}

					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit ();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist equal to ours, playing or not; gates prev, next
	 * and all AudioServiceReceiver handling.
	 */
	private boolean isServicePlayingPlaylist () {
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Below API 23 no separate grant exists, so the answer is always true there.
	 */
	private boolean canWriteSettings () {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= 23) {
			// Requires extra permission to set ringer sounds

			if (!Settings.System.canWrite (this)) {
				canWrite = false;
			}
		}

		return (canWrite);
	}

	/**
	 * Swaps the refresh item for a spinner, or records the request in progressPending when the
	 * menu has not been created yet.
	 */
	private void showRefreshProgress () {
		if (refreshItem != null) {
			MenuItemCompat.setActionView (refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			// Show it once the menu item exists

			progressPending = true;
		}
	}

	/**
	 * The pending flag is cleared even when no menu item exists.
	 */
	private void hideRefreshProgress () {
		if (refreshItem != null) {
			MenuItemCompat.setActionView (refreshItem, (View) null);
		}

		progressPending = false;
	}

	/**
	 * The manager saves its current playlist, so ours is stored there before the SAVE intent is
	 * sent.
	 */
	private void savePlaylist () {
		Intent startIntent = new Intent ("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast25655_PlaylistManager.class);

		startIntent.putExtra ("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", "Podcast25655_playlist.json");

		Podcast25655_PlaylistManager.setCurrentPlaylist(playlist);

		startService(startIntent);
	}

	/**
	 * Guarded so repeated calls, including from the download receiver, bind only once until onStop
	 * resets the flags.
	 */
	private void bindAudioService () {
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;

			Intent startIntent = new Intent ("com.mivorio.dev245803.app667242.audio.action.START",
					null,
					this,
					AudioService.class);

			startIntent.putExtra ("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);

			bindService(startIntent,
					audioConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Stores the request, then asks the user; OK opens the system write-settings screen for this
	 * package under request code 50, and onActivityResult continues the chain.
	 */
	private void requestWriteSettingsPermission (final int requestType, final int itemId) {
		pendingRequestType = requestType;
		pendingItemId = itemId;

		showConfirmDialog
				(getString(R.string.write_settings_permission_request),
						new DialogInterface.OnClickListener () {

							@Override
							public void onClick (DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										Intent intent =
												new Intent
														(Settings.
																ACTION_MANAGE_WRITE_SETTINGS);

										intent.
												setData(Uri.parse("package:com.mivorio.dev245803.app667242"));
										startActivityForResult
												(intent,
														50);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener () {

							@Override
							public void onCancel (DialogInterface dialog) {
								pendingRequestType = -1;
								pendingItemId = -1;
							}
						});
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the which argument; outside
	 * taps go to the cancel listener.
	 */
	private void showConfirmDialog (String prompt,
									DialogInterface.OnClickListener clickListener,
									DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog dialog =
				new android.support.v7.app.AlertDialog.Builder (this).
						setMessage (prompt).
						setPositiveButton (android.R.string.ok, clickListener).
						setNegativeButton (android.R.string.cancel, clickListener).
						setOnCancelListener (cancelListener).
						create ();

		dialog.show ();
	}

	/**
	 * Merges a newly loaded playlist with the service. If the service holds another object for the
	 * same playlist, the playing track is located in the new list and made current; if it holds an
	 * unrelated playlist nothing changes. Otherwise the new list gets the service's player state
	 * and replaces the service playlist.
	 */
	private void expandPlaylistInline (Playlist searchPlaylist) {
		// Expanded playlists get mixed into existing if one exists and is
		// playing this audio

		if (audioService != null && searchPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist ();

			if (serviceList != null) {
				// The service has a playlist

				Playlist.prepare ();

				// Reached only when the service's playlist object is not our current one.
				if (!serviceList.sameAs
						(playlist)) {
					// Playlist object is different

					if (!serviceList.isSamePlaylist(searchPlaylist)) {
						// Playlist is different, don't update

						return;
					} else {
						// Playlist is the same, keep playing
						// the same track in the new position

						int playingIndex =
								serviceList.getCurrentIndex ();

						// If the service's current index still names its current item, that index
						// is reused; otherwise the item is searched in the new list, first as an
						// item and then by uri.
						if (playingIndex == -1 ||
								!AudioItem.isSameItem(serviceList.getItem
												(playingIndex),
										audioService.getCurrentItem ())) {
							// The current track in the service playlist is not the
							// current track in the service, so look it up in the new playlist.

							AudioItem trackFromService =
									audioService.getCurrentItem ();

							// Example: the service plays an item at index 3 of the old list that
							// now sits at 5, so indexOf returns 5 and that becomes current.
							if (trackFromService != null) {
								playingIndex =
										searchPlaylist.indexOf
												(trackFromService);

								if (playingIndex == -1) {
									playingIndex =
											searchPlaylist.indexOf
													(trackFromService.uri);
								}
							} else {
								playingIndex = -1;
							}
						}

						// A track that cannot be found (-1) leaves the new list's index unchanged.
						if (searchPlaylist.isValidIndex (playingIndex)) {
							searchPlaylist.setCurrentIndex (playingIndex);
						}
					}
				}

				searchPlaylist.playerState =
						audioService.getPlayerState ();
			}

			audioService.setPlaylist(searchPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Applies the mode to the service and our playlist, persists its name under REPEAT_MODE, and
	 * shows the prompt when one is given.
	 */
	private void setRepeatMode (Playlist.RepeatMode mode, String prompt) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// The preferences file name is used as it stands.
		SharedPreferences preferences =
				getSharedPreferences ("com.mivorio.dev245803.app667242.SoundBoardActivity", MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit ();

			if (editor != null) {
				editor.putString
						("REPEAT_MODE",
								mode.name ());
				editor.commit ();
			}
		}

		if (prompt != null && prompt.length () > 0) {
			if (prompt != null && prompt.length () > 0) {
				// Created once with empty text and reused for every later prompt.
				if (toast == null) {
					toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(prompt);
					toast.show();
				}
			}
		}
	}

	/**
	 * Null counts as not new, so a live item with no uri shows empty stream info without a fetch.
	 */
	private boolean isNewHtml (String html) {
		boolean isNewHtml = false;

		if (html != null) {
			if (!html.equals (lastFailedHtml)) {
				isNewHtml = true;
			}
		}

		return (isNewHtml);
	}

	/**
	 * May run from a task callback, so all dialog and field changes are posted to the main thread.
	 * Clearing pendingItem first means a later onPrepareDialog for dialog 3 only removes it.
	 */
	void showTrackInfo (final AudioItem item, final StreamInfo streamInfo) {
		// Clear the pending item to tell onPrepareDialog to go ahead and pop up the details

		trackInfoTask = null;
		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog (3); // Have to kill this explicitly

					// The comparison is by identity; an empty StreamInfo shows only title and
					// description.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String newline = System.getProperty ("line.separator");

						if (streamInfo.getName ().length () > 0) {
							trackTitle = item.title + newline + newline +
									streamInfo.getName ();
						} else {
							trackTitle = item.title;
						}

						// Builds five lines joined by the platform line separator: online or
						// offline, current and unique listeners, peak, maximum and bitrate.
						trackShoutcast = (streamInfo.online != 0 ?
								getString (R.string.metadata_status_online) :
								getString (R.string.metadata_status_offline)) + newline +
								getString (R.string.metadata_current_listeners,
										new Object []
												{streamInfo.currentListeners,
														streamInfo.uniqueListeners}) + newline +
								getString (R.string.metadata_peak_listeners,
										new Object [] {streamInfo.peakListeners}) + newline +
								getString (R.string.metadata_max_listeners,
										new Object [] {streamInfo.maxListeners}) + newline +
								getString (R.string.metadata_bitrate,
										new Object [] {streamInfo.bitrate});
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}

					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog (2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Reconciles cache entries with the playlist in the background. Returns a Boolean telling
	 * whether any entry changed, and onPostExecute redraws the list only then. onStop cancels it,
	 * and each loop checks isCancelled to stop early.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask () {
		}

		/**
		 * With a service the entries' play states are reconciled too; without one only missing
		 * downloaded files are cleared.
		 */
		@Override
		protected final Object doInBackground (Object [] items) {
			boolean changed = false;

			if (playlist != null && cacheService != null) {
				boolean storageEnabled = StorageUtils.isExternalStorageReadable();
				boolean downloadsEnabled = StorageUtils.isExternalStorageAvailable();

				if (audioService != null) {
					boolean isLoaded =
							playlist.isSamePlaylist (audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is used so no row
					// matches as playing.
					AudioItem playingAudio =
							isLoaded?
									audioService.getCurrentItem() :
									AudioItem.empty();
					int size = playlist.size();

					for (int i=0; i < size && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem (i);

						if (item != null) {
							String key = item.uri;
							boolean playing =
									item.isSameItem (playingAudio);

							if (cacheService.contains (key)) {
								CacheItem cacheItem =
										cacheService.getItem (key);

								if (cacheItem.downloaded) {
									// Drop the stored flag if the file is gone

									File file = null;
									boolean validFile = false;

									// Unreadable storage leaves validFile false, so the downloaded
									// flag is cleared even if the file may still exist.
									if (storageEnabled) {
										if (key != null && key.length() > 0) {
											file = new File(cacheService.getFilePath(key));
											validFile = file.exists();
										}
									}

									if (!validFile) {
										cacheService.setDownloaded(key, false);
										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued downloads are reissued when storage is available, for
								// remote non-live items only.
								if (downloadsEnabled &&
										state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote()) {
										if (!item.source.isLive()) {
											cacheService.download(item.uri, false, false);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									// A row left marked as playing or streaming that is no longer
									// current is reset to STOPPED.
									if (!playing || !isLoaded) {
										cacheService.setStatus (key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current row then takes the service's real state: STREAMING,
							// PLAYING or PAUSED.
							if (playing && isLoaded) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int size = playlist.size();

					for (int i=0; i < size && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem (i);

						if (item != null) {
							String key = item.uri;

							if (cacheService.contains (key)) {
								CacheItem cacheItem =
										cacheService.getItem (key);

								if (cacheItem.downloaded) {
									// Drop the stored flag if the file is gone

									File file = null;
									boolean validFile = false;

									if (storageEnabled) {
										if (key != null && key.length() > 0) {
											file = new File(cacheService.getFilePath(key));
											validFile = file.exists();
										}
									}

									if (!validFile) {
										cacheService.setDownloaded(key, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			// The result is boxed so onPostExecute can read it from the untyped task.
			return (new Boolean (changed));
		}

		@Override
		protected final void onCancelled () {
		}

		/**
		 * A cancelled task never redraws, even if it changed entries before stopping.
		 */
		@Override
		protected final void onPostExecute (Object result) {
			Boolean boolResult = (Boolean)result;

			if (!isCancelled () &&
					boolResult.booleanValue() && recyclerView != null) {
				// One of the items got new status

				RecyclerView.Adapter adapter;

				adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged(); // Force UI update
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts: redraws on status change, autoplays a finished download
	 * when it asked for it, toasts deletions of our items, resyncs after our cache file loads, and
	 * toasts error messages.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter;

				adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged(); // Force UI update
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri =
						intent.getStringExtra
								("com.mivorio.dev245803.app667242.extra.FROM_URI");

				if (uri != null && uri.length () > 0) {
					int index = -1;

					if (playlist != null) {
						index = playlist.indexOf (uri);
					}

					if (index != -1) {
						// We have a playlist, and the file is in it

						if (intent.getBooleanExtra ("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false)) {
							// Should start playing

							if (audioService != null) {
								audioService.setPlaylist (playlist);
								audioService.playerType = 2;
								audioService.setAutoPlay(true);
							}

							// Play is started by intent with the playlist index, so it works even
							// before the service is bound; the bind follows to get the connection
							// callback.
							Intent startIntent =
									new Intent
											("com.mivorio.dev245803.app667242.audio.action.PLAY",
													null,
													Podcast25655.this,
													AudioService.class);

							startIntent.putExtra
									("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", index); // Tell the service where to start
							startIntent.putExtra ("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);

							startService (startIntent);

							bindAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.
						getStringExtra ("com.mivorio.dev245803.app667242.extra.FROM_URI");

				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						if (playlist.indexOf(uri) != -1) {
							// This is in our playlist

							Toast.makeText(Podcast25655.this,
									R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName =
						intent.getStringExtra ("com.mivorio.dev245803.app667242.extra.FILENAME");

				// Only the load of this activity's cache file starts a sync; other cache files are
				// ignored.
				if (fileName != null &&
						fileName.equals ("Podcast25655_cache.dat")) {
					cacheSyncTask = new Podcast25655.CacheSyncTask ();

					if (cacheSyncTask != null) {
						cacheSyncTask.execute ();
					}

					RecyclerView.Adapter adapter;

					adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged(); // Force UI update
					}
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR".equals(action)) {
				String message =
						intent.getStringExtra ("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");

				if (message != null && message.length () > 0) {
					Toast.makeText (Podcast25655.this, message, Toast.LENGTH_LONG).show ();
				}
			}
		}
	}

	/**
	 * Ignores every player broadcast unless the service holds our playlist, so another screen's
	 * playback never moves this seek bar or status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Checked once per broadcast before the action is examined.
			boolean shouldHandle = isServicePlayingPlaylist();

			if (shouldHandle) {
				// This is the playlist the service is playing, continue handling

				if ("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED".equals(action)) {
					String stateString =
							intent.getStringExtra ("com.mivorio.dev245803.app667242.extra.STATE");

					int type =
							intent.getIntExtra ("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 0);

					RecyclerView.Adapter adapter;

					adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged(); // Force UI update
					}
				} else if ("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position =
								intent.getIntExtra ("com.mivorio.dev245803.app667242.extra.SEEK_POSITION", 0);

						seekBar.setProgress (position);
						setCurrentTimeText (TimeFormatter.formatTime(position));
					}
				} else if ("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app667242.broadcast.ERROR".equals(action)) {
					String message =
							intent.
									getStringExtra ("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");

					if (message != null) {
						setStatusText (message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev245803.app667242.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
	 * with repeat off, merge it with the service and refresh the list; LOADED also saves it back
	 * and EXPANDED hides the progress. NOT_LOADED falls back to expansion, and an ERROR_EXPANDING
	 * status hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String statusCode;
			PlaylistStatus code;

			if ("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean play = true;

				// Decided against the old playlist before it is replaced: no service, or a service
				// holding a different playlist, means no handover; a service with no playlist
				// still gets the new one.
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSamePlaylist
										(playlist))) {
					// No service, or it is playing a different playlist

					play = false;
				}

				Playlist.RepeatMode offMode = Playlist.RepeatMode.OFF;
				Playlist.OrderMode sequential = getShuffleMode();

				Playlist loaded =
						Podcast25655_PlaylistManager.getCurrentPlaylist();

				// A null manager playlist leaves everything unchanged.
				if (loaded != null) {
					playlist = loaded;

					playlist.repeatMode = offMode;
					playlist.orderMode = sequential;

					expandPlaylistInline(playlist);

					refreshAdapter();

					// Saving records the loaded playlist through the manager right after adoption.
					savePlaylist();

					if (play) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu ();
				}
			} else if ("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load, such as a missing or too old file, triggers a full expansion
				// instead.
				expandPlaylist();
			} else if ("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean play = true;

				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSamePlaylist
										(playlist))) {
					// No service, or it is playing a different playlist

					play = false;
				}

				Playlist.RepeatMode offMode = Playlist.RepeatMode.OFF;
				Playlist.OrderMode sequential = getShuffleMode();

				Playlist loaded =
						Podcast25655_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					playlist = loaded;

					playlist.repeatMode = offMode;
					playlist.orderMode = sequential;

					expandPlaylistInline(playlist);

					refreshAdapter();

					if (play) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu ();
				}

				// Hidden whether or not a playlist arrived, so the spinner never stays after the
				// broadcast.
				hideRefreshProgress ();
			} else if ("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev245803.app667242.Podcast25655.PlaylistManager.broadcast.ERROR".equals(action)) {
				statusCode =
						intent.getStringExtra ("com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS");
				// An unknown status name makes valueOf throw, and the broadcast is then ignored.
				if (statusCode != null) {
					try {
						code = PlaylistStatus.valueOf(statusCode);
					} catch (IllegalArgumentException e) {
						return;
					}

					switch (code) {
						case ERROR_EXPANDING:
							hideRefreshProgress ();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
