/*
 * Shows a podcast episode list in a RecyclerView and controls playback and downloads of those
 * episodes through two bound services, AudioService and AudioCacheService, whose references stay
 * null until their connections report in. The episode list comes either straight from resource
 * arrays or from Podcast25650_PlaylistManager, which is driven by LOAD, EXPAND and SAVE intents,
 * exchanges the playlist through its static current-playlist slot, and answers with broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers four broadcast
 * receivers, and onStop saves, unbinds and unregisters them, so callbacks have to tolerate either
 * service being absent. The per-row context menu stores the action in the group id and the row
 * position in the item id, and onContextItemSelected reads them back the same way.
 */
package com.mivorio.dev245803.app667242;

import android.Manifest;
import android.annotation.SuppressLint;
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

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, which updateAdapter constructs with this activity
 * passed three times. The playlist field is the list every handler works on; it is reassigned when
 * the manager delivers a list and when the audio service already holds an equal list.
 */
public class Podcast25650 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Registered in onStart and unregistered in onStop, so it only sees playback broadcasts while
     * the activity is visible. Every action is dropped unless the bound service is playing this
     * activity's playlist, which keeps broadcasts about another screen's list from touching these
     * rows or the seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.
         * Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isServicePlayingPlaylist is false while audioService or playlist is still null, so
            // broadcasts that arrive before the service connection is made are ignored entirely.
            if (isServicePlayingPlaylist()) {
                if ("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 0);
                    // A state change can move the playing marker or the cache state of any row, so
                    // the whole adapter is redrawn rather than a single position.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when missing, which resets the seek bar
                        // and shows the time formatted for zero.
                        int position = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                } else if ("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev245803.app667242.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
                    // setTrackTitle also stores the message in statusText, which
                    // onSaveInstanceState saves and onCreate shows again, so an error title
                    // survives a rotation.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Handles the manager's replies to the LOAD, EXPAND and SAVE intents sent by loadPlaylist,
     * expandPlaylist and savePlaylist. The loaded or expanded list is read from the manager's
     * static current-playlist slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /*
         * (non-Javadoc)
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.
         * Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playingManagerPlaylist is evaluated before the playlist field is replaced, so it
            // compares the service's list with the list this activity showed before the load. It
            // is true when the service has no list yet or already plays the old one, and only then
            // is the service switched to the new list.
            if ("com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Extract the playlist we loaded and make it the current one for playback.
                boolean playingManagerPlaylist =
                        (audioService != null && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The loaded copy gets repeat OFF and the order from getPlayOrder, so the modes
                // stored with it do not carry over into this screen.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = getPlayOrder();

                // A null slot means the manager produced nothing; the branch then leaves the
                // current list, adapter and menu untouched.
                Playlist oldPlaylist = Podcast25650_PlaylistManager.getCurrentPlaylist();
                if (oldPlaylist != null) {
                    playlist = oldPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;

                    // applyPlaylistFromManager carries the service's current track index and
                    // player state over into the new list before the adapter draws it, so the
                    // playing row stays marked after the swap.
                    applyPlaylistFromManager(playlist);

                    updateAdapter();
                    // Only the LOADED branch saves here; the EXPANDED branch does not, because
                    // expandPlaylist asks the manager to save by itself after expanding.
                    savePlaylist();

                    if (playingManagerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilding the options menu makes onPrepareOptionsMenu recompute whether the
                    // go-to-current-track item is visible for the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager reports NOT_LOADED when it has no usable stored copy, for example
                // one older than the age passed to loadPlaylist, and a fresh expansion is started
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Extract the playlist we loaded and make it the current one for playback.
                boolean playingManagerPlaylist =
                        (audioService != null && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = getPlayOrder();

                // Same handling as for a loaded list, minus the save; see the LOADED branch for
                // why the service match is computed before the field changes.
                Playlist oldPlaylist = Podcast25650_PlaylistManager.getCurrentPlaylist();
                if (oldPlaylist != null) {
                    playlist = oldPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;

                    applyPlaylistFromManager(playlist);

                    updateAdapter();

                    if (playingManagerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Ends the toolbar spinner that expandPlaylist started, whether or not a list was
                // found.
                hideProgress();
            } else if ("com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name; a string that is not a PlaylistStatus name
                // makes valueOf throw and the broadcast is then ignored.
                String status = intent.getStringExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus st;
                    try {
                        st = PlaylistStatus.valueOf(status);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Only ERROR_EXPANDING clears the spinner, since that is the failure of the
                    // request that showIn the spinner was started for; other statuses change
                    // nothing on screen.
                    switch (st) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the two result broadcasts of the ringtone service started by setAsSound; both
     * actions are matched and no screen change follows either of them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /*
         * (non-Javadoc)
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.
         * Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev245803.app667242.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Keeps the rows in step with the download cache: status changes redraw the list, finished
     * downloads can start playback, deletions and errors are toasted, and the cache's own index
     * file being loaded triggers a reconciliation pass.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /*
         * (non-Javadoc)
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.
         * Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The URL extra is matched against this list with indexOf; index stays -1 when the
                // URL is empty, when no playlist exists, or when the file belongs to another list.
                String url = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                int index = -1;
                if (url != null && url.length() > 0) {
                    if (playlist != null) {
                        index = playlist.indexOf(url);
                    }
                    // Playback starts only for items of this list and only when the download was
                    // requested with AUTOPLAY true, which the Download and Play context action
                    // sets and the plain Download action does not.
                    if (index != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            // The service gets this list before the PLAY intent is sent so that
                            // TRACK_INDEX is resolved against this playlist and not against
                            // whatever the service held before.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                        }
                        Intent playIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, Podcast25650.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                        startService(playIntent);

                        // bindAudioService does nothing when the service is already bound or
                        // starting, so calling it here only restores a connection that was lost.
                        bindAudioService();
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Deletions of files from other lists are not reported; the toast appears only
                    // when the deleted URL is in this playlist.
                    if (playlist != null && playlist.indexOf(url) != -1) {
                        Toast.makeText(
                                Podcast25650.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILENAME");
                // Only the load of AUDIO_CACHE_FILENAME, the file the cache connection queues when
                // it comes up, counts; once the cache index is in memory the playlist's cache
                // states are reconciled and the rows redrawn.
                if (filename != null && filename.equals(AUDIO_CACHE_FILENAME)) {
                    startPlaylistCacheTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
                // Null or empty messages produce no toast.
                if (message != null && message.length() > 0) {
                    Toast.makeText(
                            Podcast25650.this,
                            message,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Background reconciliation of the cache service's per-URL records with this playlist and the
     * audio service. doInBackground returns whether any record was changed, and onPostExecute
     * redraws the list only in that case. A new task is created by each startPlaylistCacheTask
     * call, and onStop cancels the one held in cacheTask.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Nothing is reconciled, and false is returned, while the playlist or the cache
            // service is still missing.
            boolean refresh = false;
            if (playlist != null && audioCacheService != null) {
                // checkExists gates the on-disk check of downloaded files and prefetch gates
                // starting queued downloads; both depend on the external storage state at the time
                // the task runs.
                boolean checkExists = StorageUtils.isExternalStorageReadable();
                boolean prefetch = StorageUtils.isExternalStorageAvailable();

                if (audioService != null) {
                    // When the service plays another list, currentItem is the empty placeholder,
                    // and the matches flag below also guards every use of it, so no item of this
                    // list is treated as current.
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = (matches) ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);

                            // Only URLs the cache already knows about are reconciled; items
                            // without a cache record are left alone.
                            if (audioCacheService.contains(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // The downloaded flag is cleared unless storage is readable and
                                // the file is present. With checkExists false the condition is
                                // true for every downloaded item, so unreadable storage clears all
                                // downloaded flags; with storage readable and the file at
                                // getFilePath(url) present, the flag is kept.
                                if (cacheItem.downloaded && !(checkExists && isCacheFilePresent(url))) {
                                    audioCacheService.setDownloaded(url, false);
                                    refresh = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are downloaded in the background only when storage
                                // is available, the item is downloadable and its source is not
                                // live, with the same arguments the plain Download context action
                                // uses.
                                if (prefetch && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!(item.source.isLive())) {
                                            audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state left on an item that is not the
                                    // service's current track is reset to STOPPED, so at most the
                                    // service's current item keeps a playing state.
                                    if (!matches || !isCurrent) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // The current item's state is rewritten from the service on each pass,
                            // streaming versus local playing or paused; because refresh is set in
                            // these cases, the list is redrawn every pass while the current track
                            // is playing or paused.
                            if (matches && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service nothing can be playing from this screen, so only
                    // the downloaded-file check is done.
                    int count = playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (audioCacheService.contains(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.downloaded && !(checkExists && isCacheFilePresent(url))) {
                                    audioCacheService.setDownloaded(url, false);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is boxed to match the AsyncTask result type; onPostExecute unboxes it.
            return new Boolean(refresh);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onCancelled()
         */
        @Override
        protected void onCancelled() {
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPostExecute(Result)
         */
        @Override
        protected void onPostExecute(Boolean refresh) {
            // A cancelled task skips the redraw, as the activity may already be stopped;
            // recyclerView is checked because this runs after the task outlived the call that
            // started it.
            if (!isCancelled() && refresh) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mivorio.dev245803.app667242.PlaylistAdapter.ItemClickListener#onItemClick(int)
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored. The episode screen receives only the index, so the
        // playlist is published through the manager's static slot first; the launch is wrapped in
        // AdClickAction and handed to the interstitial loader, which starts it.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast25650_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            Playlist tempPlaylist = playlist;
            Podcast25650_PlaylistManager.setCurrentPlaylist(tempPlaylist);
            AdClickAction action = new AdClickAction(this, intent);
            AdLoader.showInterstitial(this, action);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mivorio.dev245803.app667242.PlaylistAdapter.ItemContextMenuListener#
     * onCreateItemContextMenu(android.view.ContextMenu, int)
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each menu entry uses the action as its group id and the row position as its item id;
        // onContextItemSelected decodes them in the same way. Invalid positions and a missing
        // playlist produce no entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // All playback and download entries need the cache service, since they depend on
            // per-URL cache state; without it only Share can be offered.
            if (audioCacheService != null) {
                // First branch: a remote downloadable item that is not yet downloaded, which gets
                // download, cancel, stream and transport entries; everything else falls into the
                // second branch.
                if (item != null
                        && item.isDownloadable()
                        && !item.isLocal() && !audioCacheService.isDownloaded(item.uri)) {
                    // Download entries are offered only while the static debugEnabled flag is set.
                    if (debugEnabled) {
                        boolean ok = false;
                        String url = item.uri;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getStatus(url);
                            // ok excludes items already queued, downloading, downloaded or
                            // playing. For a STREAMING item ok is true but the inner check drops
                            // Download and Play, so only Download is added; for a STOPPED item
                            // both entries are added.
                            ok = (state != CacheItem.CacheState.QUEUED
                                    && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED
                                    && state != CacheItem.CacheState.PLAYING);
                        }
                        if (ok) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                // Download and Play
                                menu.add(MENU_ITEM_DOWNLOAD_AND_PLAY, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            // Download
                            menu.add(MENU_ITEM_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    {
                        // Cancel Download appears only while the cache reports the URL as
                        // DOWNLOADING, the state cancelDownload acts on.
                        boolean downloading = false;
                        String url = item.uri;
                        if (audioCacheService != null) {
                            downloading = (audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING);
                        }
                        if (downloading) {
                            // Cancel Download
                            menu.add(MENU_ITEM_CANCEL_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_cancel_download);
                        }
                    }

                    {
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        boolean ok = false;
                        String url = item.uri;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getStatus(url);
                            ok = (state != CacheItem.CacheState.STREAMING
                                    && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED
                                    && state != CacheItem.CacheState.PLAYING);
                        }
                        if (ok) {
                            // Stream
                            menu.add(MENU_ITEM_STREAM, position, 0,
                                    R.string.audio_context_menu_stream);
                        }
                    }

                    // An item counts as the current track only when the service plays this same
                    // list and this position is the list's current index.
                    boolean currentTrack = false;
                    if (audioService != null) {
                        currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        currentTrack = (currentTrack) ? playlist.isCurrent(position) : false;
                    }

                    // Pause needs the current track to be playing; Stop and Rewind below also
                    // accept a paused track.
                    if (currentTrack && audioService.isPlaying()) {
                        // Pause
                        menu.add(MENU_ITEM_PAUSE, position, 0,
                                R.string.audio_context_menu_pause);
                    }

                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        // Stop
                        menu.add(MENU_ITEM_STOP, position, 0,
                                R.string.audio_context_menu_stop);

                        // Rewind
                        if (audioService != null && audioService.getPosition() > 0) {
                            // Rewind for the current track requires the service position to be
                            // past 0; at 0 there is nothing to rewind.
                            menu.add(MENU_ITEM_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For a track that is not current, the cache's stored size for the URL is
                        // the resume offset playItem passes as SEEK_TO, so Rewind appears only
                        // when a positive offset is saved.
                        if (audioCacheService.getSize(item.uri) > 0) {
                            menu.add(MENU_ITEM_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Second branch: local, non-downloadable or already downloaded items, which
                    // get Play, transport entries and Delete.
                    boolean currentTrack = false;
                    if (audioService != null) {
                        currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        currentTrack = (currentTrack) ? playlist.isCurrent(position) : false;
                    }

                    // The player state is read from the playlist, which applyPlaylistFromManager
                    // fills from the service, not from the service directly.
                    AudioService.PlayerState ps = playlist.playerState;

                    // Play is offered unless this row is the current track and Playing; for
                    // example a paused current track shows both Play and Stop.
                    if (!currentTrack || ps != AudioService.PlayerState.Playing) {
                        // Play
                        menu.add(MENU_ITEM_PLAY, position, 0,
                                R.string.audio_context_menu_play);
                    }

                    if (currentTrack) {
                        // Pause is also offered while Preparing, so playback can be paused before
                        // it has started sounding.
                        if (ps == AudioService.PlayerState.Playing || ps == AudioService.PlayerState.Preparing) {
                            // Pause
                            menu.add(MENU_ITEM_PAUSE, position, 0,
                                    R.string.audio_context_menu_pause);
                        }

                        if (ps != AudioService.PlayerState.Stopped) {
                            // Stop
                            menu.add(MENU_ITEM_STOP, position, 0,
                                    R.string.audio_context_menu_stop);
                        }

                        // Rewind
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_ITEM_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getSize(item.uri) > 0) {
                            menu.add(MENU_ITEM_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only when the cache holds a downloaded copy of the URL.
                    if (item != null
                            && audioCacheService.isDownloaded(item.uri)) {
                        // Delete
                        menu.add(MENU_ITEM_DELETE, position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share does not depend on the cache service and is added last; shareEnabled starts
            // false.
            if (shareEnabled) {
                menu.add(MENU_ITEM_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.mivorio.dev245803.app667242.MivorioActivity#setContentView()
     */
    @Override
    protected void setContentView() {
        // Supplies the layout whose views onCreate and the view lookups in this class expect,
        // including recycler, track_title and time_current.
        setContentView(R.layout.audio_main);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mivorio.dev245803.app667242.MivorioActivity#getActivityTypeForAnalytics()
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        // Label the base activity reports this screen under for analytics.
        return "Podcast";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mivorio.dev245803.app667242.MivorioActivity#isDetailActivity()
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mivorio.dev245803.app667242.MivorioActivity#isToolbarEnabled()
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev245803.app667242.MivorioActivity#getHandleCustomWindowColor()
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        // Only lists built by the manager are refreshed on restart. The manager's stored status
        // decides: EXPANDED triggers a new expansion, SAVED loads the stored copy with the one-day
        // age limit, and any other status leaves the list as it is.
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Podcast25650_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return point from the system write-settings screen opened by
        // requestWriteSettingsPermission, which uses request code 50. Every request code is passed
        // on to the superclass afterwards.
        switch (requestCode) {
            case VERIFY_WRITE_PERMISSION_REQUEST_CODE:
                // The permission is re-read here instead of relying on the result code, because
                // the settings screen does not report the user's choice through it.
                if (canWriteSettings()) {
                    // Permission granted
                    if (pendingPermissionType != -1
                            && pendingItemId != -1) {
                        // Both pending values must have been stored by
                        // requestWriteSettingsPermission; the chain then continues with the
                        // storage permission, which sets the pending values again.
                        handleStoragePermission(pendingPermissionType, pendingItemId);
                    }
                } else {
                    // Permission denied
                    pendingPermissionType = -1;
                    pendingItemId = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // Handles the transport buttons; play, pause and stop go through the bound service's own
        // action strings, so nothing happens while audioService is null.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Start playing
                if (audioService != null) {
                    // The service is given this list before the start intent so TRACK_INDEX refers
                    // to it; the index is the playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent start = new Intent(audioService.getPlayAction(), null, Podcast25650.this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    start.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
                    start.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                    startService(start);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, Podcast25650.this, audioService.getClass());
                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, Podcast25650.this, audioService.getClass());
                    startService(stop);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, it moves the track itself; otherwise only the
                // local cursor moves and the rows are redrawn, and no playback starts.
                if (isServicePlayingPlaylist()) {
                    Intent prev = new Intent(audioService.getPrevAction(), null, Podcast25650.this, audioService.getClass());
                    startService(prev);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                Podcast25650.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, Podcast25650.this, audioService.getClass());
                    startService(next);
                } else {
                    if (playlist != null) {
                        // MANUAL is passed as the reason, as for a user-driven skip, when the
                        // local cursor advances.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                Podcast25650.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggling reads the mode from getPlayOrder and flips a local copy between
                // SEQUENTIAL and SHUFFLE.
                Playlist.OrderMode mode = getPlayOrder();
                if (mode == Playlist.OrderMode.SEQUENTIAL) {
                    mode = Playlist.OrderMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.OrderMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
                // current mode counts as OFF, so a tap sets ONE_TRACK. setRepeatMode applies,
                // persists and toasts the new mode.
                Playlist.RepeatMode mode = playlist != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onContextItemSelected(android
     * .view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position comes from the item id set in onCreateItemContextMenu; an id of -1
        // skips all handling. Anything not handled here goes to the superclass.
        boolean handled = false;

        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_ITEM_SET_AS_RINGTONE: {
                    // Setting a sound needs write-settings access first (checked on Android M and
                    // later), then the storage permission, and only then calls setAsSound; each
                    // missing step stores the pending type and position and resumes from its
                    // callback. The entry is consumed even when ringtoneAllowed is false.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(MENU_ITEM_SET_AS_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(MENU_ITEM_SET_AS_RINGTONE, position);
                        }
                    }
                    handled = true;
                }
                break;
                case MENU_ITEM_SET_AS_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(MENU_ITEM_SET_AS_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(MENU_ITEM_SET_AS_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                }
                break;
                case MENU_ITEM_SET_AS_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(MENU_ITEM_SET_AS_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(MENU_ITEM_SET_AS_ALARM, position);
                        }
                    }
                    handled = true;
                }
                break;
                case MENU_ITEM_SHARE: {
                    if (shareEnabled) {
                        // Shares a plain-text description of the selected row through the system
                        // chooser; a missing playlist or item gives a toast and no share intent.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                // A blank description falls back to the listening-to text built
                                // from the app's source name for the current theme.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppResources.getSourceName(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(
                                        Podcast25650.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    Podcast25650.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                }
                break;
                case MENU_ITEM_GET_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // pendingItem tells onPrepareDialog which item to load info for;
                            // showing the progress dialog starts the load, and onSaveInstanceState
                            // keeps pendingItem so a rotation resumes it.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                    handled = true;
                }
                break;
                case MENU_ITEM_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // With the cache service bound the download is requested directly with
                        // autoplay; otherwise a DOWNLOAD intent starts the service with the same
                        // URL and AUTOPLAY true, and AudioCacheServiceReceiver starts playback
                        // once the file is reported downloaded or already cached.
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent download = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", true);
                                startService(download);
                            }
                        }
                    }
                    handled = true;
                }
                break;
                case MENU_ITEM_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                // Same as Download and Play but with autoplay false, so the
                                // finished download is not played.
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent download = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    handled = true;
                }
                break;
                case MENU_ITEM_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // this action.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                }
                break;
                case MENU_ITEM_DELETE: {
                    // The DELETED broadcast that follows a deletion is what shows the toast,
                    // through AudioCacheServiceReceiver.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent delete = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", audioItem.uri);
                                startService(delete);
                            }
                        }
                    }
                    handled = true;
                }
                break;
                // Stream and Play share playItem; whether the item streams or plays from cache is
                // left to the service.
                case MENU_ITEM_STREAM:
                    playItem(position);
                    handled = true;
                    break;
                case MENU_ITEM_PLAY:
                    playItem(position);
                    handled = true;
                    break;
                case MENU_ITEM_PAUSE: {
                    // Pause and Stop act only when the row is the service's current track in this
                    // list; otherwise the selection is consumed without effect.
                    boolean currentTrack = false;
                    if (audioService != null) {
                        currentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position));
                        if (currentTrack) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            Intent pause = new Intent(audioService.getPauseAction(), null, Podcast25650.this, audioService.getClass());
                            startService(pause);
                        }
                    }
                    handled = true;
                }
                break;
                case MENU_ITEM_STOP: {
                    boolean currentTrack = false;
                    if (audioService != null) {
                        currentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position));
                        if (currentTrack) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            Intent stop = new Intent(audioService.getStopAction(), null, Podcast25650.this, audioService.getClass());
                            startService(stop);
                        }
                    }
                    handled = true;
                }
                break;
                case MENU_ITEM_REWIND: {
                    // Rewind seeks the service to 0 and clears the stored resume offset when the
                    // row is current; for other rows only the offset is cleared. Either way the
                    // row is redrawn, and nothing happens without a bound audio service.
                    boolean newState = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                                audioService.playerType = 2;
                                audioService.setAutoPlay(true);
                                audioService.seekTo(0);
                                newState = true;
                                if (audioCacheService != null) {
                                    audioCacheService.setSize(playlist.uriAt(position), 0);
                                }
                            } else if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.uriAt(position), 0);
                                newState = true;
                            }

                            if (newState) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    handled = true;
                }
                break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onCreate(android.os.Bundle )
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the list views, restores the track-info and progress state saved by
        // onSaveInstanceState, then either asks the manager for its list or builds the list from
        // resource arrays; the manager's answer arrives later through PlaylistManagerReceiver.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25650_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeIndex starts at -1 and is resolved once per instance, before any share text needs
        // the source name.
        if (themeIndex == -1) {
            themeIndex = AppResources.getThemeIndex(this);
        }

        // Restore state on rotation.
        boolean updateTrackInfo = false;
        // A non-null pending item means a track-info load was in progress before the recreation;
        // updateTrackInfo then forces a load with no age allowance below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState
                    .getString(STATE_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                updateTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState
                    .getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState
                    .getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState
                    .getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState
                    .getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                    .getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState
                    .getString(STATE_STATUS_TEXT);
            // Shows the last status or error text again; setTrackTitle also stores it back in
            // statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // refreshPending is cleared on every creation, so updateAdapter and the audio connection
        // start no automatic playback unless it is set again later.
        refreshPending = false;

        // When the manager is not busy, the resource arrays decide the path: an expandable list is
        // loaded through the manager, anything else is built here synchronously. When the manager
        // is busy, no second request is sent; the running one answers through the receiver, and
        // the spinner is shown if it is expanding.
        if (!Podcast25650_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast25650_track_types,
                R.array.Podcast25650_track_files
                );

            // needRefreshAction keeps the toolbar refresh item for manager-built lists only.
            if (playlistExpandable) {
                // Load the stored list of podcast episodes
                needRefreshAction = true;

                long maxAge = MAX_PLAYLIST_AGE_MILLISECS;
                if (showingTrackInfo || updateTrackInfo) {
                    // While the track-info dialog is showing or loading, the load uses a maximum
                    // age of 0 instead of one day.
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // The static list uses the same path key, manual advance, repeat OFF and episode
                // item class as expandPlaylist, but receives its tracks directly from the four
                // resource arrays, so no broadcast is needed and the adapter is attached at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PREF_KEY;
                expander = expander.withTracks(this,
                                R.array.Podcast25650_track_files,
                                R.array.Podcast25650_track_titles,
                                R.array.Podcast25650_track_descriptions,
                                R.array.Podcast25650_track_types
                        );
                expander.advanceMode = Playlist.AdvanceMode.MANUAL;
                expander.orderMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.mivorio.dev245803.app667242.Podcast25650_Episode";
                playlist = expander.build();

                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast25650_track_types,
                        R.array.Podcast25650_track_files
                        );
                // On a fresh start during a manager load, the refresh action follows
                // expandability; on recreation both values already came from the saved bundle.
                needRefreshAction = playlistExpandable;
            }
            if (Podcast25650_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Override audio stream type.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is stored in rotation, which starts at -1 until read
        // here.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the track-info view is kept in trackInfoView so onPrepareDialog can
        // fill it and onSaveInstanceState can read its scroll position. Both closing paths of that
        // dialog clear showingTrackInfo, so a rotation does not reopen it.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            /*
                             * (non-Javadoc)
                             *
                             * @see
                             * android.content.DialogInterface
                             * .OnClickListener
                             * #onClick(android.content.DialogInterface,
                             * int)
                             */
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                // The indeterminate progress dialog is shown while item info loads; the actual
                // load is started from onPrepareDialog, not here.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    /*
                     * (non-Javadoc)
                     *
                     * @see
                     * android.content.DialogInterface.OnCancelListener
                     * #onCancel(android.content.DialogInterface)
                     */
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running info task and forgets the pending item, so
                        // onSaveInstanceState no longer saves a load to resume.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;

                            // removeDialog rather than dismiss forces onCreateDialog and
                            // onPrepareDialog to run again the next time this dialog is shown.
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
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

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu()
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is either pinned to the toolbar with the share icon or removed from the
        // menu, depending on shareMenuEnabled.
        if (shareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only when the refresh action is wanted; showProgress and
        // hideProgress use it to swap in the spinner.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed was recorded in progressPending and is
            // shown now that the refresh item is available.
            if (progressPending) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running track-info task is cancelled so its listener does not post dialog work to a
        // destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onOptionsItemSelected(android
     * .view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            // Opens the episode screen for the service's current track in this list, publishing
            // the list through the manager's static slot first as onItemClick does but without the
            // interstitial; otherwise a toast says there is no current track.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (currentTrack && index != -1) {
                        Intent intent = new Intent(this, Podcast25650_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(EXTRA_TRACK_INDEX, index);
                        Playlist tempPlaylist = playlist;
                        Podcast25650_PlaylistManager.setCurrentPlaylist(tempPlaylist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
            }
            break;
            case R.id.preferences: {
                Intent prefs = new Intent(this, PodcastPreferences.class);
                startActivity(prefs);
                handled = true;
            }
            break;
            case R.id.share:
                // Share text for the toolbar item: with an active service it is the listening-to
                // text for its track title, unless that title equals the no-track string, followed
                // by a space and the current item's URI; without one, the current playlist item is
                // described. Example: title "Ep 1" and URI "a.mp3" give the listening-to text for
                // "Ep 1" plus " a.mp3".
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0) {
                        String nothing = getString(R.string.no_track);
                        if (title != null && !title.equals(nothing)) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppResources.getSourceName(Podcast25650.this, themeIndex));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                handled = true;
                break;
            // The visible list position is saved before expansion starts, so updateAdapter can
            // scroll back to it when the refreshed list arrives.
            case R.id.refresh:
                // Expand playlist again
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, Podcast25650.this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            // The shuffle items leave handled false, so they are passed on to the superclass.
            case R.id.shuffle_mode_on:
                break;
            case R.id.shuffle_mode_off:
                break;
            // Menu repeat selections pass a null message, so unlike the repeat indicator they show
            // no toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The first fully visible row, the player state and the current index are saved on every
        // pause, to be read back by updateAdapter.
        saveListState();

        // Cleared here and set again by onRetainCustomNonConfigurationInstance, so it is true only
        // between that call and the next pause.
        retainingConfig = false;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onPrepareDialog(int ,
     * android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                // Fills the track-info dialog from the trackInfo fields; each optional section
                // shows its heading, divider and text when the text is non-empty and hides all
                // three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank line.
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    // applyTrackInfo sets artist, album and year to empty strings, so these
                    // sections stay hidden for info it produced; they can only appear with values
                    // restored from a saved bundle.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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

                    final View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView
                            .findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView
                            .findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    // This section holds the stream status block that applyTrackInfo builds from
                    // the stream info; it is empty for non-stream items.
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the description is laid out;
                            // trackInfoScrollY is saved on rotation and reset to 0 when new info
                            // is shown.
                            ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                final ScrollView scrollView = sv;
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case DIALOG_GETTING_TRACK_INFO_ID: {
                // Starts loading info for pendingItem: live sources whose URI differs from
                // lastBadHtml are queried remotely, other live sources show empty stream info at
                // once, assets are read through an AssetFileDescriptor, and other files by URI.
                // Every failure path removes the progress dialog and toasts the item's title.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // hasNewHtml is false when the URI equals lastBadHtml, and then no remote
                        // query is made for it.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            // Get shoutcast track listing
                            RemoteTrackInfoTask.Listener listener = new RemoteTrackInfoTask.Listener() {
                                public void onComplete(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }

                                // The failure callback posts its UI work through the handler, so
                                // the dialog removal and toast run on the activity's thread.
                                public void onException() {
                                    currentTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            /*
                                             * (non-Javadoc)
                                             *
                                             * @see
                                             * java.lang.Runnable#run()
                                             */
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                                                Toast.makeText(
                                                        Podcast25650.this,
                                                        getString(R.string.failed_to_get_track_info, item.title),
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };
                            // currentTask is kept so cancelling the progress dialog or destroying
                            // the activity can cancel this task.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            currentTask = task;

                            task.execute(item.uri);
                        } else {
                            // Empty stream info makes applyTrackInfo use just the item title and
                            // description.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Show track info
                        FileInfoLoadTask.Listener listener = new FileInfoLoadTask.Listener() {
                            public void onComplete() {
                                showTrackInfo(item, StreamInfo.empty());
                            }

                            public void onException() {
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        /*
                                         * (non-Javadoc)
                                         *
                                         * @see
                                         * java.lang.Runnable#run()
                                         */
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                                            Toast.makeText(
                                                    Podcast25650.this,
                                                    getString(R.string.failed_to_get_track_info, item.title),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        // The listener is shared by both non-live paths; AssetInfoLoadTask and
                        // FileInfoLoadTask report through the same onComplete and onException.
                        if (item.isAsset()) {
                            AssetInfoLoadTask task = new AssetInfoLoadTask(listener);
                            currentTask = task;
                            try {
                                String filename = item.uri;
                                // The asset path is the playlist folder joined to the item URI:
                                // folder "audio" and URI "ep1.mp3" give "audio/ep1.mp3", while a
                                // null or empty folder leaves just "ep1.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder == null || "".equals(folder)) {
                                    folder = filename;
                                } else {
                                    folder = folder + "/" + filename;
                                }
                                // openFd throws IOException for a missing asset, which goes to the
                                // catch below instead of starting the task.
                                AssetFileDescriptor afd0 = getAssets().openFd(folder);
                                task.execute(afd0);
                            } catch (IOException e1) {
                                // The failure is handled like a task exception: references are
                                // cleared and the dialog is replaced by a toast.
                                e1.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                                            Toast.makeText(
                                                    Podcast25650.this,
                                                    getString(R.string.failed_to_get_track_info, item.title),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoLoadTask task = new FileInfoLoadTask(listener);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after a rotation that followed a cancel,
                    // the progress dialog is removed and a toast with an empty title is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                                Toast.makeText(
                                        Podcast25650.this,
                                        getString(R.string.failed_to_get_track_info, ""),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu()
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after every supportInvalidateOptionsMenu call; the go-to-current-track item is
        // visible only when the service plays this list and the list has a current index other
        // than -1.
        MenuItem currentItem = menu.findItem(R.id.goto_current_track);
        if (currentItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                enabled = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                enabled = (enabled && index != -1);
            }
            currentItem.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The superclass is not called, which the lint suppression allows.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onUserLeaveHint() {
        // Do not save position
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mivorio.dev245803.app667242.MivorioActivity#onRequestPermissionsResult(int,
     * java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group id handleStoragePermission passed to
        // requestPermissions; a grant in the first result calls setAsSound for the stored pending
        // position with the matching sound type.
        switch (requestCode) {
            case MENU_ITEM_SET_AS_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_ITEM_SET_AS_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ITEM_SET_AS_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Other request codes belong to the superclass, but the pending values below are reset
            // for them too.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Always reset pending values.
        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onRestoreInstanceState
     * (android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is going away for a configuration change; onPause clears the
        // flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onSaveInstanceState(android
     * .os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the state
        if (pendingItem != null) {
            // The pending item is stored only when a load is in progress; its presence is what
            // onCreate uses to force a reload.
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll position is read live from the view only while the dialog is
        // showing; otherwise the last saved value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Set default play mode.
        this.playMode = PodcastPreferences.getDefaultPlayMode(Podcast25650.this);

        // Binds the audio service first; its connection callback then hands over or adopts the
        // playlist and starts a cache reconciliation.
        bindAudioService();

        // Bind the download service.
        if (!cacheServiceBound && !cacheServiceBinding) {
            // cacheServiceBinding blocks a second bind while the first connection is still
            // pending, and onStop clears both flags when it unbinds.
            cacheServiceBinding = true;

            // Binding with BIND_AUTO_CREATE creates the cache service if needed;
            // onServiceConnected of cacheConnection finishes the setup.
            Intent startCacheService = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(startCacheService, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so start and stop stay paired.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR");
            // The filters add the default category; each receiver compares the action again
            // itself.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667242.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app667242.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                // Only the playlist manager receiver is registered as not exported on Android 13
                // and later; on older versions the two-argument call is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(playlistManagerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(playlistManagerReceiver, filter);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The manager list is saved on stop unless the manager is already saving.
        if (playlistExpandable
                && !Podcast25650_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The reconciliation task is cancelled so its onPostExecute skips the redraw after the
        // activity is stopped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // serviceStarted is cleared with serviceBound so the next onStart binds the audio
            // service again.
            serviceStarted = false;
        }

        RecyclerView rv = recyclerView;
        // The adapter drops its cache reference before the cache service is unbound, so rows stop
        // reading cache state from it.
        final PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
        if (adapter != null) {
            adapter.setCache((AudioCache) null);
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        // All four receivers registered in onStart are unregistered here and their fields nulled
        // for the next start.
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // trackTitleView is looked up again by setTrackTitle the next time it is needed.
        trackTitleView = null;
        seekBar = null;

        // Any spinner is removed and the pending flag cleared, so the next menu creation does not
        // show a stale spinner.
        hideProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarTextColor, int borderColor) {
        // -1 is treated as "no colour supplied" and leaves toolbarColor unchanged.
        if (toolbarTextColor != -1) {
            this.toolbarColor = toolbarTextColor;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mivorio.dev245803.app667242.MivorioActivity#getParentClassNamesArray()
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The class names in this resource array are what the base activity treats as possible
        // parents of this screen.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mivorio.dev245803.app667242.MivorioActivity#isParentReachable()
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Static, so it is shared by all instances; while false, the download entries of the context
     * menu are not offered.
     */
    private static boolean debugEnabled = false;
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L; // 1 day
    private static final String AUDIO_CACHE_FILENAME = "Podcast25650_cache.dat";
    private static final String PLAYLIST_FILENAME = "Podcast25650_playlist.json";
    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
    /**
     * Request code for the write-settings screen; it has to differ from the menu group ids 1 to 3,
     * which double as permission request codes.
     */
    private static final int VERIFY_WRITE_PERMISSION_REQUEST_CODE = 50;
    /**
     * Context-menu group ids; the first three are also used as runtime-permission request codes by
     * handleStoragePermission.
     */
    private static final int MENU_ITEM_SET_AS_RINGTONE = 1;
    private static final int MENU_ITEM_SET_AS_NOTIFICATION = 2;
    private static final int MENU_ITEM_SET_AS_ALARM = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_GET_INFO = 6;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_STREAM = 14;
    private static final int MENU_ITEM_PLAY = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_DELETE = 19;
    /**
     * Extra key for the episode screen's track index; the audio service reads its own longer
     * TRACK_INDEX key instead.
     */
    private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";
    /**
     * LIST_INDEX_KEY, PLAYER_STATE_KEY and CURRENT_TRACK_KEY are stored in this activity's own
     * preferences by saveListState; REPEAT_MODE_KEY is stored in the named preferences file used
     * by setRepeatMode.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Path given to both playlist builders, so the static and manager-built lists carry the same
     * path.
     */
    private static final String PREF_KEY = "Podcast25650/podcast_playlist_667242_245803_25650";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; a key changed in one
     * place must change in the other.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO =
            "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean playlistExpandable;
    private boolean progressPending;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean retainingConfig;
    private Playlist playlist;
    /**
     * -1 in either pending value means no set-as-sound request is waiting for a permission result.
     */
    private int pendingPermissionType = -1;
    private int pendingItemId = -1;
    /**
     * serviceBound is set by the audio connection callback; serviceStarted is set as soon as a
     * bind is requested, so no second bind is issued before the callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * The info task currently running for the progress dialog, or null; cancelled by the dialog's
     * cancel listener and by onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * URI that hasNewHtml compares against; a live item whose URI equals it is not queried
     * remotely.
     */
    volatile String lastBadHtml;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being loaded; set by the Get Info action, saved across rotations and
     * cleared when loading ends or is cancelled.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    /**
     * -1 until onCreate resolves the theme index from AppResources.
     */
    int themeIndex = -1;
    private String statusText;
    private PlaybackMode playMode = PlaybackMode.STREAM;
    private Toast toast = null;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private PlaylistCacheTask cacheTask;
    private AudioCache cacheData;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private int toolbarColor;
    private int savedPositionA = -536870913;
    private int savedPositionB = -536870913;
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time view between visible and invisible, so two runs make one
     * blink; nothing happens while the view has not been looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private int rotation = -1;
    /**
     * Updates the seek bar and time text from the service position and posts itself again every
     * 1000 ms while the service is playing, so it stops by itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // The service reports -1 when it has no position; the bar is given -1 and the
                    // text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Re-fire message
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cache service connection: the service object is taken from the binder's serviceRef, its
     * index file is queued for loading, the adapter is pointed at it and a reconciliation pass
     * starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.ServiceConnection#onServiceConnected(android
         * .content.ComponentName, android.os.IBinder)
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Queueing the index file leads to a LOADED broadcast for AUDIO_CACHE_FILENAME, which
            // runs another reconciliation once the records are in memory.
            audioCacheService.queueFile(AUDIO_CACHE_FILENAME);

            // When the service already plays this list, autoplay is switched on for it again after
            // the cache comes up.
            if (audioService != null) {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setAutoPlay(true);
                }
            }

            RecyclerView rv = recyclerView;
            final PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            startPlaylistCacheTask();
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.ServiceConnection#onServiceDisconnected(android
         * .content.ComponentName)
         */
        public void onServiceDisconnected(ComponentName name) {
            // The adapter stops reading cache state once the connection drops.
            cacheServiceBound = false;
            cacheData = null;
            RecyclerView rv = recyclerView;
            final PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
            if (adapter != null) {
                adapter.setCache((AudioCache) null);
            }
        }
    };
    /**
     * Connection to the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.ServiceConnection#onServiceConnected(android
         * .content.ComponentName,
         * android.os.IBinder)
         */
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Audio service connection: an empty service gets this activity's list; a service
            // playing an equal list is adopted, so both share one Playlist object and current
            // index; a service playing another list is left as it is.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means index changes made by the service
                        // are seen here directly, and the adapter is pointed at the same object.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        RecyclerView rv = recyclerView;
                        PlaylistAdapter adapter = (PlaylistAdapter) rv
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // With the service known, the reconciliation pass can also set the playing,
                // streaming or paused state of the current item.
                startPlaylistCacheTask();

                // A refresh request recorded before the service was connected starts playback of
                // the first track now.
                if (refreshPending) {
                    playItem(0);
                    refreshPending = false;
                }
            }
            // Rebuilds the options menu so go-to-current-track reflects the newly connected
            // service.
            supportInvalidateOptionsMenu();
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.ServiceConnection#onServiceDisconnected(android
         * .content.ComponentName)
         */
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Starts a task that syncs the cache states of the playlist's items.
     */
    private void startPlaylistCacheTask() {
        // The new task replaces the one in cacheTask, which is the one onStop cancels.
        cacheTask = new PlaylistCacheTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * Closes the progress dialog and shows the track info dialog for the given item.
     */
    void showTrackInfo(final AudioItem pItem, final StreamInfo streamInfo) {
        // Called from task listeners, so the task references are cleared at once and the dialog
        // swap is posted to the UI thread.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                /*
                 * (non-Javadoc)
                 *
                 * @see java.lang.Runnable#run()
                 */
                public void run() {
                    // The progress dialog is removed before the info dialog is shown; the scroll
                    // position is reset so new info starts at the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                    // Show track info
                    applyTrackInfo(pItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    hasNewHtml(pItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, then saves the enum name under
     * REPEAT_MODE_KEY with a blocking commit. One Toast instance is reused, so quick taps replace
     * its text instead of queueing toasts.
     */
    @SuppressLint("CommitPrefEdits")
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev245803.app667242.SoundBoardActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor prefs = sp.edit();
            if (prefs != null) {
                prefs.putString(REPEAT_MODE_KEY, repeatMode.name());
                prefs.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows the given text in the track title view.
     */
    private void setTrackTitle(String title) {
        // The text is kept in statusText for saving on rotation, and the title view is looked up
        // again after onStop or playItem null it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts playback of the item at the given index.
     */
    private void playItem(int index) {
        // Sets the current index, then looks the item up through the adapter; without an adapter,
        // item or service nothing is played, although the playlist index has already moved.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView rv = recyclerView;
        PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        // The service receives this list and autoplay before the PLAY intent, so TRACK_INDEX
        // indexes into this list.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            Intent play = new Intent(audioService.getPlayAction(), null, Podcast25650.this, audioService.getClass());
            play.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", index);
            // Check if we have a seek value for this track
            if (audioCacheService != null) {
                int seek = audioCacheService.getSize(item.uri);
                // A stored offset of 0 or more is sent as SEEK_TO, so after a rewind has stored 0
                // playback starts from the beginning.
                if (seek >= 0) {
                    play.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seek);
                }
            }
            startService(play);

            trackTitleView = null;
            // Binding with the play intent connects to the service when it is not bound yet, for
            // example after onStop.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets the item at the given position as ringtone, notification or alarm sound.
     */
    private void setAsSound(int position, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for ringtones a phone radio; each failure shows its own toast. Passing all
        // checks starts the ringtone service with the item, the playlist folder and the sound
        // type.
        boolean sdCardAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (sdCardAvailable) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // Cannot handle
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager =
                                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        // hasPhone is true when no telephony manager is returned; only a reported
                        // PHONE_TYPE_NONE makes it false.
                        boolean hasPhone = !(telephonyManager != null
                                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

                        // A device with PHONE_TYPE_NONE can still set notification and alarm
                        // sounds; only the ringtone type is refused there.
                        if (hasPhone || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            // Cannot handle
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Cannot handle
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for the failure toasts in
     * setAsSound.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Types other than ringtone, notification and alarm throw.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Expands a podcast playlist using Podcast25650_PlaylistManager.
     */
    private void expandPlaylist() {
        // The manager receives an empty skeleton list, built with the same path, manual advance,
        // repeat OFF and item class as the static list, through its static slot, plus the resource
        // ids it builds tracks from. It saves after expanding and answers with PLAYLIST_EXPANDED
        // or ERROR; the spinner runs until then.
        Intent intent = new Intent("com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast25650_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = PREF_KEY;
        pe.advanceMode = Playlist.AdvanceMode.MANUAL;
        pe.orderMode = getPlayOrder();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.itemClassName = "com.mivorio.dev245803.app667242.Podcast25650_Episode";
        Playlist p = pe.build();
        Podcast25650_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25650_track_files);
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25650_track_titles);
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25650_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25650_track_types);
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show progress
        showProgress();
    }

    /**
     * Attaches or updates the adapter of recyclerView and restores the list position.
     */
    private void updateAdapter() {
        // The first call creates the adapter, possibly with a null cache that the cache connection
        // supplies later; later calls swap in the current list and cache. The list then scrolls to
        // the row saved by saveListState, 0 if none was saved.
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                // Set up adapter
                adapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        audioCacheService,
                        R.layout.podcast_list_row_podcast25650);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        audioAdapter.setCache(audioCacheService);
                    }
                }
            }

            // Restore list position.
            SharedPreferences sp = getPreferences(0);
            if (sp != null) {
                int position = sp.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Operator precedence makes this isStopped() or (isPaused() and not matching): a
                // stopped service always restarts at track 0, a paused one only when it plays
                // another list.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playItem(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Fills the fields onPrepareDialog shows. A non-empty stream name goes below the title after a
     * blank line, e.g. "Show" and "Radio X" give "Show", an empty line, then "Radio X". Only an
     * online flag other than 0 shows online status; listener counts and bitrate follow either way.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo streamInfo) {
        // The comparison with StreamInfo.empty() is by reference, so only that exact object counts
        // as no stream info.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            // The platform line separator joins the title and status lines.
            String br = System.getProperty("line.separator");

            if (streamInfo.getName().length() > 0) {
                trackInfoTitle = item.title + br + br + streamInfo.getName();
            } else {
                trackInfoTitle = item.title;
            }

            String status = null;

            if (streamInfo.online != 0) {
                status = getString(R.string.metadata_status_online) + br
                        + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + br
                        + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + br
                        + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + br
                        + getString(R.string.metadata_bitrate, streamInfo.bitrate);
            } else {
                status = getString(R.string.metadata_status_offline) + br
                        + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + br
                        + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + br
                        + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + br
                        + getString(R.string.metadata_bitrate, streamInfo.bitrate);
            }
            trackInfoShoutcast = status;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are cleared, so the dialog shows only title, stream status and
        // description.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds "title (artist, album, date) uri" with absent parts dropped: title "Ep", no artist,
     * album "B" and a year give "Ep (B, <formatted date>) uri". Without a title just the URI is
     * used, and the result is wrapped in the listening-to string.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";

        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            if (title != null && title.length() > 0) {
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                desc = title;
                if (showArtist || showAlbum || showYear) {
                    desc = title + " (";
                    if (showArtist) {
                        desc += artist;
                        if (showAlbum) {
                            desc += ", " + album;
                        }
                        if (showYear) {
                            // The year string is parsed with DateParser and shown as an
                            // abbreviated date, not as a bare number.
                            desc += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (showAlbum) {
                        desc += album;
                        if (showYear) {
                            desc += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (showYear) {
                        desc += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    desc += ")";
                }
                if (desc.length() > 0) {
                    desc += " ";
                }
                desc += item.uri;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        // An empty desc is still wrapped, so a null item yields the listening-to text with an
        // empty argument.
        return getString(R.string.listening_to, desc);
    }

    /**
     * Supplies the order mode given to every playlist this activity builds or receives, and the
     * starting mode for the shuffle indicator.
     */
    private Playlist.OrderMode getPlayOrder() {
        Playlist.OrderMode order = Playlist.OrderMode.SEQUENTIAL;

        if (order == null) {
            if (playlist != null) {
                order = playlist.orderMode;
            } else if (audioService != null) {
                order = audioService.getOrderMode();
            } else {
                order = Playlist.OrderMode.SEQUENTIAL;
            }
        }
        return order;
    }

    @SuppressLint("CommitPrefEdits")
    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, meaning no row is fully visible, becomes
            // 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            // Save list position.
            SharedPreferences sp = getPreferences(0);
            if (sp != null) {
                SharedPreferences.Editor prefs = sp.edit();
                if (prefs != null) {
                    prefs.putInt(LIST_INDEX_KEY, position);
                    if (playlist != null) {
                        prefs.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        prefs.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    prefs.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Below Android M write-settings access counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A null URI is never new; any non-null URI is new while lastBadHtml is null.
     */
    private boolean hasNewHtml(String html) {
        boolean hasNewHtml = (html != null
                && !html.equals(lastBadHtml));
        return hasNewHtml;
    }

    /**
     * Returns whether the cached file for the given url exists.
     */
    private boolean isCacheFilePresent(String url) {
        // False when the service is missing or the URL is empty, so callers treat a file without a
        // path as absent.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * The view is looked up once and cached; it is also the view the blink timer toggles.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * @return Whether the audio service is playing this activity's playlist.
     */
    private boolean isServicePlayingPlaylist() {
        // Requires both the service and the playlist; the shared check used by the playback
        // receiver and the prev and next buttons.
        boolean matchesService =
                (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));

        return matchesService;
    }

    /**
     * Shows an indeterminate progress item in the toolbar.
     */
    private void showProgress() {
        // Before the options menu exists there is no refresh item, so the request is remembered
        // and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Hides the progress toolbar item.
     */
    private void hideProgress() {
        // progressPending is cleared even when no refresh item exists, so a later menu creation
        // does not revive a finished spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Starts a save playlist operation with the playlist manager.
     */
    private void savePlaylist() {
        // The list to save is passed through the manager's static slot; the intent carries only
        // the file name, and the manager replies with PLAYLIST_SAVED.
        Intent intent = new Intent("com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager.action.SAVE", null, this, Podcast25650_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast25650_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds to the audio service. If the service hasn't been bound or started, also starts it.
     */
    private void bindAudioService() {
        // serviceStarted is set before binding, so calls made while the connection is pending do
        // not bind twice; onStop clears both flags.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            // The START intent carries player type 2, the same value this activity writes to the
            // service's playerType field.
            Intent startService = new Intent("com.mivorio.dev245803.app667242.audio.action.START", null, this, AudioService.class);
            startService.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
            bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Asks the user to grant the write settings permission
     * and stores currently associated item menu pending an intent result.
     *
     * @param requestCode     The original request code
     * @param pendingItemPosn The position currently associated with the context menu.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int pendingItemPosn) {
        // The pending values are stored before the dialog, since the answer arrives later through
        // onActivityResult.
        this.pendingPermissionType = requestCode;
        this.pendingItemId = pendingItemPosn;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    /* (non-Javadoc)
                     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel, any other button and the cancel listener all clear the pending
                        // values; only OK opens the system screen for this package with request
                        // code 50.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app667242"));
                                startActivityForResult(intent, VERIFY_WRITE_PERMISSION_REQUEST_CODE);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    /* (non-Javadoc)
                     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
                     */
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Shows a confirm dialog with Ok/Cancel buttons.
     *
     * @param message  The message to show.
     * @param l        The click listener for button clicks.
     * @param listener The cancel listener for cancel clicks.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener listener) {
        // One click listener serves both buttons, telling them apart through the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l)
                .setOnCancelListener(listener)
                .create().show();
    }

    /**
     * Loads the manager's copy of the podcast playlist if it's newer than the maximum allowable age.
     *
     * @param maxAgeMillis The maximum allowable age of the playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load the stored list of podcast episodes
        Intent intent = new Intent("com.mivorio.dev245803.app667242.Podcast25650.PlaylistManager.action.LOAD", null, this, Podcast25650_PlaylistManager.class);
        // The age limit goes to the manager, which answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED; the latter starts a fresh expansion.
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Lines the new list up with the service before the service is handed it. When the service
     * plays a different list that is not the same playlist as the new one, the method returns
     * without changing the service. Otherwise the service's current track is located in the new
     * list, its player state is copied, and the service receives the new list.
     */
    private void applyPlaylistFromManager(Playlist playerList) {
        if (audioService != null && playerList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // Callers assign the playlist field to the new list first, so sameAs here compares
                // the service's list with the list being applied; when they match, the index
                // lookup is skipped.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playerList)) {
                        return;
                    }
                    // The service's current index is trusted only when the item at that index is
                    // the service's current item.
                    int srvPlIdx = servicePlaylist.getCurrentIndex();
                    boolean hasCurrentItem = srvPlIdx != -1
                            && AudioItem.isSameItem(servicePlaylist.getItem(srvPlIdx),
                            audioService.getCurrentItem());

                    // Otherwise the current item is searched in the new list, first as an item,
                    // then by URI. Example: service index 4 no longer holds its current item, and
                    // the item's URI is at index 2 of the new list, so index 2 is used.
                    if (!hasCurrentItem) {
                        AudioItem currItem = audioService.getCurrentItem();
                        if (currItem != null) {
                            srvPlIdx = playerList.indexOf(currItem);
                            if (srvPlIdx == -1) {
                                srvPlIdx = playerList.indexOf(currItem.uri);
                            }
                        } else {
                            srvPlIdx = -1;
                        }
                    }

                    // An index that is not valid for the new list, including -1, leaves its
                    // current index unchanged.
                    if (playerList.isValidIndex(srvPlIdx)) {
                        playerList.setCurrentIndex(srvPlIdx);
                    }
                }
                playerList.playerState = audioService.getPlayerState();
            }
            // Also runs when the service had no list, which hands it the new list without any
            // index matching.
            audioService.setPlaylist(playerList);
            audioService.playerType = 2;
        }
    }

    /**
     * Requests permission to write to an external storage directory.
     *
     * @param requestCode The original request code.
     * @param itemPosn    The position currently associated with the context menu.
     */
    private void handleStoragePermission(final int requestCode, final int itemPosn) {
        // Stores the pending request, then either asks for the storage permission, through an
        // explanation dialog when the platform advises one, or sets the sound at once when it is
        // already granted. The request code is the menu group id, which onRequestPermissionsResult
        // maps back to a sound type.
        this.pendingPermissionType = requestCode;
        this.pendingItemId = itemPosn;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            /* (non-Javadoc)
                             * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
                             */
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the pending field, which
                                        // still holds the menu group id unless the dialog was
                                        // cancelled first.
                                        ActivityCompat.requestPermissions(Podcast25650.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            /* (non-Javadoc)
                             * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
                             */
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // The callback method gets the result of the request.
            }
        } else {
            // With the permission already held, the matching sound type is set directly and the
            // pending values are cleared, as no callback will come.
            switch (requestCode) {
                case MENU_ITEM_SET_AS_RINGTONE:
                    setAsSound(itemPosn, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_ITEM_SET_AS_NOTIFICATION:
                    setAsSound(itemPosn, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_ITEM_SET_AS_ALARM:
                    setAsSound(itemPosn, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemId = -1;
        }
    }
}
