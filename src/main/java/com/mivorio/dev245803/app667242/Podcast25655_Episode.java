package com.mivorio.dev245803.app667242;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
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

public class Podcast25655_Episode extends MivorioActivity {

	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	int sourceId = -1;
	/**
	 * -1 means no track is shown. It is the value saved under "Track" and restored in onCreate.
	 */
	private int trackIndex = -1;
	private boolean showShare = false;

	private Playlist playlist;
	
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	
	/**
	 * Gates the download, cancel and delete options items and the download context items.
	 */
	private static boolean allowDownload = false;

	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;

	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Created when the activity is built, on the main thread, so posted runnables touch views on
	 * that thread.
	 */
	private final Handler uiHandler = new Handler();
	
	private BlinkTimer blinker;

	private boolean blinkVisible;
	// Default tint color (0xDFFFFFFF)
	private int tintColor = -536870913;
	private int swatchColor;

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	
	private AudioService audioService;
	/**
	 * Set when bindService is called and cleared in onStop. It keeps onStart from binding twice
	 * before the connection arrives.
	 */
	private boolean serviceBindRequested;
	private boolean serviceBound;
	private ServiceConnection audioConnection;
	
	private AudioCacheService audioCache;
	private boolean cacheBindRequested;
	private boolean cacheBound;
	private ServiceConnection cacheConnection;

	private View.OnClickListener playClickListener = new PlayClickListener();
	private View.OnClickListener pauseClickListener = new PauseClickListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast25655_activity_title);

		audioConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				// Bound to the audio service, get its instance
				ServiceBinder binder = (ServiceBinder) service;
				// The binder only carries a reference to the service, and get() can return null.
				// In that case the connection stays unmarked and nothing below runs.
				audioService = (AudioService) binder.serviceRef.get();
				if (audioService != null) {
					serviceBound = true;
					syncWithService();
					// Reconcile our playlist with the service's. An empty service list takes ours.
					// An equal one replaces ours, so both sides share one instance and one current
					// index. A different one is replaced only while the service is idle, so
					// another playlist that is preparing, playing or paused keeps playing.
					if (playlist != null) {
						Playlist svcPlaylist = audioService.getPlaylist();
						if (svcPlaylist == null || svcPlaylist.size() == 0) {
							// Send playlist to service
							audioService.setPlaylist(playlist);
							// This player type must match the PLAYER_TYPE extra sent in the PLAY
							// and START intents. The STATE_CHANGED receiver also checks for it
							// before it touches this screen.
							audioService.playerType = 2;
						} else if (playlist.isSamePlaylist(svcPlaylist)) {
							// Adopt the service's instance, not ours. getCurrentIndex() and state
							// then follow what the service is doing.
							playlist = svcPlaylist;
						} else if (svcPlaylist.playerState != AudioService.PlayerState.Preparing &&
								   svcPlaylist.playerState != AudioService.PlayerState.Playing && 
								   svcPlaylist.playerState != AudioService.PlayerState.Paused) {
							// Send playlist to service
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
						supportInvalidateOptionsMenu();
						// The service may have been replaced inside syncWithService or
						// setPlaylist, so the null check is repeated before reading its state.
						if (audioService != null && playlist.getCurrentIndex() == trackIndex
								&& audioService.state == AudioService.PlayerState.Paused) {
							AudioItem svcItem = playlist.getCurrentItem();
							if (svcItem != null && svcItem.isSameItem(audioService.getCurrentItem())) {
								stopBlinking();
							}
						}
					} else {
						Playlist serviceList = audioService.getPlaylist();
						// With no playlist of our own, take over the service's playlist only if it
						// was built for this player type and for this activity class. The class is
						// matched by full name, or by the stored simple name appearing in it.
						if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
							// Name of current class
							String thisClass = Podcast25655_Episode.this.getClass().getName();
							// Check comparison of activity class names
							if (thisClass.equals(serviceList.activityClassName) || thisClass.contains(serviceList.activityClassName)) {
								playlist = serviceList;
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				serviceBound = false;
				audioService = null;
			}
		};

		cacheConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				ServiceBinder binder = (ServiceBinder) service;
				audioCache = (AudioCacheService) binder.serviceRef.get();
				cacheBound = true;
				if (audioCache != null) {
					// The cache is loaded from the same file name that onStop saves to. Changing
					// one without the other loses the saved download and position state.
					audioCache.queueFile("Podcast25655_cache.dat");
                    if (playlist != null) {
                    	AudioItem curItem = playlist.getItem(trackIndex);
                    	if (curItem != null) {
                    		refreshCacheStatus(curItem.uri);
                    		if (audioService != null) {
                        		// Show the cached position only when the service is not on this
                        		// exact track. Otherwise the live player position from
                        		// syncWithService must not be overwritten.
                        		boolean playerHasTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && 
                        				audioService.currentTrackIndex == trackIndex;
                        		if (!playerHasTrack) {
                                    refreshDownloadProgress(curItem.uri);
                        		}
                        	} else {
                        		refreshDownloadProgress(curItem.uri);
                        	}
                    	}
                    	updateOptionsMenu();
                    }
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				cacheBound = false;
				audioCache = null;
			}
		};

		// Each tick flips the current-time label between visible and invisible.
		blinker = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeText != null) {
					if (blinkVisible)
						currentTimeText.setVisibility(View.VISIBLE);
					else
						currentTimeText.setVisibility(View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
		
		// Capture button that starts playback
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		// Capture pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		// Get button group
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// -1 marks an unresolved source id, so the lookup happens only once per instance.
		if (sourceId == -1) {
			sourceId = AppResources.getSourceId(this, 
					"com.mivorio.dev245803.app667242.Podcast25655");
		}
	
		// Restore instance state
		if (savedInstanceState != null) {
			// Set track to restored track index
			trackIndex = savedInstanceState.getInt("Track");
	    
			// Load item correctly if defined
			if (playlist != null && trackIndex != -1) {
				// playlist is fetched in onStart, which loads the restored trackIndex once a
				// playlist exists.
				loadTrack(trackIndex);
			}
		}

		// If instance state not loaded
		if (playlist != null && trackIndex == -1) {
			// Get intent passed to activity
			Intent activityIntent = getIntent();
	    
			// The intent's TRACK_INDEX is read here and again in onStart. Whichever runs with a
			// playlist loads it.
			if (activityIntent != null) {
				// Get track index from intent extra
				int passedTrackIndex = activityIntent.getIntExtra("TRACK_INDEX", -1);

				// Load playlist
				playlist = Podcast25655_PlaylistManager.getCurrentPlaylist();
				
				// Load track
				loadTrack(passedTrackIndex);
			}
		}
		
		LinearLayout contentAdPanel = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdPanel);
				
		// Hardware volume keys adjust music volume on this screen even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 requests the theme-based tint until onToolbarSwatchReady supplies the real text
		// color.
		applyTint(-1);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Get go to item
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		
		// Get download items
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With showShare false the share item is removed, so onOptionsItemSelected never receives
		// R.id.share.
		if (showShare) {
			// Make menu item act as an action bar icon
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove if not supported or implemented some other way in action
			// bar
			menu.removeItem(R.id.share);
		}

		// The three-argument overload from the base class finishes menu setup; its arguments are
		// passed as they stand.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToTrackItem != null) {
			// "Go to current track" is shown only when the service holds this playlist and its
			// current index is valid and differs from the episode shown.
			if (playlist != null && audioService != null) {
				int currentIndex = playlist.getCurrentIndex();
				boolean isSameAsPlaying = playlist.isSamePlaylist(
						audioService.getPlaylist());
				goToTrackItem.setVisible(isSameAsPlaying 
						&& currentIndex != -1 && currentIndex != trackIndex);
			} else {
				goToTrackItem.setVisible(false);
			}
		}
		
		// If allowed to download audio
		if (allowDownload && audioCache != null && playlist != null) {
			// Get song file name
			String songFileName = getCurrentFilePath();
			// Get song
			AudioItem curItem = playlist.getItem(trackIndex);
			// Check if exists, downloadable and not yet downloaded
			boolean isDownloadable = (curItem != null) && curItem.isDownloadable() && 
					!audioCache.isDownloaded(songFileName);
			if (downloadItem != null) {
				// Set visibilty
				downloadItem.setVisible(isDownloadable && canStartDownload(songFileName));
			}
			if (cancelDownloadItem != null) {
				// Set visibilty
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(songFileName));
			}
			if (deleteItem != null) {
				// Set visibility
				deleteItem.setVisible(curItem != null && curItem.isDownloadable() && audioCache.isDownloaded(getCurrentFilePath()));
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Get item identifier
		switch (item.getItemId()) {
		case R.id.share:
			// The share text is the title, then an optional bracket of artist, album and formatted
			// date joined by commas, then a space and the file path. With no playlist, the
			// activity title is shared instead.
			String episodeTitle = "";
			// Get title for activity
			String activityTitle = getTitle().toString();
			if (playlist != null) {
				// Get audio item
				AudioItem episode = playlist.getItem(trackIndex);
				if (episode != null) {
					String blurb = episode.title;
					String episodeArtist = episode.artist;
					String episodeAlbum = episode.album;
					String releaseDate = episode.date;
					boolean hasArtist = episodeArtist != null && episodeArtist.length() > 0;
					boolean hasAlbum = episodeAlbum != null && episodeAlbum.length() > 0; 
					boolean hasDate = releaseDate != null && releaseDate.length() > 0;
					// If info is available
					if (hasArtist || hasAlbum || hasDate) {
						// Show as brackets
						blurb += " (";
						// If has artist show that
						if (hasArtist) {
							blurb += episodeArtist;
							if (hasAlbum) {
								blurb += ", " + episodeAlbum;
							}
							if (hasDate) {
								// A date that cannot be parsed is left out of the bracket rather
								// than shown raw.
								Date releaseDateValue = DateParser.parse(releaseDate);
								if (releaseDateValue != null) {
									blurb += ", " + DateUtils.formatDateTime(this, releaseDateValue.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | 
											DateUtils.FORMAT_SHOW_DATE);		
								}
							}
						} else if (hasAlbum) {
							blurb += episodeAlbum;
							if (hasDate) {
								Date releaseDateValue = DateParser.parse(releaseDate);
								if (releaseDateValue != null) {
									blurb += ", " + DateUtils.formatDateTime(this, releaseDateValue.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | 
											DateUtils.FORMAT_SHOW_DATE);		
								}
							}
						} else if (hasDate) {
							Date releaseDateValue = DateParser.parse(releaseDate);
							if (releaseDateValue != null) {
								blurb += DateUtils.formatDateTime(this, releaseDateValue.getTime(),
										DateUtils.FORMAT_ABBREV_ALL | 
										DateUtils.FORMAT_SHOW_DATE);
							}
						}
						blurb += ")";
					}
					blurb += " ";
					blurb += episode.uri;
					episodeTitle = blurb;
				}
			} else {
				episodeTitle = activityTitle;
			}
		    Intent sendIntent = new Intent();
		    sendIntent.setAction(Intent.ACTION_SEND);
		    sendIntent.setType("text/plain");
		    sendIntent.putExtra(Intent.EXTRA_TEXT, 
		    		getString(R.string.listening_to, episodeTitle));
		    startActivity(sendIntent);
			return true;
		case R.id.rewind:
			// Rewinds the service's current item and resets its stored position to 0. The seek bar
			// is reset only when that item is the track shown here.
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem rewoundItem = playlist.getCurrentItem();
					if (rewoundItem != null) {
						audioCache.setSize(rewoundItem.uri, 0);
					}
				}
				// getSeekBar() is called for its side effect of finding the view, so the seekBar
				// field used next is not null.
				if (getSeekBar() != null && isServicePlayingTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} 
			return true;
		case R.id.preferences:
			Intent prefsIntent = new Intent(this,
					PodcastPreferences.class);
			startActivity(prefsIntent);
			return true;
		case R.id.goto_current_track:
			// If playlist exists
			if (playlist != null) {
				// Get current track index
				int current = playlist.getCurrentIndex();
				// If current track valid
				if (current != -1) {
					// Load current track
					loadTrack(current);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		// Downloads without autoplay. Without a bound cache, the same request goes to the cache
		// service as an intent.
		case R.id.download:
			// If cache service available
			if (audioCache != null) {
				// Download file without playing it
				audioCache.download(getCurrentFilePath(), false, false);
			} else {
				// Create intent for service
				Intent dlIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, 
						getApplicationContext(), AudioCacheService.class);
				// Set file info
				dlIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFilePath());
				// Set auto play status
				dlIntent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
				// Start download
				startService(dlIntent);
			}
			return true;
		// Cancelling needs the bound cache, so there is no intent fallback here.
		case R.id.cancel_download:
			// Cancel download if cache available
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentFilePath());
			}
			return true;
		case R.id.delete:
			// If cache service available
			if (audioCache != null) {
				// Delete file directly
				audioCache.deleteCachedFile(getCurrentFilePath());
			} else {
				// Create intent
				Intent delIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null, 
						getApplicationContext(), AudioCacheService.class);
				// Set file info
				delIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFilePath());
				// Start delete
				startService(delIntent);
			}
			return true;
		case R.id.stop:
			// If this track is playing
			if (isPlaylistPlaying()) {
				// Create stop intent
				Intent sIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				// Request to stop
				startService(sIntent);
			} 
			return true;
		}
		return super.onOptionsItemSelected(item);
	}	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			// Set header title
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			// If cache component available
			if (audioCache != null && playlist != null) {
				// Get current item
				AudioItem curItem = playlist.getItem(trackIndex);
				// If valid and downloadable and not already downloaded (not local file)
				if (curItem != null && curItem.isDownloadable() && 
						!audioCache.isDownloaded(getCurrentFilePath())) {
					// The ids 11 to 19 added here are the ones onContextItemSelected switches on.
					// Both places must change together.
					if (allowDownload && canStartDownload(getCurrentFilePath())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					// If current item is downloading
					if (isQueuedOrDownloading(getCurrentFilePath())) {
						// Add cancel download menu item
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					// Check if a stream can be started for the current file
					String streamFilePath = getCurrentFilePath();
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused.
					boolean canStream = false;
					if (audioCache != null) {
						CacheItem.CacheState streamState = audioCache.getStatus(streamFilePath);
						canStream = (streamState != CacheItem.CacheState.STREAMING &&
								streamState != CacheItem.CacheState.DOWNLOADING &&
								streamState != CacheItem.CacheState.DOWNLOADED &&
								streamState != CacheItem.CacheState.PLAYING &&
								streamState != CacheItem.CacheState.PAUSED);
					}
					// If can start stream
					if (canStream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					} 
					// Add pause if playing this track
					if (isServicePlayingTrack() && audioService.isPlaying()) {
						// Add pause menu item
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					// Add stop if playing this track and playing or paused
					if (isServicePlayingTrack() && (audioService.isPlaying() ||
							audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (audioService != null) {
					// If not playing this track
					if (!isServicePlayingTrack() || !audioService.isPlaying()) {

						// Add play menu item
						addMenuItem(menu, 15, R.string.audio_context_menu_play);

					}
					// If playing this track
					if (isServicePlayingTrack() &&
							audioService.isPlaying()) {
						// Add pause menu item
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					// Add stop if playing this track and playing or paused
					if (isServicePlayingTrack() &&
							(audioService.isPlaying() ||
							 audioService.isPaused())) {
						// Add stop menu item
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					// fall back to play

					// If not playing this track
					if (!isServicePlayingTrack() || 
							!audioService.isPlaying()) {

						// Add play menu item
						addMenuItem(menu, 15, R.string.audio_context_menu_play);

					}
				}
				// Add rewind menu item
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				if (audioCache.isDownloaded(getCurrentFilePath())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}	
		}
	}

	/**
	 * Ids match those added in onCreateContextMenu. 11 downloads and autoplays, 12 downloads only,
	 * 13 cancels, 14 streams, 15 plays in the preferred mode, 16 pauses, 17 stops, 18 rewinds, 19
	 * deletes.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Download and play
		case 11:
			// Without a bound cache the request is sent as a service intent instead. FROM_URI and
			// AUTOPLAY carry the same arguments as download().
			if (audioCache != null) {
				// Download and autoplay
				audioCache.download(getCurrentFilePath(), false, true);
			} else {
				// Create intent for service
				Intent dlIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, 
						getApplicationContext(), AudioCacheService.class);
				// Set file info
				dlIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFilePath());
				// Set auto play status
				dlIntent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", true);
				// Start download
				startService(dlIntent);
			}
			return true;
		case 12:
			if (audioCache != null) {
				// Download without playing
				audioCache.download(getCurrentFilePath(), false, false);
			} else {
				// Create intent for service
				Intent dlIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, 
						getApplicationContext(), AudioCacheService.class);
				// Set file info
				dlIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFilePath());
				// Set auto play status
				dlIntent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
				// Start download
				startService(dlIntent);
			}
			return true;
		case 13:
			// Cancel download if cache available
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentFilePath());
			}
			return true;
		case 14:
			// Start playback in stream mode
			startPlayback(PlaybackMode.STREAM);
			return true;
		// Uses the mode read from preferences in onStart. Item 14 forces STREAM.
		case 15:
			// Start playback
			startPlayback(playbackMode);
			return true;
		case 16:
			if (isServicePlayingTrack()) {
				// Pause playback
				pausePlayback();
			}
			return true;
		case 17:
			// If current track is playing
			if (isPlaylistPlaying()) {
				// Create stop intent
				Intent sIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				// Request to stop
				startService(sIntent);
			}
			return true;
		case 18:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem rewoundItem = playlist.getCurrentItem();
					if (rewoundItem != null) {
						audioCache.setSize(rewoundItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isServicePlayingTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} 
			return true;
		case 19:
			// If cache service available
			if (audioCache != null) {
				// Delete directly
				audioCache.deleteCachedFile(getCurrentFilePath());
			} else {
				// Create intent
				Intent delIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null, 
						getApplicationContext(), AudioCacheService.class);
				// Set file info
				delIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFilePath());
				// Start delete
				startService(delIntent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// Update intent
			setIntent(intent);
			// A null result from the manager keeps the current playlist. A missing TRACK_INDEX
			// extra (-1) leaves the shown track unchanged.
			Playlist newPlaylist = Podcast25655_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int passedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (passedTrackIndex != -1) {
				loadTrack(passedTrackIndex);
			}
		}
	}

	/**
	 * Only the track index is saved. The playlist is fetched again from the manager in onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
		// Serialize track index
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Restore playlist
		if (playlist == null) {
			// The playlist comes from the shared manager, which the list screen fills before
			// starting this activity.
			playlist = Podcast25655_PlaylistManager.getCurrentPlaylist();

			// Restore playlist from playlist manager
			playlist = Podcast25655_PlaylistManager.getCurrentPlaylist();
		}
		
		// If restored from playlist manager and track not restored
		if (playlist != null) {
			// If track defined from deserialization
			if (trackIndex != -1) {
				// Load track from deserialized track index
				loadTrack(trackIndex);
			} else {
				// Get intent passed to activity
				Intent activityIntent = getIntent();
				if (activityIntent != null) {
					// Check if valid track index passed
					int passedTrackIndex = activityIntent.getIntExtra("TRACK_INDEX", -1);
					// If valid track index passed
					if (passedTrackIndex != -1) {
						// Load track
						loadTrack(passedTrackIndex);
					}
				}
			}
		}

		// Read on every start, so a preference change made in PodcastPreferences applies when the
		// user returns.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// If service not bound and not binding
		if (!serviceBound && !serviceBindRequested) {
			// Mark service binding pending
			serviceBindRequested = true;
			// The "requested" flags stop a second bindService while a bind is pending. onStop
			// clears them together with the bound flags.
			Intent serviceIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.START", null, 
					getApplicationContext(), AudioService.class);
			// The player type travels with the bind intent, so the service knows which player is
			// attaching.
			serviceIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.START", null, 
					getApplicationContext(), AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// If receiver not registered
		if (audioReceiver == null) {
			// Create new intent filter
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667242.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create receiver for audio service broadcasts
			audioReceiver = new AudioServiceReceiver();
			// Each receiver is registered once per start. onStop unregisters it and nulls the
			// field, so it is registered again on the next start.
			if (audioReceiver != null) {
				// Register receiver
				registerAppReceiver(audioReceiver, intentFilter);
			}
		}
		// If receiver not registered
		if (downloaderReceiver == null) {
			// Create new intent filter
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667242.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create receiver for file downloader broadcasts
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				// Register receiver
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (audioCacheReceiver == null) {
			// Create new intent filter
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create receiver for audio cache broadcasts
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				// Register receiver
				registerAppReceiver(audioCacheReceiver, intentFilter);
			}
		}
		// Initialize UI
		syncWithService();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// onStop mirrors onStart by saving cache state, unbinding both services, unregistering the
		// receivers and dropping view fields. A stopped activity then gets no callbacks.
		super.onStop();
		// If cache component available
		if (audioCache != null) {
			// Save cached files to cache file
			audioCache.saveCache("Podcast25655_cache.dat");
		} else {
			// Save cached files to cache file
			Intent saveIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.SAVE_CACHE", null, 
					getApplicationContext(), AudioCacheService.class);
			// Saves under the same cache file name that the connection loads. Without a bound
			// cache the save is handed to the service by intent.
			saveIntent.putExtra("com.mivorio.dev245803.app667242.extra.FILENAME", 
					"Podcast25655_cache.dat");
			startService(saveIntent);
		}
		
		// If service bound
		if (serviceBound) {
			// Unbind service
			unbindService(audioConnection);
			// Remove bound flag
			serviceBound = false;
			// Clear service binding request
			serviceBindRequested = false;
			// Forget service reference
			audioService = null;
		}
		// If service bound
		if (cacheBound) {
			// Unbind service
			unbindService(cacheConnection);
			// Remove bound flag
			cacheBound = false;
			// Clear service binding request
			cacheBindRequested = false;
			// Forget service reference
			audioCache = null;
		}

		// If receiver available
		if (audioReceiver != null) {
			// Unregister
			unregisterReceiver(audioReceiver);
			// Forget receiver
			audioReceiver = null;
		}
		// If receiver available
		if (downloaderReceiver != null) {
			// Unregister
			unregisterReceiver(downloaderReceiver);
			// Forget receiver
			downloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			// Unregister
			unregisterReceiver(audioCacheReceiver);
			// Forget receiver
			audioCacheReceiver = null;
		}
		// Release status text view
		statusText = null;
		// Release seek bar reference
		seekBar = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		// If seek bar exists
		if (getSeekBar() != null) {
			// Return current position
			return seekBar.getProgress();
		} else {
			// No position
			return 0;
		}
	}

	/**
	 * Finds the view lazily, because onStop and syncWithService reset the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			// Get the seek bar control from the current layout
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	private void startBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	private void stopBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}
	
	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Shows episode index and refreshes every view from it. Missing items leave trackIndex
	 * unchanged. Track text is one-based: index 0 of 12 reads "1 of 12". The seek bar max is
	 * duration in ms: a 90 s episode sets max 90000, matching the player positions.
	 */
	private void loadTrack(int index) {
		// If playlist loaded
		if (playlist != null) {
			// Get data item
			AudioItem episode = playlist.getItem(index);
			// If audio item loaded
			if (episode != null) {
				// Make index new track index
				trackIndex = index;
				// Set track name
				String trackName = episode.title;
				// Set episode description
				String episodeDescription = episode.description;
				// An unparseable date is shown as its raw string, while a parsed one shows as
				// relative time such as "3 days ago".
				String releaseDateText = "";
				// Get release date
				String releaseDate = episode.date;
				// If track has release date
				if (releaseDate != null && releaseDate.length() > 0) {
					// Get release date time span
					Date releaseDateValue = DateParser.parse(releaseDate);
					// Set current date
					Date currentDate = new Date();
					// If release date valid
					if (releaseDateValue != null) {
						// Set release date text
						releaseDateText = DateUtils.getRelativeTimeSpanString(
								releaseDateValue.getTime(), currentDate.getTime(), 
								DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | 
								DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						// Set release date text
						releaseDateText = releaseDate; 
					}
				}
				// Set episode title
				TextView titleView = (TextView) findViewById(R.id.title_text);
				// If episode title text view exists
				if (titleView != null) {
					// Set title
					titleView.setText(trackName);
				}
				// Set episode details
				TextView trackDetails = (TextView) findViewById(R.id.track_text);
				// If track index not "Not Defined" and can control playlist
				if (trackIndex != -1 && playlist != null) {
					// Get episode x of y string
					String trackDetail = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					// If track details exist
					if (trackDetails != null) {
						// Add track details
						trackDetails.setText(trackDetail);
						// Make visible
						trackDetails.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackDetails != null) {
						// Hide track details
						trackDetails.setVisibility(View.GONE);
					}
				}
				// Set release date
				TextView releaseDateView = (TextView) findViewById(R.id.date_text);
				/// If episode has release date information
				if (releaseDateText != null && releaseDateText.length() > 0) {
					// Set release date details
					if (releaseDateView != null) {
						// Set release date details
						releaseDateView.setText(releaseDateText);
						// Make visible
						releaseDateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (releaseDateView != null) {
						// Hide release date details
						releaseDateView.setVisibility(View.GONE);
					}
				}
				// If episode has description
				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				// A null description shows the no-description text. An empty one is shown as it
				// is.
				if (descriptionView != null) {
					if (episodeDescription != null) {
						descriptionView.setText(episodeDescription);
					} else {
						descriptionView.setText(getString(R.string.no_description));
					}
				}
				// Remove unused artist
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				// Get episode url
				String episodeURL = episode.uri;
				// Update cache status
				refreshCacheStatus(episodeURL);
				// Update seek bar to show download progress data
				refreshDownloadProgress(episodeURL);
				// If episode has a duration (usually unless a local file has unknown duration)
				if (episode.duration > 0) {
					// Show total item duration in time format
					setTotalTime(TimeFormatter.formatDuration(episode.duration));
					// If seek bar available
					if (getSeekBar() != null) {
						// Show time on seek bar
						seekBar.setMax(episode.duration * 1000);
					}
				}
				// Update menu item visibility
				updateMenuVisibility();
				// Menu items are refreshed before the service state is applied, so they match the
				// newly shown track.
				updateOptionsMenu();
				// If service available
				if (audioService != null) {
					// The buttons follow the service's playing flag first, and the state branches
					// below then set the time display and the status line.
					setPlayPauseState(audioService.isPlaying());
					// Get service state
					AudioService.PlayerState state = audioService.getPlayerState();
					// Update UI for the service state
					if (state == AudioService.PlayerState.Playing) {
						syncWithService();
						startBlinking();
						updateStatusText(resolveCacheState(getCurrentFilePath(), CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlayerState.Paused) {
						stopBlinking();
						updateStatusText(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlayerState.Stopped) {
						resetSeekBar();
						startBlinking();
						updateStatusText(resolveCacheState(getCurrentFilePath(), CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlayerState.Preparing) {
						startBlinking();

						// The buffering message is shown only for items that will stream, meaning
						// downloadable and not yet in the cache.
						if (playlist != null) {
							AudioItem curItem = playlist.getItem(trackIndex);
							if (curItem != null && curItem.isDownloadable() && 
									(audioCache == null || !audioCache.isDownloaded(curItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				// Screen name (result is not used)
				new StringBuilder("Podcast (").append(AppResources.getSourceName(this, sourceId)).append(")");
			}
		}
	}

	private void refreshCacheStatus(String filePath) {
		if (audioCache != null) {
			CacheItem.CacheState status = audioCache.getStatus(filePath);
			updateStatusText(status);
		}
	}

	/**
	 * The stored value is a position in ms, so a value of 0 or less leaves the seek bar untouched.
	 */
	private void refreshDownloadProgress(String filePath) {
		if (audioCache != null) {
			// Get downloaded size
			int downloadSize = audioCache.getSize(filePath);
			// If size is available in cache
			if (downloadSize > 0) {
				// If seek bar available
				if (getSeekBar() != null) {
					// Set progress
					seekBar.setProgress(downloadSize);
					// Show time
					setCurrentTime(TimeFormatter.formatTime(downloadSize));
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, whatever track it is on. Stop and rewind
	 * use this, so they act on the service's current item even when another episode is shown.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Stricter than isPlaylistPlaying: the service must also be on the exact track shown here.
	 */
	private boolean isServicePlayingTrack() {
		return audioService != null && playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
	}

	private void updateMenuVisibility() {
		if (goToTrackItem != null) {
			boolean wasVisible = goToTrackItem.isVisible();
			// Shown only while the service plays this playlist and its current index differs from
			// the shown track. The menu is invalidated only when visibility actually flips.
			boolean isVisible = audioService != null && trackIndex != -1 
					&& isPlaylistPlaying() && 
					(playlist == null || playlist.getCurrentIndex() != trackIndex);   
			if (wasVisible != isVisible) {
				// Hide or show menu item
				goToTrackItem.setVisible(isVisible);
				// Refresh menu
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Updates download, cancel and delete visibility in place, and invalidates the menu once, only
	 * if something changed.
	 */
	private void updateOptionsMenu() {
		boolean menuChanged = false;
		// If cache component and playlist available
		if (audioCache != null && playlist != null) {
			String songFileName = getCurrentFilePath();
			AudioItem curItem = playlist.getItem(trackIndex);
			// Downloadable and not yet downloaded
			boolean isDownloadable = curItem != null && curItem.isDownloadable() && 
					!audioCache.isDownloaded(songFileName);
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean isVisible = isDownloadable && canStartDownload(songFileName);
				if (wasVisible != isVisible) {
					downloadItem.setVisible(isVisible);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				// Here cancel appears only for an active download, not a queued one.
				boolean isVisible = isDownloadable && audioCache != null && 
						audioCache.getStatus(songFileName) == CacheItem.CacheState.DOWNLOADING;
				if (wasVisible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					menuChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean isVisible = curItem != null && curItem.isDownloadable() && audioCache.isDownloaded(getCurrentFilePath());
				if (wasVisible != isVisible) {
					deleteItem.setVisible(isVisible);
					menuChanged = true;
				}
			}
		} else {
			// Hide download related items
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}
		if (menuChanged) {
			// Refresh menu
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * False for a null or empty path, so broadcasts without a file never match.
	 */
	private boolean isCurrentFile(String playedFilePath) {
		boolean isCurrentFile = false;
		// If played file path specified
		if (playedFilePath != null && playedFilePath.length() > 0) {
			// Get current file
			String currentFilePath = getCurrentFilePath();
			if (currentFilePath != null) {
				// If played path matches current path
				isCurrentFile = playedFilePath.equals(currentFilePath);
			}
		}
		return isCurrentFile;
	}
	/**
	 * Returns "" when there is no playlist. Broadcast handlers require a non-empty uri before
	 * comparing, so "" never matches.
	 */
	private String getCurrentFilePath() {
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.uri : "";
	}

	/**
	 * Always false without a cache. Both queued and active downloads count.
	 */
	private boolean isQueuedOrDownloading(String filePath) {
		boolean downloading = false;
		// If cache component available
		if (audioCache != null) {
			// Get state of current file
			CacheItem.CacheState currentState = audioCache.getStatus(filePath);
			// Update if downloading 
			downloading = (currentState == CacheItem.CacheState.DOWNLOADING ||
					currentState == CacheItem.CacheState.QUEUED);
		}
		return downloading;
	}

	/**
	 * Always false without a cache. QUEUED, DOWNLOADING, DOWNLOADED and PLAYING all block a new
	 * download.
	 */
	private boolean canStartDownload(String filePath) {
		boolean canStart = false;
		// If cache component available
		if (audioCache != null) {
			// Get state of current file
			CacheItem.CacheState currentState = audioCache.getStatus(filePath);
			// Update if downloading 
			canStart = (currentState != CacheItem.CacheState.QUEUED &&
					currentState != CacheItem.CacheState.DOWNLOADING &&
					currentState != CacheItem.CacheState.DOWNLOADED &&
					currentState != CacheItem.CacheState.PLAYING);
		}
		return canStart;
	}

	/**
	 * NONE, or having no cache at all, falls back to the caller's default state. This lets playing
	 * or stopped show through when the cache knows nothing about the file.
	 */
	private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState defaultState) {
		CacheItem.CacheState state = audioCache != null ? audioCache.getStatus(filename) : CacheItem.CacheState.NONE;
		if (state == CacheItem.CacheState.NONE) {
			state = defaultState;
		}
		return state;
	}

	/**
	 * The seek bar is looked up again on every call, because onStop clears the field. The seek
	 * listener is also replaced on every call.
	 */
	private void syncWithService() {
		// Get the seek bar control from the current layout
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// If seek bar and player available
		if (seekBar != null && audioService != null) {
			// If player has same playlist and same track
			boolean playerHasTrack = playlist != null && 
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.currentTrackIndex == trackIndex;

			// If player is prepared and playing this track
			if (audioService.isPrepared() && playerHasTrack) {

				// Set the seek bar max to track duration
				seekBar.setMax(audioService.getDuration());

				// Update position from player
				int currentPosition = audioService.getPosition();
				// Progress values are milliseconds, on the same scale as the max taken from
				// getDuration().
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatTime(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Set total duration format text
				int totalDuration = audioService.getDuration();
				if (totalDuration > 0) {
					setTotalTime(TimeFormatter.formatTime(totalDuration));
				} else {
					setTotalTime("0:00");
				}

				// If player is playing
				if (audioService.isPlaying()) {
					// Start progress updater
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Get download progress for current track
				AudioItem episode = playlist != null ? playlist.getItem(trackIndex) : null;
				// When the service is not on this track, the seek bar shows the position last
				// stored in the cache for this file.
				if (audioCache != null && episode != null) {
					int downloadSize = audioCache.getSize(episode.uri);
					if (downloadSize > 0) {
						seekBar.setProgress(downloadSize);
						setCurrentTime(TimeFormatter.formatTime(downloadSize));
					} else {
						// Reset to zero position
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Reset to zero position
					seekBar.setProgress(0);
				}
			}
			// Add seek bar listener
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek. Calls to setProgress from the updater and from
					// broadcasts arrive with fromUser false and must not loop back into seekTo.
					if (fromUser && audioService != null) {
						// If player has same playlist and same track
						boolean playerHasTrack = playlist != null && 
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;
						// If player has track
						if (playerHasTrack) {
							// Seek player to playing position
							audioService.seekTo(progress);
						}
						// Set current time
						setCurrentTime(TimeFormatter.formatTime(progress));
						// Store the position in the cache for the current file
						if (audioCache != null) {
							// The cache's "size" slot holds the playback position in milliseconds.
							// A user drag is stored even when the service is on another track, so
							// the next startPlayback sends this position as SEEK_TO.
							audioCache.setSize(getCurrentFilePath(), progress);
						}
					}
				}

				@Override public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			// Set play/pause button state
			setPlayPauseState(audioService.isPlaying() && playerHasTrack);
		}
	}

	/**
	 * Exactly one of play and pause is visible. The whole button bar's click switches to the
	 * opposite action.
	 */
	private void setPlayPauseState(boolean isPlaying) {
		// Get play button reference if not yet defined
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Get pause button reference if not yet defined
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		// If buttons view not loaded
		if (buttonsView == null) {
			// Get buttons view reference
			buttonsView = findViewById(R.id.buttons);
		}
		// If buttons view exists
		if (buttonsView != null) {
			// Change on click listeners
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		// If play button loaded
		if (playButton != null) {
			// Set as visible when not playing, and vice versa
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		// If pause button loaded
		if (pauseButton != null) {
			// Set pause button behavior
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		// If status text view exists
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * The view is looked up lazily, because onStop clears statusText.
	 */
	private void updateStatusText(final CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}		
		// If status view loaded
		if (statusText != null) {
			// STOPPED and READY clear the status line, and every other state shows its own text.
			if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
				statusText.setText(state.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}

	private void resetSeekBar() {
		// Get the seek bar control from the current layout
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		// If seek bar defined
		if (seekBar != null) {
			// Set to zero
			seekBar.setProgress(0);
		}
		// Show 0:00 current time
		setCurrentTime("0:00");
	}

	/**
	 * Adds an item only if its id is not present yet, so branches above can request the same item
	 * twice safely.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int textId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, textId);
		}
	}

	/**
	 * On API 33 and later the not-exported flag is passed. Apps targeting API 34 or higher must
	 * give an export flag for receivers of non-system broadcasts, or registration throws.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// Only accept broadcasts sent from within this app
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	private void startPlayback(PlaybackMode playMode) {
		// If playlist available
		if (playlist != null && playlist.isValidIndex(trackIndex)) {

			// If service available
			if (audioService != null) {
				// Hand the playlist to the service and enable auto play
				audioService.setPlaylist(playlist);
				// The playlist and player type go to the bound service before the PLAY intent. The
				// intent's TRACK_INDEX then refers to the same list.
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				// If track is a local file
				if (track.isLocal() || track.isLiveStream()) {
					// Create play intent
					Intent playIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, 
							getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
					// The seek bar position becomes both the start position for the service and
					// the stored cache position, so the two agree when playback begins.
					int seekToPosition = getSeekPosition();
					// Set starting position to seek bar position
					playIntent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekToPosition);
					// Set cached file position to same value
					if (audioCache != null) {
						audioCache.setSize(track.uri, seekToPosition);
					}
					// Set status text
					updateStatusText(CacheItem.CacheState.PLAYING);
					// Start service and bind to it
					startAndBind(playIntent);
				} else if (track.isLiveStream()) {
					// do nothing here
				} else if (track.isDownloadable()) {
					// If audio cache available
					if (audioCache != null) {
						// If audio file already fully downloaded
						if (audioCache.isDownloaded(track.uri)) {
							// Create play intent
							Intent playIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							// Set track index
							playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
							// Set player type as audio player
							playIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
							int seekToPosition = getSeekPosition();
							// Set starting position to seek bar position
							playIntent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekToPosition);
							// Set cached file position to same value
							audioCache.setSize(track.uri, seekToPosition);
							// Retrieve new state
							boolean isStreaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming();
							if (isStreaming) {
								updateStatusText(CacheItem.CacheState.STREAMING);
							} else {
								updateStatusText(CacheItem.CacheState.PLAYING);
							}
							// Start audio service playback
							startAndBind(playIntent);
						} else {
							// STREAM mode plays straight from the network through the service. Any
							// other mode downloads first, with autoplay on, and plays once the
							// DOWNLOADED broadcast arrives.
							if (playMode == PlaybackMode.STREAM) {
								// Create play intent
								Intent playIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								// Set track index
								playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
								// Set player type as audio player
								playIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
								int seekToPosition = getSeekPosition();
								// Set starting position to seek bar position
								playIntent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekToPosition);
								// Set cached file position to same value
								audioCache.setSize(track.uri, seekToPosition);
								// Retrieve new state
								boolean isStreaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isPlayingFromCache();
								if (isStreaming) {
									updateStatusText(CacheItem.CacheState.PLAYING);
								} else {
									updateStatusText(CacheItem.CacheState.STREAMING);
								}
								// Start audio service playback
								startAndBind(playIntent);
							} else {
								// No new download is started while the file is queued,
								// downloading, downloaded or playing.
								if (canStartDownload(track.uri)) {
									// Currently not downloading, so start download
									String downloadPath = track.uri;
									// If file path valid
									if (downloadPath != null && downloadPath.length() > 0) {
										// If audio storage available
										if (StorageUtils.isExternalStorageAvailable()) {
											// Seed the cache with the current seek position before
											// downloading, so autoplay after the download resumes
											// from here.
											audioCache.setSize(track.uri, getSeekPosition());
											// Start download
											if (!audioCache.download(downloadPath, false, true)) {
												// download() returns false when the cache refuses
												// the request. That is the only failure reported to
												// the user on this path.
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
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
	 * startService keeps the service alive after this activity unbinds, and binding gives direct
	 * access for UI sync. When already bound, the UI is refreshed right away instead.
	 */
	private void startAndBind(Intent intent) {
		// Start playing via the audio service
		startService(intent);
		// If service not already bound
		if (!serviceBound) {
			// Mark service binding pending
			serviceBindRequested = true;
			// The same PLAY intent is used for binding. The service then receives its action
			// through onBind as well as through onStartCommand.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Get current UI state
			syncWithService();
		}
	}

	private void pausePlayback() {
		// If playing current track
		if (audioService != null && playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex) {
			// If cache exists
			if (audioCache != null) {
				// Set cache to paused
				audioCache.setStatus(getCurrentFilePath(), CacheItem.CacheState.PAUSED);
			}
			// The cache status is set to PAUSED before the service is asked to pause, so status
			// lookups during the transition already show paused.
			Intent pauseIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PAUSE", null, 
					getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Re-posts itself every 1000 ms while the service is playing. Once playback pauses or stops it
	 * stops rescheduling, and syncWithService starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// If audio service available
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				// If playlist exists and player has same playlist
				boolean playerHasTrack = playlist != null && 
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.currentTrackIndex == trackIndex;
				// If player has track
				if (playerHasTrack) {
					// Get current position of player
					int currentPosition = audioService.getPosition();
					// A position of 0 or less shows as "0:00" rather than being formatted.
					if (currentPosition > 0) {
						// Show position
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				// If player is playing
				if (audioService.isPlaying()) {
					// Wait for the next update
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Updates the status line and the progress bar only for broadcasts about the file shown here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		/*
		 * This method is called when the BroadcastReceiver is receiving an Intent
		 * broadcast.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
						uri.equals(getCurrentFilePath())) {
					// Get progress and total bytes
					long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app667242.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app667242.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown, so only received bytes are shown.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, 
								progressBytes, 
								totalBytes, 
								context.getString(R.string.downloading_x_of_y_bytesize)));
						// Show download progress bar
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							// Max and progress are converted by the same formatBytes call, so they
							// stay on one scale. The bar hides once progress reaches total.
							downloadProgress.setMax(TimeFormatter.scaleBytes(totalBytes));
							downloadProgress.setProgress(TimeFormatter.scaleBytes(progressBytes));
							if (TimeFormatter.scaleBytes(progressBytes) < TimeFormatter.scaleBytes(totalBytes)) {
								downloadProgress.setVisibility(View.VISIBLE);
							} else {
								downloadProgress.setVisibility(View.GONE);
							}
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context, progressBytes,  
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
						uri.equals(getCurrentFilePath())) {
					updateStatusText(CacheItem.CacheState.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
						uri.equals(getCurrentFilePath())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						updateStatusText(CacheItem.CacheState.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateOptionsMenu();
				}
			}
		}
	}		

	/**
	 * Handles cache broadcasts for the shown file. Each branch ends in updateOptionsMenu, so
	 * download items follow the cache state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * This method is called when the BroadcastReceiver is receiving an Intent
		 * broadcast.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFilename = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILENAME");
				if (cacheFilename != null && cacheFilename.equals("Podcast25655_cache.dat")) {
					updateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
						uri.equals(getCurrentFilePath())) {
					updateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// ALREADY_IN_CACHE is handled exactly like a finished download, so a redundant
				// download request still triggers autoplay when it was asked for.
				String uri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
						uri.equals(getCurrentFilePath())) {

					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateOptionsMenu();
					
					// AUTOPLAY is echoed back from the download request, as set by the context
					// item or by startPlayback. When it is true, playback starts as soon as the
					// file lands.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
					if (autoPlay) {
						Intent playIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, 
								getApplicationContext(), AudioService.class);
						updateStatusText(CacheItem.CacheState.PLAYING);
						if (audioCache != null && playlist != null) {
							// A position of -1 means no service is bound. Then only the status is
							// stored, and any position already kept in the cache is left as it is.
							int streamedPosition = audioService != null ? audioService.getPosition() : -1;
							if (streamedPosition != -1 && isServicePlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
								audioCache.setStatusAndValue(uri, streamedPosition, CacheItem.CacheState.PLAYING);
							} else {
								audioCache.setStatus(uri, CacheItem.CacheState.PLAYING);
							}
						}
						playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
						startAndBind(playIntent);
					} else {
						updateStatusText(CacheItem.CacheState.DOWNLOADED);
						if (audioCache != null && playlist != null) {
							int streamedPosition = audioService != null ? audioService.getPosition() : -1;
							if (streamedPosition != -1 && isServicePlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
								audioCache.setStatusAndValue(uri, streamedPosition, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
						uri.equals(getCurrentFilePath())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (uiHandler != null) {
						// After 4500 ms the "deleted" message gives way to the real state. Playing
						// or paused on the service wins over the cache status.
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatusText(CacheItem.CacheState.PAUSED);
									} else {
										if (audioCache != null) {
											updateStatusText(audioCache.getStatus(getCurrentFilePath()));
										}
									}
								} else if (audioCache != null) {
									updateStatusText(audioCache.getStatus(getCurrentFilePath()));
								}
								updateOptionsMenu();
							}
						}, 4500);
					}
					Toast.makeText(Podcast25655_Episode.this, context.getString(R.string.downloaded_file_deleted), 
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
						uri.equals(getCurrentFilePath())) {
					updateStatusText(CacheItem.CacheState.CANCELLED);
					updateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
						uri.equals(getCurrentFilePath())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						updateStatusText(CacheItem.CacheState.ERROR);
					}
					updateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filePath = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILE");
				if (filePath != null && filePath.length() > 0 &&
						filePath.equals(getCurrentFilePath())) {
					String status = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATUS");
					if (status != null) {
						// The status extra must name a CacheState constant, because valueOf throws
						// on anything else.
						updateStatusText(CacheItem.CacheState.valueOf(status));
						updateOptionsMenu();
					}
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
			return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A color of -1 means no swatch, and the backgrounds stay as they are. The text color is
	 * always passed on to applyTint.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			swatchColor = color;
			LinearLayout buttonBar = (LinearLayout) findViewById(R.id.music_controls);
			if (buttonBar != null) {
				buttonBar.setBackgroundColor(swatchColor);
			}
			LinearLayout headingLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headingLayout != null) {
				headingLayout.setBackgroundColor(swatchColor);
			}
		}
		applyTint(textColor);
	}

	/**
	 * -1 means take the text color of the toolbar theme. If no theme attribute resolves, the
	 * previous tintColor stays, which at first is the field default.
	 */
	private void applyTint(int newTint) {
		if (newTint == -1) {
			// Use the text color of the toolbar theme, if any
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				tintColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
			}
		} else {
			tintColor = newTint;
		}
		// Find play button
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN keeps the icon's shape and replaces its color with the tint.
			playView.setColorFilter(tintColor, PorterDuff.
					Mode.SRC_IN);
		}
		// Find pause button
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(tintColor, PorterDuff.
					Mode.SRC_IN);
		}
		// Find current time
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(tintColor);
		}
		// Find status text
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}
		// Find total time
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(tintColor);
		}
		// Find track indicator
		TextView trackIndicator = (TextView) findViewById(R.id.track_text);
		if (trackIndicator != null) {
			trackIndicator.setTextColor(tintColor);
		}
		// Find date indicator
		TextView dateIndicator = (TextView) findViewById(R.id.date_text);
		if (dateIndicator != null) {
			dateIndicator.setTextColor(tintColor);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Keeps the buttons, seek bar and status line in step with the audio service's broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// React only when the service's player type matches and its current item is the track
			// shown here. Any other state change resets this screen to a stopped, not-playing
			// look.
			if ("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED".equals(action)) {
				// Get player state
				String playerState = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATE");
				// Get player type
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 0);
				// Get updated now playing item
				AudioItem nowPlayingItem = intent.getParcelableExtra("com.mivorio.dev245803.app667242.extra.CURRENT_ITEM");
				// If player type is audio and the current track and file is same as the playing one
				if (playerType == 2 && 
						playlist != null && 
						nowPlayingItem != null &&
						playlist.getCurrentIndex() == trackIndex && 
						nowPlayingItem.isSameItem(playlist.getCurrentItem())) {
					// Get player state enum
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);
					// Set new playing state
					setPlayPauseState(state == AudioService.PlayerState.Playing);
					if (state == AudioService.PlayerState.Playing) {
						syncWithService();
						startBlinking();
						updateStatusText(resolveCacheState(getCurrentFilePath(), CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlayerState.Paused) {
						stopBlinking();
						updateStatusText(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlayerState.Stopped) {
						resetSeekBar();
						startBlinking();
						updateStatusText(resolveCacheState(getCurrentFilePath(), CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlayerState.Preparing) {
						startBlinking();

						if (playlist != null) {
							AudioItem curItem = playlist.getItem(trackIndex);
							if (curItem != null && curItem.isDownloadable() && 
									(audioCache == null || !audioCache.isDownloaded(curItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					// If playing state
					if (AudioService.PlayerState.valueOf(playerState) == AudioService.PlayerState.Playing) {
						updateMenuVisibility();
					}
				} else {
					// no longer playing correct track
					resetSeekBar();
					// Set to paused button state
					setPlayPauseState(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED".equals(action)) {
				// Get player file
				String playerFile = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILE");
				// Check if player file is the current file
				if (isCurrentFile(playerFile)) {
					// Get new position
					int newPosition = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.SEEK_POSITION", 0);
					// getSeekBar() finds the view again if onStop cleared the field.
					if (getSeekBar() != null) {
						seekBar.setProgress(newPosition);
						setCurrentTime(TimeFormatter.formatTime(newPosition));
					}
					// Update size in cache
					if (audioCache != null) {
						// Each position tick is stored in the cache under the file path. A later
						// visit or a restart can then resume from it through getSize and
						// getSeekPosition.
						audioCache.setSize(playerFile, newPosition);
					}
				}
			} else if ("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// No action needed
			} else if ("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED".equals(action)) {
				// Get track index
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", -1);
				// Only a real change reloads the screen. loadTrack itself ignores an index whose
				// item is missing, such as the -1 default.
				if (newTrackIndex != trackIndex && isPlaylistPlaying() && audioService.getPlayerType() == 2) {
					loadTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev245803.app667242.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if (audioService != null) {
					updateStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playbackMode);
		}
	}
}
