/*
 * A detail screen for one podcast episode. It shows the track's text, its position and its cache
 * state, and lets the user play, pause, stream, download or delete it through two bound services.
 * onStart fetches the shared playlist, binds AudioService and AudioCacheService, and registers
 * three broadcast receivers; onStop saves the cache file, unbinds, unregisters and drops cached
 * views. Because binding is asynchronous, almost every step null-checks audioService and
 * cacheService, and both ServiceConnections replay the display once a service arrives. Each
 * receiver ignores broadcasts whose uri differs from getCurrentFile(). The seek position for each
 * uri is written with setSize and read back with getSize, which restores the bar when this track
 * is not the one loaded in the player.
 */
package com.mivorio.dev245803.app667242;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast25652_Episode extends MivorioActivity {
	/**
	 * Ids for the context menu built in onCreateOptionsMenu's sibling onCreateContextMenu and
	 * dispatched in onContextItemSelected; they must stay distinct from each other so the switch
	 * picks exactly one case.
	 */
	private static final int MENU_CTX_PLAY_AND_DOWNLOAD = 11;
	private static final int MENU_CTX_DOWNLOAD = 12;
	private static final int MENU_CTX_CANCEL_DOWNLOAD = 13;
	private static final int MENU_CTX_STREAM = 14;
	private static final int MENU_CTX_PLAY = 15;
	private static final int MENU_CTX_PAUSE = 16;
	private static final int MENU_CTX_STOP = 17;
	private static final int MENU_CTX_REWIND = 18;
	private static final int MENU_CTX_DELETE_FILE = 19;

	/**
	 * Gates the download and download-and-play context entries and the whole download branch of
	 * onPrepareOptionsMenu; while it is false those paths hide every download-related option.
	 */
	private static boolean downloadsEnabled = false;
	/**
	 * Shared across instances; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" key.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Set in cacheConnection.onServiceConnected and cleared in onStop or on disconnect, so it is
	 * null between onStop and the next bind.
	 */
	private AudioCacheService cacheService;
	/**
	 * A bind was requested but onServiceConnected has not run yet; together with cacheBound it
	 * keeps onStart from calling bindService a second time while a connection is pending.
	 */
	private boolean cacheBindRequested;
	private boolean cacheBound;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Flipped on every tick of statusBlinker to alternate the current-time text between visible
	 * and invisible.
	 */
	private boolean statusBlinkOn;
	private int swatchColor;
	/**
	 * Menu item references captured in onCreateOptionsMenu; they stay null until the options menu
	 * exists, so every updater checks them before touching visibility.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	/**
	 * Bound player service; the same null rules as cacheService apply, with audioBindRequested and
	 * audioBound guarding the bind.
	 */
	private AudioService audioService;
	private boolean audioBindRequested;
	private boolean audioBound;
	/**
	 * Episode list shared with Podcast25652_PlaylistManager or adopted from the service in
	 * audioConnection, indexed by trackIndex.
	 */
	private Playlist playlist;
	/**
	 * Starts at -1 and is resolved once in onCreate from the source id lookup; -1 means not yet
	 * looked up.
	 */
	int appId = -1;
	/**
	 * Index of the displayed track; -1 means nothing shown yet. It is saved under "Track" in
	 * onSaveInstanceState and reloaded in onCreate.
	 */
	private int trackIndex = -1;
	private boolean showShare = false;
	private TextView totalTimeText;
	/**
	 * Mode used by the play button and the Play context entry; onStart replaces this default with
	 * the stored preference.
	 */
	private PlaybackMode playMode = PlaybackMode.STREAM;
	private TextView currentTimeText;
	/**
	 * Bound to the looper of the thread that constructs the activity; it schedules the delayed
	 * status restore after a deleted-file broadcast.
	 */
	private final Handler handler = new Handler();
	private ImageButton pauseButton;
	private View buttonsLayout;
	private ImageButton playButton;
	private SeekBar seekBar;
	private TextView statusText;
	/**
	 * Default tint for the controls and labels until applyToolbarColor replaces it with a theme or
	 * swatch colour.
	 */
	private int accentColor = 0xdfffffff;

	/**
	 * Finds the seek bar lazily; callers use the seekBar field directly after a non-null result.
	 * onStop clears the field, so the next call looks the view up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Prefers the cache service's state for the file and falls back to the given state when the
	 * service is unbound or reports NONE. For example, a file that has never been cached shows the
	 * fallback PLAYING, while a downloaded file shows DOWNLOADED.
	 */
	private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState active) {
		CacheItem.CacheState state = cacheService != null ? cacheService.getStatus(file) : CacheItem.CacheState.NONE;
		return state == CacheItem.CacheState.NONE ? active : state;
	}

	/**
	 * An accent of -1 means no swatch colour, so the accent is read from the toolbar_theme
	 * attribute instead. If that attribute resolves to 0, the previous accentColor is kept. The
	 * result tints the play and pause icons and colours the five time, status, track and date
	 * labels.
	 */
	private void applyToolbarColor(int accentColor) {
		if (accentColor == -1) {
			int colorSource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (colorSource != 0) {
				this.accentColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, colorSource));
			}
		} else {
			this.accentColor = accentColor;
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		// SRC_IN keeps the icon's alpha outline and replaces its pixels with the accent colour.
		if (imageView != null)
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.accentColor);
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(this.accentColor);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.accentColor);
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(this.accentColor);
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(this.accentColor);
	}

	/**
	 * startService keeps the service running apart from this binding. When the service is already
	 * bound, the display is synced at once; otherwise audioConnection.onServiceConnected runs
	 * syncPlayerState when the binding completes.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlayerState();
		}
	}

	/**
	 * Skips ids already present in the menu, so no entry is ever added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resId) {
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, resId);
	}

	/**
	 * STOPPED and READY clear the status line instead of showing a label; every other state shows
	 * its own localized label.
	 */
	private void showCacheState(CacheItem.CacheState state) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(state.getLabel(this));
		}
	}

	/**
	 * Picks how to start the displayed track. An asset or live stream is sent to the player
	 * directly. A downloadable track plays from the cache if it is downloaded. Otherwise it
	 * streams in STREAM mode, and in any other mode it starts a download when canDownload allows.
	 * Tracks that are neither asset, live nor downloadable, and invalid indexes, do nothing.
	 */
	private void playWithMode(PlaybackMode mode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		// The service gets this playlist before the PLAY intent arrives, so TRACK_INDEX is
		// resolved against the same list. Player type 2 marks this screen's player, and the
		// receivers only react to type 2.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
		AudioItem track = playlist.getItem(trackIndex);
		if (track == null)
			return;
		if (track.isAsset() || track.isLiveStream()) {
			Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
			// The bar's current position becomes SEEK_TO and is also stored for the uri with
			// setSize, so reopening the track starts from the same spot.
			final int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekPosition);
			if (cacheService != null)
				cacheService.setSize(track.uri, seekPosition);
			showCacheState(CacheItem.CacheState.PLAYING);
			startAudioService(intent);
		} else if (!track.isLiveStream() && track.isDownloadable()) {
			if (cacheService != null) {
				if (cacheService.isDownloaded(track.uri)) {
					Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
					final int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekPosition);
					cacheService.setSize(track.uri, seekPosition);
					// Even for a downloaded file, the label reads STREAMING when the player is
					// already streaming this same uri.
					if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming())
						showCacheState(CacheItem.CacheState.STREAMING);
					else
						showCacheState(CacheItem.CacheState.PLAYING);
					startAudioService(intent);
				} else if (mode == PlaybackMode.STREAM) {
					Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
					final int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekPosition);
					cacheService.setSize(track.uri, seekPosition);
					// The reverse case: in stream mode the label reads PLAYING when the player is
					// already playing this uri from cache.
					if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
						showCacheState(CacheItem.CacheState.PLAYING);
					else
						showCacheState(CacheItem.CacheState.STREAMING);
					startAudioService(intent);
				} else if (canDownload(track.uri)) {
					String path = track.uri;
					if (path != null && path.length() > 0) {
						if (StorageUtils.isExternalStorageAvailable()) {
							cacheService.setSize(track.uri, getSeekPosition());
							if (!cacheService.download(path, false, true)) {
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else {
				// With the cache unbound there is no way to tell whether the file is downloaded,
				// so nothing is started.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Shows exactly one of play and pause. It also swaps the click listener of the surrounding
	 * buttons row, so a tap anywhere on the row pauses while running and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean running) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsLayout == null)
			buttonsLayout = findViewById(R.id.buttons);
		if (buttonsLayout != null)
			buttonsLayout.setOnClickListener(running ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(running ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(running ? View.VISIBLE : View.GONE);
	}

	/**
	 * False when the cache is unbound or the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
	 * Any other state, such as NONE, CANCELLED or ERROR, allows a new download.
	 */
	private boolean canDownload(String file) {
		boolean result = false;
		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getStatus(file);
			if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING)
				result = true;
		}
		return result;
	}

	/**
	 * Fills every view for the given index, then lays the player state over it. An index that
	 * yields no item returns early and leaves the previous track and trackIndex as they were.
	 */
	private void showTrack(int trackIndex) {
		if (playlist == null)
			return;
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
		this.trackIndex = trackIndex;
		final String name = item.title;
		final String description = item.description;
		String date = "";
		// A parseable date becomes a relative span with minute resolution, such as an abbreviated
		// "5 min. ago" form. A date the parser rejects is shown as its raw string, and a missing
		// date hides the view.
		if (item.date != null && item.date.length() > 0) {
			Date target = DateParser.parse(item.date);
			Date now = new Date();
			if (target != null) {
				long t = target.getTime();
				date = DateUtils.getRelativeTimeSpanString(t, now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = item.date;
			}
		}
		String artist = "";
		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null)
			textView.setText(name);
		textView = (TextView) findViewById(R.id.track_text);
		// The format resource receives a one-based position: trackIndex 2 in a 10-item playlist
		// passes 3 and 10.
		if (this.trackIndex != -1 && playlist != null) {
			String s = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(s);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null)
				textView.setVisibility(View.GONE);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (textView != null) {
				textView.setText(date);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null)
				textView.setVisibility(View.GONE);
		}
		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			if (description != null)
				textView.setText(description);
			else
				textView.setText(getString(R.string.no_description));
		}
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		textView = (TextView) findViewById(R.id.artist_text);
		if (artist.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (textView != null) {
				textView.setText(artist);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (textView != null)
				textView.setVisibility(View.GONE);
		}
		// Stored cache status and saved position are shown first; the player-state block below
		// overrides them when this playlist is live.
		updateCacheStatus(item.uri);
		updateProgressFor(item.uri);
		// Only a positive duration updates the total time and the bar; zero leaves both unchanged.
		// The bar's maximum is the duration times 1000, so 1800 gives a maximum of 1,800,000.
		if (item.duration > 0) {
			String timeStr = TimeFormatter.formatDuration(item.duration);
			setTotalTime(timeStr);
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}
		updateGotoMenu();
		updateMenuItems();
		// The same four player states are handled as in AudioServiceReceiver. Playing and Stopped
		// fall back to the cache state, and Preparing shows "buffering" only for downloadable
		// tracks that are not yet downloaded.
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlayerState playerState = audioService.getPlayerState();
			if (playerState == AudioService.PlayerState.Playing) {
				syncPlayerState();
				startBlinking();
				showCacheState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
			} else if (playerState == AudioService.PlayerState.Paused) {
				stopBlinking();
				showCacheState(CacheItem.CacheState.PAUSED);
			} else if (playerState == AudioService.PlayerState.Stopped) {
				resetSeekBar();
				startBlinking();
				showCacheState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
			} else if (playerState == AudioService.PlayerState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(this.trackIndex);
					if (item2 != null && item2.isDownloadable() && (cacheService == null || !cacheService.isDownloaded(item2.uri))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
		//noinspection UnusedDeclaration
		String title = "Podcast (" + AppResources.getSourceName(this, appId) + ")";
	}

	/**
	 * True when the service holds the same playlist as this screen, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True only for QUEUED or DOWNLOADING; this decides whether cancel entries appear.
	 */
	private boolean isInQueue(String filePath) {
		boolean result = false;
		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getStatus(filePath);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
				result = true;
		}
		return result;
	}

	/**
	 * Same playlist and the service's current index equals the displayed track. It does not check
	 * whether audio is actually playing, and it is false whenever audioService is null.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * A null or empty name never matches, so an empty getCurrentFile() cannot match an empty
	 * broadcast extra.
	 */
	private boolean isCurrentItem(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	private void pausePlayback() {
		// Acts only on the track the service is on, so pausing from another episode's screen does
		// nothing. PAUSED is recorded in the cache before the PAUSE intent is sent.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the parent activity classes come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent is delegated to the shared helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public void onBackPressed() {
		// finish() runs before super so the activity closes even if the base class handles back
		// differently.
		finish();
		super.onBackPressed();
	}

	/** Handle selection of context menu item */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each download, cancel and delete entry calls the bound cache service directly. When the
		// cache is unbound, download and delete fall back to an intent carrying FROM_URI (and
		// AUTOPLAY for downloads) that starts AudioCacheService; cancel does nothing. Every
		// handled id returns true.
		switch (item.getItemId()) {
			case MENU_CTX_PLAY_AND_DOWNLOAD: {
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false, true);
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", true);
					startService(intent);
				}
				return true;
			}
			case MENU_CTX_DOWNLOAD: {
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false, false);
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case MENU_CTX_CANCEL_DOWNLOAD: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}
			// Stream forces STREAM mode, while Play below uses the preference-driven playMode.
			case MENU_CTX_STREAM: {
				playWithMode(PlaybackMode.STREAM);
				return true;
			}
			case MENU_CTX_PLAY: {
				playWithMode(playMode);
				return true;
			}
			case MENU_CTX_PAUSE: {
				if (isCurrentPlaying()) {
					pausePlayback();
				}
				return true;
			}
			case MENU_CTX_STOP: {
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			// Seeks the player to 0 and clears the stored position of the playlist's current item,
			// which may differ from the displayed track. The bar itself is reset only when the
			// displayed track is the one playing.
			case MENU_CTX_REWIND: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null)
							cacheService.setSize(item2.uri, 0);
					}
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case MENU_CTX_DELETE_FILE: {
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
	}

	/** Handle activity creation */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The play, pause and row views get context menus, so a long press opens the menu built in
		// onCreateContextMenu.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast25652_activity_title);
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsLayout == null)
			buttonsLayout = findViewById(R.id.buttons);
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}
		// Resolved only while still -1, so a value already set survives onCreate.
		if (appId == -1) {
			appId = AppResources.getSourceId(this, "com.mivorio.dev245803.app667242.Podcast25652");
		}
		// The restored index is shown here only if a playlist is already held; otherwise onStart
		// shows it after fetching the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		// Without a restored index, the launching intent's TRACK_INDEX extra chooses the track,
		// with -1 meaning none.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast25652_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, content);
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyToolbarColor take the accent from the theme until a swatch arrives in
		// onToolbarSwatchReady.
		applyToolbarColor(-1);
	}

	/**
	 * Entries reflect the cache and player state at the moment of the long press. The whole menu,
	 * except its header, needs both the cache service and a playlist. A downloadable, not yet
	 * downloaded track gets download, cancel, stream, pause and stop options; any other track gets
	 * play, pause and stop.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable() && !cacheService.isDownloaded(getCurrentFile())) {
				if (downloadsEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, MENU_CTX_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_CTX_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isInQueue(getCurrentFile())) {
					addMenuItem(menu, MENU_CTX_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				String path = getCurrentFile();
				boolean result = false;
				if (cacheService != null) {
					CacheItem.CacheState state = cacheService.getStatus(path);
					// Stream is offered unless the file is already STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING or PAUSED.
					if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED)
						result = true;
				}
				if (result) {
					addMenuItem(menu, MENU_CTX_STREAM, R.string.audio_context_menu_stream);
				}
				if (isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_CTX_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_CTX_STOP, R.string.audio_context_menu_stop);
				}
			} else if (audioService != null) {
				if (!isCurrentPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_CTX_PLAY, R.string.audio_context_menu_play);
				}
				if (isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_CTX_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_CTX_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// isCurrentPlaying() is false whenever audioService is null, so this condition
				// short-circuits before audioService is touched.
				if (!isCurrentPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_CTX_PLAY, R.string.audio_context_menu_play);
				}
			}
			// Rewind only makes sense when the bar is past zero; a bar that was never looked up
			// hides it.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, MENU_CTX_REWIND, R.string.audio_context_menu_rewind);
			}
			if (cacheService.isDownloaded(getCurrentFile())) {
				addMenuItem(menu, MENU_CTX_DELETE_FILE, R.string.audio_context_menu_delete);
			}
		}
	}

	/** Handle creation of options menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item references are kept for later visibility updates in onPrepareOptionsMenu,
		// updateGotoMenu and updateMenuItems. Share is pinned to the action bar when showShare is
		// set and removed from the menu otherwise.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShare) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/** Handle activity being closed */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/** Handle notification of new intent (such as when the activity already exists) */
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent() calls, such as the one in onStart, see the new extras.
		// The manager's playlist is adopted only if it is non-null, and a missing TRACK_INDEX
		// keeps the shown track.
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast25652_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	/** Handle selection of option menu item */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles the toolbar actions; most mirror the matching context-menu cases, with the same
		// fallback intents when the cache service is unbound.
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.preferences: {
				Intent activity = new Intent(this, PodcastPreferences.class);
				startActivity(activity);
				return true;
			}
			case R.id.share: {
				// Builds "title (artist, album, date) uri" from whichever parts exist. For
				// example, title Ep 5 with album B and a parseable date gives "Ep 5 (B, <short
				// date>) <uri>". Without a playlist the activity title is used instead, and
				// without an item the subject stays empty.
				String subject = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						String music = item2.title;
						String artist = item2.artist;
						String album = item2.album;
						String date = item2.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							music += " (";
							if (hasArtist) {
								music += artist;
								if (hasAlbum)
									music += ", " + album;
								if (hasDate) {
									Date dateTime = DateParser.parse(date);
									if (dateTime != null) {
										long t = dateTime.getTime();
										music += ", " + DateUtils.formatDateTime(this, t, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								music += album;
								if (hasDate) {
									Date dateTime = DateParser.parse(date);
									if (dateTime != null) {
										long t = dateTime.getTime();
										music += ", " + DateUtils.formatDateTime(this, t, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date dateTime = DateParser.parse(date);
								if (dateTime != null) {
									long t = dateTime.getTime();
									music += DateUtils.formatDateTime(this, t, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							music += ")";
						}
						music += " ";
						music += item2.uri;
						subject += music;
					}
				} else {
					subject = title;
				}
				// A plain-text ACTION_SEND lets the system offer any app that accepts shared text.
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
				startActivity(i);
				return true;
			}
			case R.id.stop: {
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case R.id.download: {
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false, false);
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}
			case R.id.goto_current_track: {
				if (playlist != null) {
					// The playlist's current index is the one the player last moved to; -1 means
					// none, which is reported with a toast.
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				return true;
			}
			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null)
							cacheService.setSize(item2.uri, 0);
					}
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case R.id.delete: {
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}

	/** Handle pausing of activity */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/** Handle preparation of options menu (called immediately before showing the menu) */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each display of the menu. Go-to-current is visible when the service holds
		// this playlist and its current index is set and differs from the displayed track.
		// Download, cancel and delete are decided fresh each time and hidden entirely unless
		// downloads are enabled.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
				final int index = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(currentList && index != -1 && index != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		if (downloadsEnabled && cacheService != null && playlist != null) {
			final String path = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isDownloadable() && !cacheService.isDownloaded(path);
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(path));
			}
			if (cancelDownloadItem != null) {
				// Cancel is shown for QUEUED as well as DOWNLOADING here, through isInQueue.
				cancelDownloadItem.setVisible(isDownloadable && isInQueue(path));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isDownloaded(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/** Handle restoring an instance of the activity */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** Handle resume */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/** Handle saving of instance (such as when the user rotates the screen) */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The displayed index is saved under "Track" and read back in onCreate after recreation,
		// for example after rotation.
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Order matters: the playlist and track are shown first, then playMode is read, then both
	 * services are bound and the receivers registered. The final syncPlayerState only changes the
	 * bar if audioService is already set, which is the case when the service was bound earlier.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast25652_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast25652_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A restored trackIndex wins over the intent extra, so recreation keeps the episode
			// the user was viewing.
			if (trackIndex != -1)
				showTrack(trackIndex);
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// The START action with player type 2 binds the player without asking it to play.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null. onStop unregisters
		// and nulls it, so each start/stop cycle registers it exactly once.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667242.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, intentFilter);
		}
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667242.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerReceiver(downloaderReceiver, intentFilter);
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				registerReceiver(cacheReceiver, intentFilter);
		}
		syncPlayerState();
	}

	@Override
	protected void onStop() {
		// The cache is saved under this screen's file name, either directly or through a
		// SAVE_CACHE intent when unbound. Then both services are unbound with their flags reset so
		// onStart binds again, and the receivers are removed.
		super.onStop();
		if (cacheService != null) {
			cacheService.saveCache("Podcast25652_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app667242.extra.FILENAME", "Podcast25652_cache.dat");
			startService(intent);
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int accent) {
		// A color of -1 means no swatch, so the backgrounds are left alone; the accent is still
		// applied, where -1 falls back to the theme.
		if (color != -1) {
			swatchColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(swatchColor);
		}
		applyToolbarColor(accent);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Uri of the displayed item, or "" when there is no playlist or the index is invalid.
	 * Receivers compare broadcast uris against it, and an empty value never matches.
	 */
	private String getCurrentFile() {
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.uri : "";
	}

	/**
	 * A stored position of 0 leaves the bar and time untouched; a positive one moves both to it.
	 */
	private void updateProgressFor(String file) {
		if (cacheService != null) {
			final int seekPosition = cacheService.getSize(file);
			if (seekPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.formatTime(seekPosition));
			}
		}
	}

	// Updates the Goto Track menu item based on the current track and playlist
	private void updateGotoMenu() {
		if (gotoTrackItem != null) {
			// Invalidating only when visibility actually flips avoids rebuilding the menu on every
			// state broadcast.
			final boolean wasVisible = gotoTrackItem.isVisible();
			boolean isVisible = false;
			if (audioService != null && trackIndex != -1 && isPlaylistActive()) {
				int index = playlist != null ? playlist.getCurrentIndex() : -1;
				isVisible = index != trackIndex;
			}
			if (wasVisible != isVisible) {
				gotoTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	// Sets the text in the total time text view
	private void setTotalTime(String time) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(time);
	}

	// Updates downloading UI and menus
	private void updateMenuItems() {
		// The same visibility rules as onPrepareOptionsMenu, except that cancel here requires
		// DOWNLOADING. Invalidating rebuilds the menu, and onPrepareOptionsMenu then decides the
		// final visibility, including the downloadsEnabled gate.
		boolean invalidate = false;
		if (cacheService != null && playlist != null) {
			final String path = getCurrentFile();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean isDownloadable = item != null && item.isDownloadable() && !cacheService.isDownloaded(path);
			if (downloadItem != null) {
				final boolean wasVisible = downloadItem.isVisible();
				final boolean isVisible = isDownloadable && canDownload(path);
				if (wasVisible != isVisible) {
					invalidate = true;
					downloadItem.setVisible(isVisible);
				}
			}
			if (cancelDownloadItem != null) {
				final boolean wasVisible = cancelDownloadItem.isVisible();
				final boolean isVisible = isDownloadable && cacheService.getStatus(path) == CacheItem.CacheState.DOWNLOADING;
				if (wasVisible != isVisible) {
					invalidate = true;
					cancelDownloadItem.setVisible(isVisible);
				}
			}
			if (deleteItem != null) {
				final boolean wasVisible = deleteItem.isVisible();
				final boolean isVisible = item != null && item.isDownloadable() && cacheService.isDownloaded(getCurrentFile());
				if (wasVisible != isVisible) {
					invalidate = true;
					deleteItem.setVisible(isVisible);
				}
			}
		} else {
			// With no cache or playlist, every download-related item that is still visible is
			// hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		if (invalidate)
			supportInvalidateOptionsMenu();
	}

	/**
	 * The current-time view is found once and kept; startBlinking also depends on this field being
	 * set.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	// Resets the seekbar to the start
	private void resetSeekBar() {
		// Moves the bar and its time label back to the start, used when the player stops.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// Syncs the player state (playing, paused, etc) and any other display status with respect to the current track and the state of the player
	private void syncPlayerState() {
		// When the service is prepared on this track, the player's duration and position drive the
		// bar, and a 1000 ms progressUpdater poll starts while playing. Otherwise the cached
		// position for the uri is shown. A listener is then installed that seeks the player only
		// for the current track but always stores the dragged position, and finally the play/pause
		// buttons are set.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			final boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && isCurrentPlaylist) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatTime(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int dur = audioService.getDuration();
				if (dur > 0) {
					setTotalTime(TimeFormatter.formatTime(dur));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// progressUpdater reposts itself every second while playing, so one post here
					// keeps the bar moving.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && item != null) {
					final int seekPosition = cacheService.getSize(item.uri);
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// Only user drags (fromUser) act here, so the programmatic setProgress calls above
			// never send seeks back to the player.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						final boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (isCurrentPlaylist) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (cacheService != null)
							cacheService.setSize(getCurrentFile(), progress);
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentPlaylist);
		}
	}

	/**
	 * Stops the blink ticks; the current time is left in whichever visibility the last tick gave
	 * it.
	 */
	private void stopBlinking() {
		if (statusBlinker != null) {
			statusBlinker.stop();
		}
	}

	private void startBlinking() {
		// Blinking needs the current-time view to have been looked up already; if it has not, this
		// does nothing. The view is made visible at the start so the first tick begins from a
		// shown state.
		if (statusBlinker != null && currentTimeText != null) {
			statusBlinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Receives cache-service broadcasts. Every file-based branch acts only when the broadcast's
	 * uri matches the displayed track, and most end by refreshing the menu items so download,
	 * cancel and delete follow the new state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILENAME");
				// Only the load of this screen's own cache file refreshes the menus.
				if (fileName != null && fileName.equals("Podcast25652_cache.dat")) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);
					updateMenuItems();
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
					if (autoPlay) {
						Intent i = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						showCacheState(CacheItem.CacheState.PLAYING);
						if (file != null && cacheService != null && playlist != null) {
							// -1 marks an unbound player. A known position on this track, while it
							// is playing or paused, is stored together with the new status so the
							// resume point is not lost.
							int position = audioService != null ? audioService.getPosition() : -1;
							if (position != -1 && isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
								cacheService.setStatusAndValue(file, position, CacheItem.CacheState.PLAYING);
							else
								cacheService.setStatus(file, CacheItem.CacheState.PLAYING);
						}
						// The PLAY intent carries no SEEK_TO here, unlike the intents built in
						// playWithMode.
						i.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
						i.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
						startAudioService(i);
					} else {
						showCacheState(CacheItem.CacheState.DOWNLOADED);
						if (file != null && cacheService != null && playlist != null) {
							int position = audioService != null ? audioService.getPosition() : -1;
							if (position != -1 && isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
								cacheService.setStatusAndValue(file, position, CacheItem.CacheState.DOWNLOADED);
							else
								cacheService.setStatus(file, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					// "Deleted" stays on screen for 4500 ms. After that, the label is rebuilt from
					// the player state if it is playing or paused, otherwise from the cache
					// status.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null)
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheState(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheState(CacheItem.CacheState.PAUSED);
									} else if (cacheService != null) {
										showCacheState(cacheService.getStatus(getCurrentFile()));
									}
								} else if (cacheService != null) {
									showCacheState(cacheService.getStatus(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500);
					Toast.makeText(Podcast25652_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
							.show();
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					showCacheState(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
						setStatusText(context.getString(R.string.error_message, message));
					else
						showCacheState(CacheItem.CacheState.ERROR);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					String state = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATUS");
					if (state != null) {
						// The status extra is a CacheState constant name; a name the enum lacks
						// makes valueOf throw IllegalArgumentException.
						CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(state);
						showCacheState(cacheState);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Receives downloader broadcasts for the displayed uri. It updates the status text and the
	 * thin download progress bar, hiding the bar on cancel or error, and refreshes the menus.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					long bytes = intent.getLongExtra("com.mivorio.dev245803.app667242.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app667242.extra.TOTAL_BYTES", 0);
					// With a known total, the message shows done and total sizes, and the bar gets
					// values scaled by TimeFormatter.scaleBytes because ProgressBar takes int
					// ranges. The bar hides once the scaled progress reaches the scaled total.
					// With an unknown total of 0, only the bytes so far are shown.
					if (totalBytes > 0) {
						String progressMsg = TimeFormatter.formatProgress(context, bytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(progressMsg);
						int bytesVal = TimeFormatter.scaleBytes(bytes);
						int totalBytesVal = TimeFormatter.scaleBytes(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalBytesVal);
							downloadProgress.setProgress(bytesVal);
							downloadProgress.setVisibility(bytesVal < totalBytesVal ? View.VISIBLE : View.GONE);
						}
					} else {
						String progressMsg = TimeFormatter.formatBytes(context, bytes, context.getString(R.string.downloading_x_bytesize));
						setStatusText(progressMsg);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					showCacheState(CacheItem.CacheState.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusText(context.getString(R.string.error_message, message));
					} else {
						showCacheState(CacheItem.CacheState.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Receives player broadcasts. State changes are applied only when they come from player type 2
	 * and concern the displayed track of this playlist; any other state change resets the bar and
	 * shows the play button. Position updates are matched by file and stored, and track changes
	 * move the screen to the player's new track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app667242.extra.CURRENT_ITEM");
				// Both the index and the item must match, so a different playlist that happens to
				// sit at the same index is ignored.
				if (type == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem())) {
					// The state extra is a PlayerState constant name; valueOf throws
					// IllegalArgumentException for an unknown name.
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
					updatePlayPauseButtons(playerState == AudioService.PlayerState.Playing);
					if (playerState == AudioService.PlayerState.Playing) {
						syncPlayerState();
						startBlinking();
						showCacheState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
					} else if (playerState == AudioService.PlayerState.Paused) {
						stopBlinking();
						showCacheState(CacheItem.CacheState.PAUSED);
					} else if (playerState == AudioService.PlayerState.Stopped) {
						resetSeekBar();
						startBlinking();
						showCacheState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
					} else if (playerState == AudioService.PlayerState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(trackIndex);
							if (item2 != null && item2.isDownloadable() && (cacheService == null || !cacheService.isDownloaded(item2.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
					// Once playing, the go-to-current item may need hiding because the displayed
					// track is now the current one.
					if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
						updateGotoMenu();
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED".equals(action)) {
				String path = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILE");
				// Each position broadcast moves the bar and is also stored with setSize, so
				// leaving and reopening the screen resumes from the last reported position.
				if (isCurrentItem(path)) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (cacheService != null)
						cacheService.setSize(path, seekPosition);
				}
			} else if ("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// now-playing text is not shown on this screen
			} else if ("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED".equals(action)) {
				final int index = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", -1);
				// The screen follows the player to the new track only when it shares this playlist
				// and belongs to player type 2, and only if the index actually changed.
				if (index != trackIndex && isPlaylistActive() && audioService.getPlayerType() == 2) {
					showTrack(index);
				}
			} else if ("com.mivorio.dev245803.app667242.broadcast.ERROR".equals(action)) {
				if (audioService != null)
					showCacheState(CacheItem.CacheState.ERROR);
			}
		}

	}

	/**
	 * Writes a free-form message into the status line, bypassing the state labels of
	 * showCacheState.
	 */
	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Returns the bar's progress, or 0 when there is no seek bar to read.
	 */
	private int getSeekPosition() {
		final int seekPosition;
		if (getSeekBar() != null)
			seekPosition = seekBar.getProgress();
		else
			seekPosition = 0;
		return seekPosition;
	}

	/**
	 * Field initializers run during construction, before onCreate, so these listeners already
	 * exist when onCreate attaches them.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			playWithMode(playMode);
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();

	private final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Reconciles playlists when the player binds. A service with no playlist gets this one. The
	 * same playlist means the service's own instance is adopted. A different playlist is replaced
	 * only if it is not Preparing, Playing or Paused, so another episode's active playback is not
	 * cut off.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			// A null service from the binder reference leaves audioBound false and skips all
			// reconciliation.
			audioService = (AudioService) serviceBinder.serviceRef.get();
			if (audioService != null) {
				audioBound = true;
				syncPlayerState();
				if (playlist != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
					} else {
						if (serviceList.playerState != AudioService.PlayerState.Preparing && serviceList.playerState != AudioService.PlayerState.Playing && serviceList.playerState != AudioService.PlayerState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					supportInvalidateOptionsMenu();
					// When the player is paused on this exact item, the time label stops blinking
					// so it stays steady.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlayerState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameItem(audioService.getCurrentItem())) {
							stopBlinking();
						}
					}
				} else {
					// With no playlist of its own, the screen adopts the service's list only if it
					// belongs to player type 2 and names this activity class, either exactly or as
					// a substring of this class's name.
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null && serviceList.size() > 0) {
						if (audioService.getPlayerType() == 2) {
							final String name2 = getClass().getName();
							if (name2.equals(serviceList.activityClassName) || name2.contains(serviceList.activityClassName)) {
								playlist = serviceList;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}

		// The cache file is queued as soon as the cache binds. The displayed track then gets its
		// status, and its stored position only when the player is not on that track, because the
		// player's live position takes precedence there.
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			if (cacheService != null) {
				cacheService.queueFile("Podcast25652_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						if (audioService != null) {
							final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
							if (isCurrentPlaylist == false)
								updateProgressFor(item.uri);
						} else {
							updateProgressFor(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}
	};

	/**
	 * Shows the cache service's stored state for the file; does nothing while unbound.
	 */
	private void updateCacheStatus(String file) {
		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getStatus(file);
			showCacheState(state);
		}
	}

	/**
	 * Each tick alternates the current-time view between VISIBLE and INVISIBLE. INVISIBLE keeps
	 * its layout space, so the controls do not shift while it blinks.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (statusBlinkOn)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});
	/**
	 * Polls the player once a second while it plays. It updates the bar only when the displayed
	 * track is the current one, and stops rescheduling once playback pauses or stops, or once
	 * onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				final boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
				if (isCurrentPlaylist) {
					final int pos = audioService.getPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

}
