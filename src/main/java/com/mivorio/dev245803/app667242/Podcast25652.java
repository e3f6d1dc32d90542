/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks which episodes are downloaded, queued or playing.
 * onCreate either builds the playlist straight from resource arrays or, when the playlist is
 * expandable, asks Podcast25652_PlaylistManager to load or expand it; the result comes back
 * through PlaylistManagerReceiver. onStart binds both services and registers four broadcast
 * receivers, and onStop saves the playlist, cancels the cache sync, unbinds and unregisters in
 * turn. Each time a service connects, CacheSyncTask brings every item's cache state in line with
 * the player and the list is redrawn. Buttons, toolbar options and per-item context menus all act
 * on the shared playlist field and forward commands to the services as intents.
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
import android.support.v7.app.AlertDialog;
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

public class Podcast25652 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

//static
	private static boolean downloadOptionsEnabled = false;

//static members
	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

//statics
	static final int IDM_SHARE = 4;

	/**
	 * The three sound ids are used both as context-menu group ids and as permission request codes,
	 * so onRequestPermissionsResult can tell which sound action a storage grant belongs to.
	 */
	static final int IDM_SET_RINGTONE = 1;
	static final int IDM_SET_NOTIFICATION_SOUND = 2;
	static final int IDM_SET_ALARM_SOUND = 3;

	static final int IDM_GET_TRACK_INFO = 6;

	/**
	 * Context-menu group ids; each menu entry's item id is the playlist position, which
	 * onContextItemSelected reads back as the index to act on.
	 */
	static final int IDM_DOWNLOAD_AND_PLAY = 11;
	static final int IDM_DOWNLOAD = 12;
	static final int IDM_CANCEL_DOWNLOAD = 13;
	static final int IDM_STREAM = 14;
	static final int IDM_PLAY = 15;
	static final int IDM_PAUSE = 16;
	static final int IDM_STOP = 17;
	static final int IDM_REWIND = 18;
	static final int IDM_DELETE_FILE = 19;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled or started in
	 * onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound action.
	 */
	static final int REQUEST_CODE_SET_AS_SOUND = 50;

//views
	private View trackInfoView;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

//data fields
	int themeIndex = -1;
	/**
	 * Track info text written by setTrackInfo, shown by onPrepareDialog, and saved and restored
	 * across recreation under the TrackInfo* keys.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog runs, and it is saved
	 * as a parcelable so the fetch starts again after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * A live stream's info fetch is skipped when its uri equals this value (see isNewError); it is
	 * saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the track info dialog is meant to be visible; cleared by its OK button or by
	 * cancelling it.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private String statusText;

//state
	private int pendingGroup = -1;
	private int pendingItemId = -1;

	private int defaultFillColor = -536870913;
	private int defaultTextColor = -536870913;
	private int toolbarColor;
	/**
	 * The bound flags turn true once a service connects; the binding flags turn true as soon as
	 * bindService is requested, so onStart and startAudioService never bind twice while a
	 * connection is still on its way.
	 */
	private boolean cacheBound;
	private boolean audioBound = false;
	private boolean cacheBinding;
	private boolean audioBinding = false;
	/**
	 * These flags gate the ringtone, notification, alarm and share actions in the context menu and
	 * in onContextItemSelected; each starts false.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = false;
	private boolean showShareAction = false;
	private boolean blinkOn = false;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean configRetained;
	/**
	 * Remembers that the refresh spinner should appear once the refresh menu item exists;
	 * showRefreshProgress sets it when refreshItem is still null.
	 */
	private boolean progressPending;

	/**
	 * playlistExpandable decides whether the playlist comes from the playlist manager; needRefresh
	 * keeps the refresh action in the menu; autoPlayPending asks the next service connection or
	 * list refresh to start track 0.
	 */
	private boolean playlistExpandable;
	private boolean needRefresh;
	private boolean autoPlayPending;
	/**
	 * Display rotation recorded in onCreate; -1 until a display is found.
	 */
	private int rotation = -1;

//receivers
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

//toasts
	private Toast toast = null;

//playlist
	private Playlist playlist;
	/**
	 * Replaced in onStart with the default play mode from PodcastPreferences.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

//menu items
	private MenuItem refreshItem;

//services
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCache cache;

	/**
	 * Latest cache sync task; onStop cancels it.
	 */
	private CacheSyncTask syncTask;

//views
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Created while the activity is constructed, so it posts to the main thread; task callbacks
	 * use it to touch dialogs, views and toasts.
	 */
	private final Handler handler = new Handler();

	/**
	 * On connect, if the service already holds a non-empty playlist that isSamePlaylist as this
	 * one, the activity adopts the service's instance so both share one current index and player
	 * state; if the service holds none, it is given this playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// audioService may still be null after this cast, which the check below tolerates by
			// skipping all playlist work.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;
			if ((playlist != null) && (audioService != null)) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
					// Swapping in the service's instance means later index changes made here are
					// seen by the player, and the adapter is pointed at the same object.
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}
				// Runs once a service is known, so the sync task can mark the current item as
				// playing, streaming or paused.
				startCacheSync();
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Makes onPrepareOptionsMenu run again, so the go-to-current-track item can appear now
			// that audioService is set.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};

	/**
	 * On connect the cache service loads this screen's cache file; its LOADED broadcast for that
	 * file name later triggers another sync in AudioCacheServiceReceiver.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.queueFile("Podcast25652_cache.dat");
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setAutoPlay(true);
			}
			// The adapter uses the cache to show each row's download state, so it is attached as
			// soon as the service is up.
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Detaching the cache from the adapter stops rows from asking a service that is gone.
			cacheBound = false;
			cache = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setCache((AudioCache) null);
			}
		}
	};

//timers
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Shows the view when blinkOn was true and hides it otherwise, then flips the
				// flag, so successive runs alternate between visible and hidden.
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Copies the service's position into the seek bar and the current-time label, and posts itself
	 * again after 1000 ms while the service is playing; once playback stops it stops rescheduling.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int playPosition = audioService.getPosition();
					// A position of -1 means the service has no position, so the label reads 0:00
					// instead of a formatted time.
					if (playPosition != -1) {
						seekBar.setProgress(playPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(playPosition));
						}
					} else {
						seekBar.setProgress(playPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					// Rescheduling only while playing keeps this from running forever once
					// playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist is handed over before the play intent, so TRACK_INDEX refers to
					// this list; with no playlist the index sent is 0.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
					startService(intent);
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
				// When the service is playing this list, the service moves to the previous track;
				// otherwise only the local current index moves and the list is redrawn to show it.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.OrderMode newOrderMode;
				String message;
				if (currentOrderMode() == Playlist.OrderMode.SEQUENTIAL) {
					newOrderMode = Playlist.OrderMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					newOrderMode = Playlist.OrderMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode newRepeatMode;
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
				// the mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						newRepeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			Intent intent = new Intent(this, Podcast25652_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			// The playlist travels through the playlist manager's static current playlist rather
			// than in the intent; the episode intent itself is handed to AdClickAction along with
			// the interstitial request.
			Podcast25652_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.showInterstitial(this, new AdClickAction(this, intent));
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		boolean isCurrentTrack = true;
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				// Remote downloadable items that are not yet downloaded get download and stream
				// controls; every other item, whether local, already downloaded or not
				// downloadable, falls to the play controls in the else branch.
				if ((item != null) && item.isDownloadable() && !item.isLocal() && !cacheService.isDownloaded(item.uri)) {
					if (downloadOptionsEnabled) {
						CacheItem.CacheState downloadState;
						// Download is offered only when the item is not queued, downloading,
						// downloaded or playing; download-and-play is also hidden while it
						// streams.
						boolean canDownload = (cacheService != null)
								&& ((downloadState = cacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED)
								&& (downloadState != CacheItem.CacheState.DOWNLOADING)
								&& (downloadState != CacheItem.CacheState.DOWNLOADED)
								&& (downloadState != CacheItem.CacheState.PLAYING);
						if (canDownload) {
							if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(IDM_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(IDM_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}
					if ((cacheService != null) && (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)) {
						menu.add(IDM_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState;
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = (cacheService != null)
							&& ((streamState = cacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING)
							&& (streamState != CacheItem.CacheState.DOWNLOADING)
							&& (streamState != CacheItem.CacheState.DOWNLOADED)
							&& (streamState != CacheItem.CacheState.PLAYING);
					if (canStream) {
						menu.add(IDM_STREAM, position, 0, R.string.audio_context_menu_stream);
					}
					// isCurrentTrack stays true only if the service holds this playlist and the
					// row is its current item; the audioService calls below rely on that, since
					// true implies audioService is non-null.
					if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(position)) {
						isCurrentTrack = false;
					}
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(IDM_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(IDM_STOP, position, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(IDM_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getSize(item.uri) > 0) {
						menu.add(IDM_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(position)) {
						isCurrentTrack = false;
					}
					AudioService.PlayerState state = playlist.playerState;
					// Play is offered unless this row is the current track and its state is
					// Playing; here the state comes from playlist.playerState rather than from the
					// service.
					if (!isCurrentTrack || (state != AudioService.PlayerState.Playing)) {
						menu.add(IDM_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if ((state == AudioService.PlayerState.Playing) || (state == AudioService.PlayerState.Preparing)) {
							menu.add(IDM_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlayerState.Stopped) {
							menu.add(IDM_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(IDM_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getSize(item.uri) > 0) {
						menu.add(IDM_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for items the cache reports as downloaded.
					if ((item != null) && cacheService.isDownloaded(item.uri)) {
						menu.add(IDM_DELETE_FILE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (canShare) {
				menu.add(IDM_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether the parent screen can be reached, passing the key
		// "material".
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast25652_activity_title);

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		// The theme index is looked up only once, while the field still holds -1.
		if (themeIndex == -1) {
			themeIndex = AppResources.getThemeIndex(this);
		}
		boolean haveTrackInfo = false;
		// haveTrackInfo ends up true if the info dialog was showing or a fetch was pending; that
		// choice changes the max age passed to loadPlaylist below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			haveTrackInfo = showingTrackInfo;
			// Keys read here must match the ones written in onSaveInstanceState, including
			// "LastBad7Html" as spelt.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				haveTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A saved status line is shown again at once, so an error or title message survives
			// rotation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatus(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoPlayPending = false;
		// Only when the manager is neither loading nor expanding does this screen start its own
		// load; this avoids a second request during recreation.
		if (!Podcast25652_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Podcast25652_track_types,
					R.array.Podcast25652_track_files
			);
			if (playlistExpandable) {
				needRefresh = true;

				// Loads the saved playlist with a max age of 24*60*60*1000 = 86,400,000 ms, or 0
				// when track info was shown or pending.
				loadPlaylist((!showingTrackInfo && !haveTrackInfo) ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				// A non-expandable playlist is built here from the track resource arrays with
				// manual advance and repeat off, and refreshList creates the adapter for it.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast25652/podcast_playlist_667242_245803_25652";
				Playlist.PlaylistExpander resourceExpander = expander.withTracks(
						this,
						R.array.Podcast25652_track_files,
						R.array.Podcast25652_track_titles,
						R.array.Podcast25652_track_descriptions,
						R.array.Podcast25652_track_types
				);
				resourceExpander.advanceMode = Playlist.AdvanceMode.MANUAL;
				resourceExpander.orderMode = currentOrderMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.itemClassName = "com.mivorio.dev245803.app667242.Podcast25652_Episode";
				playlist = resourceExpander.build();

				refreshList();
			}
		} else {
			// A load or expansion is already running, so the result will arrive through
			// PlaylistManagerReceiver; the expandable flag is recomputed only on a fresh start,
			// since a restored bundle already holds it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Podcast25652_track_types,
						R.array.Podcast25652_track_files
				);
				needRefresh = playlistExpandable;
			}
			if (Podcast25652_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Routes the volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			break;

			case DIALOG_TRACK_INFO_PROGRESS: {
				// An indeterminate progress dialog shown while track info loads; cancelling it
				// aborts the running task and forgets the pending item.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							// Removing the managed dialog keeps it from being restored or reused
							// after the fetch was abandoned.
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
			}
			break;

			default: {
				dialog = super.onCreateDialog(id);
			}
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (!needRefresh) {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		} else {
			refreshItem = menu.findItem(R.id.refresh);
			// Replays a spinner request made before the menu existed; showRefreshProgress clears
			// progressPending once it attaches.
			if (progressPending) {
				showRefreshProgress();
			}
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				result = true;
				break;

			case R.id.share: {
				// Share text prefers the service's playing title plus its current uri, ignoring a
				// title equal to the no_track string; otherwise the playlist's current item is
				// described; if both give nothing, the source name is used.
				String nowPlaying = "";
				if ((audioService != null) && audioService.isActive()) {
					String title = audioService.getTrackTitle();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying = nowPlaying + currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,
							AppResources.getSourceName(this, themeIndex));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				result = true;
			}
			break;

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
			}
			break;

			case R.id.refresh: {
				// The list position is saved first so refreshList can scroll back to it after the
				// expanded playlist arrives.
				savePosition();
				expandPlaylist();
				result = true;
			}
			break;

			case R.id.shuffle_mode_on: {
				Playlist.OrderMode orderMode = Playlist.OrderMode.SHUFFLE;
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.OrderMode orderMode = Playlist.OrderMode.SEQUENTIAL;
				break;
			}

			// A null message makes setRepeatMode skip its toast, since the menu choice is already
			// visible to the user.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					result = true;
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					result = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					result = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			// Opens the episode screen for the current track only when the service holds this
			// playlist and it has a current index; otherwise a toast explains that there is none.
			case R.id.goto_current_track: {
				if ((playlist != null) && (audioService != null)) {
					boolean ownsAudioPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (ownsAudioPlayer && (currentIndex != -1)) {
						Intent activityIntent = new Intent(this, Podcast25652_Episode.class);
						activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activityIntent.putExtra("TRACK_INDEX", currentIndex);
						Podcast25652_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(activityIntent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				result = true;
			}
			break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if ((trackTitle != null) && (trackTitle.length() > 0)) {
							titleText.setText(trackTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackArtist == null) || (trackArtist.length() == 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackAlbum == null) || (trackAlbum.length() == 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackYear == null) || (trackYear.length() == 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackShoutcast == null) || (trackShoutcast.length() == 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackDescription == null) || (trackDescription.length() == 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// Posting defers the scroll until the dialog is laid out, so the
							// offset restored from the saved state can take effect.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
			}
			break;

			case DIALOG_TRACK_INFO_PROGRESS: {
				// Live streams use RemoteTrackInfoTask unless their uri matches lastBadHtml,
				// assets use AssetInfoLoadTask on an opened descriptor, and all other items use
				// FileInfoLoadTask; every path ends in showTrackInfo or in a posted toast.
				final AudioItem theItem = pendingItem;
				if (theItem != null) {
					if (theItem.source.isLive()) {
						if (isNewError(theItem.uri)) {
							pendingItem = theItem;
							TrackInfoListener listener = new TrackInfoListener() {
								@Override
								public void onTrackInfoAvailable(AudioItem item, StreamInfo streamInfo) {
									showTrackInfo(theItem, streamInfo);
								}

								@Override
								public void onTrackInfoNotAvailable(AudioItem item, String errorInfo) {
									// A remote fetch that fails still opens the dialog, with empty
									// stream info, so the title and description are shown.
									showTrackInfo(theItem, StreamInfo.empty());
								}
							};
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
							infoTask = remoteTask;
							remoteTask.execute(new String[]{theItem.uri});
						} else {
							showTrackInfo(theItem, StreamInfo.empty());
						}
					} else {
						pendingItem = theItem;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfoAvailable(AudioItem item, StreamInfo streamInfo) {
								showTrackInfo(theItem, streamInfo);
							}

							@Override
							public void onTrackInfoNotAvailable(AudioItem item, String errorInfo) {
								// A local read failure closes the progress dialog, puts the title
								// in the status line and shows a toast, all on the handler's
								// thread.
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											showStatus(theItem.title);
											Toast.makeText(Podcast25652.this, R.string.audio_track_info_not_available, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						if (theItem.isAsset()) {
							AssetInfoLoadTask assetTask = new AssetInfoLoadTask(listener);
							infoTask = assetTask;
							try {
								String itemUri = theItem.uri;
								String assetFolder = playlist != null ? playlist.folder : null;
								String assetUri;
								// The asset path is prefixed with the playlist folder: folder
								// "audio" with uri "ep1.mp3" gives "audio/ep1.mp3"; a null or
								// empty folder uses the uri unchanged.
								if ((assetFolder == null) || "".equals(assetFolder)) {
									assetUri = itemUri;
								} else {
									assetUri = assetFolder + "/" + itemUri;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											showStatus(theItem.title);
											Toast.makeText(Podcast25652.this, R.string.error_track_cannot_be_played, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							FileInfoLoadTask fileTask = new FileInfoLoadTask(listener);
							infoTask = fileTask;
							fileTask.execute(new String[]{theItem.uri});
						}
					}
				} else {
					// With no pending item there is nothing to fetch, so only the not-available
					// toast is posted.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(Podcast25652.this, R.string.audio_track_info_not_available, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean ownsAudioPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				item.setVisible(ownsAudioPlayer && (currentIndex != -1));
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.resume();

			PlaylistStatus status = Podcast25652_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);

		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		startAudioService();
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			// The START action binds the cache service; its connection callback sets cacheBound.
			Intent cacheIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter filterA = new IntentFilter("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED");
			filterA.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE");
			filterA.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE");
			filterA.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED");
			filterA.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED");
			filterA.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED");
			filterA.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR");
			filterA.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filterA);
			}
		}
		if (audioReceiver == null) {
			IntentFilter filterB = new IntentFilter("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED");
			filterB.addAction("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filterB.addAction("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED");
			filterB.addAction("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED");
			filterB.addAction("com.mivorio.dev245803.app667242.broadcast.ERROR");
			filterB.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filterB);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filterC = new IntentFilter("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_SET");
			filterC.addAction("com.mivorio.dev245803.app667242.SetRingtoneService.ERROR");
			filterC.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filterC);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filterD = new IntentFilter("com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filterD.addAction("com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filterD.addAction("com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filterD.addAction("com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filterD.addAction("com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager.broadcast.ERROR");
			filterD.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				// From API 33 the playlist receiver is registered as not exported, so only
				// broadcasts from this app reach it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(playlistReceiver, filterD, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(playlistReceiver, filterD);
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast25652_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		// The cache is detached before unbinding, so no row asks the cache service for state after
		// the connection is released.
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		if (adapter != null) {
			adapter.setCache((AudioCache) null);
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are cleared so they are looked up again after the screen restarts.
		trackTitleView = null;

		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int fillColor, int textColor) {
		if (fillColor != -1) {
			toolbarColor = fillColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_SET_AS_SOUND) {
			if (canWriteSettings()) {
				if ((pendingGroup != -1) && (pendingItemId != -1)) {
					ensureStoragePermission(pendingGroup, pendingItemId);
				}
			} else {
				pendingGroup = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		switch (requestCode) {
			case IDM_SET_RINGTONE:
				if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemId, 1);
				}
				break;

			case IDM_SET_NOTIFICATION_SOUND:
				if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemId, 2);
				}
				break;

			case IDM_SET_ALARM_SOUND:
				if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemId, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}
		pendingGroup = -1;
		pendingItemId = -1;
	}

	/**
	 * Builds "Title (artist, album, date) uri" wrapped in the listening_to string; missing parts
	 * and their commas are left out, so title "T", artist "A", album "B" and uri "u" give "T (A,
	 * B) u".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							// The date string is parsed by DateParser and shown as an abbreviated
							// locale date.
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				nowPlaying = title;
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.uri;
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					nowPlaying = item.uri;
				}
			}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		int index = item.getItemId();
		if (index != -1) {
			int group = item.getGroupId();
			switch (group) {
				case IDM_SET_RINGTONE: {
					// Setting a sound needs write-settings access first, then storage permission;
					// each step can send the user to a prompt and resume later through
					// onActivityResult or onRequestPermissionsResult.
					if (canSetRingtone) {
						if (canWriteSettings()) {
							ensureStoragePermission(IDM_SET_RINGTONE, index);
						} else {
							requestSettingsPermission(IDM_SET_RINGTONE, index);
						}
					}
				}
				break;

				case IDM_SET_NOTIFICATION_SOUND: {
					if (canSetNotificationSound) {
						if (canWriteSettings()) {
							ensureStoragePermission(IDM_SET_NOTIFICATION_SOUND, index);
						} else {
							requestSettingsPermission(IDM_SET_NOTIFICATION_SOUND, index);
						}
					}
				}
				break;

				case IDM_SET_ALARM_SOUND: {
					if (canSetAlarmSound) {
						if (canWriteSettings()) {
							ensureStoragePermission(IDM_SET_ALARM_SOUND, index);
						} else {
							requestSettingsPermission(IDM_SET_ALARM_SOUND, index);
						}
					}
				}
				break;

				// Only the pending item is stored here; showDialog makes onPrepareDialog start the
				// fetch for it.
				case IDM_GET_TRACK_INFO: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							boolean isStream = track.source.isLive();
							pendingItem = track;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				}
				break;

				// Uses the bound cache service when available; otherwise sends a DOWNLOAD intent
				// whose AUTOPLAY extra comes back in the DOWNLOADED broadcast, where
				// AudioCacheServiceReceiver starts playback.
				case IDM_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if ((track != null) && track.isDownloadable() && !track.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(track.uri, false, true);
							} else {
								Intent intentA = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intentA.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", track.uri);
								intentA.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", true);
								startService(intentA);
							}
						}
					}
				}
				break;

				case IDM_DOWNLOAD: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if ((track != null) && track.isDownloadable() && !track.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(track.uri, false, false);
							} else {
								Intent intentA = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intentA.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", track.uri);
								intentA.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
								startService(intentA);
							}
						}
					}
				}
				break;

				case IDM_CANCEL_DOWNLOAD: {
					if ((playlist != null) && (cacheService != null)) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
				}
				break;

				// Play and Stream both go through playTrack; the service decides how to reach the
				// item.
				case IDM_PLAY: {
					playTrack(index);
				}
				break;

				case IDM_STREAM: {
					playTrack(index);
				}
				break;

				// Pause and Stop reach the service only when the row is the current track of the
				// playlist the service holds, so they never affect another screen's playback.
				case IDM_PAUSE: {
					if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;

				case IDM_STOP: {
					if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;

				// Rewinding the current track seeks to 0 and resets its stored cache size; for any
				// other row only the stored size is reset, so the next play starts from the
				// beginning.
				case IDM_REWIND: {
					boolean needToInvalidate = false;
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setSize(playlist.uriAt(index), 0);
							}
							needToInvalidate = true;
						} else {
							if (cacheService != null) {
								cacheService.setSize(playlist.uriAt(index), 0);
								needToInvalidate = true;
							}
						}
					}
					if (needToInvalidate) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

				case IDM_DELETE_FILE: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(track.uri);
							} else {
								Intent intentA = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intentA.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", track.uri);
								startService(intentA);
							}
						}
					}
				}
				break;

				// Sharing a row uses the same text builder as the toolbar share, falling back to
				// the source name on an empty result.
				case IDM_SHARE: {
					Intent intent = null;
					if (!canShare) {
						break;
					}
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							String nowPlaying = buildNowPlayingText(track);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,
										AppResources.getSourceName(this, themeIndex));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

				// Unknown groups go straight to the base class without setting result.
				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		}
		return result || super.onContextItemSelected(item);
	}

	private void playTrack(int position) {
		// Sets the current index first so the service receives a playlist already positioned on
		// the track, then sends PLAY with TRACK_INDEX; nothing is sent when the adapter has no
		// item at that position or no service is set.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
				Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				audioIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", position);
				if (cacheService != null) {
					int size = cacheService.getSize(item.uri);
					// A stored size of 0 or more goes along as SEEK_TO, so playback resumes where
					// the cache left it; negative values are not sent.
					if (size >= 0) {
						audioIntent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", size);
					}
				}
				startService(audioIntent);
				trackTitleView = null;			// looked up again on the next status update
				// Binding here covers a play started before onStart's binding connected;
				// audioBinding blocks a second request.
				if (!audioBound) {
					audioBinding = true;
					bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}

	private void setAsSound(int position, int type) {
		// Refuses unless external storage is mounted, a playlist exists, the position is valid and
		// the item is not live; a ringtone (type 1) is also refused when the phone reports no
		// radio. Otherwise SetRingtoneService receives the item, folder and type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager is treated as a phone with a radio, so the
						// ringtone is allowed.
						boolean isGSM = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						if (!isGSM && (type == 1)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_TYPE", type);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void requestSettingsPermission(int group, int position) {
		// Remembers the action, explains why, and on OK opens the system write-settings page for
		// this package with REQUEST_CODE_SET_AS_SOUND; cancel or dismissal forgets the action.
		pendingGroup = group;
		pendingItemId = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGroup = -1;
								pendingItemId = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev245803.app667242"));
								startActivityForResult(intent, REQUEST_CODE_SET_AS_SOUND);
								break;

							default:
								pendingGroup = -1;
								pendingItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGroup = -1;
						pendingItemId = -1;
					}
				}
		);
	}

	private void ensureStoragePermission(int group, final int position) {
		// Without storage permission it shows a rationale first when the system advises it, or
		// requests directly with the group as request code; with permission it runs the sound
		// action at once and clears pending state.
		pendingGroup = group;
		pendingItemId = position;
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGroup = -1;
										pendingItemId = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast25652.this, new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE
										}, pendingGroup);
										break;

									default:
										pendingGroup = -1;
										pendingItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGroup = -1;
								pendingItemId = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, group);
			}
		} else {
			switch (group) {
				case IDM_SET_RINGTONE:
					setAsSound(position, 1);
					break;

				case IDM_SET_NOTIFICATION_SOUND:
					setAsSound(position, 2);
					break;

				case IDM_SET_ALARM_SOUND:
					setAsSound(position, 4);
					break;
			}
			pendingGroup = -1;
			pendingItemId = -1;
		}
	}

	private String ringtoneTypeName(int type) {
		// Maps sound types 1, 2 and 4 to display names; any other type throws
		// IllegalArgumentException, and the callers here pass only those three.
		String result = "";
		switch (type) {
			case 4:
				result = getString(R.string.alarm_sound);
				break;

			case 1:
				result = getString(R.string.ringtone);
				break;

			case 2:
				result = getString(R.string.notification_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	private void showRefreshProgress() {
		// When the refresh item does not exist yet the request is remembered, and
		// onCreateOptionsMenu shows the spinner once it is created.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	private void expandPlaylist() {
		// Publishes a seed playlist through the manager's static current playlist and sends the
		// resource array ids, asking the manager to save after expanding; the spinner stays until
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		Intent intent = new Intent("com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast25652_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast25652/podcast_playlist_667242_245803_25652";
		expander.advanceMode = Playlist.AdvanceMode.MANUAL;
		expander.orderMode = currentOrderMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev245803.app667242.Podcast25652_Episode";
		Playlist seed = expander.build();
		Podcast25652_PlaylistManager.setCurrentPlaylist(seed);
		intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25652_track_files);
		intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25652_track_titles);
		intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25652_track_descriptions);
		intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25652_track_types);
		// The concatenation gives "Podcast25652_playlist.json", the same file name loadPlaylist
		// and savePlaylist use.
		intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", ("Podcast25652" + ("_") + "playlist" + (".json")));
		intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	private void loadPlaylist(long howOld) {
		// Asks the manager for the saved playlist no older than howOld milliseconds; a
		// PLAYLIST_NOT_LOADED reply makes the receiver expand a fresh one.
		Intent intent = new Intent("com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager.action.LOAD", null,
				Podcast25652.this, Podcast25652_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", "Podcast25652_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.MAX_AGE_MILLISECS", howOld);
		startService(intent);
	}

	private void refreshList() {
		// Creates the adapter on the first call and afterwards swaps in the current playlist, then
		// scrolls to the "listIndex" that savePosition stored, defaulting to row 0.
		if (recycler != null) {
			if (recycler.getAdapter() == null) {
				recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast25652));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (cacheService != null) {
						adapter.setCache(cacheService);
					}
				}
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (autoPlayPending && (playlist != null) && (audioService != null)) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts track 0 only if the service is stopped, or paused on a different
				// playlist, so playback the user already started is kept.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private Playlist.OrderMode currentOrderMode() {
		Playlist.OrderMode currentOrderMode = Playlist.OrderMode.SEQUENTIAL;
		if (currentOrderMode == null) {
			if (playlist != null) {
				currentOrderMode = playlist.orderMode;
			} else if (audioService != null) {
				currentOrderMode = audioService.getOrderMode();
			} else {
				currentOrderMode = Playlist.OrderMode.SEQUENTIAL;
			}
		}
		return currentOrderMode;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Applies the mode to the service and the playlist, stores its name under REPEAT_MODE, and
		// reuses one toast so quick taps replace the message instead of queuing several.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev245803.app667242.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			if (message != null && (message.length() > 0)) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private void savePosition() {
		// Stores the first fully visible row, using 0 when none is fully visible, along with the
		// playlist's player state name and current index.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		// The playlist reaches the manager through its static current playlist; the intent carries
		// only the file name.
		Intent intent = new Intent("com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager.action.SAVE", null,
				Podcast25652.this, Podcast25652_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", "Podcast25652_playlist.json");
		Podcast25652_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service exists and holds a playlist that isSamePlaylist as this one;
		// receivers and buttons use it to decide whether service events concern this screen.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isNewError(String uri) {
		// A null uri never counts as new.
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	private boolean cachedFileExists(String uri) {
		// Checks the cache's file path on disk; false when the service is missing or the uri is
		// null or empty.
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	private void startCacheSync() {
		// Each call starts a new task; the field keeps only the latest one, which is the one
		// onStop cancels.
		syncTask = new CacheSyncTask();
		if (syncTask != null) {
			syncTask.execute();
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track.
	private void syncWithAudioService(Playlist newPlaylist) {
		// With no service playlist the new list is handed over as it is; otherwise the current
		// track is carried across before handing it over.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// When the service's list is not sameAs the activity's but isSamePlaylist as the
				// new one, the service's current item is located in the new list, first as an item
				// and then by uri.
				if (!audioPlaylist.sameAs(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						// A service playing an unrelated playlist keeps it; the new list is not
						// handed over.
						return;
					}
					int index = audioPlaylist.getCurrentIndex();
					// The index is searched for again when the service list has no current index
					// or its current entry differs from what the service reports as playing.
					if ((index == -1) || !AudioItem.isSameItem(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOf(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 from a failed search leaves the new list's current index as
					// it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state so rows show the right play or
				// pause state.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Clears the fetch state at once, then on the handler's thread swaps the progress dialog for
	 * the info dialog with the scroll reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewError(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
		// With stream info, the title gets the stream name after a blank line and the shoutcast
		// section lists status, listeners, peak, max and bitrate; otherwise only the item title is
		// used. Artist, album and year are always emptied, so onPrepareDialog hides those
		// sections.
		if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
			String newline = System.getProperty("line.separator");
			if (streamInfo.getName().length() > 0) {
				trackTitle = item.title + newline + newline + streamInfo.getName();
			} else {
				trackTitle = item.title;
			}
			trackShoutcast = new StringBuilder()
					.append(streamInfo.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
					.toString();
		} else {
			trackTitle = item.title;
			trackShoutcast = "";
		}
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

// Support methods

	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener
	) {
		// One click listener serves both buttons; callers tell them apart by the which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	private boolean canWriteSettings() {
		// Before Android M there is no runtime write-settings check, so access is assumed.
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	private void startAudioService() {
		// Binds with the START action and player type 2 only when not already bound or binding.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent audioIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
		}
	}

	private void showStatus(String text) {
		// The text is also kept in statusText so onSaveInstanceState can restore it.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Reacts to cache service broadcasts: redraws on status changes, autoplays finished downloads
	 * that asked for it, reports deletions and errors, and resyncs once this screen's cache file
	 * has loaded.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					int index = (playlist != null) ? playlist.indexOf(fromUri) : -1;
					if (index != -1) {
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
						if (autoPlay) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setAutoPlay(true);
							}
							Intent audioIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, Podcast25652.this, AudioService.class);
							audioIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", index);
							audioIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
							startService(audioIntent);
							// Also binds the audio service if it is not already bound, so later
							// controls reach it.
							startAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					int index = (playlist != null) ? playlist.indexOf(fromUri) : -1;
					if (index != -1) {
						Toast.makeText(Podcast25652.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED".equals(action)) {
				// The file name matches the one queued in cacheConnection, so only this screen's
				// cache load triggers the resync and redraw.
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILENAME");
				if ((fileName != null) && fileName.equals("Podcast25652_cache.dat")) {
					syncTask = new CacheSyncTask();
					if (syncTask != null) {
						syncTask.execute();
					}
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
				if ((error != null) && (error.length() > 0)) {
					Toast.makeText(Podcast25652.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Service broadcasts are ignored unless the service holds this playlist, so another screen's
	 * playback does not change this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position defaults to 0 when the extra is missing and updates the
						// seek bar and the time label.
						int playPosition = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.SEEK_POSITION", 0);
						seekBar.setProgress(playPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(playPosition));
						}
					}
				} else if ("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app667242.broadcast.ERROR".equals(action)) {
					// Player errors appear in the status line, which also stores them for
					// recreation.
					String error = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
					if (error != null) {
						showStatus(error);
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
	 * Runs in the background over every playlist item, clearing downloaded flags whose files are
	 * gone, starting queued downloads and correcting playing, streaming and paused states; it
	 * returns true when anything changed so onPostExecute redraws.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			if ((playlist != null) && (cacheService != null)) {
				// Downloaded flags are kept only while external storage is readable, and queued
				// downloads start only while it is available.
				boolean autoDelete = StorageUtils.isExternalStorageReadable();
				boolean autoDownload = StorageUtils.isExternalStorageAvailable();
				if (audioService != null) {
					boolean ownsAudioPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, items are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = (ownsAudioPlayer) ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							boolean checkSame = item.isSameItem(currentItem);

							if (cacheService.contains(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A downloaded entry keeps its flag only if storage is
									// readable and the cached file exists; for example a file
									// deleted outside the app loses the flag.
									boolean keepFile = autoDelete && cachedFileExists(uri);
									if (!keepFile) {
										cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.source.isLive()) {
										cacheService.download(item.uri, false, false);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!ownsAudioPlayer || !checkSame)) {
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current item gets STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped current item keeps its state.
							if (ownsAudioPlayer && checkSame) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are checked.
					int count = playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.contains(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean keepFile = autoDelete && cachedFileExists(uri);
									if (!keepFile) {
										cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					if (cacheService != null) {
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Skips the redraw when the task was cancelled or nothing changed.
			if (!isCancelled() && result && (recycler != null)) {
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives playlist manager results: a loaded or expanded playlist replaces this screen's
	 * list, a failed load starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: true when the service has no list or
				// holds the old one, so the new list is then given to the service as well.
				boolean wasAudioPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.OrderMode orderMode = currentOrderMode();
				// The new playlist comes from the manager's static current playlist; repeat is
				// forced to OFF and order comes from currentOrderMode.
				Playlist candidate = Podcast25652_PlaylistManager.getCurrentPlaylist();
				if (candidate != null) {
					playlist = candidate;
					playlist.repeatMode = repeatMode;
					playlist.orderMode = orderMode;
					syncWithAudioService(playlist);
					refreshList();
					// A loaded playlist is saved again here, while an expanded one is not, since
					// expandPlaylist already asked the manager to save after expanding.
					savePlaylist();
					if (wasAudioPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, or one too old, so a fresh expansion starts.
				expandPlaylist();
			} else if ("com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasAudioPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.OrderMode orderMode = currentOrderMode();
				Playlist candidate = Podcast25652_PlaylistManager.getCurrentPlaylist();
				if (candidate != null) {
					playlist = candidate;
					playlist.repeatMode = repeatMode;
					playlist.orderMode = orderMode;
					syncWithAudioService(playlist);

					refreshList();

					if (wasAudioPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner is hidden even when the manager has no playlist to hand over.
				hideRefreshProgress();
			} else if ("com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev245803.app667242.Podcast25652.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Status names that are not PlaylistStatus values are ignored; of the known ones
				// only ERROR_EXPANDING is acted on.
				String status = intent.getStringExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus;
					try {
						playlistStatus = PlaylistStatus.valueOf(status);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

}
