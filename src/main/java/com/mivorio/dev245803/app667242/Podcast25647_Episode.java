/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download or delete it by driving AudioService and AudioCacheService. onStart takes the
 * playlist from Podcast25647_PlaylistManager, loads the track at trackIndex, binds both services
 * and registers three broadcast receivers. onStop saves the cache file, unbinds and unregisters
 * them, so the service fields are only set between those two calls. Commands go straight to a
 * bound service when one is connected and otherwise as intents to the service class. The service
 * connections, the receivers and a once-per-second seek updater all feed into loadTrack,
 * syncWithService, showCacheStatus and updateOptionsMenuItems, which keep the seek bar, status
 * line, buttons and menus in step with the current track.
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

public class Podcast25647_Episode extends MivorioActivity
{
	/**
	 * Starts false and is only read in this class. While it is false, onCreateContextMenu adds no
	 * download entries and onPrepareOptionsMenu hides the download, cancel and delete items.
	 */
	private static boolean canDownload = false;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it with
	 * the "material" key.
	 */
	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Set just before bindService so that onStart and startAudioService do not bind a second time
	 * while a bind is still pending. onStop clears it together with serviceBound.
	 */
	private boolean serviceStartRequested;
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop. startAudioService
	 * uses it to choose between binding and an immediate sync.
	 */
	private boolean serviceBound;
    /**
     * Set only from the binder in audioConnection and nulled on disconnect or onStop. Every use
     * checks for null first, or sits behind isPlayingPlaylist or isCurrentTrackPlaying, which
     * include that check.
     */
    private AudioService audioService;
    /**
     * Set from the binder in cacheConnection. While it is null, the menu handlers fall back to
     * sending DOWNLOAD, DELETE or SAVE_CACHE intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
	/**
	 * Works like serviceStartRequested, but for the cache service bind.
	 */
	private boolean cacheBindRequested;
	private boolean cacheBound;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and it is
	 * unregistered and nulled in onStop. This keeps every register paired with one unregister.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Stays -1 until onCreate looks up the source id; the lookup only runs while it is still -1.
	 */
	int              podcastId            = -1;
	
	/**
	 * The playlist whose item trackIndex points into. It may be replaced by the service's own
	 * Playlist object in onServiceConnected when isSamePlaylist matches, so both then share one
	 * current index.
	 */
	private Playlist playlist;
	/**
	 * A value of -1 means no track is loaded. It is saved under "Track" in onSaveInstanceState and
	 * is changed only by loadTrack and by the restore in onCreate.
	 */
	private int      trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean  showShareAction = false;
    /**
     * Chooses what the play button does for an item that is remote and not yet downloaded: STREAM
     * starts playback, and any other mode starts a download. onStart reloads it from
     * PodcastPreferences.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;

	private SeekBar  seekBar;

	/**
	 * Used only to post the delayed status restore after a deletion broadcast.
	 */
	private final Handler	handler = new Handler();

	private View     buttonsView;
	private ImageButton playButton;
    private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private ProgressBar downloadProgress;
    /**
     * Tint for the play and pause icons and the time, status, track and date texts.
     * applyToolbarColor replaces it.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Background for the media controls and the episode header, set when the toolbar swatch
     * arrives with a colour other than -1.
     */
    private int controlsColor;

	/**
	 * These four items are null until onCreateOptionsMenu has inflated the menu, so every updater
	 * checks them for null before touching them.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Created once so that updateControls can swap them on the buttons container without
	 * allocating a new listener on each state change.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Looks up the seek bar lazily and caches it. onStop clears the cache, so after each restart
	 * the view is found again. Callers check this result and then use the seekBar field directly.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		return seekBar;
	}

    /**
     * A non-NONE state from the cache overrides the given default. For example, while playing, a
     * track the cache reports as DOWNLOADED is labelled DOWNLOADED, but one it reports as NONE is
     * labelled PLAYING. Without a cache service the default is always used.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState)
    {
        CacheItem.CacheState state = cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheState.NONE;
        if (state == CacheItem.CacheState.NONE)
            state = defaultState;

        return state;
    }

    /**
     * With -1, the colour comes from the toolbar theme attribute. If that attribute does not
     * resolve (resId 0), the previous accentColor is kept. The chosen colour is then applied to
     * every control that is found.
     */
    @SuppressWarnings("ResourceType")
    private void applyToolbarColor(int color)
    {
        // -1 means: take the text color from the toolbar theme
        if (color == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0)
                accentColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, resId));
        } else {
            accentColor = color;
        }

        // SRC_IN replaces the icon's colour with the accent while keeping its alpha, so only the
        // glyph shape is tinted.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(accentColor);
    }
    
    /**
     * startService is called before binding so the service is running on its own and not only
     * while bound. If a bind is needed, onServiceConnected calls syncWithService once it
     * completes; otherwise the sync happens here at once.
     */
    private void startAudioService(Intent intent)
	{
		startService(intent);

		if (!serviceBound) {
			serviceStartRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			syncWithService();
		}
	}
    
    /**
     * The same id can be reached twice in one menu build, so an id that is already present is not
     * added again.
     */
    private static void addMenuItem(ContextMenu menu, int id, int textId)
    {
    	if (menu.findItem(id) == null)
    		menu.add(Menu.NONE, id, Menu.NONE, textId);
    }
    
    /**
     * STOPPED and READY clear the status line. Every other state shows its own label.
     */
    private void showCacheStatus(CacheItem.CacheState state)
    {
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);

		if (statusView != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
				statusView.setText("");
			else
				statusView.setText(state.getLabel(this));
		}
    }
    
    /**
     * Picks one of four paths for the item at trackIndex. An asset or local file always plays. For
     * a downloadable, non-live item with the cache bound: a downloaded copy plays; otherwise
     * STREAM plays and any other mode starts a download. For a downloadable, non-live item without
     * the cache: an error toast. Any other item, such as a live stream that is not local, gets no
     * action beyond handing the playlist to the service.
     */
    private void startPlayMode(PlaybackMode playMode)
	{
        // An invalid index or a missing playlist stops here, before anything is sent to the
        // service.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // The service is given this playlist and auto-play before the PLAY intent, so that the
        // TRACK_INDEX extra is resolved against this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

		final AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
            return;

        if (item.isAsset() || item.isLocalFile()) {
			// Start playing the current track
			Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);

			// The position comes from the seek bar and is stored as the cached value for the uri.
			// updateDownloadProgress and syncWithService later read that value back into the seek
			// bar, so a dragged position survives a restart.
			final int seekPos = getSeekPosition();
			intent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekPos);

			if (cacheService != null)
				cacheService.setSize(item.uri, seekPos);

			showCacheStatus(CacheItem.CacheState.PLAYING);
			startAudioService(intent);
		} else if (!item.isLiveStream() && item.isDownloadable() && cacheService != null) {
			if (cacheService.isDownloaded(item.uri)) {
				// Item is already downloaded
				// Start playing the current track
				Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);

				final int seekPos = getSeekPosition();
				intent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekPos);

				if (cacheService != null)
					cacheService.setSize(item.uri, seekPos);

				// The status says STREAMING only if the service is already streaming this very
				// file. Otherwise the downloaded copy is reported as PLAYING.
				if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
					showCacheStatus(CacheItem.CacheState.STREAMING);
				else
					showCacheStatus(CacheItem.CacheState.PLAYING);

				startAudioService(intent);
			} else {
                if (playMode == PlaybackMode.STREAM) {
                    // Start playing the current track
                    Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);

                    final int seekPos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekPos);

                    if (cacheService != null)
                        cacheService.setSize(item.uri, seekPos);

                    // This is the reverse of the downloaded case: if the service is already
                    // playing this file from the cache, the label is PLAYING; otherwise it is
                    // STREAMING.
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
                        showCacheStatus(CacheItem.CacheState.PLAYING);
                    else
                        showCacheStatus(CacheItem.CacheState.STREAMING);

                    startAudioService(intent);
                } else if (isDownloadable(item.uri)) {
                    String uri = item.uri;
                    if (uri == null || uri.length() <= 0)
                        return;

                    // The download needs external storage. The call passes the same arguments as
                    // the download-and-play context entry, and a false result shows a toast and
                    // abandons the request.
                    if (StorageUtils.isExternalStorageAvailable()) {
                        cacheService.setSize(item.uri, getSeekPosition());

                        if (!cacheService.download(uri, false, true)) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
		} else if (!item.isLiveStream() && item.isDownloadable() && cacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}
    
    /**
     * The buttons container gets the listener for the opposite action: while playing, a tap on it
     * pauses, and while stopped, a tap plays. Exactly one of the play and pause buttons is shown.
     */
    private void updateControls(boolean playing)
    {
    	boolean play = playing;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null) {
			View.OnClickListener listener = play ? pauseClickListener : playClickListener;
			buttonsView.setOnClickListener(listener);
		}

		if (playButton != null)
			playButton.setVisibility(play ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);

    }
    
    /**
     * Returns false when there is no cache service, so no download option is offered before the
     * bind completes.
     */
    private boolean isDownloadable(String uri)
    {
        if (cacheService != null) {
            CacheItem.CacheState cacheItemStatus = cacheService.getStatus(uri);
            return cacheItemStatus != CacheItem.CacheState.QUEUED && cacheItemStatus != CacheItem.CacheState.DOWNLOADING && cacheItemStatus != CacheItem.CacheState.DOWNLOADED
                    && cacheItemStatus != CacheItem.CacheState.PLAYING;
        }

        return false;
    }
    
    /**
     * Shows the item at index and makes it the current track. An index with no item leaves
     * trackIndex and the views unchanged. It then refreshes the cache status, the stored position,
     * the duration, both menu updaters and the play/pause state from the service.
     */
    private void loadTrack(int index)
    {
        if (playlist == null)
            return;

		AudioItem currentItem = playlist.getItem(index);
		if (currentItem == null)
			return;
	
		// Track index
		this.trackIndex = index;
		
		// Local variables for item properties
    	String currentItemTitle = currentItem.title;
    	String currentItemDescription = currentItem.description;
    	
    	String dateText = "";
    	if (currentItem.date != null && currentItem.date.length() > 0) {
	    	// By default just display text as is
    		dateText = currentItem.date;
    		
			String dateString = currentItem.date;
			// A date that DateParser can read is shown as an abbreviated relative span measured in
			// minutes from now. An unreadable date is shown as the raw string.
			Date date = DateParser.parse(dateString);
			Date now = new Date();
			if (date != null) {
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateText = currentItem.date;
			}
		}
    	
		TextView textView = (TextView)findViewById(R.id.title_text);
		if (textView != null)
		    textView.setText(currentItemTitle);

    	textView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The track label is 1-based. For example, trackIndex 0 in a playlist of 5 gives the
			// format arguments 1 and 5.
			String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		textView = (TextView)findViewById(R.id.date_text);
    	if (dateText != null && dateText.length() > 0) {
			if (textView != null) {
				textView.setText(dateText);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		textView = (TextView)findViewById(R.id.description_text);
		if (textView != null) {
			if (currentItemDescription != null)
				textView.setText(currentItemDescription);
			else
				textView.setText(getString(R.string.no_description));
		}

    	String infoText = "";
    	TextView heading = (TextView)findViewById(R.id.artist_heading);
    	View line = (View)findViewById(R.id.artist_line);
    	TextView infoTextView = (TextView)findViewById(R.id.artist_text);
    	if (infoText.length() > 0) {
    		if (heading != null)
    			heading.setVisibility(View.VISIBLE);
    		if (line != null)
    			line.setVisibility(View.VISIBLE);
	    	if (infoTextView != null) {
	    		infoTextView.setText(infoText);
	    		infoTextView.setVisibility(View.VISIBLE);
	    	}
    	} else {
    		if (heading != null)
    			heading.setVisibility(View.GONE);
    		if (line != null)
    			line.setVisibility(View.GONE);
	    	if (infoTextView != null)
	    		infoTextView.setVisibility(View.GONE);
    	}

		// Refreshes the status from the cache and then restores the stored position for the new
		// uri before the service state is applied below.
		updateCacheState(currentItem.uri);
		updateDownloadProgress(currentItem.uri);

		// A duration of 0 or less leaves the total time and the seek bar maximum unchanged.
		// Otherwise the maximum is the duration times 1000; for example, 90 gives 90000.
		if (currentItem.duration > 0) {
			setTotalTimeText(TimeFormatter.formatDuration(currentItem.duration));

			if (getSeekBar() != null)
				seekBar.setMax(currentItem.duration * 1000);
		}

		updateGoToTrackItem();
		updateOptionsMenuItems();

        // Mirrors the service's current player state in the same way AudioServiceReceiver handles
        // STATE_CHANGED. Playing and Stopped show the cache state when it is not NONE; Preparing
        // shows buffering only for a remote item that is not downloaded.
        if (audioService != null) {
			updateControls(audioService.isPlaying());

            AudioService.PlayerState playerState = audioService.getPlayerState();

            if (playerState == AudioService.PlayerState.Playing) {
				syncWithService();
				startBlinking();
                showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
            } else if (playerState == AudioService.PlayerState.Paused) {
				stopBlinking();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            } else if (playerState == AudioService.PlayerState.Stopped) {
                resetSeekBar();
				startBlinking();
                showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
            } else if (playerState == AudioService.PlayerState.Preparing) {
                startBlinking();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.isDownloaded(item.uri)))
                        setStatusText(getString(R.string.buffering));
                }
            }
        }

        new StringBuilder("Podcast (").append(AppResources.getSourceName(this, podcastId)).append(")");
    }
    
    /**
     * True when the bound service holds this activity's playlist, whichever track it is on.
     */
    private boolean isPlayingPlaylist()
    {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Queued counts as well as downloading, which is what decides whether the cancel entry is
     * offered.
     */
    private boolean isDownloadingOrQueued(String uri)
    {
		if (cacheService != null) {
			CacheItem.CacheState cacheItemStatus = cacheService.getStatus(uri);
			return cacheItemStatus == CacheItem.CacheState.QUEUED || cacheItemStatus == CacheItem.CacheState.DOWNLOADING;
		}

    	return false;
    }
    
    /**
     * Compares only the playlist and the index, not whether audio is actually playing. Callers
     * check isPlaying or isPaused on their own.
     */
    private boolean isCurrentTrackPlaying()
    {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }
    
    /**
     * A null or empty uri never matches, so the "" that getCurrentFileUri returns when there is no
     * item is never treated as the current file.
     */
    private boolean isCurrentFile(String uri)
    {
    	String fileName = uri;
    	return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri());
    }
    
    /**
     * Acts only when the service is on this activity's track. The cache entry is marked PAUSED
     * before the PAUSE intent is sent.
     */
    private void pausePlayback()
    {
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {

			if (cacheService != null)
				cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);

			Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
    }
    
    private void setStatusText(String text)
    {
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);

		if (statusView != null)
			statusView.setText(text);
    }
    
    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition()
    {
    	int position = 0;
    	
		if (getSeekBar() != null)
			position = seekBar.getProgress();
		
    	return position;
    }
    
    private void updateCacheState(String uri)
    {
		if (cacheService != null) {
			CacheItem.CacheState status = cacheService.getStatus(uri);
			showCacheStatus(status);
		}
    }
    
    /**
     * Returns "" rather than null when there is no playlist or item, so callers can call equals on
     * the result without a null check.
     */
    private String getCurrentFileUri()
    {
    	AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
    	return item != null ? item.uri : "";
    }
    
    /**
     * Reads the position stored for the uri and applies it only when it is positive, so a stored 0
     * leaves the seek bar and the time text as they are.
     */
    private void updateDownloadProgress(String uri)
    {
		if (cacheService != null) {
			int progress = cacheService.getSize(uri);

			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));
				}
			}
		}
    }
    
    /**
     * The go-to item is shown when the service plays this playlist but its current index is
     * another track. The menu is invalidated only when visibility actually changes, to avoid
     * rebuilding it on every call.
     */
    private void updateGoToTrackItem()
    {
        if (goToTrackItem != null) {
        	boolean visible = goToTrackItem.isVisible();
        	boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlayingPlaylist() && playlist != null && playlist.getCurrentIndex() != trackIndex;

        	if (visible != shouldBeVisible) {
        		goToTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
        	}
        }    	
    }
    
    private void setTotalTimeText(String text)
    {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
    }
    
    /**
     * Works out the download, cancel and delete visibility and invalidates the menu only if one of
     * them changed. Invalidating makes the framework call onPrepareOptionsMenu, which then sets
     * these items again by its own rules.
     */
    private void updateOptionsMenuItems()
    {
        boolean reselectMenu = false;

        if (cacheService != null && playlist != null) {
        	String uri = getCurrentFileUri();

            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel are only considered for a downloadable item that is not yet
            // downloaded, while delete requires the opposite.
            final boolean showDownloadOptions = item != null && item.isDownloadable() && !cacheService.isDownloaded(uri);

			if (downloadItem != null) {
				final boolean visible = downloadItem.isVisible();
				final boolean shouldBeVisible = showDownloadOptions && isDownloadable(uri);
				if (visible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					reselectMenu = true;
				}
			}

			if (cancelDownloadItem != null) {
				final boolean visible = cancelDownloadItem.isVisible();
				// Here cancel is shown only while the state is DOWNLOADING; onPrepareOptionsMenu
				// also shows it for QUEUED.
				final boolean shouldBeVisible = showDownloadOptions && cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
				if (visible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					reselectMenu = true;
				}
			}

			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible = item != null && item.isDownloadable() && cacheService.isDownloaded(getCurrentFileUri());
				if (visible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					reselectMenu = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				reselectMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				reselectMenu = true;
			}
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                reselectMenu = true;
            }
        }

        // Only a change in visibility triggers the rebuild.
        if (reselectMenu) {
            // Update action bar
            supportInvalidateOptionsMenu();
        }
    }
    
    private void setCurrentTimeText(String text)
    {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
    }
    
    /**
     * Puts the seek bar and the time text back at zero, as done when playback stops or another
     * item becomes current.
     */
    private void resetSeekBar()
    {
    	if (seekBar == null)
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
	    	
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTimeText("0:00");
    }

	/**
	 * Always looks the seek bar up again, so it works after onStop has cleared the field. If the
	 * service is prepared on this track, the bar follows the service; otherwise it shows the
	 * position stored in the cache. It also reinstalls the seek listener and sets the play/pause
	 * controls.
	 */
	private void syncWithService()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;

        Playlist tracks = playlist;

        boolean isCurrent = tracks != null && tracks.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

		// Duration and position come from the service, so the maximum and the progress share one
		// scale. For example, a position of 65000 goes to TimeFormatter.formatTime for the time
		// text.
		if (audioService.isPrepared() && isCurrent) {
			seekBar.setMax(audioService.getDuration());

			int position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatTime(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int duration = audioService.getDuration();
			if (duration > 0)
				setTotalTimeText(TimeFormatter.formatTime(duration));
			else
				setTotalTimeText("0:00");

			// Starts the seekUpdater loop only while audio is playing, and seekUpdater keeps
			// reposting itself from then on.
			if (audioService.isPlaying())
				seekBar.postDelayed(seekUpdater, 1000);
		} else {
            // When the service is not on this track, the position stored for the item is shown
            // instead; 0 or no entry resets to zero.
            AudioItem trackerItem = tracks != null ? tracks.getItem(trackIndex) : null;
            if (cacheService != null && trackerItem != null) {
                int size = cacheService.getSize(trackerItem.uri);
                if (size > 0) {
                    seekBar.setProgress(size);
                    setCurrentTimeText(TimeFormatter.formatTime(size));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else
                seekBar.setProgress(0);
        }

		// Only drags by the user are handled. The service seeks only if it is on this track, but
		// the position is always stored for the current uri so that the next play starts from it.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null) {
                    boolean playing = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                    if (playing)
						audioService.seekTo(progress);

					setCurrentTimeText(TimeFormatter.formatTime(progress));
					
					if (cacheService != null)
						cacheService.setSize(getCurrentFileUri(), progress);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		// The pause button shows only when the service is playing this exact track, not another
		// track of the same playlist.
		updateControls(audioService.isPlaying() && isCurrent);
	}
	
	private void stopBlinking()
	{
		if (blinker != null)
			blinker.stop();
	}
	
	/**
	 * Does nothing until currentTimeView has been looked up by setCurrentTimeText. The view is
	 * made visible at the start so it does not stay hidden from a previous blink.
	 */
	private void startBlinking()
	{
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * When the service connects, the playlist is reconciled with the service's own copy. The seek
	 * bar is then synced first, so the controls reflect the service as soon as it is reachable.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			// If serviceRef yields no service, serviceBound stays false, so a later onStart binds
			// again.
			if (audioService == null)
				return;

			serviceBound = true;

			syncWithService();

			if (playlist != null) {
				Playlist tracks = audioService.getPlaylist();

				boolean setPlaylist = false;

				// A matching service playlist replaces the local one so both share state. A
				// different playlist in the service is overwritten only when it is idle; one that
				// is preparing, playing or paused is left alone. An empty or missing playlist in
				// the service is always replaced.
				if (tracks != null && tracks.size() != 0) {
					// If this is the playlist we were created with, just use service playlist
					if (playlist.isSamePlaylist(tracks))
						playlist = tracks;

					// If playlist being prepared or playing or paused, do not change
					else if (tracks.playerState != AudioService.PlayerState.Preparing && tracks.playerState != AudioService.PlayerState.Playing && tracks.playerState != AudioService.PlayerState.Paused)
						setPlaylist = true;
				} else
					setPlaylist = true;

				if (setPlaylist) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Rebuilds the menu because the go-to and download items depend on the service
				// state that has just become known.
				supportInvalidateOptionsMenu();

				// A paused service on the same item should not keep the time text blinking.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if (audioService.state == AudioService.PlayerState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem()))
							stopBlinking();
					}
				}
			} else {
				// With no playlist of its own, the activity takes the service's playlist only if
				// it uses player type 2 and was started from an activity class whose name equals
				// or is contained in this class name. It then loads the service's current track.
				Playlist tracks = audioService.getPlaylist();
				if (tracks != null && tracks.size() > 0 && audioService.getPlayerType() == 2) {
					String className = getClass().getName();
					if (className.equals(tracks.activityClassName) || className.contains(tracks.activityClassName)) {
						playlist = tracks;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Clearing audioService makes every later check treat the service as absent until it binds
		// again.
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * On connect, the cache entries for this podcast are queued under the same file name that
	 * onStop passes to saveCache. Then the status and menus for the current item are refreshed.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// cacheBound is set even if serviceRef yields no service, so that onStop still
			// unbinds.
			cacheService = (AudioCacheService)binder.serviceRef.get();

			cacheBound = true;
			
			if (cacheService != null) {
				cacheService.queueFile("Podcast25647_cache.dat");

                Playlist tracks = playlist;
				if (tracks != null) {
					AudioItem trackerItem = tracks.getItem(trackIndex);
					if (trackerItem != null) {
						updateCacheState(trackerItem.uri);

						// The stored position is applied only when the service is not on this
						// track. Otherwise syncWithService has already set the bar from the live
						// service position.
						boolean playingThis = audioService != null && tracks.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (!playingThis && trackerItem != null)
							updateDownloadProgress(trackerItem.uri);
					}

					updateOptionsMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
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
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	/**
	 * Returns whatever the shared helper reports for this activity under the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		// finish is called before the default back handling, so the activity closes even if the
		// base class would do something else on back.
		finish();
		super.onBackPressed();
	}

	// Handle context menu item clicks
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The numeric ids match those added in onCreateContextMenu: 11 download and play, 12
		// download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
		int id = item.getItemId();
		boolean success = true;
		
        switch (id) {
			case 15: startPlayMode(playerMode); break;
			case 16: if (isCurrentTrackPlaying()) pausePlayback(); break;
            case 17: if (isPlayingPlaylist()) startService(new Intent("com.mivorio.dev245803.app667242.audio.action.STOP", null, getApplicationContext(), AudioService.class)); break;
			// Rewinds the service and clears the stored position of the playlist's current item,
			// not of trackIndex. The seek bar is reset only when the service is on this track.
			case 18:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        Playlist tracks = playlist;
                        if (tracks != null) {
                            AudioItem trackerItem = tracks.getCurrentItem();
                            if (trackerItem != null)
                                cacheService.setSize(trackerItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            // 11 and 12 differ only in the final argument, or in the AUTOPLAY extra when the cache
            // service is not bound. With it set, the DOWNLOADED broadcast starts playback.
            case 11:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;
            case 12:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            // Cancel needs a bound cache service and otherwise does nothing, unlike download and
            // delete, which have intent fallbacks.
            case 13: if (cacheService != null) { cacheService.cancelDownload(getCurrentFileUri()); } break;
            case 14: startPlayMode(PlaybackMode.STREAM); break;
            // Without a bound cache service, the DELETE intent carries the current uri as
            // FROM_URI.
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                break;

            default:
            	success = super.onContextItemSelected(item);
		}
        
        return success;
	}
	
	/**
	 * Updates the seek bar once a second while the service plays this track. It stops rescheduling
	 * when playback stops, when it pauses (after one last update), or when onStop has cleared
	 * seekBar or audioService.
	 */
	private final Runnable seekUpdater = new Runnable()
	{
		public void run()
		{
			if (seekBar == null || audioService == null)
				return;

			if (!audioService.isPlaying() && !audioService.isPaused())
				return;

            Playlist tracks = playlist;
			// Ticks for another track do not move the bar, but the loop keeps running while the
			// service is playing.
			boolean isCurrent = tracks != null && tracks.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			
			if (isCurrent) {
				int position = audioService.getPosition();
				
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(this, 1000);
		}
	};
	
	/**
	 * Each tick flips the time text between visible and invisible, so a stopped or preparing
	 * player shows a blinking time.
	 */
	private final BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		private boolean blinkOn;

		public void run()
		{
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Wires play, pause and the buttons container to the click listeners and registers them for
	 * the context menu, so a long press opens playback options. The track itself is loaded in
	 * onStart, once the playlist is fetched.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast25647_activity_title);

		// Initialize controls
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

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// The source id for this podcast key is looked up only while podcastId is still -1.
		if (podcastId == -1)
			podcastId = AppResources.getSourceId(this, "com.mivorio.dev245803.app667242.Podcast25647");

		// Restore state
		if (savedInstanceState != null) {
			// The restored index stays in trackIndex, and onStart loads it once it has fetched the
			// playlist.
			trackIndex = savedInstanceState.getInt("Track");
			
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

        // Extract required arguments
		if (playlist != null && trackIndex == -1) {
        	Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast25647_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}
	
		// Hands the ad container, which is null if the layout lacks it, to AdLoader.
		LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, ll);

		// Set the system to be controlled by the volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor take the text colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// All entries need both the cache service and the playlist; otherwise only the header
		// title is set.
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

        // A remote item not yet downloaded gets download, cancel, stream, pause and stop entries.
        // Anything else gets play, pause and stop, based on the service state.
        if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable() && !cacheService.isDownloaded(getCurrentFileUri())) {
				if (canDownload && isDownloadable(getCurrentFileUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

                if (isDownloadingOrQueued(getCurrentFileUri()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                String uri = getCurrentFileUri();
                boolean streamAllowed = false;
                if (cacheService != null) {
                    CacheItem.CacheState cacheItemStatus = cacheService.getStatus(uri);
                    // Streaming is offered only when the cache state is none of STREAMING,
                    // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED, so a new stream never replaces
                    // one in progress.
                    if (cacheItemStatus != CacheItem.CacheState.STREAMING && cacheItemStatus != CacheItem.CacheState.DOWNLOADING && cacheItemStatus != CacheItem.CacheState.DOWNLOADED && cacheItemStatus != CacheItem.CacheState.PLAYING && cacheItemStatus != CacheItem.CacheState.PAUSED)
                        streamAllowed = true;
                }

                if (streamAllowed)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);

				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);

				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			} else {
				if (audioService != null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);

					if (isCurrentTrackPlaying() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);

					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
				
			// Rewind is offered only when the seek bar is past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			
			// Delete is offered for any downloaded copy, whichever branch was taken above.
			if (cacheService.isDownloaded(getCurrentFileUri()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}


	// Create menu options
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    // Get menu inflater
	    MenuInflater inflater = getMenuInflater();

	    // Inflate episode options menu
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Kept so that updateGoToTrackItem and updateOptionsMenuItems can change visibility later
		// without searching the menu again.
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled the share item is always on the toolbar with its share icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// setIntent comes first so that a later onStart reads TRACK_INDEX from this intent if
		// trackIndex is still -1.
		if (intent == null)
			return;
		
		setIntent(intent);

        // The manager's current playlist replaces the local one only if it exists; the track is
        // reloaded only when the intent names an index.
        Playlist tracks = Podcast25647_PlaylistManager.getCurrentPlaylist();
		if (tracks != null)
            playlist = tracks;

		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if (trackIndex != -1)
			loadTrack(trackIndex);
	}

	// Handle option menu item clicks
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean success = true;
		
        switch (id) {
		    case R.id.preferences:
		        Intent iPref = new Intent(this, PodcastPreferences.class);
		        startActivity(iPref);
		        break;

			// Jumps to the track the playlist marks as current, or shows a toast when there is
			// none or no playlist.
			case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
                if (isPlayingPlaylist())
                    startService(new Intent("com.mivorio.dev245803.app667242.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				break;

			// Does the same as context entry 18: rewind the service, clear the stored position and
			// reset the bar only for this track.
			case R.id.rewind:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem trackerItem = playlist.getCurrentItem();
                            if (trackerItem != null)
                                cacheService.setSize(trackerItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;

            // Builds "title (artist, album, date) uri" and wraps it in the listening_to string.
            // For example, title "Ep 1", artist "A", album "B" and no date give "Ep 1 (A, B)
            // <uri>". Without a playlist, the activity title is shared instead.
            case R.id.share:
                String text = "";
                String activityTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        text = audioItem.title;

                        String artistName = audioItem.artist;
                        String albumName = audioItem.album;
                        String date = audioItem.date;

                        boolean hasArtist = artistName != null && artistName.length() > 0;
                        boolean hasAlbum = albumName != null && albumName.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        // The parenthesis is added only if at least one of artist, album and date
                        // is present.
                        if (hasArtist || hasAlbum || hasDate) {
                            text += " (";

                            if (hasArtist) {
                                text += artistName;

                                if (hasAlbum)
                                    text += ", " + albumName;

                                if (hasDate) {
                                    Date convertedDate = DateParser.parse(date);
                                    if (convertedDate != null)
                                        text += ", " + DateUtils.formatDateTime(this, convertedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);

                                }
                            } else {
                                if (hasAlbum) {
                                    text += albumName;

                                    if (hasDate) {
                                        Date convertedDate = DateParser.parse(date);
                                        if (convertedDate != null)
                                            text += ", " + DateUtils.formatDateTime(this, convertedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }

                            if (hasDate) {
                                Date convertedDate = DateParser.parse(date);
                                if (convertedDate != null)
                                    text += DateUtils.formatDateTime(this, convertedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }

                            text += ")";
                        }

                        // The item uri is always appended after a space.
                        text += " ";
                        text += audioItem.uri;
                    }
                } else
                    text = activityTitle;

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                startActivity(sendIntent);
                break;

			// Downloads without auto-play, through the bound service or a DOWNLOAD intent when it
			// is not bound.
			case R.id.download:
				if (cacheService != null){
					cacheService.download(getCurrentFileUri(), false, false);
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			
			case R.id.cancel_download:
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFileUri());
				break;
			
			case R.id.delete:
				if (cacheService != null)
					cacheService.deleteCachedFile(getCurrentFileUri());
				else {
					Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				break;

            default:
            	success = super.onOptionsItemSelected(item);
		}
        
        return success;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Sets the final visibility each time the menu is shown. Go to track is visible when the
	 * service plays this playlist and its current index is a different, valid one. The download,
	 * cancel and delete items are shown only when canDownload, the cache service and the playlist
	 * are all present.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (goToTrackItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (playlistMatch) {
                    int currentIndex2 = playlist.getCurrentIndex();
					if (currentIndex2 != -1 && currentIndex2 != trackIndex)
						visible = true;
				}
			}

            goToTrackItem.setVisible(visible);
		}

		if (canDownload && cacheService != null && playlist != null) {
			String uri = getCurrentFileUri();

			boolean showDownloadOptions = false;
            AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isDownloadable()) {
					// Enable download options if file is not already downloaded
					showDownloadOptions = !cacheService.isDownloaded(uri);
				}
			}

			if (downloadItem != null) {
				final boolean show = showDownloadOptions && isDownloadable(uri);
				downloadItem.setVisible(show);
			}

			if (cancelDownloadItem != null) {
				// Unlike updateOptionsMenuItems, cancel here is also shown while the download is
				// only queued.
				final boolean show = showDownloadOptions && isDownloadingOrQueued(uri);
				cancelDownloadItem.setVisible(show);
			}

			if (deleteItem != null) {
				final boolean show = item != null && item.isDownloadable() && cacheService.isDownloaded(getCurrentFileUri());
				deleteItem.setVisible(show);
			}
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);

			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		// Perform base functions
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// trackIndex is saved under "Track", the key that onCreate reads back.
		outState.putInt("Track", trackIndex);
	}
	
	/**
	 * The order matters: the playlist and track are loaded before binding, so onServiceConnected
	 * can reconcile against them. The receivers are registered before the final sync so no state
	 * change is missed afterwards.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The manager is asked only when no playlist is held, so a playlist adopted from the
		// service survives a stop and start.
		if (playlist == null) {
            playlist = Podcast25647_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast25647_PlaylistManager.getCurrentPlaylist();
		}

		// A restored or earlier trackIndex wins over the intent's TRACK_INDEX; -1 from both means
		// no track is loaded.
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						loadTrack(trackIndex);
				}
			}
		}

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // This START intent is only used to bind. Unlike startAudioService, it does not call
        // startService, so the service is not started just by opening the screen.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE);
		}

		// Listen for audio service broadcasts
		if (audioReceiver == null) {
			// Each filter adds CATEGORY_DEFAULT. The audio receiver covers state, text, position,
			// track and error broadcasts.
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
		
		if (downloadReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667242.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			
			if (downloadReceiver != null)
				registerReceiver(downloadReceiver, intentFilter);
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
		
    	// If the services are not yet bound, this only refreshes the seek bar lookup and returns.
    	// The real sync follows from onServiceConnected.
    	syncWithService();
	}
	
	/**
	 * Runs in a fixed order: the cache is saved first while cacheService is still bound, then both
	 * services are unbound and the three receivers are unregistered. All flags are reset so that
	 * onStart binds and registers again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// If the cache service is not bound, the save is requested through a SAVE_CACHE intent
		// naming the same file.
		if (cacheService != null)
			cacheService.saveCache("Podcast25647_cache.dat");
		else {
			Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app667242.extra.FILENAME", "Podcast25647_cache.dat");
			startService(intent);
		}
		
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
            serviceStartRequested = false;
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
		
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Clearing seekBar makes a pending seekUpdater tick return without reposting, which ends
		// the loop. It also forces fresh view lookups after a restart.
		statusView = null;
		seekBar = null;
	}

	/**
	 * A panel colour of -1 leaves the control backgrounds unchanged. The text colour is always
	 * applied, and -1 makes applyToolbarColor use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int panelColor, int textColor)
	{
        if (panelColor != -1) {
			controlsColor = panelColor;

			LinearLayout llMediaControls = (LinearLayout)findViewById(R.id.music_controls);
			if (llMediaControls != null)
				llMediaControls.setBackgroundColor(controlsColor);

			llMediaControls = (LinearLayout)findViewById(R.id.episode_header);
			if (llMediaControls != null)
				llMediaControls.setBackgroundColor(controlsColor);
        }

        applyToolbarColor(textColor);
	}

	@Override
	protected void setContentView()
	{
		// Use this method to set the content view for the activity.
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Attached to the pause button, and to the buttons container while playing.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			pausePlayback();
		}
	}
	
	/**
	 * Plays with the preferred mode from onStart, so a remote item is streamed or downloaded
	 * depending on the preference.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			startPlayMode(playerMode);
		}
	}
	
	/**
	 * Handles cache broadcasts, and each branch acts only when the broadcast's uri or file equals
	 * the current track's uri. Broadcasts for other episodes are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The deleted message stays for 4500 ms. After that, the status shows the
                        // player state if the service is playing or paused, otherwise the cache
                        // state, and the menus are refreshed.
                        handler.postDelayed(new Runnable() {
							public void run()
							{
								if (audioService != null) {
									if (audioService.isPlaying())
										showCacheStatus(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										showCacheStatus(CacheItem.CacheState.PAUSED);
									else {
										if (cacheService != null)
											showCacheStatus(cacheService.getStatus(getCurrentFileUri()));
									}
								} else {
									if (cacheService != null)
										showCacheStatus(cacheService.getStatus(getCurrentFileUri()));
								}
	
								updateOptionsMenuItems();
							}
						}, 4500);
                    }
	
					Toast.makeText(Podcast25647_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(Podcast25647_Episode.this.getCurrentFileUri())) {
					updateOptionsMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILENAME");
				if (filename != null && filename.equals("Podcast25647_cache.dat"))
					updateOptionsMenuItems();
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden
				// and the menus refreshed. AUTOPLAY then decides between starting playback and
				// just marking the item DOWNLOADED.
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					if (downloadProgress == null)
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);

					updateOptionsMenuItems();

					final boolean startPlayback = intent.getBooleanExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
					if (startPlayback) {
						Intent playIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

						showCacheStatus(CacheItem.CacheState.PLAYING);

						if (cacheService != null && playlist != null) {
							int seekPos = -1;
							if (audioService != null)
								seekPos = audioService.getPosition();

							// If the service is already playing or paused on this track, its live
							// position is saved with the new state, so playback of the downloaded
							// copy resumes there instead of at the old stored position.
							if (seekPos != -1 && isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
								cacheService.setStatusAndValue(fromUri, seekPos, CacheItem.CacheState.PLAYING);
							} else {
								cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
							}
						}

						playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);

						startAudioService(playIntent);
					} else {
						// Without auto-play the item is only marked DOWNLOADED, again keeping the
						// live position when the service is on this track.
						showCacheStatus(CacheItem.CacheState.DOWNLOADED);

						if (cacheService != null && playlist != null) {
							int seekPos = -1;
							if (audioService != null)
								seekPos = audioService.getPosition();
							
							if (seekPos != -1 && isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
								cacheService.setStatusAndValue(fromUri, seekPos, CacheItem.CacheState.DOWNLOADED);
							} else {
								cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateOptionsMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						showCacheStatus(CacheItem.CacheState.ERROR);
					
					updateOptionsMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
					String statusString = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATUS");
					if (statusString != null) {
						// valueOf throws IllegalArgumentException for a name that is not a
						// CacheState constant. A null status is skipped before the call.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);

						showCacheStatus(status);
						updateOptionsMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles download progress, cancel and error broadcasts for the current uri. Each branch
	 * hides or updates the progress bar and refreshes the menus.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					long progress = intent.getLongExtra("com.mivorio.dev245803.app667242.extra.PROGRESS_BYTES", (long)0);
					long max = intent.getLongExtra("com.mivorio.dev245803.app667242.extra.TOTAL_BYTES", (long)0);
					// A known total gives "x of y" text and a progress bar; an unknown total, 0,
					// gives only the byte count.
					if (max > 0) {
						setStatusText(TimeFormatter.formatProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize)));
	
						// Both byte counts go through the same scaleBytes, so progress and maximum
						// stay in proportion within the int range of ProgressBar.
						int size = TimeFormatter.scaleBytes(progress);
						int total = TimeFormatter.scaleBytes(max);
	
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(size);
							// The bar is hidden once the scaled progress reaches the scaled total.
							downloadProgress.setVisibility(size < total ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}

					updateOptionsMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					
					if (downloadProgress == null)
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);
					
					updateOptionsMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
					
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						showCacheStatus(CacheItem.CacheState.ERROR);
					
					if (downloadProgress == null)
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);
					
					updateOptionsMenuItems();
				}
			}
		}
	}

	/**
	 * Applies player broadcasts to this screen. State changes count only for this track; positions
	 * count only for this file; track changes follow the service through the shared playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 0);

				AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app667242.extra.CURRENT_ITEM");
				
				// The state is applied only for player type 2 on this playlist's current track,
				// with the same item. Any other state broadcast resets the bar, shows the play
				// button and starts blinking.
				if (playerType == 2 && playlist != null && item != null &&
						playlist.getCurrentIndex() == trackIndex &&
						item.isSameItem(playlist.getCurrentItem())) {

                    // valueOf throws IllegalArgumentException for a name that is not a PlayerState
                    // constant, and NullPointerException when the STATE extra is missing.
                    AudioService.PlayerState status = AudioService.PlayerState.valueOf(statusString);

					updateControls(status == AudioService.PlayerState.Playing);

					if (status == AudioService.PlayerState.Playing) {
						syncWithService();
						startBlinking();
						showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
					} else if (status == AudioService.PlayerState.Paused) {
						stopBlinking();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					} else if (status == AudioService.PlayerState.Stopped) {
						resetSeekBar();
						startBlinking();
						showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    } else if (status == AudioService.PlayerState.Preparing) {
                        startBlinking();

						Playlist tracks = playlist;
						if (tracks != null) {
							AudioItem trackerItem = tracks.getItem(trackIndex);
							if (trackerItem != null) {
								if (trackerItem.isDownloadable() && (cacheService == null || !cacheService.isDownloaded(trackerItem.uri)))
									setStatusText(getString(R.string.buffering));
							}
						}
                    }

					// The go-to-track item is recomputed only when playback starts.
					if (AudioService.PlayerState.valueOf(statusString) == AudioService.PlayerState.Playing)
						updateGoToTrackItem();

				} else {
					resetSeekBar();
					updateControls(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED".equals(action)) {
				// isCurrentFile ignores null, empty and other files. A matching position moves the
				// bar and is also stored in the cache, so it can be restored later.
				String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILE");
				if (isCurrentFile(file)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}

					if (cacheService != null)
						cacheService.setSize(file, seekPosition);
				}
			} else if ("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Do nothing
			} else if ("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED".equals(action)) {
				// The local trackIndex shadows the field, which is why the comparison names the
				// outer instance. The screen follows the service to the new track only when it
				// plays this activity's playlist with player type 2.
				int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast25647_Episode.this.trackIndex && isPlayingPlaylist() && audioService.getPlayerType() == 2)
					loadTrack(trackIndex);
			} else if ("com.mivorio.dev245803.app667242.broadcast.ERROR".equals(action)) {
				// Errors are shown as the ERROR cache state only while the audio service is bound.
				if (audioService != null)
					showCacheStatus(CacheItem.CacheState.ERROR);
			}
		}
	}
}
