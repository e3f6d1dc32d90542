/*
 * Shows one podcast episode from the loaded playlist and controls its playback and offline
 * download. onStart loads the playlist, shows the track, binds to AudioService and
 * AudioCacheService and registers three broadcast receivers, and onStop saves the cache, unbinds
 * and unregisters them. Playback starts through intents sent to AudioService, whose STATE_CHANGED,
 * POSITION_CHANGED and TRACK_CHANGED broadcasts then drive the seek bar, buttons and status line.
 * Download state comes from the cache service's per-file status and from AudioCache and
 * FileDownloader broadcasts, which refresh the status text, progress bar and menus. trackIndex,
 * playlist and the two service references are shared state that stays null or -1 until loading and
 * binding complete.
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

public class Podcast25654_Episode extends MivorioActivity {
    /**
     * Item IDs for the context menu entries; onCreateContextMenu adds them through addMenuItem and
     * onContextItemSelected switches on the same values, so both places must keep them in step.
     */
    private static final int MENU_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_CONTEXT_DOWNLOAD = 12;
    private static final int MENU_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CONTEXT_STREAM = 14;
    private static final int MENU_CONTEXT_PLAY = 15;
    private static final int MENU_CONTEXT_PAUSE = 16;
    private static final int MENU_CONTEXT_STOP = 17;
    private static final int MENU_CONTEXT_REWIND = 18;
    private static final int MENU_CONTEXT_DELETE = 19;

    /**
     * Analytics source id; -1 means not looked up yet, so onCreate fills it once from AppResources
     * and showTrack passes it to getSourceName.
     */
    int analyticsId = -1;
    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
    /**
     * Gates the download entries in onPrepareOptionsMenu and the two download entries of the
     * context menu; while it is false those entries stay hidden.
     */
    private static boolean downloadsEnabled = false;
    private Playlist playlist = null;
    /**
     * Index into playlist of the episode on screen. It stays -1 until showTrack accepts an index
     * or onCreate restores one from the "Track" key that onSaveInstanceState writes.
     */
    private int trackIndex = -1;
    /**
     * serviceConnected turns true once audioConnection receives the service; serviceBindPending
     * stops onStart and startAudioService from binding a second time while a bind is in flight.
     * onStop resets both.
     */
    private boolean serviceConnected;
    private boolean serviceBindPending;
    /**
     * Same connected/requested pair for the cache service binding, reset in onStop so the next
     * onStart binds again.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Flips on each BlinkTimer tick; its value before the flip decides whether the current time is
     * shown or hidden.
     */
    private boolean blinkVisible;
    /**
     * Menu item references captured in onCreateOptionsMenu; they are null until the menu is
     * inflated, so every updater checks them first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    private SeekBar seekBar;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private int toolbarColor;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Mode used by the play button and the context Play entry; onStart replaces the STREAM default
     * with the user's preference each time the screen starts.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    /**
     * Created when the activity instance is constructed, so posted runnables run on the thread
     * that built the activity; the DELETED handler uses it for a delayed status restore.
     */
    private final Handler handler = new Handler();

    /**
     * Colour for the player icons and header texts; applyToolbarColor overwrites it with the theme
     * or swatch colour.
     */
    private int tintColor = 0xdfffffff;
    // Toggles the current time display on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // timeCurrentView is looked up lazily by setCurrentTimeText, so a tick before the
            // first time text is set changes nothing.
            if (timeCurrentView != null) {
                // The flag is read before it flips: starting from false, the first tick hides the
                // time and the second shows it again.
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Looks up the seek bar once and caches it; onStop clears the field, so the next call after a
     * restart finds the view again. Callers test this method for null and then use the seekBar
     * field, which now holds the same view.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * swatchColor -1 means no swatch is known, so the colour comes from the theme's toolbar_theme
     * attribute; if that attribute resolves to 0 the previous tintColor is kept. onCreate calls
     * this with -1 and onToolbarSwatchReady with the title colour.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            tintColor = swatchColor;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps the icon's shape from its own alpha but replaces its pixels with
            // tintColor, so the play and pause glyphs take the toolbar text colour.
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }

    }

    /**
     * Checking findItem first makes repeated adds of one ID harmless, so branches that both offer
     * Pause or Stop put that entry in the menu only once.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, stringId);
        }
    }

    /**
     * Prefers the cache service's status for the file and falls back to the given state when the
     * service is unbound or reports NONE. Example: service unbound and fallback PLAYING returns
     * PLAYING; service reporting DOWNLOADED returns DOWNLOADED whatever the fallback.
     */
    private CacheItem.CacheState getCacheStatusForFile(String file, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(file) : CacheItem.CacheState.NONE;
        if (status == CacheItem.CacheState.NONE) {
            status = fallback;
        }
        return status;
    }

    /**
     * STOPPED and READY clear the status line instead of printing a label, so an idle or ready
     * track shows no status text; every other state shows its localized label.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * The service is always started with the intent so it receives the action, even when a binding
     * already exists. Binding happens only when not yet connected, and the connection callback
     * then refreshes the UI; when already connected the refresh runs here.
     */
    private void startAudioService(Intent playIntent) {
        startService(playIntent);
        if (!serviceConnected) {
            serviceBindPending = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Acts only when the service holds this playlist and is on the shown track, so a pause cannot
     * stop another episode. The cache status is set to PAUSED before the PAUSE action is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.mivorio.dev245803.app667242.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Chooses how to play the shown track. Local files and assets always play directly. Remote,
     * non-live items need the cache service: a downloaded file plays from the cache, STREAM mode
     * plays over the network, and any other mode starts a download when canDownload allows it.
     * Live streams and a missing cache service start nothing, the latter with a toast.
     */
    private void startPlayback(PlaybackMode playmode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // When bound, the service gets this playlist, player type 2 and autoplay right away;
            // when unbound, the PLAY intent alone carries the track index and player type.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    Intent playIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                    // The start position is the seek bar's progress, which holds the saved
                    // position restored by restoreCachedProgress or a user drag; it is also stored
                    // back with setSize so the cache keeps the same value.
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setSize(audioItem.uri, seekPosition);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(playIntent);
                } else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isDownloaded(audioItem.uri)) {
                            Intent playIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekPosition);
                            audioCacheService.setSize(audioItem.uri, seekPosition);
                            // Only the label differs here: if the service is already streaming
                            // this same file the status reads STREAMING, otherwise PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                setStatusText(CacheItem.CacheState.STREAMING);
                            } else {
                                setStatusText(CacheItem.CacheState.PLAYING);
                            }
                            startAudioService(playIntent);
                        } else if (playmode == PlaybackMode.STREAM) {
                            Intent playIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekPosition);
                            audioCacheService.setSize(audioItem.uri, seekPosition);
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                setStatusText(CacheItem.CacheState.PLAYING);
                            } else {
                                setStatusText(CacheItem.CacheState.STREAMING);
                            }
                            startAudioService(playIntent);
                        } else if (canDownload(audioItem.uri)) {
                            String filename = audioItem.uri;
                            if (filename != null && filename.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    int seekPosition = getSeekPosition();
                                    audioCacheService.setSize(audioItem.uri, seekPosition);
                                    // Same call as the context menu's Download and play entry; a
                                    // false return means the download could not be started and
                                    // only a toast reports it.
                                    if (!audioCacheService.download(filename, false, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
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
     * True when the service holds a playlist that isSamePlaylist as this one, whatever track it is
     * on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Adds the track check to isPlaylistActive; it does not ask whether audio is playing, so it is
     * also true for the service's paused or stopped current track.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null or empty names never match, so a broadcast without a file extra, or any file while
     * getCurrentFile returns "", is ignored.
     */
    private boolean isCurrentFile(String playbackFile) {
        return (playbackFile != null && playbackFile.length() > 0 && playbackFile.equals(getCurrentFile()));
    }

    /**
     * Returns "" when no playlist is loaded or trackIndex is not a valid item.
     */
    private String getCurrentFile() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    /**
     * True only while the cache reports the file as QUEUED or DOWNLOADING; false when the cache
     * service is unbound.
     */
    private boolean isQueued(String file) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(file);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * False when the cache service is unbound. Otherwise only the four listed states block a
     * download, so a file in another state, such as CANCELLED or ERROR, can be downloaded again.
     */
    private boolean canDownload(String file) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(file);
            if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Shows the saved position for the file; a saved value of 0 leaves the seek bar and time text
     * as they were. Example: a saved 65000 sets progress 65000 and the time text to its formatted
     * form.
     */
    private void restoreCachedProgress(String file) {
        if (audioCacheService != null) {
            int size = audioCacheService.getSize(file);
            if (size > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(size);
                    String sizeFormatted = TimeFormatter.formatTime(size);
                    setCurrentTimeText(sizeFormatted);
                }
            }
        }
    }

    private void updateCacheState(String file) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(file);
            setStatusText(status);
        }
    }

    /**
     * Puts the seek bar at 0 and the time text at "0:00"; used when the service stops or switches
     * to other audio.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Syncs the player controls with the bound service. If the service is prepared and on this
     * playlist and track, the bar uses the service's duration and position and starts the
     * one-second poll while playing; otherwise it shows the cached position. Nothing happens
     * without a seek bar or a bound service.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean trackMatches = audioService.currentTrackIndex == trackIndex;
            // The pause button is shown only when the service is playing this exact track; any
            // other case, including playing another track, counts as paused here.
            boolean paused = (audioService.isPlaying() && playlistActive && trackMatches) ? false : true;
            if (audioService.isPrepared() && playlistActive && trackMatches) {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    String progressFormatted = TimeFormatter.formatTime(currentPosition);
                    setCurrentTimeText(progressFormatted);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime > 0) {
                    String trackTotalFormatted = TimeFormatter.formatTime(totalTime);
                    setTotalTimeText(trackTotalFormatted);
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the one-second position poll; seekUpdater reposts itself while the
                    // service keeps playing.
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
                AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && audioItem != null) {
                    int size = audioCacheService.getSize(audioItem.uri);
                    if (size > 0) {
                        seekBar.setProgress(size);
                        String sizeFormatted = TimeFormatter.formatTime(size);
                        setCurrentTimeText(sizeFormatted);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is installed again on each refresh. Only user drags count: the service
            // seeks only when on this track, but the time text and saved position always follow,
            // so a later startPlayback begins at the dragged point through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean trackMatches = audioService.currentTrackIndex == trackIndex;
                        if (playlistActive && trackMatches) {
                            audioService.seekTo(progress);
                        }
                        String progressFormatted = TimeFormatter.formatTime(progress);
                        setCurrentTimeText(progressFormatted);
                        if (audioCacheService != null) {
                            audioCacheService.setSize(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(!paused);
        }
    }

    /**
     * showPause true hides play and shows pause, and moves the buttons container's click to the
     * pause listener; false does the reverse. The container therefore always performs the action
     * of the visible button.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Goto-current makes sense only when the service is bound, a track is shown, the service holds
     * this playlist and its current index differs from the shown one. The menu is invalidated only
     * when the visibility actually changes.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentItem != null) {
            boolean gotoCurrentVisible = gotoCurrentItem.isVisible();
            boolean gotoCurrentOk = audioService != null && trackIndex != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
            if (gotoCurrentVisible != gotoCurrentOk) {
                gotoCurrentItem.setVisible(gotoCurrentOk);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Collects visibility changes in invalidate so the options menu is invalidated at most once
     * per call. The framework then rebuilds the menu, and onPrepareOptionsMenu applies its own
     * rules, including the downloadsEnabled gate.
     */
    private void updateDownloadMenuItems() {
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Only remote items not yet downloaded can show download or cancel.
            boolean canDownloadCurrent = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(currentFile);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                // Download needs both a remote, uncached item and a cache state that canDownload
                // accepts.
                boolean showDownloadButton = canDownloadCurrent && canDownload(currentFile);
                if (visible != showDownloadButton) {
                    downloadItem.setVisible(showDownloadButton);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Here cancel appears only while the state is DOWNLOADING, whereas
                // onPrepareOptionsMenu also shows it for QUEUED through isQueued.
                boolean showCancel = canDownloadCurrent && audioCacheService != null && audioCacheService.getStatus(currentFile) == CacheItem.CacheState.DOWNLOADING;
                if (visible != showCancel) {
                    cancelDownloadItem.setVisible(showCancel);
                    invalidate = true;
                }
            }
            // Delete is offered only for remote items whose file is already in the cache.
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean showDelete = audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(getCurrentFile());
                if (visible != showDelete) {
                    deleteItem.setVisible(showDelete);
                    invalidate = true;
                }
            }
        } else {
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
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Falls back to 0 when the seek bar view is absent, so playback then starts from the
     * beginning.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void setTotalTimeText(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    private void setStatusMessage(String statusMessage) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(statusMessage);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Leaves the time text VISIBLE, since stopping between ticks could otherwise leave it hidden.
     * Nothing happens before timeCurrentView has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the audio service binding. The service comes from the binder's serviceRef; if that
     * reference is empty nothing changes and serviceConnected stays false.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService != null) {
                serviceConnected = true;
                refreshPlaybackUi();
                if (playlist != null) {
                    Playlist existingPlaylist = audioService.getPlaylist();
                    boolean changedPlaylist = true;
                    // If the service already has a non-empty list that matches, its instance
                    // replaces ours so both share the same current index and state. If it holds a
                    // different list that is preparing, playing or paused, that list is left alone
                    // so the binding does not interrupt other audio.
                    if (existingPlaylist != null && existingPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(existingPlaylist)) {
                            playlist = existingPlaylist;
                            changedPlaylist = false;
                        } else if (existingPlaylist.playerState == AudioService.PlayerState.Preparing || existingPlaylist.playerState == AudioService.PlayerState.Playing || existingPlaylist.playerState == AudioService.PlayerState.Paused) {
                            changedPlaylist = false;
                        }
                    }
                    // In every other case, including an empty or missing service playlist, this
                    // screen's playlist and player type 2 are handed to the service.
                    if (changedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                    // A track that was already paused when the binding arrived starts blinking
                    // here, since the current state is read directly rather than from a broadcast.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlayerState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                } else {
                    // No playlist yet: adopt the service's list only if it has items, was set with
                    // player type 2 and names this activity class, then show its current track.
                    Playlist loadedPlaylist = audioService.getPlaylist();
                    if (loadedPlaylist != null && loadedPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String currentClassName = Podcast25654_Episode.this.getClass().getName();
                        // Either full equality or a substring match accepts the stored name, so a
                        // stored shorter name still matches this class's full name.
                        if (currentClassName.equals(loadedPlaylist.activityClassName) || currentClassName.contains(loadedPlaylist.activityClassName)) {
                            playlist = loadedPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing audioService makes every null-checked caller treat the service as absent
            // until the next binding.
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * Handles the cache service binding; cacheBound becomes true even if the binder's reference is
     * empty.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Each time the binding arrives, the cache file for this screen is queued with the
                // service.
                audioCacheService.queueFile("Podcast25654_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheState(audioItem.uri);
                        boolean isPlaying;
                        if (audioService != null) {
                            boolean servicePlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean servicePlayingCurrentTrack = servicePlaylistActive && audioService.currentTrackIndex == trackIndex;
                            isPlaying = servicePlayingCurrentTrack;
                        } else {
                            isPlaying = false;
                        }
                        // If the service is already on this track, its live position wins through
                        // refreshPlaybackUi, so the saved cache position is applied only when it
                        // is not.
                        if (!isPlaying) {
                            restoreCachedProgress(audioItem.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Polls the service once a second. The bar moves only while the service is on this playlist
     * and track, but polling goes on while the service plays anything. A paused service gets one
     * last update without reposting, and a null seekBar, as after onStop, ends the loop.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean updateSeek = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                if (updateSeek) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        String trackTotalFormatted = TimeFormatter.formatTime(currentPosition);
                        setCurrentTimeText(trackTotalFormatted);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * Reads playMode at click time, so a preference picked up in onStart applies to the next tap.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public void onClick(View v) {
            startPlayback(playMode);
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    private final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity classes come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigationHelper whether the "material" parent can be reached from here.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Wires the play and pause buttons to their listeners and registers them and their container
     * for the context menu, so a long press opens the playback menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast25654_activity_title);
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looked up only while still -1, so a later onCreate on the same instance keeps the first
        // id.
        if (analyticsId == -1) {
            analyticsId = AppResources.getSourceId(this, "com.mivorio.dev245803.app667242.Podcast25654");
        }
        // The restored index is kept in trackIndex; onStart passes it to showTrack once the
        // playlist has been loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast25654_PlaylistManager.getLoadedPlaylist();
                showTrack(index);
            }
        }
        LinearLayout adlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adlayout);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Applies the theme colour now; onToolbarSwatchReady may replace it later with a swatch
        // colour.
        applyToolbarColor(-1);
    }

    /**
     * A background of -1 leaves the player and header layouts unchanged. The title colour is
     * passed on even when -1, so applyToolbarColor then falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    /**
     * Keeps references to the goto, download, cancel and delete items for the update methods;
     * while shareEnabled is false the share item is removed from the inflated menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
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

    /**
     * Recomputes visibility on each menu preparation. Goto shows when the service holds this
     * playlist and the playlist's current index is set and differs from the shown track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean visible = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                visible = visible && currentTrack != -1 && currentTrack != trackIndex;
                gotoCurrentItem.setVisible(visible);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        // Download, cancel and delete are shown only while downloadsEnabled is true and both the
        // cache service and the playlist are present.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean canDownloadCurrent = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(currentFile);
            if (downloadItem != null) {
                boolean showDownload = canDownloadCurrent && canDownload(currentFile);
                downloadItem.setVisible(showDownload);
            }
            if (cancelDownloadItem != null) {
                boolean showCancelDownload = canDownloadCurrent && isQueued(currentFile);
                cancelDownloadItem.setVisible(showCancelDownload);
            }
            if (deleteItem != null) {
                boolean showDelete = audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(getCurrentFile());
                deleteItem.setVisible(showDelete);
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item builds "title (artist, album, date) uri" from the fields that are present.
     * Example: title "Ep 5", artist "A", no album and a parseable date give "Ep 5 (A, <date>)
     * <uri>", which is then put into the listening_to string. An unparseable date is left out of
     * the text.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.share:
                String text = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        text = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean haveArtist = artist != null && artist.length() > 0;
                        boolean haveAlbum = album != null && album.length() > 0;
                        boolean haveDate = date != null && date.length() > 0;
                        if (haveArtist || haveAlbum || haveDate) {
                            text += " (";
                            if (haveArtist) {
                                text += artist;
                                if (haveAlbum) {
                                    text += ", " + album;
                                }
                                if (haveDate) {
                                    Date recorded = DateParser.parse(date);
                                    if (recorded != null) {
                                        CharSequence recordedFormatted = DateUtils.formatDateTime(this, recorded.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        text += ", " + recordedFormatted;
                                    }
                                }
                            } else if (haveAlbum) {
                                text += album;
                                if (haveDate) {
                                    Date recorded = DateParser.parse(date);
                                    if (recorded != null) {
                                        CharSequence recordedFormatted = DateUtils.formatDateTime(this, recorded.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        text += ", " + recordedFormatted;
                                    }
                                }
                            } else if (haveDate) {
                                Date recorded = DateParser.parse(date);
                                if (recorded != null) {
                                    CharSequence recordedFormatted = DateUtils.formatDateTime(this, recorded.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    text += recordedFormatted;
                                }
                            }
                            text += ")";
                        }
                        text += " ";
                        text += audioItem.uri;
                    }
                } else {
                    // No playlist: the shared text is the activity title only.
                    text = title;
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                startActivity(sendIntent);
                return true;
            // Shows the playlist's current track; -1 means the playlist has none and only a toast
            // appears.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // STOP is sent only when the service holds this playlist, but on whatever track it is
            // playing.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // isPlaylistActive guarantees audioService is non-null. The service seeks to 0 and the
            // saved position of the playlist's current item is cleared; the seek bar resets only
            // when the shown track is the service's track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setSize(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // When bound, the download starts directly with autoplay off; otherwise a DOWNLOAD
            // intent starts the cache service with the file and AUTOPLAY false, so it works before
            // the binding completes.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false, false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Delete follows the same pattern: a direct call when bound, else a DELETE intent
            // carrying the file.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The header is always set, but entries are added only when the cache service and playlist are
     * present. Remote uncached items get download, cancel, stream, pause and stop choices; local
     * or cached items get play, pause and stop. Rewind and delete are appended last for either
     * case.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null) {
            return;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(getCurrentFile())) {
            if (downloadsEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, MENU_CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, MENU_CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueued(getCurrentFile())) {
                addMenuItem(menu, MENU_CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            String filename = getCurrentFile();
            boolean showStream = false;
            if (audioCacheService != null) {
                CacheItem.CacheState status = audioCacheService.getStatus(filename);
                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused. Example: NONE or QUEUED shows it; PAUSED hides
                // it.
                showStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED;
            }
            if (showStream) {
                addMenuItem(menu, MENU_CONTEXT_STREAM, R.string.audio_context_menu_stream);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, MENU_CONTEXT_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, MENU_CONTEXT_STOP, R.string.audio_context_menu_stop);
            }
        } else if (audioService != null) {
            // Play is offered unless the service is playing this very track.
            if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                addMenuItem(menu, MENU_CONTEXT_PLAY, R.string.audio_context_menu_play);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, MENU_CONTEXT_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, MENU_CONTEXT_STOP, R.string.audio_context_menu_stop);
            }
        } else {
            if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                addMenuItem(menu, MENU_CONTEXT_PLAY, R.string.audio_context_menu_play);
            }
        }
        // Rewind appears only after some progress; this reads the cached seekBar field, which is
        // null after onStop until a lookup runs again.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, MENU_CONTEXT_REWIND, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.isDownloaded(getCurrentFile())) {
            addMenuItem(menu, MENU_CONTEXT_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Play uses the preferred playMode while Stream forces streaming whatever the preference.
     * Every handled entry returns true; unknown IDs go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case MENU_CONTEXT_PLAY:
                startPlayback(playMode);
                break;
            case MENU_CONTEXT_STREAM:
                startPlayback(PlaybackMode.STREAM);
                break;
            case MENU_CONTEXT_PAUSE:
                // The check here mirrors the one inside pausePlayback, which performs it again.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            case MENU_CONTEXT_STOP:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            case MENU_CONTEXT_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setSize(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // The autoplay flag is true here, matching startPlayback's download branch, so the
            // DOWNLOADED handler can start playback once the file arrives.
            case MENU_CONTEXT_DOWNLOAD_AND_PLAY:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false, true);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }
                return true;
            case MENU_CONTEXT_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false, false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case MENU_CONTEXT_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case MENU_CONTEXT_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Start sequence: load the playlist and show the restored or requested track, read the play
     * mode preference, bind both services if not bound or pending, register the three receivers,
     * then refresh the controls. The final refresh does nothing until audioService is bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast25654_PlaylistManager.getLoadedPlaylist();
            playlist = Podcast25654_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            // A restored trackIndex takes priority over the intent's TRACK_INDEX; an intent index
            // of -1 shows nothing.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        // Read on every start so a change made in PodcastPreferences applies when the user
        // returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The pending flag stops a second bind while the first is still waiting for
        // onServiceConnected.
        if (serviceConnected == false && serviceBindPending == false) {
            serviceBindPending = true;
            // The START action with player type 2 is only the bind intent; bindService does not
            // call onStartCommand, so no playback begins here.
            Intent playIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.START", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheBound == false && cacheBindRequested == false) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, and onStop clears
        // the field after unregistering, so registration and unregistration stay paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) registerReceiver(audioReceiver, filter);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) registerReceiver(fileDownloaderReceiver, filter);
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) registerReceiver(audioCacheReceiver, filter);
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the shown track so onCreate can restore it after the activity is recreated.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Saves the cache file first, directly when bound or through a SAVE_CACHE intent otherwise, so
     * saved positions survive. Bindings are released only if they completed, and their flags reset
     * so onStart binds again. Receivers are removed, so broadcasts sent while stopped are missed
     * and onStart's showTrack and refresh catch up.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast25654_cache.dat");
        } else {
            Intent saveCacheIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            saveCacheIntent.putExtra("com.mivorio.dev245803.app667242.extra.FILENAME", "Podcast25654_cache.dat");
            startService(saveCacheIntent);
        }
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindPending = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Cleared so the views are looked up again after a restart.
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces the stored intent so later getIntent calls see the new one. The freshly loaded
     * playlist is adopted if there is one, and the track changes only when the intent carries an
     * index other than -1.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast25654_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * Renders one track and makes it current. A missing playlist or an index with no item returns
     * before trackIndex changes, so the previous track stays shown.
     */
    private void showTrack(int track) {
        if (playlist == null) {
            return;
        }
        AudioItem audioItem = playlist.getItem(track);
        if (audioItem == null) {
            return;
        }
        trackIndex = track;
        String title = audioItem.title;
        String description = audioItem.description;
        String date = "";
        if (audioItem.date != null && audioItem.date.length() > 0) {
            // A parseable date becomes a relative time span against now, at minute resolution with
            // abbreviated units and months; an unparseable one is shown as the raw string.
            Date publishDate = DateParser.parse(audioItem.date);
            Date now = new Date();
            if (publishDate != null) {
                date = DateUtils.getRelativeTimeSpanString(publishDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = audioItem.date;
            }
        }

        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }

        String creditFormatted;
        textView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Display is 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to the x_of_y
            // string.
            creditFormatted = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(creditFormatted);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (textView != null) {
                textView.setText(date);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            if (description != null) {
                textView.setText(description);
            } else {
                textView.setText(getString(R.string.no_description));
            }
        }

        creditFormatted = "";
        TextView creditHeadingView = (TextView) findViewById(R.id.artist_heading);
        View creditLineView = findViewById(R.id.artist_line);
        TextView creditTextView = (TextView) findViewById(R.id.artist_text);
        if (creditFormatted.length() > 0) {
            if (creditHeadingView != null) {
                creditHeadingView.setVisibility(View.VISIBLE);
            }
            if (creditLineView != null) {
                creditLineView.setVisibility(View.VISIBLE);
            }
            if (creditTextView != null) {
                creditTextView.setText(creditFormatted);
                creditTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (creditHeadingView != null) {
                creditHeadingView.setVisibility(View.GONE);
            }
            if (creditLineView != null) {
                creditLineView.setVisibility(View.GONE);
            }
            if (creditTextView != null) {
                creditTextView.setVisibility(View.GONE);
            }
        }

        // The cached status and saved position are shown first; the service state below may
        // override them.
        updateCacheState(audioItem.uri);
        restoreCachedProgress(audioItem.uri);
        if (audioItem.duration > 0) {
            String trackTotalFormatted = TimeFormatter.formatDuration(audioItem.duration);
            setTotalTimeText(trackTotalFormatted);
            if (getSeekBar() != null) {
                // The item duration is multiplied by 1000 to match the millisecond positions the
                // service reports; a duration of 1800 sets a max of 1800000. Durations of 0 or
                // less leave the max and total time unchanged.
                int max = audioItem.duration * 1000;
                seekBar.setMax(max);
            }
        }
        updateGotoMenuItem();
        updateDownloadMenuItems();

        // With a bound service the buttons and status follow its player state with the same
        // mapping the STATE_CHANGED handler uses; without one, only the cached state set above is
        // shown.
        if (audioService != null) {
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
            AudioService.PlayerState playerState = audioService.getPlayerState();
            if (playerState == AudioService.PlayerState.Playing) {
                refreshPlaybackUi();
                stopBlinking();
                CacheItem.CacheState status = getCacheStatusForFile(getCurrentFile(), CacheItem.CacheState.PLAYING);
                setStatusText(status);
            } else if (playerState == AudioService.PlayerState.Paused) {
                startBlinking();
                setStatusText(CacheItem.CacheState.PAUSED);
            } else if (playerState == AudioService.PlayerState.Stopped) {
                resetProgress();
                stopBlinking();
                CacheItem.CacheState status = getCacheStatusForFile(getCurrentFile(), CacheItem.CacheState.STOPPED);
                setStatusText(status);
            } else if (playerState == AudioService.PlayerState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(trackIndex);
                    if (audioItem2 != null && audioItem2.isRemote()) {
                        // Buffering is shown only for remote items that are not already in the
                        // cache.
                        if (audioCacheService == null || !audioCacheService.isDownloaded(audioItem2.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder().append("Podcast (");
        String trackName = AppResources.getSourceName(this, analyticsId);
        sb.append(trackName).append(")");
    }

    /**
     * Receives AudioService broadcasts. STATE_CHANGED counts for this screen only when it carries
     * player type 2, an item matching the playlist's current item, and that current item is the
     * shown track. Its STATE extra must be the exact name of a PlayerState constant, since valueOf
     * rejects anything else.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev245803.app667242.extra.CURRENT_ITEM");
                boolean matchesTrack = playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameItem(playlist.getCurrentItem());
                if (matchesTrack) {
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                    boolean playing = playerState == AudioService.PlayerState.Playing;
                    updatePlayPauseButtons(playing);
                    if (playerState == AudioService.PlayerState.Playing) {
                        refreshPlaybackUi();
                        stopBlinking();
                        CacheItem.CacheState status = getCacheStatusForFile(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        setStatusText(status);
                    } else if (playerState == AudioService.PlayerState.Paused) {
                        startBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (playerState == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        CacheItem.CacheState status = getCacheStatusForFile(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        setStatusText(status);
                    } else if (playerState == AudioService.PlayerState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    playerState = AudioService.PlayerState.valueOf(state);
                    if (playerState == AudioService.PlayerState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    // A state change for another track or player shows this episode as stopped:
                    // progress at 0, play button visible and no blinking.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        String progressFormatted = TimeFormatter.formatTime(position);
                        setCurrentTimeText(progressFormatted);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setSize(file, position);
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED".equals(action)) {
                int track = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", -1);
                if (track != trackIndex && isPlaylistActive() && audioService.getPlayerType() == 2) {
                    showTrack(track);
                }
            } else if ("com.mivorio.dev245803.app667242.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives AudioCache broadcasts; each branch except LOADED acts only when the broadcast's
     * file equals the shown track's file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILENAME");
                if (filename != null && filename.equals("Podcast25654_cache.dat")) {
                    updateDownloadMenuItems();
                }
                return;
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    // A finished or already-cached download hides the progress bar and updates the
                    // menu before the autoplay choice.
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
                    // With autoplay, the cache status becomes PLAYING and playback starts. The
                    // service's position is stored too when the audio service is on this track;
                    // -1 stands for "not bound".
                    if (autoplay) {
                        Intent playIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        setStatusText(CacheItem.CacheState.PLAYING);
                        if (filename != null && audioCacheService != null && playlist != null) {
                            int position = audioService != null ? audioService.getPosition() : -1;
                            if (position != -1 && isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                                audioCacheService.setStatusAndValue(filename, position, CacheItem.CacheState.PLAYING);
                            } else {
                                audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                            }
                        }
                        playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                        startAudioService(playIntent);
                    } else {
                        setStatusText(CacheItem.CacheState.DOWNLOADED);
                        if (filename != null && audioCacheService != null && playlist != null) {
                            int position = audioService != null ? audioService.getPosition() : -1;
                            if (position != -1 && isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                                audioCacheService.setStatusAndValue(filename, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(filename, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted message stays for 4.5 seconds before the runnable restores a
                    // status from the service state, or from the cache when idle or unbound, and
                    // refreshes the download items; the toast appears right away.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    boolean playing = audioService.isPlaying();
                                    if (playing) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else {
                                        boolean paused = audioService.isPaused();
                                        if (paused) {
                                            setStatusText(CacheItem.CacheState.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                CacheItem.CacheState status = audioCacheService.getStatus(getCurrentFile());
                                                setStatusText(status);
                                            }
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        CacheItem.CacheState status = audioCacheService.getStatus(getCurrentFile());
                                        setStatusText(status);
                                    }
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast25654_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS must be the exact name of a CacheState constant, since valueOf rejects
                // anything else; a missing STATUS extra is ignored.
                String file = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATUS");
                    if (statusName != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                        setStatusText(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader broadcasts for progress, cancellation and errors of the shown
     * track's file; each hides or updates the progress bar and refreshes the download menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    long fileSize = intent.getLongExtra("com.mivorio.dev245803.app667242.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.mivorio.dev245803.app667242.extra.TOTAL_BYTES", 0);
                    // A known total gives an "x of y" message and a progress bar; an unknown total
                    // (0 or less) gives a byte count only and leaves the bar as it was.
                    if (totalSize > 0) {
                        String progressFormatted = TimeFormatter.formatProgress(context, fileSize, totalSize, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressFormatted);
                        // Progress and total both go through scaleBytes, so the bar's max and
                        // progress are on one scale. The bar hides once progress reaches the
                        // total.
                        int progressValue = TimeFormatter.scaleBytes(fileSize);
                        int totalValue = TimeFormatter.scaleBytes(totalSize);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalValue);
                            downloadProgress.setProgress(progressValue);
                            downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progressFormatted = TimeFormatter.formatBytes(context, fileSize, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressFormatted);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667242.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    // A non-empty error message from the downloader is shown inside the
                    // error_message string; otherwise the generic ERROR label appears.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                }
            }
        }
    }
}
