/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloading and ringtone
 * setting for it through separate services. onStart binds AudioService and AudioCacheService and
 * registers four broadcast receivers. onStop saves the playlist, unbinds both services and
 * unregisters the receivers, so the service fields are usable only between those two callbacks.
 * The playlist is built from resource arrays or, when expandable, obtained from
 * Podcast25653_PlaylistManager through a static setter and getter; the manager's broadcasts
 * replace the playlist field and refresh the adapter. Buttons and context-menu actions reach the
 * audio service mostly as explicit start intents, CacheSyncTask keeps cache entry states in step
 * with the player, and track details appear through managed dialogs 2 and 3.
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
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own click listener for the transport buttons and the adapter's item-click
 * and context-menu listener; updateAdapter passes this three times when it creates
 * PlaylistAdapter.
 */
public class Podcast25653 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener, TrackInfoOwner {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int unsetFlag;
    private int unsetFlagAlt;
    /**
     * The list shown and played. It is replaced wholesale by PlaylistManagerReceiver, and by the
     * service's own instance on bind when isSamePlaylist matches, so a reference held across
     * callbacks can go stale.
     */
    private Playlist playlist;
    /**
     * audioBound turns true in onServiceConnected, while audioBindRequested is set as soon as
     * bindService is called, so startAudioService will not bind a second time while a connection
     * is still pending; onStop clears both after unbinding.
     */
    private boolean audioBound;
    private AudioService audioService;
    private boolean audioBindRequested;
    /**
     * The cache service pair works the same way as the audio pair: requested is set at bindService
     * in onStart, bound is set in onServiceConnected, and onStop resets both after unbindService.
     */
    private boolean cacheBindRequested;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Last error or status message shown in the track title view; saved as StatusText so the
     * message survives recreation.
     */
    private String statusText;
    private int toolbarSwatchColor;
    private boolean playlistExpandable;
    /**
     * When true, the next service bind or adapter update starts track 0, and the flag is cleared
     * once acted on; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlaybackMode streamMode;
    /**
     * Holds only the most recent sync run; each bind or cache LOADED broadcast replaces it, and
     * onStop cancels whichever one is held.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean retainingConfig;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, or after the item is removed; the
     * progress methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made while refreshMenuItem was still null, so
     * onCreateOptionsMenu can apply it later; saved as StartProgressWhenActionReady.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean refreshAvailable;
    /**
     * A single Toast reused by setRepeatMode, created on first use.
     */
    private Toast toast;
    /**
     * -1 means no request in progress. Otherwise these hold the sound type (1 ringtone, 2
     * notification, 3 alarm) and the playlist index, carried across the permission dialogs, the
     * runtime permission callback and the return from the system settings screen.
     */
    private int pendingPermissionType;
    private int pendingItemId;
    private AudioCache cacheListing;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Gate the ringtone, notification, alarm and share context actions; onContextItemSelected
     * ignores groups 1 to 4 while their flag is false.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuItemsEnabled;
    /**
     * When true, the share options item is kept and shown as an action with an icon; otherwise it
     * is removed from the menu.
     */
    private boolean shareActionEnabled;
    /**
     * Flipped by blinkTask on each run to alternate the elapsed-time label between shown and
     * hidden.
     */
    private boolean titleBlinkVisible;
    private BlinkTimer blinkTask;
    /**
     * Created in the constructor with the no-argument Handler, so it posts to the looper of the
     * thread that built the activity; showTrackInfo and onPrepareDialog use it to run dialog
     * changes later.
     */
    private final Handler uiHandler;
    private Runnable progressUpdater;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private View trackInfoView;
    /**
     * State for the track info dialog (id 2). It is kept in fields so onPrepareDialog can fill the
     * view, and onSaveInstanceState and onCreate carry it across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched and the task doing the fetch. showTrackInfo, the progress
     * dialog's cancel and onDestroy clear them.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    /**
     * volatile so a value written by setLastBadHtml from another thread is seen by the UI thread
     * in isNewErrorHtml; saved under the key LastBad7Html.
     */
    volatile String lastErrorHtml;
    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Static and false at start. The download and download-and-play context options appear only
     * while it is true.
     */
    private static boolean showCacheStatus = false;
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * -1 until onCreate fills it from AppResources.getThemeIndex; also passed to
     * AppResources.getSourceName for the fallback share text.
     */
    int themeColor;

    /**
     * Sets defaults and builds the callbacks that need the activity instance. No layout exists
     * yet, so the runnables below look views up lazily when they run.
     */
    public Podcast25653() {
        this.unsetFlag = -536870913;
        this.unsetFlagAlt = -536870913;
        this.streamMode = PlaybackMode.STREAM;
        this.toast = null;
        this.pendingPermissionType = -1;
        this.pendingItemId = -1;
        this.themeColor = -1;
        this.uiHandler = new Handler();
        // Each time BlinkTimer runs this, the elapsed-time label toggles between VISIBLE and
        // INVISIBLE. Nothing happens until timeCurrentView has been looked up elsewhere.
        this.blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    if (titleBlinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });
        // Copies the service position to the seek bar and the time label, then posts itself on the
        // seek bar again one second later while the service is playing. Once playback pauses or
        // stops the loop ends without further action.
        this.progressUpdater = new Runnable() {
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        final int z2 = audioService.getPosition();
                        // getPosition returns -1 when there is no usable position; that case still
                        // goes to the seek bar but the label reads 0:00 instead of a formatted
                        // time.
                        if (z2 != -1) {
                            seekBar.setProgress(z2);
                            if (timeCurrentView == null) {
                                // Lazy lookup, because the view may not exist when the runnable is
                                // built and onStop does not clear this reference.
                                timeCurrentView = (TextView) findViewById(R.id.time_current);
                            }
                            if (timeCurrentView != null) {
                                timeCurrentView.setText(TimeFormatter.formatTime(z2));
                            }
                        }
                        else {
                            seekBar.setProgress(z2);
                            if (timeCurrentView == null) {
                                timeCurrentView = (TextView) findViewById(R.id.time_current);
                            }
                            if (timeCurrentView != null) {
                                timeCurrentView.setText("0:00");
                            }
                        }
                        if (audioService.isPlaying()) {
                            // The same runnable instance is re-posted, so only one update chain
                            // runs per start.
                            seekBar.postDelayed((Runnable)this, 1000L);
                        }
                    }
                }
            }
        };
        this.displayRotation = -1;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is a ServiceBinder whose serviceRef is dereferenced here; if that
                // yields null, the playlist block below is skipped.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                audioBound = true;
                if (playlist != null && audioService != null) {
                    final Playlist playlist = audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        audioService.setPlaylist(Podcast25653.this.playlist);
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                    }
                    else if (Podcast25653.this.playlist.isSamePlaylist(playlist)) {
                        // The service's instance replaces the activity's, and the adapter is
                        // pointed at it so row states match what the service plays.
                        Podcast25653.this.playlist = playlist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // A sync runs after each bind so cache entry states reflect the service's
                    // current track and state.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute((Object[]) new Void[0]);
                    }
                    if (pendingRefresh) {
                        // Starts track 0 now that a service exists to play it, then clears the
                        // request.
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
                // goto_current_track visibility in onPrepareOptionsMenu depends on audioService,
                // so the menu is rebuilt once the service is known.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                audioBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheServiceBound = true;
                cacheService.queueFile("Podcast25653_cache.dat");
                if (audioService != null) {
                    final Playlist playlist = Podcast25653.this.playlist;
                    // If the service is already on this list, auto-play is turned on again.
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        audioService.setAutoPlay(true);
                    }
                }
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    // The adapter gets the cache so rows can show download states.
                    playlistAdapter.setCache(cacheService);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute((Object[]) new Void[0]);
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                cacheServiceBound = false;
                cacheListing = null;
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setCache((AudioCache) null);
                }
            }
        };
    }

    /**
     * Builds share text for one item, wrapped in the listening_to string. With a title, any of
     * artist, album and formatted date go in parentheses, separated by commas, followed by a space
     * and the URI. Without a title only the URI is used. Example: title Ep 1, artist Ann, empty
     * album, date D and uri ep1.mp3 give Ep 1 (Ann, D formatted) ep1.mp3. A null item, or an item
     * with no title and an empty URI, passes an empty string.
     */
    private String buildTrackDescription(final AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String date = audioItem.date;
                final boolean b = artist != null && artist.length() > 0;
                final boolean b2 = album != null && album.length() > 0;
                final boolean b3 = date != null && date.length() > 0;
                if (b || b2 || b3) {
                    String s = title + " (";
                    if (b) {
                        String str = s + artist;
                        if (b2) {
                            str = str + ", " + album;
                        }
                        if (b3) {
                            // DateParser turns the raw date into a Date. DateUtils then shows only
                            // the date with an abbreviated month name, never a time.
                            str = str + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                        s = str;
                    }
                    else if (b2) {
                        String str2 = s + album;
                        if (b3) {
                            str2 = str2 + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                        s = str2;
                    }
                    else {
                        if (b3) {
                            s = s + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    string = s + ")";
                }
                else {
                    string = title;
                }
                String s3;
                // In this branch the string holds at least the title, so the space before the URI
                // is added.
                if (string.length() > 0) {
                    s3 = string + " ";
                }
                else {
                    s3 = "";
                }
                string = s3 + audioItem.uri;
            }
            else {
                // With no title the URI alone is used, and an empty or null URI leaves the text
                // empty.
                final String uri = audioItem.uri;
                string = "";
                if (uri != null) {
                    string = "";
                    if (uri.length() > 0) {
                        string = audioItem.uri;
                    }
                }
            }
        }
        return this.getString(R.string.listening_to, string);
    }

    /**
     * Final step before SetRingtoneService is started. It records the sound type and index, then
     * checks WRITE_EXTERNAL_STORAGE. If the permission is granted, the sound is set at once. If
     * not, it either asks the system directly or first shows the app's rationale dialog. The type
     * value is also used as the permission request code, so onRequestPermissionsResult can tell
     * which sound was wanted.
     */
    private void handleSaveRequest(final int i, final int j) {
        this.pendingPermissionType = i;
        this.pendingItemId = j;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs only while the permission is
        // missing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // Without a rationale to show, the system prompt appears at once. Its answer arrives
            // in onRequestPermissionsResult with request code i.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, i);
            }
            else {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. OK
                        // forwards to the system prompt using the stored type; anything else
                        // abandons the request by clearing both pending values.
                        switch (n) {
                            default: {
                                Podcast25653.this.pendingPermissionType = -1;
                                Podcast25653.this.pendingItemId = -1;
                                break;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Podcast25653.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast25653.this.pendingPermissionType);
                                break;
                            }
                            case -2: {
                                Podcast25653.this.pendingPermissionType = -1;
                                Podcast25653.this.pendingItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Podcast25653.this.pendingPermissionType = -1;
                        Podcast25653.this.pendingItemId = -1;
                    }
                });
            }
        }
        else {
            // Types 1, 2 and 3 map to sound codes 1, 2 and 4, the only values soundTypeName
            // accepts. Passing 3 through would throw IllegalArgumentException there.
            switch (i) {
                case 1: {
                    this.setMediaAsSound(j, 1);
                    break;
                }
                case 2: {
                    this.setMediaAsSound(j, 2);
                    break;
                }
                case 3: {
                    this.setMediaAsSound(j, 4);
                    break;
                }
            }
            // Pending values are cleared once the sound is set, so a later settings or permission
            // result cannot repeat it.
            this.pendingPermissionType = -1;
            this.pendingItemId = -1;
        }
    }

    /**
     * Shown when the app may not modify system settings. OK opens the system screen for this
     * package with request code 50, and onActivityResult continues from there using the stored
     * type and index. Cancel, back or any other button clears the pending request.
     */
    private void handleSettingsRequest(final int i, final int j) {
        this.pendingPermissionType = i;
        this.pendingItemId = j;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    default: {
                        Podcast25653.this.pendingPermissionType = -1;
                        Podcast25653.this.pendingItemId = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev245803.app667242"));
                        Podcast25653.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case -2: {
                        Podcast25653.this.pendingPermissionType = -1;
                        Podcast25653.this.pendingItemId = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                Podcast25653.this.pendingPermissionType = -1;
                Podcast25653.this.pendingItemId = -1;
            }
        });
    }

    /**
     * True only for a non-null string that differs from the value stored by setLastBadHtml.
     * onPrepareDialog uses it with a live stream URI: after setLastBadHtml(u), asking about u
     * again returns false and the dialog shows empty stream info instead of fetching.
     */
    private boolean isNewErrorHtml(final String s) {
        return s != null && !s.equals(this.lastErrorHtml);
    }

    /**
     * Public so code outside this class can record a value that later suppresses the remote fetch
     * for that URI.
     */
    public void setLastBadHtml(final String s) {
        this.lastErrorHtml = s;
    }

    /**
     * Needs a bound cache service and a non-empty URI; the URI is mapped to a path by the cache
     * service, and the file's presence on disk is what counts, not the cache entry.
     */
    private boolean cachedFileExists(final String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing a maximum age under the
     * MAX_AGE_MILLISECS extra. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, and the second starts expandPlaylist.
     */
    private void loadPlaylistIfStale(final long longExtra) {
        final Intent intent = new Intent("com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.action.LOAD", null, this, Podcast25653_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", "Podcast25653_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.MAX_AGE_MILLISECS", longExtra);
        this.startService(intent);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, then stores its enum name
     * under REPEAT_MODE in the shared preferences file named here. commit writes synchronously
     * before returning. A non-empty message is shown as a toast; the options menu passes null to
     * skip it.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev245803.app667242.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            // One toast is reused, so quick repeated presses replace its text rather than queue a
            // new toast each time.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        // Does nothing without a bound service and a new list. If the service holds no playlist,
        // the new list is installed directly. If the service holds a list that is neither
        // this.playlist nor the same list as the new one, the method returns and the service keeps
        // its own list.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is the activity's current instance, the index search is
                // skipped and only the player state is copied across.
                if (!servicePlaylist.sameAs(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only if it is set and still points at the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first as an item, then by URI. Example: the service is at index -1 and
                    // its item sits at position 5 of the new list, so position 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not found or out of range leaves the new list's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live player state so the adapter and the context menu show what the
                // service is actually doing.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Stores the text first so it is saved even when the view cannot be found yet. The view
     * reference is looked up lazily because playTrack and onStop clear it.
     */
    private void setStatusText(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Marks the index as current, then, if the adapter has an item there and the service is bound,
     * hands the playlist to the service with auto-play and sends a play intent for that index.
     * With no adapter or no service, only the local index changes.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setAutoPlay(true);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", index);
            if (this.cacheService != null) {
                // The per-URI value the cache service keeps through getSize and setSize is used as
                // the start position; rewind resets it to 0. Only values of 0 or more are sent, so
                // a negative result starts without a seek.
                final int savedPosition = this.cacheService.getSize(item.uri);
                if (savedPosition >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", savedPosition);
                }
            }
            this.startService(intent);
            // Cleared so the next setStatusText looks the view up again.
            this.trackTitleView = null;
            // The play intent doubles as the bind intent when no connection exists yet;
            // onServiceConnected then completes the link.
            if (!this.audioBound) {
                this.audioBindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Saves to this activity's private preferences (mode 0 is MODE_PRIVATE): the first fully
     * visible row, the player state name and the current track. updateAdapter scrolls back to
     * listIndex. A position of -1, which occurs when no row is fully visible, is stored as 0.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", i);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, and that the item is not a live stream. Each failure shows its own toast. A
     * passing item is sent with the playlist folder and sound type to SetRingtoneService. n2 must
     * be 1, 2 or 4, because soundTypeName throws for other values.
     */
    private void setMediaAsSound(final int n, final int n2) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(n2)), Toast.LENGTH_LONG).show();
        }
        else {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(n)) {
                    item = this.playlist.getItem(n);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(n2)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                        // Refused only when a TelephonyManager exists, reports phone type 0
                        // (PHONE_TYPE_NONE), and the request is for a ringtone (1). Notification
                        // and alarm sounds, or a missing TelephonyManager, go ahead.
                        if (telephonyManager == null || telephonyManager.getPhoneType() != 0 || n2 != 1) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_TYPE", n2);
                            this.startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Completion callback of the track info tasks. It clears the pending fetch at once, then posts
     * the dialog work to uiHandler, so callers on other threads do not touch views directly.
     */
    public void showTrackInfo(final AudioItem item, final StreamInfo result) {
        this.pendingTrack = null;
        this.pendingTask = null;
        if (this.uiHandler != null) {
            this.uiHandler.post((Runnable)new Runnable() {
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds it again through onCreateDialog.
                    Podcast25653.this.removeDialog(3);
                    final String property = System.getProperty("line.separator");
                    // The identity check against StreamInfo.empty() treats the shared empty
                    // instance as no stream info, like null.
                    if (result != null && result != StreamInfo.empty()) {
                        if (result.getName().length() > 0) {
                            // With a stream name, the title becomes the item title, two line
                            // separators, then the name; otherwise it is just the item title.
                            trackInfoTitle = item.title + property + property + result.getName();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        final StringBuilder sb = new StringBuilder();
                        String subject;
                        if (result.online != 0) {
                            subject = Podcast25653.this.getString(R.string.metadata_status_online);
                        }
                        else {
                            subject = Podcast25653.this.getString(R.string.metadata_status_offline);
                        }
                        // Five lines joined by the platform line separator: online or offline,
                        // current and unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast = sb.append(subject).append(property)
                                .append(Podcast25653.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
                                .append(property).append(Podcast25653.this.getString(R.string.metadata_peak_listeners, result.peakListeners))
                                .append(property).append(Podcast25653.this.getString(R.string.metadata_max_listeners, result.maxListeners))
                                .append(property).append(Podcast25653.this.getString(R.string.metadata_bitrate, result.bitrate)).toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections; only title, stream stats and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog(2), which copies these fields into
                    // the dialog view.
                    Podcast25653.this.showDialog(2);
                    Podcast25653.this.isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons, so callers tell them apart by the which value, -1 for OK
     * and -2 for cancel; back or outside-touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Maps sound codes 1, 2 and 4 to display strings and throws IllegalArgumentException for any
     * other value, including 3.
     */
    private String soundTypeName(final int i) {
        switch (i) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + i);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Hands the manager a playlist built with only path and modes, then asks it, with the resource
     * array ids and SAVE_AFTER_EXPANDING, to expand the list. The refresh spinner shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast25653_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast25653/podcast_playlist_667242_245803_25653";
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.orderMode = this.resolveShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev245803.app667242.Podcast25653_Episode";
        // The playlist travels through a static setter rather than the intent.
        Podcast25653_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25653_track_files);
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25653_track_titles);
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25653_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25653_track_types);
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", "Podcast25653_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Creates the adapter on first call and later just swaps in the current playlist and cache. It
     * restores the scroll position saved by savePlaybackState, then honours pendingRefresh if a
     * service is bound.
     */
    private void updateAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast25653));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                    if (this.cacheService != null) {
                        playlistAdapter.setCache(this.cacheService);
                    }
                }
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                final boolean sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !sameAs). Example: paused on this same
                // list does not restart, while paused on another list or fully stopped starts
                // track 0.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAs) {
                    this.playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * Returns SEQUENTIAL, the value the local starts with. Every playlist this activity builds or
     * adopts takes its order mode from here.
     */
    private Playlist.OrderMode resolveShuffleMode() {
        Playlist.OrderMode orderMode = Playlist.OrderMode.SEQUENTIAL;
        if (orderMode == null) {
            if (this.playlist != null) {
                orderMode = this.playlist.orderMode;
            }
            else if (this.audioService != null) {
                orderMode = this.audioService.getOrderMode();
            }
            else {
                orderMode = Playlist.OrderMode.SEQUENTIAL;
            }
        }
        return orderMode;
    }

    /**
     * True only when both the service and the playlist exist and the service's list is the same
     * playlist; receivers and transport buttons use it to decide whether service commands apply.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 no special grant is needed, so the check passes; from 23 on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Swaps the refresh item's view for an indeterminate progress layout. Before the menu exists
     * it only records the request, which onCreateOptionsMenu applies later.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.refreshProgressPending = false;
        }
        else {
            this.refreshProgressPending = true;
        }
    }

    /**
     * Restores the normal refresh icon when the item exists and always drops a recorded request.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.refreshProgressPending = false;
    }

    /**
     * The playlist goes to the manager through the static setter, then a SAVE intent names the
     * file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.action.SAVE", null, this, Podcast25653_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", "Podcast25653_playlist.json");
        Podcast25653_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Binds with BIND_AUTO_CREATE, so the service is created if needed, and sends player type 2 in
     * the intent. The two flags keep onStart and the cache receiver from binding twice.
     */
    private void startAudioService() {
        if (!this.audioBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public final void onItemClick(final int index) {
        if (index >= 0) {
            final Intent intent = new Intent(this, Podcast25653_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast25653_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdLoader.showInterstitial(this, new AdClickAction(this, intent));
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        boolean isCurrentTrack = true;
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.cacheService != null) {
                // Remote branch: the item is fetched over the network and not yet in the cache.
                if (item != null && item.isRemote() && !item.isLocal() && !this.cacheService.isDownloaded(item.uri)) {
                    if (showCacheStatus) {
                        final String uri = item.uri;
                        CacheItem.CacheState state;
                        // Download is offered only when the cache entry is not queued,
                        // downloading, downloaded or playing. Download-and-play is also withheld
                        // while the item is streaming.
                        final boolean canDownload = this.cacheService != null
                                && (state = this.cacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (this.cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    final String uri = item.uri;
                    if (this.cacheService != null && this.cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState state;
                    // Stream (group 14) is offered unless the item is already streaming,
                    // downloading, downloaded or playing.
                    final boolean canStream = this.cacheService != null
                            && (state = this.cacheService.getStatus(uri)) != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // The row counts as the current track only when the service plays this same
                    // list and the position is the list's current index.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrent(position)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.cacheService.getSize(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrent(position)) {
                        isCurrentTrack = false;
                    }
                    // This branch reads the playlist's recorded player state, which
                    // syncPlaylistWithService and the service bind keep in step, rather than
                    // querying the service.
                    final AudioService.PlayerState state = this.playlist.playerState;
                    // Play shows for any row except the current one while it is Playing, so a
                    // paused or stopped current track can be resumed.
                    if (!isCurrentTrack || state != AudioService.PlayerState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.cacheService.getSize(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && this.cacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row, cached or not, whenever the flag allows.
            if (this.shareMenuItemsEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Podcast25653.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingItemId != -1) {
                    this.handleSaveRequest(this.pendingPermissionType, this.pendingItemId);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service first, then asks for its current
                    // index, or 0 when no playlist exists.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentTrack;
                    if (this.playlist != null) {
                        currentTrack = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentTrack = 0;
                    }
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Prev and next go to the service only while it plays this list; otherwise only
                // the local current index moves and the list is redrawn.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (this.resolveShuffleMode() == Playlist.OrderMode.SEQUENTIAL) {
                    Playlist.OrderMode orderMode = Playlist.OrderMode.SHUFFLE;
                    this.getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.OrderMode orderMode2 = Playlist.OrderMode.SEQUENTIAL;
                    this.getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode; a missing playlist counts as OFF.
                final Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int n = menuItem.getItemId();
        if (n != -1) {
            switch (menuItem.getGroupId()) {
                // Group 6 stores the track and opens progress dialog 3, whose onPrepareDialog
                // chooses and starts the info task.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(n);
                        if (item != null) {
                            item.source.isLive();
                            this.pendingTrack = item;
                            this.showDialog(3);
                        }
                        break;
                    }
                    break;
                }
                case 4: {
                    if (this.shareMenuItemsEnabled) {
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            final AudioItem item2 = this.playlist.getItem(n);
                            if (item2 != null) {
                                String text = this.buildTrackDescription(item2);
                                // An empty description falls back to listening_to with the source
                                // name for this theme.
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, AppResources.getSourceName(this, this.themeColor));
                                }
                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 18: {
                    // Rewind on the playing track seeks the player to 0 and zeroes the saved
                    // position. On another track it only zeroes the saved position, and only when
                    // the cache is bound. The list is redrawn when either happened.
                    if (this.audioService != null && this.playlist != null) {
                        boolean b = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(n)) {
                            b = true;
                        }
                        boolean rewound;
                        if (b) {
                            this.audioService.playerType = 2;
                            this.audioService.setAutoPlay(true);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setSize(this.playlist.uriAt(n), 0);
                            }
                            rewound = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setSize(this.playlist.uriAt(n), 0);
                            rewound = true;
                        }
                        else {
                            rewound = false;
                        }
                        if (rewound) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Delete uses the bound cache service directly, or falls back to a DELETE intent
                // to AudioCacheService when it is not bound.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item3 = this.playlist.getItem(n);
                        if (item3 != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item3.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", item3.uri);
                            this.startService(intent);
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    break;
                }
                // Pause and stop act only on the row that is the current track of this list in the
                // service; other rows do nothing.
                case 16: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean b2 = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(n)) {
                            b2 = true;
                        }
                        if (b2) {
                            this.audioService.playerType = 2;
                            this.audioService.setAutoPlay(true);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Play and Stream share playTrack; the menu builder decides which label a row
                // shows.
                case 15: {
                    this.playTrack(n);
                    break;
                }
                case 14: {
                    this.playTrack(n);
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean b3 = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(n)) {
                            b3 = true;
                        }
                        if (b3) {
                            this.audioService.playerType = 2;
                            this.audioService.setAutoPlay(true);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Ringtone, notification and alarm follow the same chain: the write-settings grant
                // first, then handleSaveRequest for the storage permission, then setMediaAsSound.
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleSaveRequest(1, n);
                            break;
                        }
                        this.handleSettingsRequest(1, n);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleSaveRequest(2, n);
                            break;
                        }
                        this.handleSettingsRequest(2, n);
                        break;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleSaveRequest(3, n);
                            break;
                        }
                        this.handleSettingsRequest(3, n);
                        break;
                    }
                    break;
                }
                // Download-and-play and plain download differ only in the autoplay argument. Both
                // skip local and live items and fall back to a DOWNLOAD intent when the cache
                // service is not bound.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item4 = this.playlist.getItem(n);
                        if (item4 != null && item4.isRemote() && !item4.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item4.uri, false, true);
                                break;
                            }
                            final Intent intent2 = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", item4.uri);
                            intent2.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", true);
                            this.startService(intent2);
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item5 = this.playlist.getItem(n);
                        if (item5 != null && item5.isRemote() && !item5.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item5.uri, false, false);
                                break;
                            }
                            final Intent intent3 = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", item5.uri);
                            intent3.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
                            this.startService(intent3);
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel needs the bound cache service; there is no intent fallback as there
                    // is for download and delete.
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item6 = this.playlist.getItem(n);
                        if (item6 != null) {
                            this.cacheService.cancelDownload(item6.uri);
                            break;
                        }
                        break;
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Podcast25653_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager((RecyclerView.LayoutManager) this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppResources.getThemeIndex(this);
        }
        // Local flag, true when a fetch was in progress (a saved pending track) or the info dialog
        // was open before recreation.
        boolean showingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastErrorHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                showingTrackInfo = true;
            }
            showingTrackInfo |= this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.refreshProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.pendingRefresh = false;
        if (!Podcast25653_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25653_track_types, R.array.Podcast25653_track_files);
            if (this.playlistExpandable) {
                this.refreshAvailable = true;
                long longValue;
                // While track info was showing or being fetched, the load passes a maximum age of
                // 0; otherwise 86400000 (24 hours in milliseconds).
                if (this.showingTrackInfo || showingTrackInfo) {
                    longValue = 0L;
                }
                else {
                    longValue = 86400000L;
                }
                this.loadPlaylistIfStale(longValue);
            }
            else {
                // Non-expandable lists are built in place from the four resource arrays, with
                // manual advance, repeat off and the resolved order, and shown immediately.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast25653/podcast_playlist_667242_245803_25653";
                final Playlist.PlaylistExpander resourceBuilder = builder.withTracks(this, R.array.Podcast25653_track_files, R.array.Podcast25653_track_titles, R.array.Podcast25653_track_descriptions, R.array.Podcast25653_track_types);
                resourceBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
                resourceBuilder.orderMode = this.resolveShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.mivorio.dev245803.app667242.Podcast25653_Episode";
                this.playlist = resourceBuilder.build();
                this.updateAdapter();
            }
        }
        else {
            // On a fresh start the flags are computed; after recreation they were restored from
            // the bundle above.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25653_track_types, R.array.Podcast25653_track_files);
                this.refreshAvailable = this.playlistExpandable;
            }
            if (Podcast25653_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume while this
        // screen is in front.
        this.setVolumeControlStream(3);
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(final int n) {
        Object dialog;
        switch (n) {
            default: {
                dialog = super.onCreateDialog(n);
                break;
            }
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        Podcast25653.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Podcast25653.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and clears the pending
                // fetch. removeDialog makes the next request build a fresh dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (Podcast25653.this.pendingTask != null) {
                            Podcast25653.this.pendingTask.cancel(true);
                            Podcast25653.this.pendingTask = null;
                            Podcast25653.this.pendingTrack = null;
                            Podcast25653.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
        }
        return (Dialog)dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share sits on the toolbar rather than in
                // the overflow.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshAvailable) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressPending) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean b = false;
        switch (itemId) {
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                b = true;
                break;
            }
            case R.id.share: {
                String buildTrackDescription = "";
                // While the service is active, share text comes from its now-playing title unless
                // that is empty or equals the no_track string, followed by the current item's URI.
                // Otherwise the playlist's current item is described. Empty text falls back to
                // listening_to with the source name.
                if (this.audioService != null && this.audioService.isActive()) {
                    final String nowPlaying = this.audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        buildTrackDescription = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (buildTrackDescription.length() > 0) {
                            buildTrackDescription += " ";
                        }
                        buildTrackDescription += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    buildTrackDescription = this.buildTrackDescription(this.playlist.getCurrentItem());
                }
                String s = buildTrackDescription;
                if (buildTrackDescription.length() == 0) {
                    s = this.getString(R.string.listening_to, AppResources.getSourceName(this, this.themeColor));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                b = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.OrderMode shuffle = Playlist.OrderMode.SHUFFLE;
                b = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                final Playlist.OrderMode sequential = Playlist.OrderMode.SEQUENTIAL;
                b = false;
                break;
            }
            // Opens the episode screen for the current track only when the service plays this list
            // and a track is current, the same test onPrepareOptionsMenu uses for visibility.
            case R.id.goto_current_track: {
                if (this.playlist != null && this.audioService != null) {
                    final boolean sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    final int currentIndex = this.playlist.getCurrentIndex();
                    if (sameAs && currentIndex != -1) {
                        final Intent intent2 = new Intent(this, Podcast25653_Episode.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent2.putExtra("TRACK_INDEX", currentIndex);
                        Podcast25653_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent2);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                b = true;
                break;
            }
        }
        return b || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n != 2) {
            if (n == 3) {
                final AudioItem track = this.pendingTrack;
                if (track != null) {
                    if (track.source.isLive()) {
                        // A URI equal to the stored lastErrorHtml skips the network and shows the
                        // title with empty stream info.
                        if (this.isNewErrorHtml(track.uri)) {
                            this.pendingTrack = track;
                            final TrackInfoTask.TrackInfoTaskListener remoteListener = new TrackInfoTask.TrackInfoTaskListener() {
                                @Override
                                public void done(final StreamInfo resolveResult) {
                                    Podcast25653.this.showTrackInfo(track, resolveResult);
                                }
                            };
                            final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(remoteListener);
                            this.pendingTask = remoteTask;
                            remoteTask.execute(new String[] { track.uri });
                        }
                        else {
                            this.showTrackInfo(track, StreamInfo.empty());
                        }
                    }
                    else {
                        this.pendingTrack = track;
                        final TrackInfoTask.TrackInfoTaskListener trackInfoTaskListener = new TrackInfoTask.TrackInfoTaskListener() {
                            @Override
                            public void done(final StreamInfo resolveResult) {
                                Podcast25653.this.showTrackInfo(track, resolveResult);
                            }
                        };
                        if (track.isAsset()) {
                            final AssetInfoLoadTask assetTask = new AssetInfoLoadTask(trackInfoTaskListener);
                            this.pendingTask = assetTask;
                            try {
                                final String uri = track.uri;
                                final String folder = this.playlist != null ? this.playlist.folder : null;
                                // The asset path is the playlist folder joined to the URI, e.g.
                                // folder eps and uri ep1.mp3 give eps/ep1.mp3; a null or empty
                                // folder uses the URI alone.
                                final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                            }
                            catch (IOException ex) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // the dismissal and error toast are posted to run after
                                // onPrepareDialog returns.
                                ex.printStackTrace();
                                this.pendingTask = null;
                                this.pendingTrack = null;
                                if (this.uiHandler != null) {
                                    this.uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Podcast25653.this.removeDialog(3);
                                            Toast.makeText(Podcast25653.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            final FileInfoLoadTask fileTask = new FileInfoLoadTask(trackInfoTaskListener);
                            this.pendingTask = fileTask;
                            fileTask.execute(new String[] { track.uri });
                        }
                    }
                }
                else if (this.uiHandler != null) {
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Podcast25653.this.removeDialog(3);
                            Toast.makeText(Podcast25653.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            return;
        }
        // Runs only while the dialog is marked as showing and its view exists; the title falls
        // back to track_has_no_title when empty.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    textView.setText(this.trackInfoTitle);
                }
                else {
                    textView.setText(this.getString(R.string.track_has_no_title));
                }
            }
            final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
            final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (viewById != null) {
                    viewById.setVisibility(View.VISIBLE);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoArtist);
                    textView2.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById != null) {
                    viewById.setVisibility(View.GONE);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
            final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
            final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (viewById3 != null) {
                    viewById3.setVisibility(View.VISIBLE);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(View.VISIBLE);
                }
                if (textView3 != null) {
                    textView3.setText(this.trackInfoAlbum);
                    textView3.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById3 != null) {
                    viewById3.setVisibility(View.GONE);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(View.GONE);
                }
                if (textView3 != null) {
                    textView3.setVisibility(View.GONE);
                }
            }
            final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
            final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
            final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (viewById5 != null) {
                    viewById5.setVisibility(View.VISIBLE);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(View.VISIBLE);
                }
                if (textView4 != null) {
                    textView4.setText(this.trackInfoYear);
                    textView4.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById5 != null) {
                    viewById5.setVisibility(View.GONE);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(View.GONE);
                }
                if (textView4 != null) {
                    textView4.setVisibility(View.GONE);
                }
            }
            final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (viewById7 != null) {
                    viewById7.setVisibility(View.VISIBLE);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(View.VISIBLE);
                }
                if (textView5 != null) {
                    textView5.setText(this.trackInfoShoutcast);
                    textView5.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById7 != null) {
                    viewById7.setVisibility(View.GONE);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(View.GONE);
                }
                if (textView5 != null) {
                    textView5.setVisibility(View.GONE);
                }
            }
            final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
            final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
            final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (viewById9 != null) {
                    viewById9.setVisibility(View.VISIBLE);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(View.VISIBLE);
                }
                if (textView6 != null) {
                    textView6.setText(this.trackInfoDescription);
                    textView6.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it happens after the description text has been
                        // laid out; scrolling earlier would have no height to move through.
                        scrollView.post((Runnable)new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (viewById9 != null) {
                    viewById9.setVisibility(View.GONE);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(View.GONE);
                }
                if (textView6 != null) {
                    textView6.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible;
            if (this.playlist != null && this.audioService != null) {
                final boolean sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();
                visible = (sameAs && currentIndex != -1);
            }
            else {
                visible = false;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setMediaAsSound(this.pendingItemId, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setMediaAsSound(this.pendingItemId, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setMediaAsSound(this.pendingItemId, 4);
                    break;
                }
                break;
            }
        }
        // Pending values are cleared for every request code, granted or not.
        this.pendingPermissionType = -1;
        this.pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resume();
            final PlaylistStatus status = Podcast25653_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastErrorHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Scroll position is read from the live view only while the dialog is open; otherwise the
        // last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshAvailable);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getDefaultPlayMode(this);
        this.startAudioService();
        if (!this.cacheServiceBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            this.bindService(new Intent("com.mivorio.dev245803.app667242.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.cacheServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.cacheServiceReceiver != null) {
                this.registerReceiver(this.cacheServiceReceiver, intentFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED");
            intentFilter2.addAction("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter2.addAction("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED");
            intentFilter2.addAction("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED");
            intentFilter2.addAction("com.mivorio.dev245803.app667242.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter2);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.mivorio.dev245803.app667242.SetRingtoneService.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, intentFilter3);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                // From API 33 (TIRAMISU) the playlist manager receiver is registered as not
                // exported, so only broadcasts from this app reach it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.registerReceiver(this.playlistManagerReceiver, intentFilter4, Context.RECEIVER_NOT_EXPORTED);
                }
                else {
                    this.registerReceiver(this.playlistManagerReceiver, intentFilter4);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast25653_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCache((AudioCache) null);
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
        }
        if (this.cacheServiceReceiver != null) {
            this.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int n, final int n2) {
        if (n != -1) {
            this.toolbarSwatchColor = n;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw the list, finished downloads can
     * start playback, deletions of this list's files show a toast, loading of this screen's data
     * file reruns the sync, and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0) {
                    int indexOf;
                    if (playlist != null) {
                        indexOf = playlist.indexOf(stringExtra);
                    }
                    else {
                        indexOf = -1;
                    }
                    // Playback starts only when the downloaded URI belongs to this list and the
                    // broadcast carries AUTOPLAY true, as set by download-and-play.
                    if (indexOf != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                        }
                        final Intent intent2 = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, Podcast25653.this, AudioService.class);
                        intent2.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", indexOf);
                        intent2.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                        Podcast25653.this.startService(intent2);
                        // The play intent starts the service; startAudioService then binds it if
                        // this activity is not yet bound.
                        startAudioService();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (stringExtra2 != null && stringExtra2.length() > 0 && playlist != null && playlist.indexOf(stringExtra2) != -1) {
                    Toast.makeText(Podcast25653.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILENAME");
                // Only a LOADED broadcast for this screen's own data file, the one queued on bind,
                // triggers a sync and redraw.
                if (stringExtra3 != null && stringExtra3.equals("Podcast25653_cache.dat")) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute((Object[]) new Void[0]);
                    }
                    final RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR".equals(action)) {
                final String stringExtra4 = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
                if (stringExtra4 != null && stringExtra4.length() > 0) {
                    Toast.makeText(Podcast25653.this, stringExtra4, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Applies player broadcasts only while the service plays this same list, so updates from
     * another list never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 0);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position broadcasts move the seek bar and time label directly, using the
                        // same formatting as progressUpdater.
                        final int intExtra = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(intExtra);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(intExtra));
                        }
                    }
                }
                else if ("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {}
                else if ("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED".equals(action)) {}
                else if ("com.mivorio.dev245803.app667242.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        // Player errors replace the status text, which is then saved with the
                        // instance state.
                        setStatusText(stringExtra);
                    }
                }
            }
        }
    }

    // Brings the cache entries' states in line with the playlist and the player
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean b;
            if (playlist != null && cacheService != null) {
                // Storage readable decides whether a downloaded flag can stay set; storage
                // available decides whether queued items may start downloading.
                final boolean cacheEnabled = StorageUtils.isExternalStorageReadable();
                final boolean autoDownload = StorageUtils.isExternalStorageAvailable();
                if (audioService != null) {
                    final boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem audioItem;
                    // When the service plays another list, a placeholder from AudioItem.empty()
                    // stands in for the current item.
                    if (sameAs) {
                        audioItem = audioService.getCurrentItem();
                    }
                    else {
                        audioItem = AudioItem.empty();
                    }
                    final int size = playlist.size();
                    b = false;
                    // Cancellation is checked before each item, so onStop's cancel(true) ends the
                    // loop early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameItem(audioItem);
                            if (cacheService.contains(uri)) {
                                final CacheItem item2 = cacheService.getItem(uri);
                                // A downloaded flag is cleared when storage is not readable or the
                                // cached file is missing.
                                if (item2.downloaded && !(cacheEnabled && cachedFileExists(uri))) {
                                    cacheService.setDownloaded(uri, false);
                                    b = true;
                                }
                                final CacheItem.CacheState state = item2.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }
                            // The current item's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other player state leaves it
                            // as it was.
                            if (sameAs && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        b = true;
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        b = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    b = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int size2 = playlist.size();
                    b = false;
                    for (int j = 0; j < size2 && !this.isCancelled(); ++j) {
                        final AudioItem item3 = playlist.getItem(j);
                        if (item3 != null) {
                            final String uri2 = item3.uri;
                            if (cacheService.contains(uri2) && cacheService.getItem(uri2).downloaded
                                    && !(cacheEnabled && cachedFileExists(uri2))) {
                                cacheService.setDownloaded(uri2, false);
                                b = true;
                            }
                        }
                    }
                }
            }
            else {
                if (playlist != null) {
                    final AudioCacheService service = cacheService;
                }
                b = false;
            }
            // A Boolean wraps the change flag because the task is declared with raw AsyncTask
            // types.
            return new Boolean(b);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean)o;
            if (!this.isCancelled() && b && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles playlist manager results. A loaded or expanded list replaces the activity's
     * playlist, takes repeat OFF and the resolved order, is synced to the service and shown. A
     * not-loaded result starts expansion. ERROR broadcasts stop the spinner when their status is
     * ERROR_EXPANDING. SAVED broadcasts do nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean b;
                // Computed before the playlist is replaced: true when a service exists and either
                // holds no list or holds the same list as the old one, so the new list can safely
                // be pushed to it.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    b = false;
                }
                else {
                    b = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.OrderMode orderMode = resolveShuffleMode();
                final Playlist currentPlaylist = Podcast25653_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    syncPlaylistWithService(playlist);
                    Podcast25653.this.updateAdapter();
                    // A freshly loaded list is saved back through the manager right away; the
                    // expanded case below skips this.
                    savePlaylist();
                    // Pushes the list to the service again even after syncPlaylistWithService,
                    // which can return early without installing it.
                    if (b) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved playlist the manager could not load leads to a full expansion.
                Podcast25653.this.expandPlaylist();
            }
            else if ("com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean b2;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    b2 = false;
                }
                else {
                    b2 = true;
                }
                final Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.OFF;
                final Playlist.OrderMode orderMode2 = resolveShuffleMode();
                final Playlist currentPlaylist2 = Podcast25653_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    playlist = currentPlaylist2;
                    playlist.repeatMode = repeatMode2;
                    playlist.orderMode = orderMode2;
                    syncPlaylistWithService(playlist);
                    Podcast25653.this.updateAdapter();
                    if (b2) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops on every expanded broadcast, even when the manager returned no
                // playlist.
                Podcast25653.this.hideRefreshProgress();
            }
            else if (!"com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev245803.app667242.Podcast25653.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only a status string naming a PlaylistStatus value is acted on; a missing or
                // unknown string is ignored.
                final String stringExtra = intent.getStringExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    final PlaylistStatus playlistStatus;
                    try {
                        playlistStatus = PlaylistStatus.valueOf(stringExtra);
                    }
                    catch (IllegalArgumentException ex) {
                        return;
                    }
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Podcast25653.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for RINGTONE_SET and ERROR from SetRingtoneService, the service setMediaAsSound
     * starts; it is registered in onStart and unregistered in onStop like the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev245803.app667242.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
