/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services. onStart picks the playlist and the track, binds the audio and cache
 * services and registers three broadcast receivers; onStop saves the cache, unbinds and
 * unregisters them. The two ServiceConnection callbacks match this screen's playlist against the
 * one the audio service already holds. Broadcasts from the services then update the seek bar, the
 * play/pause buttons, the status text, the download progress and menu visibility. trackIndex is
 * the episode on screen, which need not be the one playing, so most playback UI updates first
 * check it against the service's current track.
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

public class Podcast25646_Episode extends MivorioActivity {

	/**
	 * The cache service is asked to queue this file when it connects and to save it in onStop; the
	 * LOADED broadcast is matched against it too.
	 */
	private static final String CACHE_FILENAME = "Podcast25646_cache.dat";
	/**
	 * Tag written into the audio service and into every PLAY and START intent; state broadcasts
	 * and service playlists carrying another player type are not applied to this screen.
	 */
	private static final int PODCAST_PLAYER_TYPE = 2;

	// context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Static and false here; it gates the download entries of the context menu and the whole
	 * download branch of onPrepareOptionsMenu, whose else branch hides the download, cancel and
	 * delete items.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Resolved once in onCreate while still -1.
	 */
	int podcastTitleId = -1;
	/**
	 * Index into playlist of the episode on screen; -1 means none chosen yet. It is saved under
	 * "Track" and read back in onCreate.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;
	
	/**
	 * Used only to post the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusText;
	/**
	 * Looked up lazily by the download receivers the first time they need it.
	 */
	private ProgressBar downloadProgress;
	private View buttonsView;
	private SeekBar seekBar;
	
	private TextView timeCurrent;
	private TextView timeTotal;
	
	/**
	 * These four stay null until onCreateOptionsMenu runs, so every user checks them for null
	 * first.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * Colour given to the play/pause icons and the header texts; applyTint replaces it from the
	 * theme or from the toolbar swatch.
	 */
	private int toolbarTint = ~0x20000000;
	private int swatchColor;
	
	private Playlist playlist;
	
	/**
	 * Overwritten from preferences on every onStart; PlayClickListener and MENU_PLAY pass it to
	 * playTrack, while MENU_STREAM forces STREAM.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * serviceBindRequested keeps onStart and startAudioService from issuing a second bind while
	 * one is pending; serviceBound only becomes true once the binder yields a non-null service.
	 */
	private boolean serviceBindRequested;
	private boolean serviceBound;
	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// If the binder's reference yields null, nothing below runs and serviceBound stays
			// false.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			
			if(audioService != null) {
				serviceBound = true;
				
				configureSeekBar();

				// With a playlist of its own the screen has three outcomes: an empty service takes
				// this playlist, a service holding the same playlist lends its instance, and a
				// service holding another playlist is switched over only while idle.
				if(playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if(servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PODCAST_PLAYER_TYPE;
					} else if(playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else {
						// The service is playing something different
						if(servicePlaylist.playerState != AudioService.PlayerState.Preparing &&
							servicePlaylist.playerState != AudioService.PlayerState.Playing &&
							servicePlaylist.playerState != AudioService.PlayerState.Paused) {
							
							// If the service isn't playing then switch to this playlist
							audioService.setPlaylist(playlist);
							audioService.playerType = PODCAST_PLAYER_TYPE;
						}
					}

					// Rebuilds the options menu so the go-to-current-track item reflects the
					// playlist that is now in effect.
					supportInvalidateOptionsMenu();
					
					if(audioService != null) {
						// Blinking resumes only when the shown track is the playlist's current
						// one, the service is paused, and the playlist's current item is the same
						// item the service holds.
						if(playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlayerState.Paused) {
							AudioItem ai = playlist.getCurrentItem();
							if(ai != null && ai.isSameItem(audioService.getCurrentItem())) {
								startStatusBlink();
							}
						}
					}
				} else {
					// Without a playlist of its own, the screen adopts the service's non-empty
					// playlist only if it belongs to the podcast player and was made by this
					// activity class.
					Playlist servicePlaylist = audioService.getPlaylist();
					if(servicePlaylist != null && servicePlaylist.size() > 0) {
						
						if(audioService.getPlayerType() == PODCAST_PLAYER_TYPE) {
							String activityName = Podcast25646_Episode.this.getClass().getName();
							// Exact or substring match, so a stored name of "Podcast25646_Episode"
							// matches the full name
							// "com.mivorio.dev245803.app667242.Podcast25646_Episode".
							if(activityName.equals(servicePlaylist.activityClassName) || activityName.contains(servicePlaylist.activityClassName)) {
								playlist = servicePlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// serviceBindRequested is left set, so onStart does not issue another bind while this
			// connection is still registered.
			serviceBound = false;
			audioService = null;
		}
	};

	private boolean cacheBindRequested;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			// Marked bound before the null check, so onStop unbinds this connection even if no
			// service object came back.
			cacheBound = true;
			
			if(audioCacheService != null) {
				
				// The cache file is queued before any status or size is read for the current item.
				audioCacheService.queueFile(CACHE_FILENAME);

				if(playlist != null) {
					// Status and saved position come from the cache, except that the position is
					// skipped for the track the audio service is on, whose position the player
					// itself supplies through configureSeekBar and seekBarUpdater.
					AudioItem ai = playlist.getItem(trackIndex);
					if(ai != null) {
						refreshCacheStatus(ai.uri);
						
						if(audioService != null) {
							boolean isTrackPlaying = false;
							if(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
								isTrackPlaying = true;
							}
							
							if(!isTrackPlaying) {
								updateProgress(ai.uri);
							}
						} else {
							updateProgress(ai.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	private boolean blinkOn;
	/**
	 * Each run flips time_current between visible and invisible; it does nothing until
	 * setCurrentTime has looked the view up.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(timeCurrent != null) {
				if(blinkOn) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Found lazily and kept until onStop clears it, so the next start looks it up again.
	 */
	private SeekBar getSeekBar() {
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		return seekBar;
	}

    /**
     * Prefers the cache service's state and falls back to currentStatus when it is unbound or
     * reports NONE; for example a DOWNLOADED item while playing stays DOWNLOADED, a NONE item
     * shows the fallback PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String name, CacheItem.CacheState currentStatus) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if(audioCacheService != null) {
            status = audioCacheService.getStatus(name);
        }

        if(status == CacheItem.CacheState.NONE)
            status = currentStatus;

        return status;
    }

	/**
	 * A tint of -1 means take the colour from the theme's toolbar_theme attribute; if that
	 * attribute resolves to 0 the previous toolbarTint is kept.
	 */
	private void applyTint(int tint) {

		if(tint == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				toolbarTint = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
			}
		} else {
			toolbarTint = tint;
		}

		ImageView img = (ImageView)findViewById(R.id.play);
		if(img != null) {
			// SRC_IN keeps the icon's shape and replaces its colours with the tint.
			img.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.pause);
		if(img != null) {
			img.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		TextView txt = (TextView)findViewById(R.id.time_current);
		if(txt != null) {
			txt.setTextColor(toolbarTint);
		}
		
		txt = (TextView)findViewById(R.id.status_text);
		if(txt != null) {
			txt.setTextColor(toolbarTint);
		}
		
		txt = (TextView)findViewById(R.id.time_total);
		if(txt != null) {
			txt.setTextColor(toolbarTint);
		}
		
		txt = (TextView)findViewById(R.id.track_text);
		if(txt != null) {
			txt.setTextColor(toolbarTint);
		}
		
		txt = (TextView)findViewById(R.id.date_text);
		if(txt != null) {
			txt.setTextColor(toolbarTint);
		}
	}
	
	/**
	 * startService comes first so the service runs as a started service and keeps playing after
	 * onStop unbinds; a new bind triggers configureSeekBar from onServiceConnected, an existing
	 * one configures the bar right away.
	 */
	private void startAudioService(Intent startIntent) {
		startService(startIntent);
		if(!serviceBound) {
			serviceBindRequested = true;
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			configureSeekBar();
		}
	}
	
	/**
	 * Entries whose id is already in the menu are skipped, so the same id is never added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int textResourceId) {
		MenuItem itm = menu.findItem(id);
		if(itm == null) {
			menu.add(0, id, 0, textResourceId);
		}
	}
	
	/**
	 * STOPPED and READY clear the status text; every other state shows its label.
	 */
	private void updateStatusText(CacheItem.CacheState cacheState) {
		if(statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if(statusText != null) {
			CacheItem.CacheState state = cacheState;
			
			// Clearing rather than labelling keeps an idle, ready episode free of status text.
			if(state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}
	
	/**
	 * Does nothing unless the playlist has an item at trackIndex. Local files and live streams
	 * play directly; a downloadable remote item plays from the cache when downloaded, streams when
	 * the mode is STREAM, and otherwise starts a download that plays on completion. Items that
	 * match none of these cases are left alone.
	 */
	private void playTrack(PlaybackMode playbackMode) {

		if(playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service gets this playlist and autoplay before the PLAY intent, so the
			// TRACK_INDEX extra refers to this playlist.
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PODCAST_PLAYER_TYPE;
				audioService.setAutoPlay(true);
			}
			
			AudioItem ai = playlist.getItem(trackIndex);
			if(ai != null) {

				if(ai.isLocal() || ai.isLiveStream()) {
					// Played directly, without the cache
					Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
					// SEEK_TO carries the seek bar's progress so playback starts where the bar
					// stands, and the same value is stored as the item's saved position.
					intent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", getSeekPosition());
					if(audioCacheService != null) {
						audioCacheService.setSize(ai.uri, getSeekPosition());
					}
					
					updateStatusText(CacheItem.CacheState.PLAYING);

					startAudioService(intent);
					
				} else if(ai.isDownloadable() && ai.isRemote()) {

					if(audioCacheService != null) {
						if(audioCacheService.isDownloaded(ai.uri)) {
							Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekPosition);
							
							audioCacheService.setSize(ai.uri, seekPosition);
	
							// Labelled STREAMING when the service is already streaming this same
							// file; otherwise PLAYING.
							if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								updateStatusText(CacheItem.CacheState.STREAMING);
							} else {
								updateStatusText(CacheItem.CacheState.PLAYING);
							}

							startAudioService(intent);
						} else {
							if(playbackMode == PlaybackMode.STREAM) {
								Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekPosition);
								
								audioCacheService.setSize(ai.uri, seekPosition);
								
								// The reverse of the downloaded case: PLAYING when the service
								// already plays this file from cache, STREAMING otherwise.
								if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
									updateStatusText(CacheItem.CacheState.PLAYING);
								} else {
									updateStatusText(CacheItem.CacheState.STREAMING);
								}

								startAudioService(intent);
								
							} else if(isDownloadable(ai.uri)) {

								String uri = ai.uri;
								if(uri != null && uri.length() > 0) {
									
									if(StorageUtils.isExternalStorageAvailable()) {
										audioCacheService.setSize(ai.uri, getSeekPosition());
										// Same third argument that MENU_DOWNLOAD_AND_PLAY passes
										// alongside AUTOPLAY true; a false result means the
										// download could not be started and a toast reports it.
										boolean result = audioCacheService.download(uri, false, true);
										if(!result) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}						
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}						
				}
			}
		}
	}
	
	/**
	 * Shows exactly one of play and pause, and points the click listener of the whole buttons area
	 * at the matching action.
	 */
	private void updateControls(boolean isPlaying) {
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if(buttonsView != null) {
			View.OnClickListener l = isPlaying ? pauseClickListener : playClickListener;
			buttonsView.setOnClickListener(l);
		}

		if(playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * False while the cache service is unbound; otherwise true for any state except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a download.
	 */
	private boolean isDownloadable(String uri) {
		boolean result = false;
		
		if(audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(uri);
			
			if(status != CacheItem.CacheState.QUEUED &&
				status != CacheItem.CacheState.DOWNLOADING &&
				status != CacheItem.CacheState.DOWNLOADED &&  
				status != CacheItem.CacheState.PLAYING) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * An index with no item leaves trackIndex and the screen unchanged. Otherwise it fills title,
	 * position, date and notes, then cache status and saved position, duration, menus, and finally
	 * controls and status from the player's state.
	 */
	private void showTrack(int index) {

		if(playlist != null) {
			AudioItem ai = playlist.getItem(index);
			if(ai != null) {
				trackIndex = index;

				final String title = ai.title;
				final String notes = ai.description;
				final String date = ai.date;

				String relativeDate = "";

				// A parseable date becomes a relative span with minute resolution and abbreviated
				// months; an unparseable one is shown as given.
				if(date != null && date.length() > 0) {
					Date dateObject = DateParser.parse(date);
					Date currentDate = new Date();
					if(dateObject != null) {
						relativeDate = DateUtils.getRelativeTimeSpanString(dateObject.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						relativeDate = date;
					}
				}
				
				TextView txt = (TextView)findViewById(R.id.title_text);
				if(txt != null) {
					txt.setText(title);
				}
				
				txt = (TextView)findViewById(R.id.track_text);
				if(trackIndex != -1 && playlist != null) {
					// One-based for display: index 0 in a playlist of 12 shows 1 and 12 in the
					// x_of_y string.
					String trackMessage = getString(R.string.x_of_y, new Object[] {trackIndex + 1, playlist.size()});
					if(txt != null) {
						txt.setText(trackMessage);
						txt.setVisibility(View.VISIBLE);
					}
				} else {
					if(txt != null) {
						txt.setVisibility(View.GONE);
					}
				}

				txt = (TextView)findViewById(R.id.date_text);
				if(relativeDate != null && relativeDate.length() > 0) {
					if(txt != null) {
						txt.setText(relativeDate);
						txt.setVisibility(View.VISIBLE);
					}
				} else {
					if(txt != null) {				
						txt.setVisibility(View.GONE);
					}
				}
				
				txt = (TextView)findViewById(R.id.description_text);
				if(txt != null) {
					if(notes != null) {
						txt.setText(notes);
					} else {
						txt.setText(getString(R.string.no_description));
					}
				}
				
				TextView txtHeading = (TextView)findViewById(R.id.artist_heading);
				View divider = findViewById(R.id.artist_line);
				txt = (TextView)findViewById(R.id.artist_text);
				String artistInfo = "";
				
				// artistInfo starts empty, so the else branch hides the artist heading, divider
				// and text.
				if(artistInfo.length() > 0) {
					if(txtHeading != null) {
						txtHeading.setVisibility(View.VISIBLE);
					}
					
					if(divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					
					if(txt != null) {
						txt.setText(artistInfo);
						txt.setVisibility(View.VISIBLE);
					}

				} else {
					if(txtHeading != null) {
						txtHeading.setVisibility(View.GONE);
					}
					
					if(divider != null) {
						divider.setVisibility(View.GONE);
					}
					
					if(txt != null) {
						txt.setVisibility(View.GONE);
					}
				}

				// Cache status and saved position are applied first; the player-state block below
				// may then overwrite the status text.
				refreshCacheStatus(ai.uri);
				updateProgress(ai.uri);
				
				// A duration of zero or less leaves the previous total time and bar maximum in
				// place.
				if(ai.duration > 0) {
					String totalLength = TimeFormatter.formatDuration(ai.duration);
					setTotalTime(totalLength);
					
					SeekBar sb2 = getSeekBar();
					if(sb2 != null) {
						// A duration of 90 gives a maximum of 90000; configureSeekBar later
						// replaces it with the service's own duration once this track is prepared.
						sb2.setMax(1000 * ai.duration);
					}
				}

				updateGotoItem();
				updateMenuItems();

				// Mirrors the STATE_CHANGED handling in AudioServiceReceiver, so a newly shown
				// track matches what the player is doing.
				if(audioService != null) {
					updateControls(audioService.isPlaying());
					
					AudioService.PlayerState playerState = audioService.getPlayerState();
					
					if(playerState == AudioService.PlayerState.Playing) {
						configureSeekBar();
						stopStatusBlink();
						updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
					} else if(playerState == AudioService.PlayerState.Paused) {
						startStatusBlink();
						updateStatusText(CacheItem.CacheState.PAUSED);
					} else if(playerState == AudioService.PlayerState.Stopped) {
						resetSeekBar();
						stopStatusBlink();
						updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
					} else if(playerState == AudioService.PlayerState.Preparing) {
						stopStatusBlink();
						
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if(audioItem != null && audioItem.isRemote()) {
								// Buffering is shown only for a remote item not yet in the cache,
								// since a downloaded one plays from local storage.
								if(audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri)) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
				
				new StringBuilder("Podcast (").append(AppResources.getSourceName(this, podcastTitleId)).append(")");
			}
		}
	}
	
	/**
	 * True whenever the service holds this same playlist, whatever the player state or track.
	 */
	private boolean isPlaylistPlaying() {
		boolean isPlaying = false;
		
		if(audioService != null) {
			if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				isPlaying = true;
			}
		}
		
		return isPlaying;
	}
	
	/**
	 * True only while the cache reports QUEUED or DOWNLOADING; false while the cache service is
	 * unbound.
	 */
	private boolean isDownloadBusy(String uri) {
		boolean result = false;
		
		if(audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(uri);
			
			if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * True when the service holds this playlist and its current track index is the one on screen.
	 */
	private boolean isCurrentTrackActive() {
		boolean isCurrentTrackActive = false;
		
		if(audioService != null) {
			if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				isCurrentTrackActive = audioService.currentTrackIndex == trackIndex;
			}
		}
		
		return isCurrentTrackActive;
	}

	/**
	 * Null or empty input is false; otherwise compares with the URI of the track on screen.
	 */
	private boolean isCurrentFile(String uri) {
		boolean result = false;
		
		if(uri != null && uri.length() > 0) {
			if(uri.equals(getCurrentUri())) {
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Pauses only when the service is on the track shown here; the cache entry is marked PAUSED
	 * before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if(audioService != null && playlist != null) {
			
			boolean isPlaylistPlaying = false;
			if(playlist.isSamePlaylist(audioService.getPlaylist())) {
				isPlaylistPlaying = true;
			}
			
			boolean isCurrentTrack = false;
			if(isPlaylistPlaying && audioService.currentTrackIndex == trackIndex) {
				isCurrentTrack = true;
			}
			
			if(isCurrentTrack) {
				if(audioCacheService != null) {
					audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}

				Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}
	
	private void setStatusText(String text) {
		if(statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
	
		if(statusText != null) {
			statusText.setText(text);
		}
	}
		
	/**
	 * Zero when the seek bar is not found.
	 */
	private int getSeekPosition() {
		int result = 0;
		
		SeekBar sb = getSeekBar();
		if(sb != null) {
			result = sb.getProgress();
		} 
		
		return result;
	}
	
	private void refreshCacheStatus(String fileName) {
		if(audioCacheService != null) {
            updateStatusText(audioCacheService.getStatus(fileName));
		}
	}
	
	/**
	 * With no playlist or no item at trackIndex the result is an empty string, which isCurrentFile
	 * rejects.
	 */
	private String getCurrentUri() {
		String uri = "";
		
		if(playlist != null) {
			AudioItem ai = playlist.getItem(trackIndex);
			if(ai != null) {
				uri = ai.uri;
			}
		}
		
		return uri;
	}
	
	/**
	 * The cache's stored size for an item is used as its saved position; zero or less leaves the
	 * bar and time label as they are.
	 */
	private void updateProgress(String fileName) {
		if(audioCacheService != null) {
			int progressValue = audioCacheService.getSize(fileName);
			if(progressValue > 0) {
				SeekBar sb = getSeekBar();
				if(sb != null) {
					sb.setProgress(progressValue); 

					String currentLength = TimeFormatter.formatTime(progressValue);
					setCurrentTime(currentLength);
				}
			}
		}
	}

	/**
	 * Visible when the service holds this playlist and its current track differs from the one
	 * shown; the menu is invalidated only when visibility changes.
	 */
	private void updateGotoItem() {
		if(goToTrackItem != null) {
			boolean isVisible = goToTrackItem.isVisible();
			boolean shouldBeVisible = false;
			if(audioService != null && trackIndex != -1 && isPlaylistPlaying()) {
				if(playlist != null && playlist.getCurrentIndex() != trackIndex) {
					shouldBeVisible = true;
				}
			}
			if(isVisible != shouldBeVisible) {
				goToTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTime(String totalLength) {
		if(timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}

		if(timeTotal != null) {
			timeTotal.setText(totalLength);
		}
	}

	/**
	 * Sets the download, cancel and delete items from cache state and invalidates the menu only if
	 * any visibility changed; with the cache service unbound or no playlist, all three are hidden.
	 */
	private void updateMenuItems() {
		boolean actionbarChanged = false;
		if(audioCacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			
			boolean isDownloadable = false;
			AudioItem item = playlist.getItem(trackIndex);
			// A candidate for download is a remote item not yet downloaded; each menu item then
			// adds its own test.
			if(item != null && item.isRemote() && !audioCacheService.isDownloaded(currentUri)) {
				isDownloadable = true;
			}

			if(downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean shouldBeVisible = false;

				if(isDownloadable && isDownloadable(currentUri)) {
					shouldBeVisible = true;
				} else {
					shouldBeVisible = false;
				}
	
				if(isVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					actionbarChanged = true;
				}
			}
			if(cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = false;

				// Unlike onPrepareOptionsMenu, which uses isDownloadBusy, a QUEUED item does not
				// show the cancel item here.
				if(isDownloadable && audioCacheService != null && audioCacheService.getStatus(currentUri) == CacheItem.CacheState.DOWNLOADING) {
					shouldBeVisible = true;
				}
				
				if(isVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					actionbarChanged = true;
				}
			}

			if(deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean shouldBeVisible = false;
				
				// Delete applies only to remote items that are in the cache.
				if(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentUri())) {
					shouldBeVisible = true;
				}
		
				if(isVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					actionbarChanged = true;
				}
			}
			
		} else {
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				actionbarChanged = true;
			}
			
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				actionbarChanged = true;
			}
			
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				actionbarChanged = true;
			}
		}
		
		if(actionbarChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String timeString) {
		if(timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}

		if(timeCurrent != null) {
			timeCurrent.setText(timeString);
		}
	}
	
	/**
	 * Also resets the time label, so a stopped track shows 0:00.
	 */
	private void resetSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Runs every 1000 ms while the service is playing and stops rescheduling once it is paused or
	 * stopped, or once onStop has cleared seekBar. It writes only when the service is on the track
	 * shown here; a position of zero or less resets the bar to 0:00.
	 */
	private Runnable seekBarUpdater = new Runnable(){
		@Override
		public void run() {
			if(seekBar != null && audioService != null) {
				if(audioService.isPlaying() || audioService.isPaused()) {
					boolean isTrackPlaying = false;
					if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
						isTrackPlaying = true;
					}
					
					if(isTrackPlaying) {
						int value = audioService.getPosition();
						
						if(value > 0) {
							seekBar.setProgress(value);
	
							String currentLength = TimeFormatter.formatTime(value);
							setCurrentTime(currentLength);
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if(audioService.isPlaying()) {
						// Rescheduling on the seek bar ties the loop to that view;
						// configureSeekBar starts it.
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
			}
		}
	};

	private void startStatusBlink() {
		if(statusBlinker != null) {
			statusBlinker.start();
		}
	}
	
	/**
	 * Forces time_current visible so a blink stopped mid-cycle never leaves it hidden; with no
	 * time_current found yet, the blinker is not stopped.
	 */
	private void stopStatusBlink() {
		if(statusBlinker != null && timeCurrent != null) {
			statusBlinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playbackMode);
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// finish() before the superclass call closes this screen even if the superclass handles
		// back differently.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is set by the setContentView override, so these findViewById calls can find
		// the buttons.
		setToolbarTitle(R.string.Podcast25646_activity_title);
		
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);	
		}
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// Resolved once; the id is used when the source name is looked up in showTrack.
		if(podcastTitleId == -1) {
			podcastTitleId = AppResources.getSourceId(this, "com.mivorio.dev245803.app667242.Podcast25646");
		}

		if(savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			// playlist is only assigned in onStart, onNewIntent and the audio connection, so on a
			// fresh create the track restored here is shown by onStart.
			if(playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		if(playlist != null && trackIndex == -1) {
			final Intent intent = this.getIntent();

			if(intent != null) {

				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast25646_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		// The banner is loaded into contentAdLayout.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);

		// allow selecting volume using controls even when not playing music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 takes the theme colour until onToolbarSwatchReady supplies one.
		applyTint(-1);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);  
		
		if(menu != null) {

			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if(audioCacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if(item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentUri())) {
					
					if(downloadEnabled && isDownloadable(getCurrentUri())) {
						addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}

					if(isDownloadBusy(getCurrentUri())) {
						addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}

					String uri = getCurrentUri();
					CacheItem.CacheState status = null;
					boolean isStreamable = false;
					
					if(audioCacheService != null) {
						status = audioCacheService.getStatus(uri);
					}
					
					// Streaming is offered only when the item is not already streaming,
					// downloading, downloaded, playing or paused; NONE, QUEUED or CANCELLED allow
					// it.
					if(status != CacheItem.CacheState.STREAMING &&
							status != CacheItem.CacheState.DOWNLOADING && 
							status != CacheItem.CacheState.DOWNLOADED && 
							status != CacheItem.CacheState.PLAYING && 
							status != CacheItem.CacheState.PAUSED) {
						isStreamable = true;
					}
					
					if(isStreamable) {
						addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
					}
					
					if(isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				} else if(audioService != null) {
					if(!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
					if(isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				} else {
					if(!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
				}

				// Rewind is offered once the bar has moved past zero.
				if(seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
				}

				if(audioCacheService.isDownloaded(getCurrentUri())) {
					addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// These references are kept for updateMenuItems and updateGotoItem.
		goToTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		
		deleteItem = menu.findItem(R.id.delete);
		
		// shareEnabled is false here, so the share item is removed from the inflated menu.
		if(shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if(intent != null) {
			setIntent(intent);
			
			Playlist currentPlaylist = Podcast25646_PlaylistManager.getCurrentPlaylist();
			if(currentPlaylist != null) {
				playlist = currentPlaylist;
			}

			final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId(); 
	      
        switch(itemId) {
        // Jumps to the playlist's current track; a current index of -1 shows a toast instead.
        case R.id.goto_current_track:
    		if(playlist != null) {
    			int trackIndex = playlist.getCurrentIndex();
    			
    			if(trackIndex != -1) {
    				showTrack(trackIndex);
    			} else {
    				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    			}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    		
        	return true;
        	
        case R.id.stop:
            if(isPlaylistPlaying()) {
            	Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
            	startService(intent);
            }
        	return true;
        case R.id.rewind:
            // Seeks the service to the start and clears the saved position of the playlist's
            // current item; the bar is reset only if the track shown is the one playing.
            if(isPlaylistPlaying()) {
            	audioService.seekTo(0);
            	if(audioCacheService != null && playlist != null) {
            		AudioItem ai = playlist.getCurrentItem();
            		if(ai != null) {
            			audioCacheService.setSize(ai.uri, 0);
            		}
            	}
            	
        		if(getSeekBar() != null && isCurrentTrackActive()) {
        			seekBar.setProgress(0);
        			setCurrentTime("0:00");
        		}
            }
        	return true;
    	case R.id.preferences:
    		Intent i = new Intent(this, PodcastPreferences.class);
    		startActivity(i);
    		return true;
    	case R.id.share:

    		// Builds "title (artist, album, date) uri", keeping only the parts present; with only
    		// a date it gives "title (date) uri". A date that cannot be parsed is left out, and
    		// without a playlist only the podcast title is shared.
    		String message = "";
			String podcastName = getTitle().toString();
			if(playlist != null) {
				AudioItem ai = playlist.getItem(trackIndex);
				if(ai != null) {
					
					final String title = ai.title;
					final String artist = ai.artist;
					final String album = ai.album;
					final String date = ai.date;
					
					message = title;
					boolean hasArtist = (artist != null && artist.length() > 0);
					boolean hasAlbum = (album != null && album.length() > 0);
					boolean hasDate = (date != null && date.length() > 0);
					
					if(hasArtist || hasAlbum || hasDate) {
						message += " (";
					
						if(hasArtist) {
							message += artist;
							
							if(hasAlbum) {
								message += ", " + album;
							}
						
							if(hasDate) {
								Date dateObject = DateParser.parse(date);
								if(dateObject != null) {
									message += ", " + DateUtils.formatDateTime(this, dateObject.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
					    			        DateUtils.FORMAT_ABBREV_ALL);
							   }
							}
						} else if(hasAlbum) {
							message += album;
							
							if(hasDate) {
								Date dateObject = DateParser.parse(date);
								if(dateObject != null) {
									message += ", " + DateUtils.formatDateTime(this, dateObject.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
					    			        DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if(hasDate) {
							Date dateObject = DateParser.parse(date);
							if(dateObject != null) {
								message += DateUtils.formatDateTime(this, dateObject.getTime(),
										DateUtils.FORMAT_SHOW_DATE |
				    			        DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						message += ")";
					}
					
					message += " ";
					message += ai.uri;
				}
			} else {
				message = podcastName;
			}

    		Intent shareIntent = new Intent(Intent.ACTION_SEND);
    		shareIntent.setType("text/plain");
    		// The message is wrapped in the listening_to string before being sent as plain text.
    		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
    		startActivity(shareIntent);
    		
    		return true;
    	case R.id.download:
        	// Direct call when bound; otherwise a DOWNLOAD intent starts the cache service with
        	// autoplay off.
        	if(audioCacheService != null) {
        		audioCacheService.download(getCurrentUri(), false, false);
        	} else {
        		Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
        		intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentUri());
        		intent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
        		startService(intent);
        	}
        	
    		return true;
    	case R.id.cancel_download:
        	if(audioCacheService != null) {
        		// Cancel needs the bound service; with it unbound nothing happens.
        		audioCacheService.cancelDownload(getCurrentUri());
        	}
        	
    		return true;
    	case R.id.delete:
    		// Direct call when bound; otherwise a DELETE intent starts the cache service.
    		if(audioCacheService != null) {
    			audioCacheService.deleteCachedFile(getCurrentUri());
    		} else {
	    		Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
	    		intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentUri());
	    		startService(intent);
    		}
    		
    		return true;
    		
    	default:
            return super.onOptionsItemSelected(item);
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Runs each time the menu is prepared and sets every item outright, unlike updateMenuItems,
	 * which only changes items whose visibility differs.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

        if(goToTrackItem != null) {
			
			if(playlist != null && audioService != null) {
		        final boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		        int currentTrackIndex = playlist.getCurrentIndex();
		        // Visible when the service holds this playlist, the playlist has a current track,
		        // and that track is not the one shown.
		        goToTrackItem.setVisible(isPlaylistPlaying && currentTrackIndex != -1 && currentTrackIndex != this.trackIndex);	
			} else {
				goToTrackItem.setVisible(false);
			}
        }
        
        if(downloadEnabled && audioCacheService != null && playlist != null) {
        	String currentUri = getCurrentUri();
        
			boolean isDownloadable = false;
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null && item.isRemote() && !audioCacheService.isDownloaded(currentUri)) {
				isDownloadable = true;
			}

        	if(downloadItem != null) {
    			boolean canStart = false;

    			if(isDownloadable && isDownloadable(currentUri)) {
    				canStart = true;
    			}

    			downloadItem.setVisible(canStart);
        	}

        	if(cancelDownloadItem != null) {
    			boolean canCancel = false;

    			// Cancel is offered while the item is QUEUED or DOWNLOADING.
    			if(isDownloadable && isDownloadBusy(currentUri)) {
    				canCancel = true;
    			}
    			
    			cancelDownloadItem.setVisible(canCancel);
        	}
        	
        	if(deleteItem != null) {
				if(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentUri())) {
	        		deleteItem.setVisible(true);
                } else {
	                deleteItem.setVisible(false);
                }
			}
        } else {
        	if(downloadItem != null) {
        		downloadItem.setVisible(false);
        	}

        	if(cancelDownloadItem != null) {
        		cancelDownloadItem.setVisible(false);
        	}

        	if(deleteItem != null) {
        		deleteItem.setVisible(false);
        	}
        }
		
        return super.onPrepareOptionsMenu(menu);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate under the same key.
		outState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The playlist comes from the playlist manager; trackIndex from saved state wins over the
		// intent's TRACK_INDEX.
		if(playlist == null) {
			playlist = Podcast25646_PlaylistManager.getCurrentPlaylist();
			
			playlist = Podcast25646_PlaylistManager.getCurrentPlaylist();
		}
		
		if(playlist != null) {
			if(trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				final Intent intent = this.getIntent();
				if(intent != null) {
					
					final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if(trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}
		
		// Re-read on every start so a changed preference applies when the screen returns.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bound with a START intent carrying the player type; onStop clears both flags so the next
		// start binds again.
		if(!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if(!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			
			Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered once per start and unregistered and cleared in
		// onStop.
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
		
		if(fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if(fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		
		if(audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if(audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// With the audio service not yet bound this only looks the bar up; onServiceConnected
		// calls it again.
		configureSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Saved directly when bound, otherwise through a SAVE_CACHE intent that starts the cache
		// service.
		if(audioCacheService != null) {
			audioCacheService.saveCache(CACHE_FILENAME);
		} else {
			Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app667242.extra.FILENAME", CACHE_FILENAME);
			startService(intent);
		}
		
		// Clearing the request flags lets the next onStart bind again.
		if(serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		
		if(cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if(fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if(audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// Cleared so the next start finds these views again.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Re-finds the bar. If the service is prepared on the track shown here, range and position
	 * come from the player and the updater starts; otherwise the cache's saved position for the
	 * item is shown. The drag listener and the play/pause controls are then set up.
	 */
	private void configureSeekBar() {
		seekBar =(SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null && audioService != null) {
			
			boolean isTrackPlaying = false;
			if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
				isTrackPlaying = true;
			}
			
        	if(audioService.isPrepared() && isTrackPlaying) {
        		
        		// The player's duration replaces the maximum showTrack derived from the item's
        		// duration.
        		seekBar.setMax(audioService.getDuration());

        		int value = audioService.getPosition();
        		
				if(value > 0) {
					seekBar.setProgress(value);

					String currentLength = TimeFormatter.formatTime(value);
					setCurrentTime(currentLength);
				} else {
					 seekBar.setProgress(0);
					 setCurrentTime("0:00");
				}
					
				int duration = audioService.getDuration();
				
				if(duration > 0) {
					String totalLength = TimeFormatter.formatTime(duration);
					setTotalTime(totalLength);
				} else {
					setTotalTime("0:00");
				}

				if(audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000);
				}

			} else {
				
				AudioItem item = null;
				
				if(playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				
				if(audioCacheService != null && item != null) {
					// The saved position lets a track not yet playing show where it will resume.
					int value = audioCacheService.getSize(item.uri);
				
					if(value > 0) {
						seekBar.setProgress(value);

						String currentLength = TimeFormatter.formatTime(value);
						setCurrentTime(currentLength);
					} else {
						 seekBar.setProgress(0);
						 setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// A drag seeks the player only when it is on this track; the label and the
					// saved position update in every case, so a later playTrack starts from the
					// dragged point through SEEK_TO.
					if(fromUser && audioService != null) {
						
						boolean isTrackPlaying = false;
						if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
							isTrackPlaying = true;
						}

						if(isTrackPlaying) {
							audioService.seekTo(progress);
						}
						
						String currentLength = TimeFormatter.formatTime(progress);
						setCurrentTime(currentLength);					

						if(audioCacheService != null) {
							audioCacheService.setSize(getCurrentUri(), progress);
						}
					}
				}
			});

			// Pause shows only when the service is playing and on the track shown here.
			updateControls(audioService.isPlaying() && isTrackPlaying);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" key.
		return navigationCheck.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static MivorioActivity.ActivityHelper navigationCheck = new MivorioActivity.ActivityHelper();
	
	/**
	 * Mirrors the options-menu actions; MENU_PLAY uses the preferred mode while MENU_STREAM forces
	 * STREAM.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		boolean handled = true;
		
		switch(item.getItemId()) {
		case MENU_PLAY:
			playTrack(playbackMode);
			break;
		case MENU_PAUSE:

			if(isCurrentTrackActive()) {
				pausePlayback();
			}
			break;
		case MENU_STREAM:
			playTrack(PlaybackMode.STREAM);
			break;
		case MENU_DOWNLOAD:
        	if(audioCacheService != null) {
        		audioCacheService.download(getCurrentUri(), false, false);
        	} else {
	    		Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	    		intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentUri());
	    		intent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
	    		startService(intent);
        	}
			break;
		case MENU_DOWNLOAD_AND_PLAY:
        	if(audioCacheService != null) {
        		audioCacheService.download(getCurrentUri(), false, true);
        	} else {
	    		Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	    		intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentUri());
	    		intent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", true);
	    		startService(intent);
        	}
			break;
		case MENU_CANCEL_DOWNLOAD:
        	if(audioCacheService != null) {
        		audioCacheService.cancelDownload(getCurrentUri());
        	}
			break;
		case MENU_DELETE:
    		if(audioCacheService != null) {
    			audioCacheService.deleteCachedFile(getCurrentUri());
    		} else {
	    		Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
	    		intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentUri());
	    		startService(intent);
    		}
    		
    		break;
		case MENU_STOP:
			if(isPlaylistPlaying()) {
				Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
		case MENU_REWIND:
			if(isPlaylistPlaying()) {
            	audioService.seekTo(0);
            	if(audioCacheService != null && playlist != null) {
            		AudioItem ai = playlist.getCurrentItem();
            		if(ai != null) {
            			audioCacheService.setSize(ai.uri, 0);
            		}
            	}
            	
        		if(getSeekBar() != null && isCurrentTrackActive()) {
        			seekBar.setProgress(0);
        			setCurrentTime("0:00");
        		}
			}
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		
		return handled;
	}
	
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * A main colour of -1 leaves the backgrounds unchanged; the text colour is passed to
	 * applyTint, where -1 again means the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchMainColor, int swatchTextColor) {
		if(swatchMainColor != -1) {
			swatchColor = swatchMainColor;
	
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsLayout != null) {
				controlsLayout.setBackgroundColor(swatchColor);
			}
	
			controlsLayout = (LinearLayout)findViewById(R.id.episode_header);
			if(controlsLayout != null) {
				controlsLayout.setBackgroundColor(swatchColor);
			}
		}

		applyTint(swatchTextColor);
	}
	
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 0);
				AudioItem ai = intent.getParcelableExtra("com.mivorio.dev245803.app667242.extra.CURRENT_ITEM");
				
				// Applied only when the broadcast comes from the podcast player, the shown track
				// is the playlist's current one, and the broadcast item matches that current item;
				// any other broadcast resets the bar and shows play.
				if(playerType == PODCAST_PLAYER_TYPE && playlist != null && ai != null && playlist.getCurrentIndex() == trackIndex && ai.isSameItem(playlist.getCurrentItem())) {
					// stateText must be the exact name of a PlayerState constant, since
					// Enum.valueOf throws otherwise.
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateText);

					updateControls(playerState == AudioService.PlayerState.Playing);
					
    				if(playerState == AudioService.PlayerState.Playing) {
    					configureSeekBar();
    					stopStatusBlink();

    					updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
    				} else if(playerState == AudioService.PlayerState.Paused) {
    					startStatusBlink();
    					updateStatusText(CacheItem.CacheState.PAUSED);
    				} else if(playerState == AudioService.PlayerState.Stopped) {
    					resetSeekBar();
    					stopStatusBlink();

    					updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
    				} else if(playerState == AudioService.PlayerState.Preparing) {
    					stopStatusBlink();
    					
        				if(playlist != null) {
        					AudioItem audioItem = playlist.getItem(trackIndex);
        					if(audioItem != null && audioItem.isRemote()) {
        						if(audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri)) {
        							setStatusText(getString(R.string.buffering));
        						}
        					}
        				}
    				}

					// The go-to item is refreshed only on Playing.
					if(AudioService.PlayerState.valueOf(stateText) == AudioService.PlayerState.Playing) {
						updateGotoItem();
					}
				} else {
					resetSeekBar();
					updateControls(false);
					stopStatusBlink();
				}
			} else if("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED".equals(action)) {
				// Only the file shown here moves the bar; its position is also stored as the
				// item's saved position.
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILE");
				if(isCurrentFile(fileName)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.SEEK_POSITION", 0);
					
					SeekBar sb2 = getSeekBar();
					if(sb2 != null) {
						seekBar.setProgress(seekPosition);

						String currentLength = TimeFormatter.formatTime(seekPosition);
						setCurrentTime(currentLength);
					}
					
					if(audioCacheService != null) {
						audioCacheService.setSize(fileName, seekPosition);
					}
				}
			} else if("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			} else if("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track when it is playing this playlist as the
				// podcast player.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", -1);
				if(newTrackIndex != trackIndex && isPlaylistPlaying() && audioService.getPlayerType() == PODCAST_PLAYER_TYPE) {
					showTrack(newTrackIndex);
				}
			} else if("com.mivorio.dev245803.app667242.broadcast.ERROR".equals(action)) {
				// ERROR is shown only while the audio service is bound.
				if(audioService != null) {
					updateStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
    }
    
    public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Progress for the file shown here: with a known total, the text shows downloaded and
			// total bytes and the progress bar tracks them; with an unknown total only the
			// downloaded count is shown.
			if("com.mivorio.dev245803.app667242.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentUri())) {
				    	long downloadedBytes = intent.getLongExtra("com.mivorio.dev245803.app667242.extra.PROGRESS_BYTES", 0);
				    	long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app667242.extra.TOTAL_BYTES", 0);
				    	
				    	if(totalBytes > 0) {

							setStatusText(TimeFormatter.formatProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							
				    		// Both long byte counts go through the same scaleBytes, so max and
				    		// progress stay comparable as ints.
				    		int downloadValue = TimeFormatter.scaleBytes(downloadedBytes);
				    		int totalValue = TimeFormatter.scaleBytes(totalBytes);
					    	
				    		if(downloadProgress == null) {
				    			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
				    		}
				    		if(downloadProgress != null) {
						    	downloadProgress.setMax(totalValue);
						    	downloadProgress.setProgress(downloadValue);
						    	
						    	// The bar hides once the scaled progress reaches the total.
						    	if(downloadValue < totalValue) {
						    		downloadProgress.setVisibility(View.VISIBLE);
						    	} else {
						    		downloadProgress.setVisibility(View.GONE);
						    	}
				    		}
				    	} else {
							setStatusText(TimeFormatter.formatBytes(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize)));
				    	}

						updateMenuItems();
					}
				}
			} else if("com.mivorio.dev245803.app667242.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					// A cancel for the file shown here shows CANCELLED, hides the progress bar and
					// refreshes the menu.
					if(fromUri.equals(getCurrentUri())) {
						updateStatusText(CacheItem.CacheState.CANCELLED);
						
						if(downloadProgress == null) {
			    			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					    }
						if(downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						
						updateMenuItems();
					}
				}
			} else if("com.mivorio.dev245803.app667242.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentUri())) {
						String message = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
						
						// A non-empty message from the downloader is shown; otherwise the generic
						// ERROR label.
						if(message != null && message.length() > 0) {
							setStatusText(context.getString(R.string.error_message, message));
						} else {
							updateStatusText(CacheItem.CacheState.ERROR);
						}
						
						if(downloadProgress == null) {
			    			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					    }
						if(downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						
						updateMenuItems();
					}
				}
			}
		}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILENAME");
				
				// Only the cache file this screen queued triggers a menu refresh.
				if(fileName != null && fileName.equals(CACHE_FILENAME)) {
					updateMenuItems();
				}
			} else if("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentUri())) {
						updateMenuItems();
					}
				}
			} else if("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE are treated alike: the progress bar hides and
				// the menu refreshes for the file shown here.
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentUri())) {

			    		if(downloadProgress == null) {
			    			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
			    		}
			    		if(downloadProgress != null) {
			    			downloadProgress.setVisibility(View.GONE);
			    		}
						
						updateMenuItems();
						
	    				// AUTOPLAY decides whether the finished file plays now or is just marked
	    				// DOWNLOADED.
	    				boolean playAfterDownload = intent.getBooleanExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);

		    			if(playAfterDownload) {
		    				Intent intentPlay = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

		    				updateStatusText(CacheItem.CacheState.PLAYING);

		    				if(fromUri != null && audioCacheService != null && playlist != null) {
		    					int pausedAt = -1;
		    					
		    					if(audioService != null) {
		    						pausedAt = audioService.getPosition();
		    					}
		    					
		    					// When this track is playing or paused in the service, the
		    					// player's position is stored with the new state so playback from
		    					// the cache can resume there; otherwise only the state changes.
		    					if(pausedAt != -1 && isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
		    						audioCacheService.setStatusAndValue(fromUri, pausedAt, CacheItem.CacheState.PLAYING);
		    					} else {
		    						audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
		    					}
		    				}

		    				// The PLAY intent goes through startAudioService, so the service is
		    				// started and bound if needed.
		    				intentPlay.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
			    			intentPlay.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
		    				startAudioService(intentPlay);
		    			} else {
		    				updateStatusText(CacheItem.CacheState.DOWNLOADED);
		    				if(fromUri != null && audioCacheService != null && playlist != null) {
		    					int pausedAt = -1;
		    					
		    					if(audioService != null) {
		    						pausedAt = audioService.getPosition();
		    					}
		    					
		    					if(pausedAt != -1 && isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
		    						audioCacheService.setStatusAndValue(fromUri, pausedAt, CacheItem.CacheState.DOWNLOADED);
		    					} else {
		    						audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
		    					}
		    				}
		    			}
					}
				}
			} else if("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentUri())) {
						// Shows the deleted notice for 4500 ms, then restores the status from the
						// player, or from the cache when idle or unbound, and refreshes the menu.
						setStatusText(context.getString(R.string.status_deleted));
						if(handler != null) {
							// restore the regular status text after a while
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
				                		if(audioService != null) {
				                			if(audioService.isPlaying()) {
				                				updateStatusText(CacheItem.CacheState.PLAYING);
				                			} else if(audioService.isPaused()) {
				                				updateStatusText(CacheItem.CacheState.PAUSED);
				                			} else {
				                				if(audioCacheService != null) {
				                					updateStatusText(audioCacheService.getStatus(getCurrentUri()));
				                				}
				                			}
				                		} else if(audioCacheService != null) {
		    								updateStatusText(audioCacheService.getStatus(getCurrentUri()));
		    							}
										updateMenuItems();
								}
							}, 4500);
						}
				        Toast.makeText(Podcast25646_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentUri())) {
				        updateStatusText(CacheItem.CacheState.CANCELLED);
				        updateMenuItems();
					}
				}
			} else if("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentUri())) {
						String message = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
						
						if(message != null && message.length() > 0) {
							setStatusText(context.getString(R.string.error_message, message));
						} else {
							updateStatusText(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE names its file in the FILE extra rather than FROM_URI; the STATUS
				// extra must be a CacheState constant name for valueOf.
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILE");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentUri())) {
		            	String statusName = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATUS");			
						if(statusName != null) {
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
							updateStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
    }
}
