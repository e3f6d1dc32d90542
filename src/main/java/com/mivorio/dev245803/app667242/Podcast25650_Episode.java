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

import com.mivorio.dev245803.app667242.AudioService.PlayerState;
import com.mivorio.dev245803.app667242.CacheItem.CacheState;

import java.util.Date;

public class Podcast25650_Episode extends MivorioActivity
{
	private static ActivityHelper navigationHelper = new ActivityHelper();

	/**
	 * Static, so it is shared by every instance. It gates the download entries of both menus.
	 */
	private static boolean	downloadEnabled = false;
	private boolean			shareEnabled = false;
	private PlaybackMode	playMode = PlaybackMode.STREAM;

	int podcastId = -1;
	private int trackIndex = -1;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private int toolbarColor;
	
	// For dynamic binding, to the audio service
	private boolean audioBound;
	/**
	 * audioBinding stays true from bindService until onStop. audioBound becomes true only once
	 * onServiceConnected receives a service.
	 */
	private boolean audioBinding;

	// Menu items
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Show status
	private boolean blinkVisible;
	/**
	 * Created with the activity on the main thread, so the runnables it posts can touch views.
	 */
	private final Handler handler = new Handler();

	// Default text color for the status, time and date labels 
	private int toolbarTextColor = -536870913;

	// Text fields
	private TextView statusText;
	private ProgressBar downloadProgress;
	private TextView timeCurrentText;
	private TextView timeTotalText;

	// Controls
	private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;

    // Event handlers
	private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    
    /*
	 *******************************************************
	 * Control getters
	 * 
	 *******************************************************
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Polls the service once a second for the playback position, in milliseconds, the same unit as
	 * the seek bar maximum. It reschedules itself only while isPlaying() is true, so a pause or
	 * stop ends the loop. onStop sets seekBar to null, which also ends it on the next tick.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null && 
				(audioService.isPlaying() || audioService.isPaused()))
			{
				// Update the seek bar
				if (isCurrentTrackPlaying())
				{
					int pos = audioService.getPosition();
					if (pos > 0)
					{
						// Update the seek bar
						seekBar.setProgress(pos);
						
						// Update the time
						setCurrentTimeText(TimeFormatter.formatTime(pos));
					}
					else
					{
						// Zero everything
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				// Are we playing?
				if (audioService.isPlaying())
					seekBar.postDelayed(positionUpdater, 1000);
			}
		}
	};

	
    /*
     *******************************************************
     * Menu helpers
     * 
     * For creating the context menu.
     *******************************************************
     */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId)
	{
		MenuItem menuItem = menu.findItem(itemId);
		if (menuItem == null)
			menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
	}

	/*
	 *******************************************************
	 * Status
	 * 
	 *******************************************************
	 */
	private CacheState resolveCacheState(String uri, CacheState fallback)
	{
		CacheState status = CacheState.NONE;
		if (audioCacheService != null)
			status = audioCacheService.getStatus(uri);
		if (status == CacheState.NONE)
			status = fallback;
		return status;
	}

	private void showCacheStatus(CacheState status)
	{
		// Get the control
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
	
		// Display the status text
		if (statusText != null)
		{
			// STOPPED and READY clear the label instead of showing text.
			if (status == CacheState.STOPPED || status == CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	private void setStatusText(String status)
	{
		// Get the control
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		// Display the status text
		if (statusText != null)
			statusText.setText(status);
	}

	/*
	 *******************************************************
	 * Context menu
	 * 
	 *******************************************************
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null && playlist != null)
			{
				// Get the track
				AudioItem item = playlist.getItem(trackIndex);

				// Is this a downloadable track that is not in the cache yet?
				if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentUri()))
				{
					// Download entries need downloadEnabled as well as a cache state that allows a
					// new download.
					if (downloadEnabled && canDownload(getCurrentUri()))
					{
						// Add "Download and play" option
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

						// Add "Download" option
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					// Add the cancel option
					if (isDownloadPending(getCurrentUri()))
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

					// Stream?
					boolean canStream = true;
					String uri = getCurrentUri();
					if (audioCacheService != null)
					{
						CacheState status = audioCacheService.getStatus(uri);
						// Stream is offered only when the track isn't already streaming,
						// downloading, downloaded, playing or paused.
						canStream = (status != CacheState.STREAMING) &&
							(status != CacheState.DOWNLOADING) && 
							(status != CacheState.DOWNLOADED) && 
							(status != CacheState.PLAYING) && 
							(status != CacheState.PAUSED);
					}
					if (canStream)
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);

					// Pause
					if (isCurrentTrackPlaying() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);

					// Stop
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
				else if (audioService != null)
				{
					// Play
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);

					// Pause
					if (isCurrentTrackPlaying() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);

					// Stop
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
				// Play?
				else if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);

				// Does this have a bookmark position?
				if (seekBar != null && seekBar.getProgress() > 0)
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

				// Delete the downloaded file
				if (audioCacheService.isDownloaded(getCurrentUri()))
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Every listed id is reported as handled. Without the bound cache service, download and
		// delete go to the service as intents, while cancel needs the bound service.
		boolean handled = false;
		switch (item.getItemId())
		{
			// Download and play
			case 11:
				if (audioCacheService != null)
					audioCacheService.download(getCurrentUri(), false, true);
				else
				{
					Intent svc = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					svc.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentUri());
					svc.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", true);
					startService(svc);
				}
				handled = true;
 				break;
			// Download
			case 12:
				if (audioCacheService != null)
					audioCacheService.download(getCurrentUri(), false, false);
				else
				{
					Intent svc = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					svc.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentUri());
					svc.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
					startService(svc);
				}
				handled = true;
 				break;
			// Cancel
			case 13:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
				handled = true;
 				break;
			// Stream
			case 14:
				playEpisode(PlaybackMode.STREAM);
				handled = true;
 				break;
			// Play
			case 15:
				playEpisode(playMode);
				handled = true;
				break;
			// Pause
			case 16:
				if (isCurrentTrackPlaying())
					pausePlayback();
				handled = true;
				break;
			// Stop
			case 17:
				// Stop is sent only when the service holds this playlist.
				if (isPlaylistActive())
				{
					Intent svc = new Intent("com.mivorio.dev245803.app667242.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(svc);
				}
				handled = true;
				break;
			// Rewind
			case 18:
				if (isPlaylistActive())
				{
					// Seeks the service to 0 and resets the stored position of the playlist's
					// current item, the one the service plays. The seek bar is reset only when
					// that item is also the shown track.
					audioService.seekTo(0);
					
					// Update the cache
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audio = playlist.getCurrentItem();
						if (audio != null)
							audioCacheService.setSize(audio.uri, 0);
					}

					// Update the seekbar
					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				handled = true;
				break;
			// Delete
			case 19:
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentUri());
				else
				{
					Intent svc = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					svc.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentUri());
					startService(svc);
				}
				handled = true;
 				break;
		}
		if (!handled)
			handled = super.onContextItemSelected(item);
		return handled;
	}

	
	/*
	 *******************************************************
	 * Life cycle events
	 * 
	 *******************************************************
	 */
	@Override
	protected void setContentView()
	{
	    setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Bundle must always be passed into the parent
		super.onCreate(savedInstanceState);

		// Set the title
		setToolbarTitle(R.string.Podcast25650_activity_title);

		// Initialize the playback controls
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			// Initialize the click listener
			playButton.setOnClickListener(playClickListener);
			
			// Register for a context menu
			registerForContextMenu(playButton);
		}
        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			// Initialize the click listener
			pauseButton.setOnClickListener(pauseClickListener);

			// Register for a context menu
			registerForContextMenu(pauseButton);
		}

		// Register the button group for a context menu
		if (buttonsView == null)
			buttonsView = (View)findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			// Register for a context menu
			registerForContextMenu(buttonsView);
		}

		// Set the podcast id
		if (podcastId == -1)
			podcastId = AppResources.getSourceId(this, "com.mivorio.dev245803.app667242.Podcast25650");

		// Load the saved properties
		if (savedInstanceState != null)
		{
			// Restore the current track
			trackIndex = savedInstanceState.getInt("Track");

			// Restore the user interface
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		/*
		 * Display the current track, if there is one.
		 */
		if (playlist != null)
		{
			// If the track index is still -1, look for an intent message
			if (trackIndex == -1)
			{
				// Get the starting intent. If there is one, it will contain the track.
				Intent startIntent = getIntent();
				// Reached only when a playlist already exists. Otherwise onStart fetches the
				// playlist and shows the track from the same intent extra.
				if (startIntent != null)
				{
					// -1 means the intent carries no track index.
					int playTrackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast25650_PlaylistManager.getCurrentPlaylist();
					showTrack(playTrackIndex);
				}
			}
		}

		/*
		 * Ad layout
		 */
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Set the volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply the correct color theme for the status text, clock and date labels
		applyColorTheme(-1);
	}

	/**
	 * setIntent makes later getIntent calls, including the one in onStart, see the new request. A
	 * missing TRACK_INDEX leaves the shown track as it is.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			// Pick up the current playlist, if there is one
			Playlist currentPlaylist = Podcast25650_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;

			// Display the requested track
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
				showTrack(newTrackIndex);
		}
	}

	/**
	 * Fetches the playlist if needed and shows the saved or requested track. It then binds both
	 * services and registers the three receivers. Binding is asynchronous, so the syncPlaybackUi
	 * call at the end may find no service yet; onServiceConnected repeats it.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Do we need to get the playlist?
		if (playlist == null)
		{
			// Get the current playlist
			playlist = Podcast25650_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast25650_PlaylistManager.getCurrentPlaylist();
		}

		// Do we have a playlist?
		if (playlist != null)
		{
			// Do we already have a track?
			if (trackIndex != -1)
			{
				// Display the track
				showTrack(trackIndex);
			}
			else
			{
				// Get the starting intent. If there is one, it will contain the track.
				Intent startIntent = getIntent();
				if (startIntent != null)
				{
					int playTrackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
					if (playTrackIndex != -1)
						showTrack(playTrackIndex);
				}
			}
		}

		// Set the play mode
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service, which will end up calling 
		// syncPlaybackUi() to set the initial state
		if (!audioBound && !audioBinding)
		{
			// audioBinding marks a bind in flight, so a second onStart before onServiceConnected
			// doesn't bind twice. BIND_AUTO_CREATE creates the service if it isn't running.
			audioBinding = true;
			Intent svc = new Intent("com.mivorio.dev245803.app667242.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 goes with every play request from this screen and is checked in the
			// state broadcasts and on connect. All these uses must carry the same value.
			svc.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
			bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service
		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;
			bindService(new Intent("com.mivorio.dev245803.app667242.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Initialize the audio service broadcast receiver, so we can update the info
		if (audioServiceReceiver == null)
		{
			// Register a broadcast receiver
			IntentFilter intentFilter = new IntentFilter(AudioServiceReceiver.ACTION_STATE_CHANGED);
			intentFilter.addAction(AudioServiceReceiver.ACTION_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(AudioServiceReceiver.ACTION_POSITION_CHANGED);
			intentFilter.addAction(AudioServiceReceiver.ACTION_TRACK_CHANGED);
			intentFilter.addAction(AudioServiceReceiver.ACTION_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Initialize the file downloader broadcast receiver, so we can update the info
		if (fileDownloaderReceiver == null)
		{
			// Register a broadcast receiver
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667242.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction(FileDownloaderReceiver.ACTION_PROGRESS);
			intentFilter.addAction(FileDownloaderReceiver.ACTION_CANCELLED);
			intentFilter.addAction(FileDownloaderReceiver.ACTION_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, intentFilter);
		}

		// Initialize the audio cache broadcast receiver, so we can update the info
		if (audioCacheReceiver == null)
		{
			// Register a broadcast receiver
			IntentFilter intentFilter = new IntentFilter(AudioCacheServiceReceiver.ACTION_DOWNLOADED);
			intentFilter.addAction(AudioCacheServiceReceiver.ACTION_CACHE_STATUS_CHANGE);
			intentFilter.addAction(AudioCacheServiceReceiver.ACTION_ALREADY_IN_CACHE);
			intentFilter.addAction(AudioCacheServiceReceiver.ACTION_DELETED);
			intentFilter.addAction(AudioCacheServiceReceiver.ACTION_CANCELLED);
			intentFilter.addAction(AudioCacheServiceReceiver.ACTION_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, intentFilter);
		}

		// Update the UI with the current state
		syncPlaybackUi();
	}
	
	/**
	 * -1 is stored when no track is shown. onCreate only restores the screen for an index other
	 * than -1.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Call the parent
		super.onSaveInstanceState(outState);
		
		// Remember the current track
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Undoes what onStart set up. The cache is saved first because unbinding sets
	 * audioCacheService to null. When the service isn't bound, the save is sent to it as a
	 * SAVE_CACHE intent instead. The file name must match the one queued in cacheConnection and
	 * checked by the LOADED broadcast.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Save the cache
		if (audioCacheService != null)
			audioCacheService.saveCache("Podcast25650_cache.dat");
        else
        {
        	Intent svc = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
        	svc.putExtra("com.mivorio.dev245803.app667242.extra.FILENAME", "Podcast25650_cache.dat");
        	startService(svc);
        }

		// Unbind from the playback service
		if (audioBound)
		{
			// Clearing both flags lets the next onStart bind again. Clearing audioService makes
			// every later null check treat the service as gone.
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}

		// Unbind from the cache service
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		
		// Unregister from the broadcast receiver.
		if (audioServiceReceiver != null)
		{
			// Set to null so that onStart registers a fresh receiver. Registering and
			// unregistering must stay paired across onStart and onStop.
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the broadcast receiver.
		if (fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		// Unregister from the cache broadcast receiver
		if (audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Remove any text view references
		statusText = null;
		seekBar = null;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	
	/*
	 *******************************************************
	 * User interface
	 * 
	 *******************************************************
	 */

	private void startBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Leaves the label visible whatever phase the blink stopped in. Does nothing while statusText
	 * hasn't been looked up.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null && statusText != null)
		{
			blinkTimer.stop();
			statusText.setVisibility(View.VISIBLE);
		}
	}

	private void setTotalTimeText(String totalTime)
	{
		if (timeTotalText == null)
			timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setText(totalTime);
	}

	private void setCurrentTimeText(String currentTime)
	{
		if (timeCurrentText == null)
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setText(currentTime);
	}

	/**
	 * Sets the seek bar and elapsed time to zero and leaves the seek bar maximum as it is.
	 */
	private void resetProgress()
	{
		// Get the seekbar
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		// If no duration, set to zero
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Moves the seek bar to the position stored for uri. A stored position of zero or less, or an
	 * unbound cache service, leaves the bar untouched.
	 */
	private void restoreCachedProgress(String uri)
	{
		// Is this item in the cache?
		if (audioCacheService != null)
		{
			int cacheSize = audioCacheService.getSize(uri);
			if (cacheSize > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(cacheSize);
				setCurrentTimeText(TimeFormatter.formatTime(cacheSize));
			}
		}
	}

	/**
	 * The go to current track item shows when the service holds this playlist but its current
	 * index differs from the shown track. The menu is invalidated only on an actual change.
	 */
	private void updateGotoMenuItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean isVisible = gotoCurrentTrackItem.isVisible();
			boolean isNowVisible = audioService != null && trackIndex != -1 && 
				isPlaylistActive() && 
				!(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (isVisible != isNowVisible)
			{
				gotoCurrentTrackItem.setVisible(isNowVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Is there a button view?
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			// Update the click listener
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		// Are we playing or paused?
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Rebuilds the playback controls from the bound service. When the service plays this exact
	 * track, meaning the same playlist and the same index, the seek bar takes the live duration
	 * and position. Otherwise it shows the position stored in the cache. Nothing happens until
	 * both the seek bar and the audio service exist, which is why onServiceConnected calls this
	 * again. Each call replaces the previous seek bar listener.
	 */
	private void syncPlaybackUi()
	{
		// Find the seek bar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			// Determine if the service is playing this track
			boolean isCurrentTrackPlaying = 
				(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && 
				audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && isCurrentTrackPlaying)
			{
				// Initialize the seek bar
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if (pos > 0)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.formatTime(pos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int dur = audioService.getDuration();
				if (dur > 0)
					setTotalTimeText(TimeFormatter.formatTime(dur));
				else
					setTotalTimeText("0:00");

				// Are we playing?
				if (audioService.isPlaying())
					seekBar.postDelayed(positionUpdater, 1000);
			}
			else
			{
				// This track may have been started, so get the last position
				AudioItem audio = null;
				// For a uri, the cache's size value holds the saved playback position in
				// milliseconds. The seek bar listener, the position broadcasts and playEpisode all
				// write it, and this branch reads it back when the service isn't playing this
				// track.
				if (playlist != null)
					audio = playlist.getItem(trackIndex);
				if (audioCacheService != null && audio != null)
				{
					int pos = audioCacheService.getSize(audio.uri);
					if (pos > 0)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatTime(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}

			// Wire up the seek bar ui
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				// Only user drags act here. setProgress calls made by this class report fromUser
				// as false, so the position broadcasts and positionUpdater never cause a seek back
				// into the service. A drag on a track the service isn't playing still moves the
				// time label and the stored position, so a later play starts from there.
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Did the change come from the user?
					if (fromUser && audioService != null)
					{
						// Seek to the correct position within the current track
						if (playlist != null && 
							playlist.isSamePlaylist(audioService.getPlaylist()) && 
							audioService.currentTrackIndex == trackIndex)
						{
							audioService.seekTo(progress);
						}

						// Update the time label
						setCurrentTimeText(TimeFormatter.formatTime(progress));

						// Track the progress
						if (audioCacheService != null)
							audioCacheService.setSize(getCurrentUri(), progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					// Do nothing
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					// Do nothing
				}
			});

			// Update the play/pause button state
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrackPlaying);
		}
	}
		
	/**
	 * False when the cache service isn't bound. Otherwise true unless the uri is queued,
	 * downloading, downloaded or playing.
	 */
	private boolean canDownload(String uri)
	{
		boolean isDownloadable = false;
		if (audioCacheService != null)
		{
			CacheState status = audioCacheService.getStatus(uri);
			isDownloadable = 
				status != CacheState.QUEUED && 
				status != CacheState.DOWNLOADING && 
				status != CacheState.DOWNLOADED && 
				status != CacheState.PLAYING;
		}
		return isDownloadable;
	}
	
	/**
	 * True only for QUEUED or DOWNLOADING, and false when the cache service isn't bound.
	 */
	private boolean isDownloadPending(String uri)
	{
		boolean isDownloadingOrQueued = false;
		if (audioCacheService != null)
		{
			CacheState status = audioCacheService.getStatus(uri);
			isDownloadingOrQueued = 
				status == CacheState.QUEUED ||
				status == CacheState.DOWNLOADING;
		}
		return isDownloadingOrQueued;
	}

	private void updateCacheStatus(String uri)
	{
		if (audioCacheService != null)
		{
			CacheState status = audioCacheService.getStatus(uri);
			showCacheStatus(status);
		}
	}

	/**
	 * Keeps the options menu download items in line with the cache. The menu is invalidated only
	 * when a visibility changes, so repeated progress broadcasts don't rebuild it each time.
	 */
	private void updateMenuItems()
	{
		// Get the playlist and current uri
		boolean menuItemsChanged = false;
		if (audioCacheService != null && playlist != null)
		{
			// Get the uri of the current track
			String uri = getCurrentUri();

			// Determine:
			// 1. If it's downloadable
			// 2. If it's not in the cache yet
			AudioItem audio = playlist.getItem(trackIndex);
			boolean isDownloadable = 
				audio != null && 
				audio.isDownloadable() && 
				!audioCacheService.isDownloaded(uri);

			// Update the download menu item
			if (downloadItem != null)
			{
				boolean downloadItemVisible = downloadItem.isVisible();
				boolean isDownloadItemVisible = isDownloadable && canDownload(uri);
				if (downloadItemVisible != isDownloadItemVisible)
				{
					downloadItem.setVisible(isDownloadItemVisible);
					menuItemsChanged = true;
				}
			}

			// Update the cancel download menu item
			if (cancelDownloadItem != null)
			{
				boolean cancelItemVisible = cancelDownloadItem.isVisible();
				boolean isCancelItemVisible = isDownloadable && audioCacheService.getStatus(uri) == CacheState.DOWNLOADING;
				if (cancelItemVisible != isCancelItemVisible)
				{
					cancelDownloadItem.setVisible(isCancelItemVisible);
					menuItemsChanged = true;
				}
			}

			// Update the delete menu item
			if (deleteItem != null)
			{
				boolean deleteItemVisible = deleteItem.isVisible();
				boolean isDeleteItemVisible = audio != null && audio.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri());
				if (deleteItemVisible != isDeleteItemVisible)
				{
					deleteItem.setVisible(isDeleteItemVisible);
					menuItemsChanged = true;
				}
			}
		}
		else
		{
			// Turn off all of the menu items
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuItemsChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menuItemsChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				menuItemsChanged = true;
			}
		}
		
		// Changes?
		if (menuItemsChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}
	
	/*
	 *******************************************************
	 * Helpers
	 * 
	 *******************************************************
	 */
	private int getSeekPosition()
	{
		// 0 when the seek bar can't be found, so playback then starts from the beginning.
		int seekPosition = 0;
		if (getSeekBar() != null)
			seekPosition = seekBar.getProgress();
		return seekPosition;
	}

	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		boolean isActive = false;
		if (audioService != null && playlist != null)
			isActive = playlist.isSamePlaylist(audioService.getPlaylist());
		return isActive;
	}

	/**
	 * True when the service holds this playlist and its track index equals the shown one. No
	 * playback state is checked, so this is also true while that track is paused or stopped.
	 */
	private boolean isCurrentTrackPlaying()
	{
		boolean isCurrentTrackPlaying = false;
		if (audioService != null && playlist != null)
		{
			// Is this the track that is currently playing?
			isCurrentTrackPlaying = 
				playlist.isSamePlaylist(audioService.getPlaylist()) && 
				audioService.currentTrackIndex == trackIndex;
		}
		return isCurrentTrackPlaying;
	}

	/**
	 * Null or empty uris never match.
	 */
	private boolean isCurrentFile(String uri)
	{
		return 
			uri != null && uri.length() > 0 && 
			uri.equals(getCurrentUri());
	}

	/**
	 * Pauses only when the service is on the shown track. The cache is marked PAUSED before the
	 * pause intent is sent.
	 */
	private void pausePlayback()
	{
		// Can we pause?
		boolean isCurrentFile = false;
		if (audioService != null && playlist != null)
		{
			isCurrentFile = 
				playlist.isSamePlaylist(audioService.getPlaylist()) && 
				audioService.currentTrackIndex == trackIndex;
		}
		if (isCurrentFile)
		{
			// Set the cache state
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);

			// Issue the pause
			Intent svc = new Intent("com.mivorio.dev245803.app667242.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(svc);
		}
	}

	/**
	 * Returns an empty string when there is no playlist. Every receiver and isCurrentFile reject
	 * empty uris, so an empty current uri never matches a broadcast.
	 */
	private String getCurrentUri()
	{
		String uri = "";
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				uri = item.uri;
		}
		return uri;
	}
	
	/*
	 *******************************************************
	 * Audio helpers
	 * 
	 *******************************************************
	 */
	private void playEpisode(PlaybackMode mode)
	{
		// Set the play mode
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// Hand this playlist to the audio service
			if (audioService != null)
			{
				// The playlist, player type and active flag are set on the bound service before
				// any play intent below is sent.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			// Get the audio item
			AudioItem audio = playlist.getItem(trackIndex);
			if (audio != null)
			{
				// Local files play immediately
				if (audio.isLocal() || audio.isLiveStream())
				{
					// Queue up an intent for audio playback
					Intent svc = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					svc.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
					svc.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);

					// Set the seek position
					int startPosition = getSeekPosition();
					svc.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", startPosition);

					// Save the seek position to the cache
					if (audioCacheService != null)
						audioCacheService.setSize(audio.uri, startPosition);

					// Show the status
					showCacheStatus(CacheState.PLAYING);

					// Start the service
					startAudioIntent(svc);
				}
				else if (!audio.isLiveStream() && audio.isDownloadable())
				{
					// If the cache service is not available, notify the user and leave
					if (audioCacheService == null)
					{
						// None of the downloadable paths can run without the cache service, so the
						// user is told and nothing starts.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						return;
					}

					// If this has already been downloaded, just play it
					if (audioCacheService.isDownloaded(audio.uri))
					{
						// Queue up an intent for audio playback
						Intent svc = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						svc.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
						svc.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);

						// Set the seek position
						int startPosition = getSeekPosition();
						svc.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", startPosition);

						// Save the seek position to the cache
						audioCacheService.setSize(audio.uri, startPosition);

						// Show the status
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
							showCacheStatus(CacheState.STREAMING);
						else
							showCacheStatus(CacheState.PLAYING);

						// Start the service
						startAudioIntent(svc);
					}
					else if (mode == PlaybackMode.STREAM)
					{
						// Queue up an intent for audio playback
						Intent svc = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						svc.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
						svc.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);

						// Set the seek position
						int startPosition = getSeekPosition();
						svc.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", startPosition);

						// Save the seek position to the cache
						audioCacheService.setSize(audio.uri, startPosition);

						// Show the status
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
							showCacheStatus(CacheState.PLAYING);
						else
							showCacheStatus(CacheState.STREAMING);

						// Start the service
						startAudioIntent(svc);
					}
					else
					{
						// Download this, if it hasn't already been downloaded
						if (canDownload(audio.uri))
						{
							// Validate the uri
							String uri = audio.uri;
							// Nothing is stored or downloaded for an empty uri.
							if (uri == null || uri.length() == 0)
								return;

							// Is there external storage available?
							if (StorageUtils.isExternalStorageAvailable())
							{
								// Download and play
								audioCacheService.setSize(audio.uri, getSeekPosition());

								// The seek position is stored before the download starts.
								// allowStreaming is false, and autoPlay asks for playback once the
								// download completes. The DOWNLOADED handler below starts playback
								// when the broadcast carries AUTOPLAY.
								boolean allowStreaming = false;
								boolean autoPlay = true;
								boolean ok = audioCacheService.download(uri, allowStreaming, autoPlay);
								if (!ok)
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Starts the service with the request, then binds if not yet bound, and onServiceConnected
	 * syncs the UI. When already bound, no connection callback will come, so the UI is synced
	 * right away.
	 */
	private void startAudioIntent(Intent svc)
	{
		// Start the audio service, if necessary
		startService(svc);
		
		// Bind to the service immediately, so subsequent calls will be cleared
		if (!audioBound)
		{
			audioBinding = true;
			bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// Sync the playback ui
			syncPlaybackUi();
		}
	}

	/**
	 * Makes pTrackIndex the shown track and refreshes the whole screen for it. An index with no
	 * item leaves trackIndex and the screen unchanged. The player state branch at the end mirrors
	 * the STATE_CHANGED handler in AudioServiceReceiver, and the two must stay in step.
	 */
	private void showTrack(int pTrackIndex)
	{
		// Get the track to show
		if (playlist != null)
		{
			// Verify we have a valid track
			AudioItem audio = playlist.getItem(pTrackIndex);
			if (audio != null)
			{
				String currentTrack = "";
				String currentDescription = "";
				
				// Set the track number that we'll be displaying
				trackIndex = pTrackIndex;
				
				// Set the info for this track
				currentTrack = audio.title;
				currentDescription = audio.description;
				String pubDate = "";
				if (audio.date != null && audio.date.length() > 0)
				{
					Date episodeDate = DateParser.parse(audio.date);
					Date now = new Date();
					if (episodeDate != null)
			    	{
						// Relative text with a minimum resolution of 60000 ms, one minute. If
						// parsing fails, the raw pubDate string is shown instead.
						pubDate = 
							(String)DateUtils.getRelativeTimeSpanString(
								episodeDate.getTime(), now.getTime(), 60000, 
								DateUtils.FORMAT_ABBREV_RELATIVE|DateUtils.FORMAT_ABBREV_MONTH).toString();
			    	}
					else
						pubDate = audio.date;
				}
				
				// Display the title
				TextView trackTitle = (TextView)findViewById(R.id.title_text);
				if (trackTitle != null)
					trackTitle.setText(currentTrack);
				
				// Display the track view
				TextView trackView = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// trackIndex is zero based, so adding one gives the displayed position: index
					// 0 in a playlist of 12 reads as 1 of 12.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackView != null)
					{
						trackView.setText(trackText);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else if (trackView != null)
					trackView.setVisibility(View.GONE);

				// Display the date
				TextView pubDateView = (TextView)findViewById(R.id.date_text);
				if (pubDate != null && pubDate.length() > 0)
				{
					if (pubDateView != null)
					{
						pubDateView.setText(pubDate);
						pubDateView.setVisibility(View.VISIBLE);
					}
				}
				else if (pubDateView != null)
					pubDateView.setVisibility(View.GONE);

				// Display the description
				TextView description = (TextView)findViewById(R.id.description_text);
				if (description != null)
				{
					if (currentDescription != null)
						description.setText(currentDescription);
					else
						description.setText(getString(R.string.no_description));
				}

				// Display the artist heading, line and text
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				// Update the status
				updateCacheStatus(audio.uri);
					
				// Update the player to match the current track
				restoreCachedProgress(audio.uri);

				// Set the duration of this track
				if (audio.duration > 0)
				{
					// Display the duration
					setTotalTimeText(TimeFormatter.formatDuration(audio.duration));
					
					// Get the seek bar
					if (getSeekBar() != null)
					{
						// Set the maximum
						int maxProgress = audio.duration * 1000;
						// audio.duration is in seconds and the seek bar works in milliseconds, so
						// a 90 second episode gives a maximum of 90000, matching the positions the
						// service reports.
						seekBar.setMax(maxProgress);
					}
				}

				// Update the menu items
				updateGotoMenuItem();
				updateMenuItems();

				// Update the play and pause buttons
				if (audioService != null)
				{
					updatePlayPauseButtons(audioService.isPlaying());
				
					// Get the play state
					PlayerState playerState = audioService.getPlayerState();
					if (playerState == PlayerState.Playing)
					{
						syncPlaybackUi();
						stopBlink();
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
					}
					else if (playerState == PlayerState.Paused)
					{
						startBlink();
						showCacheStatus(CacheState.PAUSED);
					}
					else if (playerState == PlayerState.Stopped)
					{
						resetProgress();
						stopBlink();
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
					}
					else if (playerState == PlayerState.Preparing)
					{
						stopBlink();
						if (playlist != null)
						{
							AudioItem currentAudio = playlist.getItem(trackIndex);
							if (currentAudio != null)
							{
								if (currentAudio.isDownloadable())
								{
									boolean isDownloaded = false;
									if (audioCacheService != null)
										isDownloaded = audioCacheService.isDownloaded(currentAudio.uri);
									if (!isDownloaded)
										setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
				
				StringBuilder eventName = new StringBuilder("Podcast (");
				eventName.append(AppResources.getSourceName(this, podcastId)).append(")");
			}
		}
	}

	/*
	 *******************************************************
	 * Options menu
	 * 
	 *******************************************************
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	    
		// Get the menu items
	    gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
	    downloadItem = menu.findItem(R.id.download);
	    cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);

	    // Share enabled?
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	
				// Set the share icon
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else 
			menu.removeItem(R.id.share);
	    
	    // Call the parent
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Recomputes the same visibilities each time the menu opens. The download items need
	 * downloadEnabled, a bound cache service and a playlist, and stay hidden otherwise.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set the playlist menu item
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				// Enable the menu item if the current track does not match that of the current playlist
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isSamePlaylist && playlistIndex != -1 && playlistIndex != trackIndex);
			}
			else
				gotoCurrentTrackItem.setVisible(false);
		}

		// Determine if we can and need to download
		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			// Get the uri of the current track
			String uri = getCurrentUri();

			// Determine:
			// 1. If it's downloadable
			// 2. If it's not in the cache yet
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = 
				item != null && 
				item.isDownloadable() && 
				!audioCacheService.isDownloaded(uri);

			// Is the menu item visible?
			if (downloadItem != null)
				downloadItem.setVisible(isDownloadable && canDownload(uri));

			// Is the menu item visible?
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable && isDownloadPending(uri));

			// Is the menu item visible?
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri()));
		}
		else
		{
			// Hide the download items
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		// Call the parent
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.stop:
				if (isPlaylistActive())
				{
					Intent svc = new Intent("com.mivorio.dev245803.app667242.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(svc);
				}
				handled = true;
				break;
			// Download the current track
			case R.id.download:
				if (audioCacheService != null)
					audioCacheService.download(getCurrentUri(), false, false);
				else
				{
					Intent svc = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					svc.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentUri());
					svc.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
					startService(svc);
				}
				handled = true;
 				break;
			// Cancel the downloading of the current track
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
				handled = true;
 				break;
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int playlistIndex = playlist.getCurrentIndex();
					if (playlistIndex != -1)
						showTrack(playlistIndex);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.rewind:
				if (isPlaylistActive())
				{
					// Same steps as the context menu rewind; the two must stay in step.
					audioService.seekTo(0);
					
					// Update the cache
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audio = playlist.getCurrentItem();
						if (audio != null)
							audioCacheService.setSize(audio.uri, 0);
					}
					
					// Update the seekbar
					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				handled = true;
				break;
			case R.id.delete:
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentUri());
				else
				{
					Intent svc = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					svc.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentUri());
					startService(svc);
				}
				handled = true;
 				break;
		    case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
		    	handled = true;
		    	break;
	        // Builds text shaped like "Title (Artist, Album, Date) uri". Empty parts are left out,
	        // and a date that fails to parse is dropped. Without a playlist, the activity title is
	        // shared instead.
	        case R.id.share:
	        {
        		// Get a description of the current episode
	        	String episodeDescription = "";
	        	String activityTitle = getTitle().toString();
	        	if (playlist != null)
	        	{
	        		// Get the current audio item
	        		AudioItem audio = playlist.getItem(trackIndex);
	        		
	        		// Create a description of the episode
	        		if (audio != null)
	        		{
	        			// Get the title of the episode and the info
		        		String title = audio.title;
		        		String artist = audio.author;
		        		String album = audio.album;
		        		String pubDate = audio.date;
		        		boolean hasArtist = artist != null && artist.length() > 0;
		        		boolean hasAlbum = album != null && album.length() > 0;
		        		boolean hasDate = pubDate != null && pubDate.length() > 0;
		        		if (hasArtist || hasAlbum || hasDate)
		        		{
		        			title += " (";
		        			if (hasArtist)
		        			{
		        				title += artist;
		                		if (hasAlbum)
		                			title += ", " + album;
		                		if (hasDate)
		                		{
		                			// Parse the date
				     	    		Date episodeDate = DateParser.parse(pubDate);
				    	         	if (episodeDate != null)
				    	         		title += ", " + (String)DateUtils.formatDateTime(this, episodeDate.getTime(), 
																DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
		                		}
		        			}
		        			else if (hasAlbum)
		        			{
		        				title += album;
		                		if (hasDate)
		                		{
		                			// Parse the date
				     	    		Date episodeDate = DateParser.parse(pubDate);
				    	         	if (episodeDate != null)
				    	         		title += ", " + (String)DateUtils.formatDateTime(this, episodeDate.getTime(), 
																DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
		                		}
		        			}
		                	else if (hasDate)
		                	{
		                		// Parse the date
		     	    			Date episodeDate = DateParser.parse(pubDate);
		    	         		// With only a date, no leading comma is added.
		    	         		if (episodeDate != null)
		    	         			title += (String)DateUtils.formatDateTime(this, episodeDate.getTime(), 
												DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
		                	}
			        		title += ")";
		        		}
		        		
		        		// Add the uri
		        		episodeDescription = title + " " + audio.uri;
	        		}
	        	}
	        	else
	        		episodeDescription = activityTitle;

	        	// Create the share intent
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, episodeDescription));
				startActivity(shareIntent);
				handled = true;
		        break;
	        }
			default:
					handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/*
	 *******************************************************
	 * Service connection interface
	 * 
	 *******************************************************
	 */
	// For binding to the audio cache service
	private boolean cacheBound;
	private boolean cacheBinding;
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Reconciles this screen's playlist with the service's. If they are the same playlist,
		// this screen adopts the service's instance so the current index and player state are
		// shared. If the service is preparing, playing or paused on another playlist, it is left
		// alone. In every other case this playlist is handed to the service.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Connect to the service. The service can be null, however, for an unknown reason.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			if (audioService != null)
			{
				// Remember that we're bound to the audio service
				audioBound = true;
		
				// Set the user interface
				syncPlaybackUi();
								
				// Update the menu, etc. Is the audio service playing one of the tracks 
				// in this playlist?
				if (playlist != null)
				{
					// Are we currently playing?
					Playlist audioPlaylist = audioService.getPlaylist();
					// An empty or missing service playlist counts as idle, so this screen's
					// playlist is handed over.
					if (audioPlaylist != null && audioPlaylist.size() != 0)
					{
						// Re-attach to the playlist
						if (playlist.isSamePlaylist(audioPlaylist))
							playlist = audioPlaylist;
						else if (audioPlaylist.playerState == AudioService.PlayerState.Preparing ||
							audioPlaylist.playerState == AudioService.PlayerState.Playing || 
							audioPlaylist.playerState == AudioService.PlayerState.Paused)
						{
							// Ignore it
						}
						else 
						{
							// Resume this playlist
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					else
					{
						// Resume this playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Update the state of the menu items
					supportInvalidateOptionsMenu();
			
					// Is the audio service playing one of the tracks in this playlist?
					// If it's paused, then start the blinking.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && 
						audioService.state == PlayerState.Paused)
					{
						AudioItem currentTrack = playlist.getCurrentItem();
						if (currentTrack != null && currentTrack.isSameItem(audioService.getCurrentItem()))
						{
							// Start the blinking
							startBlink();
						}
					}
				}
				else
				{
					// Is audio playing?
					Playlist audioPlaylist = audioService.getPlaylist();
					// Without a playlist of its own, the screen takes the service's playlist only
					// when its player type is 2 and it was started from this class or this
					// package. It then shows that playlist's current track.
					if (audioPlaylist != null && audioPlaylist.size() > 0 && 
						audioService.getPlayerType() == 2)
					{
						// Is this the current class or package?
						String className = Podcast25650_Episode.this.getClass().getName();
						if (className.equals(audioPlaylist.activityClassName) || 
							className.contains(audioPlaylist.activityClassName))
						{
							playlist = audioPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Unbind from the service
			audioBound = false;
			audioService = null;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// cacheBound is set even when the reference is null, so onStop still unbinds. The LOADED
		// broadcast carrying the same file name refreshes the menu after queueFile. The stored
		// position is restored only when the service isn't playing this track, because the live
		// position takes priority.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Connect to the service
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			
			// Remember that we're bound to the audio cache service
			cacheBound = true;
	
			if (audioCacheService != null)
			{
				// Load the cache
				audioCacheService.queueFile("Podcast25650_cache.dat");
				
				// Update the status
				if (playlist != null)
				{
					AudioItem audio = playlist.getItem(trackIndex);
					if (audio != null)
					{
						updateCacheStatus(audio.uri);
						
						// Update the seek bar, if the audio service hasn't been bound to yet.
						if (audioService != null)
						{
							// Determine if the service is playing the current track
							boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isCurrentTrackPlaying = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
	
							// Is this the current track?
							if (!isCurrentTrackPlaying)
								restoreCachedProgress(audio.uri);
						}
						else
							restoreCachedProgress(audio.uri);
					}
					updateMenuItems();
				}
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Unbind from the service
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	/*
	 *******************************************************
	 * Timer
	 * 
	 *******************************************************
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Each tick flips the status label between visible and invisible. INVISIBLE keeps the
		// label's space, so the layout doesn't shift while blinking.
		@Override
		public void run()
		{
			if (statusText != null)
			{
				if (blinkVisible)
					statusText.setVisibility(View.VISIBLE);
				else
					statusText.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/*
	 *******************************************************
	 * Toolbar color palette overrides
	 * 
	 *******************************************************
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A color of -1 means no swatch was provided, so the backgrounds keep their colors. textColor
	 * is still applied, and -1 there again falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// Was a toolbar color provided?
		if (color != -1)
		{
			// Update the background color
			toolbarColor = color;

			// Update the controls
			LinearLayout musicControlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlLayout != null)
				musicControlLayout.setBackgroundColor(toolbarColor);

			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null)
				headerLayout.setBackgroundColor(toolbarColor);
		}

		// Apply the text color
		applyColorTheme(textColor);
	}

	/**
	 * For -1, the text color comes from the toolbar theme; if that attribute resolves to 0, the
	 * current toolbarTextColor is kept. SRC_IN tints the play and pause icons while keeping each
	 * icon's shape.
	 */
	private void applyColorTheme(int color)
	{
		// Set the text color
		if (color == -1)
		{
			// Load the toolbar text color -- set it to the default
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				toolbarTextColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
		}
		else
			toolbarTextColor = color;

		// Update the play and pause buttons
		ImageView playControl = (ImageView)findViewById(R.id.play);
		if (playControl != null)
			playControl.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseControl = (ImageView)findViewById(R.id.pause);
		if (pauseControl != null)
			pauseControl.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		// Update the time labels
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(toolbarTextColor);
		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setTextColor(toolbarTextColor);
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(toolbarTextColor);

		// Update the track and date labels
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(toolbarTextColor);
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(toolbarTextColor);
	}

	/*
	 *******************************************************
	 * Playback controls
	 * 
	 *******************************************************
	 */
    private final class PlayClickListener implements View.OnClickListener
    {
    	// Handle the click event
        @Override
    	public void onClick(View v)
        {
            playEpisode(playMode);
        }
   };

    private final class PauseClickListener implements View.OnClickListener
    {
    	// Handle the click event
        @Override
    	public void onClick(View v)
        {
            pausePlayback();
        }
   };

   /*
    *******************************************************
    * Broadcast Receivers
    * 
    * Audio service receiver
    *******************************************************
    */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
		public static final String ACTION_STATE_CHANGED = "com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED";
    	public static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED";
		public static final String ACTION_POSITION_CHANGED = "com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED";
    	public static final String ACTION_TRACK_CHANGED = "com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED";
		public static final String ACTION_ERROR = "com.mivorio.dev245803.app667242.broadcast.ERROR";
    	
    	/**
    	 * Acts on STATE_CHANGED only when it is for player type 2, the shown track is the
    	 * playlist's current index, and the broadcast's item matches that entry. Any other state
    	 * change, including a different player or track, resets this screen to its idle look.
    	 */
    	@Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the action
    		String action = intent.getAction();

    		if (ACTION_STATE_CHANGED.equals(action))
    		{
    			// The STATE extra must be the exact name of a PlayerState value. Enum valueOf
    			// throws for any other text, including null.
    			String playerStateText = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATE");
    			int receivingPlayerType = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 0);
    			
    			// Get the current audio item
    			AudioItem currentAudioItem = intent.getParcelableExtra("com.mivorio.dev245803.app667242.extra.CURRENT_ITEM");
    			
    			// Is this event tied to the current track?
    			if (receivingPlayerType == 2 && 
    				playlist != null && currentAudioItem != null && 
    				playlist.getCurrentIndex() == trackIndex && 
    				currentAudioItem.isSameItem(playlist.getCurrentItem()))
    			{
					// Update the buttons
					updatePlayPauseButtons(PlayerState.valueOf(playerStateText) == PlayerState.Playing);

    				// What is the new playback state?
        			PlayerState playerState = PlayerState.valueOf(playerStateText);
    				if (playerState == PlayerState.Playing)
    				{
						// Update the user interface
						syncPlaybackUi();
						stopBlink();
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
    				}
    				else if (playerState == PlayerState.Paused)
	    			{
	    				// Start blinking
	    				startBlink();
		    			showCacheStatus(CacheState.PAUSED);
	    			}
	    			else if (playerState == PlayerState.Stopped)
	    			{
		    			resetProgress();
		    			stopBlink();
		    			showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
	    			}
	    			else if (playerState == PlayerState.Preparing)
	    			{
		    			stopBlink();
	    				if (playlist != null)
	    				{
	    					AudioItem currentAudio = playlist.getItem(trackIndex);
	    					if (currentAudio != null)
	    					{
	    						if (currentAudio.isDownloadable())
	    						{
	    							boolean isDownloaded = false;
	    							if (audioCacheService != null)
	    								isDownloaded = audioCacheService.isDownloaded(currentAudio.uri);
	    							if (!isDownloaded)
	    								setStatusText(getString(R.string.buffering));
	    						}
							}
	    				}
					}
					if (PlayerState.valueOf(playerStateText) == PlayerState.Playing)
						updateGotoMenuItem();
    			}
    			else
    			{
	    			resetProgress();
	
	    			// Update the buttons
	    			updatePlayPauseButtons(false);
	    			stopBlink();
    			}
    		}
    		else if (ACTION_POSITION_CHANGED.equals(action))
    		{
				// Matching is by uri. The broadcast position is also written to the cache, so it
				// survives leaving the screen.
				String uri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILE");
				if (isCurrentFile(uri))
				{
					// The position is already set within the mediaplayer, so
					// don't issue another seek
	    			int position = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					
					// Keep the cache in sync
					if (audioCacheService != null)
						audioCacheService.setSize(uri, position);
				}
    		}
    		else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action))
    		{
    			// Nothing needs to be done here
    		}
    		else if (ACTION_TRACK_CHANGED.equals(action))
    		{
    			// Switch over to the new track, if we aren't already on it
    			int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", -1);
    			// Only a different index causes a redraw. -1 is the value when the extra is
    			// missing.
    			if (newTrackIndex != trackIndex && isPlaylistActive() && audioService.getPlayerType() == 2)
    				showTrack(newTrackIndex);
    		}
    		else if (ACTION_ERROR.equals(action))
    		{
				// Display the error state
    			if (audioService != null)
    				showCacheStatus(CacheState.ERROR);
    		}
    	} // end onReceive()

    } // end AudioServiceReceiver()

   /*
    *******************************************************
    * Broadcast Receivers
    * 
    * FileDownloader broadcast receiver
    *******************************************************
    */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
    	public static final String ACTION_PROGRESS = "com.mivorio.dev245803.app667242.FileDownloader.broadcast.PROGRESS";
    	public static final String ACTION_CANCELLED = "com.mivorio.dev245803.app667242.FileDownloader.broadcast.CANCELLED";
		public static final String ACTION_ERROR = "com.mivorio.dev245803.app667242.FileDownloader.broadcast.ERROR";

    	/**
    	 * Every action applies only when FROM_URI equals the shown track's uri, so progress for
    	 * other episodes is ignored.
    	 */
    	@Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the action
    		String action = intent.getAction();

    		if (ACTION_PROGRESS.equals(action))
    		{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					// A total of 0 means the size is unknown, and only the downloaded byte count
					// is shown.
					long progress = intent.getLongExtra("com.mivorio.dev245803.app667242.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev245803.app667242.extra.TOTAL_BYTES", 0);
					if (total > 0)
					{
						// Display the progress in terms of bytes
						setStatusText(TimeFormatter.formatProgress(context, progress, total, 
							context.getString(R.string.downloading_x_of_y_bytesize)));

						// Update the progress bar
						int prog = TimeFormatter.scaleBytes(progress);
						// Both byte counts go through the same conversion, so the int-based
						// ProgressBar's maximum and progress stay comparable. The bar hides once
						// progress reaches the total.
						int fullProgress = TimeFormatter.scaleBytes(total);
		    			if (downloadProgress == null)
		    				downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(fullProgress);
							downloadProgress.setProgress(prog);
							downloadProgress.setVisibility((prog < fullProgress ? View.VISIBLE : View.GONE));
						}
					}
					else
					{
						// Display the progress in terms of just the downloaded bytes
						setStatusText(TimeFormatter.formatBytes(context, progress, 
							context.getString(R.string.downloading_x_bytesize)));
					}
					
					// Update the menu
		    		updateMenuItems();
				}
    		}
    		else if (ACTION_CANCELLED.equals(action))
    		{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					// Set the status
		    		showCacheStatus(CacheState.CANCELLED);
					
	    			if (downloadProgress == null)
	    				downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);

					// Update the menu
		    		updateMenuItems();
				}
    		}
    		else if (ACTION_ERROR.equals(action))
    		{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					// Update the error message
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
			    		showCacheStatus(CacheState.ERROR);

					// Hide the progress bar
	    			if (downloadProgress == null)
	    				downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);

					// Update the menu
		    		updateMenuItems();
				}
    		}
    	} // end onReceive()

    } // end FileDownloaderReceiver()

    /*
     *******************************************************
     * Broadcast Receivers
     * 
     * Cache service receiver
     *******************************************************
     */
     public class AudioCacheServiceReceiver extends BroadcastReceiver
     {
     	public static final String ACTION_DOWNLOADED = "com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED";
     	public static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE";
		public static final String ACTION_DELETED = "com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED";
     	public static final String ACTION_CANCELLED = "com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED";
		public static final String ACTION_ERROR = "com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR";
     	public static final String ACTION_CACHE_STATUS_CHANGE = "com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE";

     	/**
     	 * Every action except LOADED applies only to the shown track's uri. LOADED is matched
     	 * against this podcast's cache file name instead.
     	 */
     	@Override
         public void onReceive(Context context, Intent intent)
         {
             // Get the action
     		String action = intent.getAction();
     		
     		// Load
     		if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED".equals(action))
     		{
     			String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILENAME");
     			if (filename != null && filename.equals("Podcast25650_cache.dat"))
     			{
					updateMenuItems();
     			}
     		}
     		// Downloading
     		else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADING".equals(action))
     		{
     			// Is this for the current url?
				String uri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					// Update the menu
					updateMenuItems();
				}
     		}
     		else if (ACTION_DOWNLOADED.equals(action) || ACTION_ALREADY_IN_CACHE.equals(action))
     		{
     			// Is this for the current url?
				String toUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (toUri != null && toUri.length() > 0 && toUri.equals(getCurrentUri()))
				{
	    			if (downloadProgress == null)
	    				downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);

					// Update the menu
		    		updateMenuItems();
					
					// Determine if there is a pending action
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
					// With AUTOPLAY, the finished download starts the shown track. When the
					// service is bound, the cache entry is marked PLAYING together with the
					// service's position. Otherwise seekPos stays -1 and only the status is set.
					if (autoPlay)
					{
						// Select the file and play
		    			Intent svc = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

		    			// Show the player status
		    			showCacheStatus(CacheState.PLAYING);

		    			// Set the status in the cache
		    			if (toUri != null && audioCacheService != null && playlist != null)
		    			{
			    			// Get the position
			    			int seekPos = -1;
			    			if (audioService != null)
			    				seekPos = audioService.getPosition();
			    			
		    				// Update the cache
			    			if (seekPos != -1 && isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
			    				audioCacheService.setStatusAndValue(toUri, seekPos, CacheState.PLAYING);
			    			else
			    				audioCacheService.setStatus(toUri, CacheState.PLAYING);
		    			}

		    			// Set the extras
		    			svc.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
		    			svc.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
		    			
		    			// Start the audio service, if necessary
		    			startAudioIntent(svc);
					}
					else
					{
						// Show the player status
						showCacheStatus(CacheState.DOWNLOADED);
		
						// Set the status in the cache
		    			if (toUri != null && audioCacheService != null && playlist != null)
		    			{
			    			// Get the position
			    			int seekPos = -1;
			    			if (audioService != null)
			    				seekPos = audioService.getPosition();

		    				// Update the cache
			    			if (seekPos != -1 && isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
			    				audioCacheService.setStatusAndValue(toUri, seekPos, CacheState.DOWNLOADED);
			    			else
			    				audioCacheService.setStatus(toUri, CacheState.DOWNLOADED);
		    			}
					}
				}
     		}
     		else if (ACTION_DELETED.equals(action))
     		{
     			// Is this for the current url?
				String toUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (toUri != null && toUri.length() > 0 && toUri.equals(getCurrentUri()))
				{
					// Update the status
					setStatusText(context.getString(R.string.status_deleted));
					
					// Clear the status after a delay
		    		if (handler != null)
		    		{
		    			// After 4500 ms the deleted message gives way to the current state. The
		    			// service's playing or paused state wins; otherwise the cache status for
		    			// the shown track is shown.
		    			handler.postDelayed(new Runnable()
		    		    {
		    		    	@Override
		    		        public void run()
		    		        {
		    			    	if (audioService != null)
		    			    	{
		    			    		if (audioService.isPlaying())
		    			    			showCacheStatus(CacheState.PLAYING);
		    			    		else if (audioService.isPaused())
		    			    			showCacheStatus(CacheState.PAUSED);
		    			    		else if (audioCacheService != null)
		    					    	showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
		    			    	}
		    			    	else if (audioCacheService != null)
		    				    	showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
		    					
		    					// Update the menu items
		    					updateMenuItems();
		    		        }
		    		    }, 4500);
		    		}
		    		
					// Notify the user
					Toast.makeText(
						Podcast25650_Episode.this, 
						context.getString(R.string.downloaded_file_deleted), 
						Toast.LENGTH_LONG).show();
				}
     		}
     		else if (ACTION_CANCELLED.equals(action))
     		{
     			// Is this for the current url?
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					// Set the status
					showCacheStatus(CacheState.CANCELLED);

					// Update the menu
		    		updateMenuItems();
				}
     		}
     		else if (ACTION_ERROR.equals(action))
     		{
     			// Is this for the current url?
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					// Update the message
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
			    		showCacheStatus(CacheState.ERROR);

					// Update the menu
		    		updateMenuItems();
				}
     		}
     		// Status changed
     		else if (ACTION_CACHE_STATUS_CHANGE.equals(action))
     		{
     			// Is this for the current url?
				String uri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					// Get the new status, verify it's not null, and convert it to an enum
					String statusText = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATUS");
					// The STATUS extra must be the exact name of a CacheState value, or valueOf
					// throws.
					if (statusText != null)
					{
						// Convert the text to a cache state and update the status
						CacheState newStatus = CacheState.valueOf(statusText);
						showCacheStatus(newStatus);
		
						// Update the menu
			    		updateMenuItems();
					}
				}
     		}
     	} // end onReceive()
    
     } // end AudioCacheServiceReceiver()

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	public void onBackPressed()
	{
		// Finish this activity
		finish();
		super.onBackPressed();
	}

}
