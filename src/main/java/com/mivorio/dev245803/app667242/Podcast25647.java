/*
 * Runs the list screen for one podcast. onCreate either asks Podcast25647_PlaylistManager to load
 * or expand the playlist, or builds it from resource arrays. PlaylistManagerReceiver then installs
 * the result, aligns it with AudioService through syncServicePlaylist and refreshes
 * PlaylistAdapter. onStart binds the player and cache services and registers four receivers, and
 * onStop saves the list and releases them, so every binding and receiver lives between those two
 * calls. Row taps open the episode screen, and row context menus route by group id to playback,
 * cache, ringtone, share and track-info actions, whose state is kept in fields saved with the
 * instance.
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

/**
 * Podcast episode list screen. It binds the playback and cache services, shows the playlist, and
 * offers per-track context actions (play, download, set as sound, share, info).
 */
public class Podcast25647 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener
	{

    /**
     * Read only by onCreateItemContextMenu, where it gates the download and download-and-play
     * entries for remote items. While it is false those two entries are never added, but cancel,
     * stream, pause, stop and rewind still can be.
     */
    private static boolean debugEnabled     = false;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It stays
	 * apart from the storage permission codes 1 to 3 that onRequestPermissionsResult handles, so
	 * the two kinds of result cannot be confused.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog and removeDialog. The info dialog is built once in
     * onCreateDialog and refilled in onPrepareDialog on every show. The progress dialog's
     * preparation starts the fetch, so showing it is how a fetch begins.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_TRACK_INFO_PROGRESS = 3;

    /**
     * Context-menu group ids. The group selects the action in onContextItemSelected, and the item
     * id holds the row position. Groups 1–3 share their values with the permission request codes.
     */
    private static final int CONTEXT_MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_COMMON = 4;
    private static final int CONTEXT_MENU_GROUP_SHOW_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_STREAMING = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Seed for AppResources.getSourceName in both share fallbacks. -1 marks it as unread. Each new
     * instance starts at -1, so onCreate reads it from AppResources.getThemeIndex once per created
     * activity.
     */
    int shareSeed = -1;
    /**
     * Whether the track arrays call for the manager service. It gates the stop-time save and the
     * restart reload, and in onCreate it decides between manager loading and building the list
     * locally. It is saved as PlaylistIsExpandable, so a restored instance keeps the earlier
     * decision.
     */
    private boolean playlistExpandable;

    /**
     * serviceConnected follows playbackConnection's callbacks, and serviceBindRequested is set
     * whenever a bind is issued. startAudioService binds only when both are false, and onStop
     * resets both after unbinding, so each start issues at most one bind from that path.
     */
    private boolean serviceConnected;
    private boolean serviceBindRequested;
    /**
     * A request to start track 0 once playback can be synced. playbackConnection and
     * refreshAdapter act on it and clear it. onCreate sets it to false, so a new instance starts
     * with no request.
     */
    private boolean needsPlaybackSync;

    private boolean retainingConfig;

    /**
     * Created in onCreate. Receivers, connections and onStop call recyclerView.getAdapter()
     * without checking recyclerView, so they rely on onCreate having completed.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the last inflated options menu. It is null while the menu does not exist
     * or has dropped the item, and the spinner helpers act on it only when it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived before refreshMenuItem existed, for example an expand
     * already running when onCreate checks the manager. It is saved as
     * StartProgressWhenActionReady, so a pending spinner survives recreation.
     */
    private boolean progressActionPending;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item. onCreate sets it from
     * playlistExpandable, or it is restored from NeedRefreshAction.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is meant to be on screen. The dialog's OK and cancel handlers
     * clear it. onSaveInstanceState saves it, and onCreate then loads with a max age of 0 when it
     * was set.
     */
    boolean showingTrackInfo;
    /**
     * -1 in these two fields means no ringtone request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The list that is shown and acted on. playbackConnection can replace it with the service's
     * instance, and PlaylistManagerReceiver with the manager's, so code must read the field each
     * time rather than keep an earlier reference.
     */
    private Playlist playlist;
    /**
     * Taken from the binder on connect. onServiceDisconnected leaves it in place and only
     * onDestroy sets it to null, so serviceConnected, not this field, tells whether the binding is
     * live.
     */
    private AudioService audioService;

    /**
     * Set when cacheConnection connects. Download and delete fall back to started-service intents
     * while it is null. Cancel, rewind reset and the cache part of the row menu need it.
     */
    private AudioCacheService audioCacheService;

    private PlaybackMode playerMode = PlaybackMode.STREAM;

    private Toast toast = null;

    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private int unsetMarkerA = 0xDFFFFFFF;
    private int unsetMarkerB = 0xDFFFFFFF;

    /**
     * Gate the ringtone, notification and alarm actions and the row share entry. A false flag
     * makes onContextItemSelected consume the selection without acting, and keeps share out of the
     * row menu.
     */
    private boolean group1Enabled = false;
    private boolean group2Enabled = false;
    private boolean group3Enabled = false;
    private boolean shareEnabled = false;
    /**
     * When true, the share action stays pinned in the toolbar with its icon. When false,
     * onCreateOptionsMenu removes the item.
     */
    private boolean shareActionEnabled = false;

    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    /**
     * Toggled by blinkTask on every run. True means the next run makes the time label visible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run there. Task
     * callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Content of the info dialog, created in onCreateDialog and null until the dialog has been
     * built once. onPrepareDialog fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    
    /**
     * Description scroll offset in pixels. onSaveInstanceState captures it while the dialog shows,
     * and every new fetch resets it to 0.
     */
    int trackInfoScrollY;
    
    /**
     * Text for the info dialog sections. A null or empty value hides that section's heading,
     * divider and text. The values are saved with the instance, so a recreated dialog shows the
     * same content without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched, from the menu choice until a result or cancel. It is
     * saved as GettingTrackInfo, and a restored value also makes onCreate load with max age 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, held so that the progress dialog's cancel and onDestroy can cancel it.
     * Null means no fetch is running.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a value written from a background callback is seen on the main thread.
     * hasNewHtml compares a live item's uri with it to decide whether a remote fetch is skipped,
     * and it is saved under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * The last status line shown in the title view. It is saved as StatusText and shown again by
     * onCreate.
     */
    private String statusText;
    private int themeColor;
    private int rotation = -1;

    /**
     * Shared by every instance of this screen, and isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    /**
     * Only the most recently started cleanup is held. Each start replaces the reference, and
     * onStop cancels the one held at that time.
     */
    private CacheCleanupTask cacheCleanupTask;

    /**
     * Looked up lazily by progressUpdater and AudioServiceReceiver. blinkTask toggles its
     * visibility only after that lookup.
     */
    private TextView timeCurrentView;
    private AudioCache cacheIndex;


    /**
     * Builds the share and status text as "title (artist, album, date) uri". Missing parts are
     * left out along with their separators. For example, title "Ep 1", no artist, album "News" and
     * a date give "Ep 1 (News, <short date>) <uri>". With no title, the uri alone is used, and
     * with neither, the empty string. The result is always wrapped in the listening_to resource.
     */
    private String buildTrackLabel(AudioItem item) {
        String result;
        // A title counts only when non-empty. An item with an empty title but a uri falls to the
        // uri-only branch, so the result is the listening_to text around the bare uri.
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String date = item.date;
            boolean artistAvailable = (artist != null) && (artist.length() > 0);
            boolean albumAvailable = (album != null) && (album.length() > 0);
            boolean dateAvailable = (date != null) && (date.length() > 0);
            result = item.title;
            // Parentheses appear only when at least one part exists. For example, a title alone
            // gives "Ep 1 <uri>", and artist "Ann" with a date gives "Ep 1 (Ann, <short date>)
            // <uri>".
            if (artistAvailable || albumAvailable || dateAvailable) {
                result += " (";
                if (artistAvailable) {
                    result += artist;
                    if (albumAvailable) {
                        result += ", " + album;
                    }
                    if (dateAvailable) {
                        // Dates use the same abbreviated, date-only format as the list rows.
                        result += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (albumAvailable) {
                    result += album;
                    if (dateAvailable) {
                        result += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (dateAvailable) {
                    result += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                result += ")";
            }
            // The title is non-empty in this branch, so the space before the uri is always added.
            if (result.length() > 0) {
                result += " ";
            }
            result += item.uri;
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            result = item.uri;
        } else {
            result = "";
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Records the type and track first, because every asynchronous path (rationale dialog, system
     * prompt, onRequestPermissionsResult) reads them back from these fields. A value of -1 in
     * either field means nothing is pending.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Before API 23, a permission declared in the manifest is granted at install, so this
        // check then passes and the action runs at once.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()  {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending code is sent, not the method argument. Both
                                        // hold the same value unless another request replaced it
                                        // while the rationale dialog was open.
                                        ActivityCompat.requestPermissions(Podcast25647.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // fall through
                                    default:
                                        // Cancel and any other button clear the request, so
                                        // neither onActivityResult nor onRequestPermissionsResult
                                        // finds anything to resume.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                // With the permission already held, the action runs at once and the pending fields
                // are cleared. Codes other than 1, 2 or 3 do nothing.
                case 1:
                    // setTrackAsSound still runs its own checks, so even with the permission held
                    // the result can be a toast instead of a change.
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The checks run in order: external storage mounted, playlist present, index valid, item not
     * live, and telephony when setting a ringtone. Each failure shows its own toast and stops.
     */
    private void setTrackAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An out-of-range index yields null instead of calling getItem, and this leads to
                // the could-not-get-item toast below.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        // The message names the sound type through getSoundTypeName, so type must
                        // already be one of the three RingtoneManager values.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as having telephony. Only a device
                        // that reports PHONE_TYPE_NONE is refused, and only for TYPE_RINGTONE.
                        boolean hasTelephony = !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                        if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The work is done by SetRingtoneService. Its outcome is broadcast as
                            // RINGTONE_SET or ERROR to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item travels as a Parcelable, as it does in onSaveInstanceState,
                            // and the playlist folder and type go beside it.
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws, so callers must
     * not pass an unchecked type.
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Asks the manager to read the saved list, with a max age in milliseconds. Callers pass 0 or
     * 86,400,000 (24 h). PlaylistManagerReceiver handles the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast that follows, and there a failed load turns into a full
     * expand.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent expandIntent = new Intent("com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager.action.LOAD", null, this, Podcast25647_PlaylistManager.class);
        // This is the file name that savePlaylist and refreshPlaylist write, so a load reads what
        // they wrote.
        expandIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", "Podcast25647_playlist.json");

        expandIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(expandIntent);

    }

    /**
     * The task and pending item are cleared before posting, so a save during the post does not
     * restore a fetch that has already finished. The handler was created on the activity's thread,
     * so the dialog calls run there whichever thread invoked the listener.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable () {
                @Override
                public void run() {
                    removeDialog(DLG_TRACK_INFO_PROGRESS);
                    String nl = System.getProperty("line.separator");
                    // StreamInfo.empty() is compared by identity. Only a distinct info object
                    // fills the listener figures. The empty instance behaves like null and leaves
                    // that section hidden.
                    if (info != null && info != StreamInfo.empty()) {
                        if (info.getName().length() > 0) {
                            // A stream name goes below the title after two line separators. For
                            // example, title "Ep 1" and name "Live FM" show as "Ep 1", a blank
                            // line, then "Live FM".
                            trackInfoTitle = item.title  + nl + nl + info.getName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero online value counts as online.
                        String onlineStatus = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        // Five lines, each from its own string resource: online state, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = onlineStatus + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared for every fetch, so the dialog never
                    // shows values left from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the item, whatever the stream returned.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the built dialog, and onPrepareDialog copies the fields
                    // just set into it.
                    showDialog(DLG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The mode goes to the service, the playlist and the preferences. A null or empty toastText
     * changes the mode without any toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            // The service gets the mode only while it is bound. An unbound service keeps whatever
            // mode it had.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sprefs = getSharedPreferences("com.mivorio.dev245803.app667242.SoundBoardActivity", MODE_PRIVATE);
        if (sprefs != null) {
            SharedPreferences.Editor editor = sprefs.edit();
            if (editor != null) {
                // The mode is stored as the enum name, so a reader must use RepeatMode.valueOf.
                // commit writes synchronously on the main thread.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if ((toastText != null) && (toastText.length() > 0)) {
                // One Toast is reused, so repeated taps replace its text instead of queueing
                // several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * One click listener serves both buttons, so it must switch on which. Back or an outside touch
     * goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Returns false for null, and for the uri that is stored as lastBadHtml.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The text is kept even when the view is missing, so onSaveInstanceState still saves it. The
     * view is looked up again after playTrack or onStop clear the cached reference.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            // The lookup runs only while the cached reference is null. If the layout has no
            // track_title, only the field changes.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Returns false without a bound cache service or for an empty uri. Otherwise it checks the
     * cache's path on disk.
     */
    private boolean isCachedFileOnDisk(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        // -1 means no colour was supplied, and the previous themeColor is kept.
        if (titleTextColor != -1) {
            this.themeColor = titleTextColor;
        }
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler and contentAdLayout views that onCreate looks up
        // and casts.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(Podcast25647.this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void  onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored. The system settings screen does not report a decision, so the
        // permission is read again here. On success the storage step runs with the track saved
        // before leaving.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields must still be set. A cancelled dialog clears them, and then nothing
                // resumes.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // super still sees every result, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons. Play, pause and stop are built from the bound
     * service's own action names, so they do nothing before playbackConnection has connected. Prev
     * and next move this list's cursor instead when the service is playing another list or none.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service gets this list before the play intent, so TRACK_INDEX refers
                        // to a position in it.
                        audioService.setPlaylist(playlist);
                        // Player type 2 is set on the service object and also sent in the intent.
                        // Every start path in this class uses the same value.
                        audioService.playerType = 2;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The current track is sent, or 0 when there is no playlist.
                        playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        // Pause and stop are sent whatever list the service is playing. Only the
                        // row menu checks that the list is this one.
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // While this list is playing, the service moves the track. Otherwise only the
                // local cursor moves and the rows are redrawn.
                case R.id.prev:
                    if (isPlaybackActive()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        // Without playback for this list, only the cursor moves, and the redraw
                        // lets the adapter activate the new current row.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaybackActive()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.OrderMode m = getShuffleMode();
                    m = m == Playlist.OrderMode.SEQUENTIAL ? Playlist.OrderMode.SHUFFLE : Playlist.OrderMode.SEQUENTIAL;
                    String message = (m == Playlist.OrderMode.SHUFFLE) ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
                    // new mode. With no playlist it starts from OFF, so the tap selects ONE_TRACK
                    // for the service and the preferences only.
                    Playlist.RepeatMode rm = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (rm) {
                        case OFF:
                            rm = Playlist.RepeatMode.ONE_TRACK;
                            message = getString(R.string.repeating_current_song);
                            // Each step passes a toast text, so a tap shows the new mode. The
                            // options-menu repeat items pass null instead.
                            setRepeatMode(rm, message);
                            break;
                        case ONE_TRACK:
                            rm = Playlist.RepeatMode.ALL_TRACKS;
                            message = getString(R.string.repeating_all_songs);
                            setRepeatMode(rm, message);
                            break;
                        case ALL_TRACKS:
                            rm = Playlist.RepeatMode.OFF;
                            message = getString(R.string.repeat_is_off);
                            setRepeatMode(rm, message);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Runs the action chosen in a row's context menu. Each entry was added with its row position
     * as the item id, so position and action arrive together. The cases read the item again from
     * the current playlist, which may have been replaced since the menu opened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position. onCreateItemContextMenu passes position as
        // the item id for every entry, and the group id selects the action.
        int index = item.getItemId();
        // An item id of -1 carries no position and goes to super.
        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_SET_AS_RINGTONE:
                    // A disabled group returns true, which consumes the selection without acting
                    // and without passing it to super.
                    if (!group1Enabled) {
                        return true;
                    }

                    // For ringtone types, two permissions are needed in sequence. Write-settings
                    // comes first (onActivityResult then continues), and storage second. Codes 1,
                    // 2 and 3 select ringtone, notification and alarm throughout.
                    if (canWriteSettings()) {
                        // index is the row position from the item id. The permission path keeps it
                        // in pendingTrackIndex until the request completes or is cleared.
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                    if (!group2Enabled) {
                        return true;
                    }

                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND:
                    if (!group3Enabled) {
                        return true;
                    }

                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    break;
                case CONTEXT_MENU_GROUP_COMMON:
                    if (!shareEnabled) {
                        return true;
                    }

                    Intent shareIntent = null;
                    if (playlist != null) {
                        // A null item leads to the could-not-get-item toast instead of a share.
                        AudioItem it = playlist.getItem(index);
                        if (it != null) {
                            String description = buildTrackLabel(it);
                            // The fallback text names the source from shareSeed when the item
                            // yields no label. In practice buildTrackLabel always returns the
                            // listening_to text, so the fallback applies only if that resource
                            // formats to empty.
                            description = (description.length() > 0) ? description : getString(R.string.listening_to, AppResources.getSourceName(this, shareSeed));
                            // The share intent is plain text with the label in EXTRA_TEXT. It is
                            // started directly, not through a chooser.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHOW_INFO:
                    if (playlist != null) {
                        AudioItem it = playlist.getItem(index);
                        if (it != null) {
                            // The result of isLive() is discarded. Whether the track is live is
                            // decided again in onPrepareDialog when the progress dialog is shown.
                            it.source.isLive();
                            pendingTrackItem = it;
                            // Showing the progress dialog triggers onPrepareDialog, which starts
                            // the fetch for pendingTrackItem. The item must be set before this
                            // call.
                            showDialog(DLG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem it = playlist.getItem(index);
                        // Live streams and non-downloadable items are ignored. If the cache
                        // service is not bound yet, the same request goes to it as a
                        // started-service intent.
                        if (it != null && it.isDownloadable() && !it.source.isLive()) {
                            if (audioCacheService != null) {
                                // The third argument carries autoplay, matching the AUTOPLAY extra
                                // of the fallback intent. When the uri is in this list, the later
                                // DOWNLOADED broadcast starts playback in
                                // AudioCacheServiceReceiver.
                                audioCacheService.download(it.uri, false, true);
                            } else {
                                // This path has no bound instance, so the intent names
                                // AudioCacheService directly and uses the application context.
                                Intent downloadIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", it.uri);
                                downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem it = playlist.getItem(index);
                        if (it != null && it.isDownloadable() && !it.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(it.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", it.uri);
                                downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem it = playlist.getItem(index);
                        if (it != null) {
                            // Cancel needs the bound service. Unlike download and delete there is
                            // no intent fallback, so with no binding nothing happens.
                            audioCacheService.cancelDownload(it.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_STREAMING:
                    // Stream and play both go through playTrack. The row menu only decides which
                    // label is shown.
                    playTrack(index);
                    break;
                case CONTEXT_MENU_GROUP_PLAY:
                    playTrack(index);
                    break;
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop apply only when this item is the service's current track.
                        // Choosing them on another row does nothing.
                        boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(index);
                        if (activePlaylist) {
                            // Player type and autoplay are set on the service before the pause
                            // intent, as in the play paths.
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean activePlayback = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(index);
                        if (activePlayback) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        boolean activePlayback = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(index);
                        // The player is sought to 0 only if this track is the one the service is
                        // on. The stored size (resume point) is reset either way when the cache
                        // service is bound.
                        if (activePlayback) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            // seekTo(0) acts on the player. The cache reset below clears the
                            // stored size that playTrack sends as the resume point.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                // uriAt(index) names the row by position, so the reset applies to
                                // whatever uri the list holds at that index.
                                audioCacheService.setSize(playlist.uriAt(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.uriAt(index), 0);
                            changed = true;
                        } else {
                            // Nothing was reset, so the list is not redrawn.
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem it = playlist.getItem(index);
                        if (it != null) {
                            if (audioCacheService != null) {
                                // The DELETED broadcast that follows shows a toast when the uri is
                                // in this list.
                                audioCacheService.deleteCachedFile(it.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", it.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every handled group returns true, even when nothing could be done, so super never
            // sees those selections.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Hands this playlist to the episode screen through the manager before the ad loader runs the
     * open action. Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        // For example, NO_POSITION (-1) from a row that is being removed is dropped here.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast25647_Episode.class);
            // If an episode screen is already in the task, CLEAR_TOP closes the screens above it
            // instead of stacking another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            // Only the index goes in the intent. The list itself is published through the
            // manager's static before the start.
            Podcast25647_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new AdClickAction(this, intent));
        }
    }

    /**
     * Builds a row's menu from the cache and player state at the moment of the long press. Every
     * entry uses position as its item id and a group id for the action, which
     * onContextItemSelected reads back. Remote items not yet downloaded get download, cancel,
     * stream and playback entries. Other items get play, playback and delete entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions add nothing, so the menu stays empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem it = playlist.getItem(position);
            if (it != null) {
                menu.setHeaderTitle(it.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Every later branch may therefore dereference audioCacheService. With no cache
            // service connected, only the share entry can appear.
            if (audioCacheService == null) {
                // We won't include the download option if we can't check the cache status, as it's impossible to determine
                // whether or not to include it without having a cache service connected.
            } else if (it != null && it.isDownloadable() && !it.isLocalFile() && !audioCacheService.isDownloaded(it.uri)) {
                // The download and download-and-play entries are offered only while debugEnabled
                // is set.
                if (debugEnabled) {
                    // Inside this branch the item is remote, downloadable and not yet downloaded.
                    // Download is offered only for states outside QUEUED, DOWNLOADING, DOWNLOADED
                    // and PLAYING. For example, a STOPPED item gets both entries, and a STREAMING
                    // one gets plain download only.
                    CacheItem.CacheState status = audioCacheService.getStatus(it.uri);
                    boolean downloadable = status != CacheItem.CacheState.QUEUED
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING;
                    if (downloadable) {
                        if (audioCacheService.getStatus(it.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel is offered only while the cache reports DOWNLOADING for this uri.
                if (audioCacheService.getStatus(it.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing, so a QUEUED item can still be streamed.
                CacheItem.CacheState streamStatus = audioCacheService.getStatus(it.uri);
                boolean streamable = streamStatus != CacheItem.CacheState.STREAMING
                        && streamStatus != CacheItem.CacheState.DOWNLOADING
                        && streamStatus != CacheItem.CacheState.DOWNLOADED
                        && streamStatus != CacheItem.CacheState.PLAYING;
                if (streamable) {
                    menu.add(CONTEXT_MENU_GROUP_STREAMING, position, 0, R.string.audio_context_menu_stream);
                }

                // The pause, stop and rewind entries act on the service, so they need this list to
                // be the service's list and position to be its current track.
                boolean activePlayback = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(position);
                // Here pause follows the service's isPlaying, while the other branch reads
                // playlist.playerState instead.
                if (activePlayback && audioService.isPlaying()) {
                    menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }

                // Rewind appears in two cases. Either this is the active track and the service
                // position is above 0, or the cache holds a stored size above 0 for the uri.
                if (activePlayback && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && (audioService.getPosition() > 0)) {
                        menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getSize(it.uri) > 0) {
                    menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // Local files, downloaded items and non-downloadable items land here, so play
                // replaces stream and delete can appear. The playback test matches the one above.
                // With no service it is false, which leaves only play, rewind and delete possible.
                boolean activePlayback = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(position);
                // The state is read from the playlist, which syncServicePlaylist keeps equal to
                // the service's state.
                AudioService.PlayerState state = playlist.playerState;
                // Play is hidden only when this exact track is already playing. A paused or
                // preparing track still offers it.
                if (!(activePlayback && state == AudioService.PlayerState.Playing)) {
                    menu.add(CONTEXT_MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                }

                if (activePlayback) {
                    if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                        menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop is offered for every active state except Stopped, so Paused and
                    // Preparing can be stopped too.
                    if (state != AudioService.PlayerState.Stopped) {
                        menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    // audioService is non-null here, because activePlayback required it.
                    if (audioService != null && (audioService.getPosition() > 0)) {
                        menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getSize(it.uri) > 0) {
                    menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete appears only for items the cache marks as downloaded.
                if (it != null && audioCacheService.isDownloaded(it.uri)) {
                    menu.add(CONTEXT_MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }

            if (shareEnabled) {
                // Share is added in both branches and even without a cache service, always as the
                // last entry.
                menu.add(CONTEXT_MENU_GROUP_COMMON, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets up the list, restores the saved fields, and then chooses how the playlist arrives.
     * Either a manager load or expand reports to PlaylistManagerReceiver, or the list is built
     * here from resource arrays. Services and receivers are not touched here, because onStart
     * binds and registers them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25647_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when only the rows' contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;

        // The seed is read once per instance, and only while it is still -1.
        if (shareSeed == -1) {
            shareSeed = AppResources.getThemeIndex(this);
        }

        // The restored flags replace the defaults before the playlist decision below.
        // needRefreshAction and playlistExpandable are recomputed there unless a load is already
        // running.
        if (savedInstanceState != null) {
            // The keys match onSaveInstanceState. A missing key reads as false, null or 0, which
            // leaves every flag and text in its idle state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item counts as an unfinished fetch, which makes the load below
            // use a max age of 0.
            trackInfoPending = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared after the restore, so no restored state can ask for an automatic start of track
        // 0.
        needsPlaybackSync = false;

        // If the manager is already loading, no second load is started. The result arrives through
        // PlaylistManagerReceiver, registered in onStart.
        boolean expanding = Podcast25647_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
            // The decision comes from the track type and file arrays, and it is made again on
            // every fresh create.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25647_track_types, R.array.Podcast25647_track_files);
            if (playlistExpandable) {
                // enable options menu refresh command
                needRefreshAction = true;
                // The max age is 0 when the info dialog was showing or pending at restore, and 24
                // h (24*60*60*1000 = 86,400,000 ms) otherwise.
                startPlaylistLoad(showingTrackInfo || trackInfoPending ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Without a track list, the playlist is built here directly from the resource
                // arrays, and no manager service is used.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast25647/podcast_playlist_667242_245803_25647";
                Playlist.PlaylistExpander withTracks = expander.withTracks(this,
                        R.array.Podcast25647_track_files,
                        R.array.Podcast25647_track_titles,
                        R.array.Podcast25647_track_descriptions,
                        R.array.Podcast25647_track_types);
                // Advance is manual and repeat is off, as in refreshPlaylist, so both ways of
                // building the list use the same modes.
                withTracks.advanceMode = Playlist.AdvanceMode.MANUAL;
                withTracks.orderMode = getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.itemClassName = "com.mivorio.dev245803.app667242.Podcast25647_Episode";
                // This locally built list is never saved through the manager, because onStop saves
                // only when playlistExpandable is set.
                playlist = withTracks.build();

                // audioCacheService is still null in onCreate, so rows show no cache state until
                // cacheConnection attaches it.
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes these flags. After a restore, the saved values stand.
            if (savedInstanceState == null) {
                    playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25647_track_types, R.array.Podcast25647_track_files);
                    needRefreshAction = playlistExpandable;
                }

            // isExpanding is narrower than isLoadingOrExpanding. A running expand shows the
            // spinner, and a plain load does not.
            if (Podcast25647_PlaylistManager.isExpanding(this)) {
                // enable refresh progress indicator
                showRefreshProgress();
            }
        }

        // The volume keys then adjust music volume while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout, and the cast requires that view to be a
        // LinearLayout.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs once. Later shows reuse them and onPrepareDialog updates
     * them, until removeDialog discards one and the next show builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case DLG_TRACK_INFO_PROGRESS:
                // Creating the progress dialog starts nothing. onPrepareDialog starts the fetch on
                // every show.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancellation only has an effect while a task is running. A task that has
                        // already reported leaves the dialog to showTrackInfoDialog.
                        if (trackInfoTask != null) {
                            // cancel(true) also interrupts the task's thread if the task is
                            // running.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog discards the dialog, so the next show builds a fresh
                            // one and prepares it again.
                            removeDialog(DLG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;
            case DLG_TRACK_INFO:
                // Inflated with no parent, because the dialog supplies one. The view is kept so
                // that onPrepareDialog and onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cleared on OK and on cancel. Later saves then stop capturing the
                                // scroll, and onPrepareDialog no longer refills the view.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new Dialog.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the list menu and removes the share and refresh items whose flags are off.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Without the share action the item is removed, so onOptionsItemSelected never
            // receives R.id.share.
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists built by the manager. A spinner requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending)  {
                showRefreshProgress();
            }
        } else {
            // refreshMenuItem is cleared, so the spinner helpers do nothing while the menu has no
            // refresh entry.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels a running info fetch so its task stops working for a screen that is going away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // The service reference is dropped but not unbound here. Unbinding happens in onStop,
        // which runs before destruction.
        audioService = null;
    }

    /**
     * Handles toolbar actions. Each handled case sets handled, so super sees only the rest.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.preferences:
                Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
                handled = true;
                break;
            case R.id.share:
                String emailDescription = "";
                // The service's current track is preferred. Then this list's current item, and
                // finally the source name from shareSeed.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getTrackTitle();
                    // A title equal to the no_track string counts as no title, but the uri of the
                    // current item is still appended.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        emailDescription = getString(R.string.listening_to, trackTitle );
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null) {
                        if (emailDescription.length() > 0) {
                            emailDescription += " ";
                        }
                        // The uri is appended after a space. With no usable title it stands alone,
                        // not wrapped by listening_to.
                        emailDescription += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildTrackLabel already wraps in listening_to, so this branch is not wrapped
                    // again.
                    emailDescription = buildTrackLabel(playlist.getCurrentItem());
                }

                emailDescription = (emailDescription.length() > 0) ? emailDescription : getString(R.string.listening_to, AppResources.getSourceName(this, shareSeed));
                // A plain-text ACTION_SEND with the description as EXTRA_TEXT, started without a
                // chooser.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");

                emailIntent.putExtra(Intent.EXTRA_TEXT, emailDescription);
                startActivity(emailIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The toolbar stop sends the intent without checking which list is playing.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // The repeat items count as handled only with a playlist loaded. Otherwise they
                // fall through to super.
                if (playlist != null) {
                    // No toast text is passed, so the menu changes the mode silently.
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
            case R.id.shuffle_mode_on:
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    // This matches onPrepareOptionsMenu. The service must be on this list with a
                    // current index other than -1.
                    if (isSamePlaylist && index != -1) {
                        Intent intent = new Intent(this, Podcast25647_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        // As in onItemClick, the list is published through the manager before the
                        // episode screen starts.
                        Podcast25647_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(Podcast25647.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast25647.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The row position is saved first, and refreshAdapter scrolls back to it when the
                // expanded list arrives.
                savePlaylistPosition();
                refreshPlaylist();
                handled = true;
                break;
        }

        // Items not handled here, including the two shuffle entries, go to super.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause, so the next refreshAdapter can return to the same row.
        savePlaylistPosition();

        retainingConfig = false;
    }

    /**
     * Updates a managed dialog each time it is shown. The info dialog is filled from the trackInfo
     * fields. Showing the progress dialog starts a fetch for pendingTrackItem, and the result
     * arrives through showTrackInfoDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO) {

            // Sections are refilled only while showingTrackInfo is set. Each section shows
            // heading, divider and text when its string is non-empty and hides all three
            // otherwise. For example, an empty trackInfoYear removes the whole year block, and a
            // missing title is replaced by the track_has_no_title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year and listener sections all follow this pattern. Each
                // findViewById result is checked, so a layout that lacks one of the views just
                // skips it.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // This section holds the five stream lines built by showTrackInfoDialog, and it is
                // hidden for files and assets, where that text is empty.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out. An
                            // earlier scroll would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DLG_TRACK_INFO_PROGRESS) {

            // Entering this dialog starts the fetch for pendingTrackItem. This also covers the
            // case where the dialog is re-shown after a restore that brought back
            // "GettingTrackInfo".
            if (pendingTrackItem != null) {
                // Copied to a final local, so the listeners below capture this item even if the
                // field changes before the result.
                final AudioItem item = pendingTrackItem;
                boolean isLive = item.source.isLive();
                if (isLive) {
                    // Live streams are queried remotely only if their uri differs from
                    // lastBadHtml. Otherwise the dialog opens at once with empty stream info.
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        // The listener calls showTrackInfoDialog, which posts its work to the main
                        // handler, so the task may call it from any thread.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new OnTrackInfoListener() {
                            @Override
                            public void onTrackInfoRetrieved(StreamInfo info) {
                                showTrackInfoDialog(item, info);
                            }
                        });
                        trackInfoTask = task;
                        // The uri is the task's single parameter. trackInfoTask is set before
                        // execute, so a quick cancel can reach the task.
                        task.execute(item.uri);
                    } else {
                        // The empty StreamInfo still goes through showTrackInfoDialog, which then
                        // shows only the title and description.
                        showTrackInfoDialog(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    OnTrackInfoListener listener = new OnTrackInfoListener() {
                        @Override
                        public void onTrackInfoRetrieved(StreamInfo info) {
                            showTrackInfoDialog(item, info);
                        }
                    };
                    String assetFile = null;
                    if (item.isAsset()) {
                        // Assets are read through an open AssetFileDescriptor, and the task
                        // receives the descriptor rather than a path.
                        AssetInfoLoadTask task = new AssetInfoLoadTask(listener);
                        trackInfoTask = task;
                        try {
                            assetFile = item.uri;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "a" and uri "b.mp3" open "a/b.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetFile = folder + "/" + assetFile;
                            }

                            // openFd throws for a missing asset, and also for an asset stored
                            // compressed in the APK.
                            AssetFileDescriptor afd = getAssets().openFd(assetFile);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On a failed open, the task and item are dropped, and the progress
                            // dialog is removed by a post, so the removal runs after the current
                            // show completes.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable () {
                                    @Override
                                    public void run() {
                                        removeDialog(DLG_TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are read by FileInfoLoadTask from
                        // their uri.
                        FileInfoLoadTask task = new FileInfoLoadTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Nothing to fetch, so the progress dialog is removed by a post for the same
                // reason.
                if (handler != null) {
                    handler.post(new Runnable () {
                        @Override
                        public void run() {
                            removeDialog(DLG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                // Shown only when the service holds this list and the list has a current index,
                // the same test the goto handler repeats.
                boolean isVisible = playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.getCurrentIndex() != -1);
                item.setVisible(isVisible);
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Codes 1, 2 and 3 come from requestStoragePermission. The result carries only the
            // code, so pendingTrackIndex supplies the row. A denial or an empty grantResults does
            // nothing beyond the clearing below.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending type and track are cleared after any result, including codes passed to
        // super, so a later grant cannot reuse a stale index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs only when a stopped screen comes back, not on first start. For manager-built lists it
     * checks the manager's stored status and refreshes from that.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // An EXPANDED status triggers a fresh expand. SAVED reloads the stored list with a 24 h
        // maximum age.
        if (playlistExpandable) {
            AdLoader.resume();
            // The status comes from the manager's stored state. Other values, such as FRESH or
            // LOADING, start nothing.
            PlaylistStatus status = Podcast25647_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info, spinner, refresh and status fields under the keys onCreate reads. The
     * playlist itself is not saved here but through the manager in onStop.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            // Saved only while a fetch is pending. Without the key, onCreate reads null and treats
            // nothing as pending.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The keys here must match those read in onCreate, including "LastBad7Html" and
        // "StartProgressWhenActionReady".
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is visible. Otherwise the last
        // stored value is written again on the next save.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

    /**
     * Binds both services and registers the four receivers. Each step checks a flag or field
     * first, so a repeated onStart without onStop does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The player service is bound first. Its connection later syncs the playlist and starts a
        // cleanup.
        startAudioService();

        // cacheServiceBinding blocks a second bind between bindService and the connection
        // callback. onStop clears it together with cacheServiceBound.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            // BIND_AUTO_CREATE creates the cache service when it is not running, and the binding
            // keeps it alive until onStop unbinds.
            bindService(new Intent("com.mivorio.dev245803.app667242.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, which pairs it with the
        // unregister-and-null in onStop.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED");
            // Every action AudioCacheServiceReceiver branches on must be added here, or its
            // broadcasts never arrive.
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR");

            // An intent with no category still matches a filter holding CATEGORY_DEFAULT, so this
            // does not exclude plain broadcasts.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            // An action added to AudioServiceReceiver needs a matching addAction here.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app667242.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                // From API 33 an export flag can be given, and RECEIVER_NOT_EXPORTED limits this
                // receiver to broadcasts from this app. The other three receivers are registered
                // without a flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(playlistManagerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(playlistManagerReceiver, filter);
                }
            }
        }
    }

    /**
     * Undoes onStart. It saves the list, cancels cleanup, unbinds both services after detaching
     * the cache from the adapter, unregisters the receivers and drops view references.
     */
    @Override
	protected void onStop() {
		super.onStop();

        // The playlist is saved on stop unless a save is already running.
        if (playlistExpandable && !Podcast25647_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheCleanupTask != null) {
            // Cancelling makes the loops stop at their next isCancelled check, and onPostExecute
            // skips the redraw.
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        // Bindings and receivers taken in onStart are released here. The flags are reset so the
        // next onStart binds again.
        if (serviceConnected) {
			// Unbinding ends this screen's hold on the player. The service keeps running only if
			// it was also started or is bound elsewhere.
			unbindService(playbackConnection);
			serviceConnected = false;
            serviceBindRequested = false;
		}

        // The adapter drops its cache reference before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((AudioCache) null);
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            // Both cache flags are reset together, so onStart's guard allows a new bind.
            cacheServiceBinding = false;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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

        // Dropped so that the next setStatusText looks the view up again after a restart.
        trackTitleView = null;
        
        // With seekBar null, progressUpdater stops rescheduling itself.
        seekBar = null;

        // Only the spinner is hidden. An expand still running in the manager carries on, and a
        // later onCreate shows the spinner again while it runs.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On connect, the service decides which playlist instance this screen uses. If the service has
     * none or an empty one, it gets ours. If it holds the same playlist, ours is replaced by its
     * instance so both share one cursor and state. If it holds a different playlist, neither side
     * changes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder b = (ServiceBinder) service;
			// ServiceBinder hands the service over through serviceRef, and the null check below
			// allows get() to return nothing.
			audioService = (AudioService) b.serviceRef.get();

            serviceConnected = true;
            // Nothing is synced while either side is missing. A list that arrives later is handed
            // over by PlaylistManagerReceiver.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none. For example, a service holding a
                // 0-item list is given this one.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    // With the service's instance adopted, cursor moves made by the service show
                    // here without any copying.
                    playlist = svcPlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    // The adapter switches to the same instance, so the rows follow the service's
                    // cursor.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // Rebuilt after each connect, because cleanup compares cache states with what the
                // service is playing.
                cacheCleanupTask = new CacheCleanupTask();
                if (cacheCleanupTask != null) {
                    cacheCleanupTask.execute();
                }

                if (needsPlaybackSync) {
                    // The request is acted on once. Clearing it keeps a reconnect from restarting
                    // at track 0.
                    playTrack(0);
                    needsPlaybackSync = false;
                }
            }
            // The goto_current_track visibility depends on audioService, so the menu is rebuilt
            // once it is known.
            supportInvalidateOptionsMenu();
		}
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	// serviceBindRequested stays set, so startAudioService does not bind again while the
        	// system reconnects.
        	serviceConnected = false;
        }      
    };

    /**
     * Attaches the cache service to the adapter, queues the load of this screen's cache file and
     * starts a cleanup. Disconnect detaches the adapter again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder b = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheServiceBound = true;
            // Loading the cache index is asynchronous. Its LOADED broadcast for this same file
            // name triggers another cleanup and a redraw in AudioCacheServiceReceiver.
            audioCacheService.queueFile("Podcast25647_cache.dat");

            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    // Only autoplay is set here. Which list the service plays is left to
                    // playbackConnection and syncServicePlaylist.
                    audioService.setAutoPlay(true);
                }
            }

            // From here on, the adapter can show the cache status per row. onStop and
            // onServiceDisconnected remove it again.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            // Cleanups start both here and in playbackConnection, so whichever service connects
            // second triggers a run that has both. doInBackground returns false until both are
            // set.
            cacheCleanupTask = new CacheCleanupTask();
            if (cacheCleanupTask != null) {
                cacheCleanupTask.execute();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheIndex = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((AudioCache)null);
            }
        }
    };

    /**
     * Each run flips the time label between visible and invisible, which makes it blink.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    
    /**
     * Updates the seek bar and time label from the service. It reposts itself every 1000 ms only
     * while playing, and stops once seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        	// Nothing updates until the service is bound and the seek bar exists.
        	if (audioService != null) {
        		if (seekBar != null) {
                    int seekPos = audioService.getPosition();
        			// A position of -1 means the service has none. The label then shows "0:00".
        			if (seekPos != -1) {
		        		// setProgress clamps values to the bar's range, so -1 shows as the start.
		        		seekBar.setProgress(seekPos);

                        // TimeFormatter turns the position into the label text, the same call that
                        // formats POSITION_CHANGED broadcasts.
                        String timeLabel = TimeFormatter.formatTime(seekPos);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(timeLabel);
                        }
        			} else {
		        		seekBar.setProgress(seekPos);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
        			}

	        		if (audioService.isPlaying()) {
		        		// The loop reposts through the seek bar on the main thread. Once playback
		        		// stops it ends, and a new post is needed to restart it.
		        		seekBar.postDelayed(this, 1000);
		        	}
        		}
        	}
        }
    };

	/**
	 * Receives player broadcasts between onStart and onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	
	    /* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // All player broadcasts are ignored unless this screen's playlist is the one the
            // service is playing.
            if (isPlaybackActive()) {
                if ("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED".equals(action)) {
		    		intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATE");
		    		intent.getIntExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 0);
                    // A state change redraws every row, so the activated row follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
		    	} else if ("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED".equals(action)){

                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int seekPos = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        String timeLabel = TimeFormatter.formatTime(seekPos);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(timeLabel);
                        }
                    }
		    	} else if ("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
		    	} else if ("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED".equals(action)){
                } else if ("com.mivorio.dev245803.app667242.broadcast.ERROR".equals(action)){
                    // An error replaces the status line, which onSaveInstanceState then keeps
                    // across recreation.
                    String errMsg = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
                    if (errMsg != null) {
		    			setStatusText(errMsg);
		    		}
                }
            }
		}
	
	}

    /**
     * Receives cache broadcasts between onStart and onStop. Unlike the player receiver, it does
     * not check which list the service plays, and each branch looks the uri up in this list
     * itself.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a redraw is needed, because each row reads its state from the cache while
            // binding.
            if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE".equals(action)){
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)){
                // Both DOWNLOADED and ALREADY_IN_CACHE reach this branch, so either can start
                // playback when the broadcast carries AUTOPLAY.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        // indexOf matches by uri. -1 means the uri is not in this list, and the
                        // broadcast is then ignored.
                        index = playlist.indexOf(uri);
                    }
                    if (index != -1) {
                        // Playback starts only for a uri in the current list, and only when the
                        // download was requested with AUTOPLAY. The play intent is sent even
                        // without a bound service, and startAudioService then binds.
                        if (intent.getBooleanExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false)) {
                            if (audioService != null) {
                                // With a bound service, the list is set first so that TRACK_INDEX
                                // refers to it.
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setAutoPlay(true);
                            }
                            // The intent names AudioService directly, because audioService may
                            // still be null on this path.
                            Intent playIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY", null, Podcast25647.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
                            startService(playIntent);
                            startAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED".equals(action)){
                String uri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOf(uri);
                        if (index != -1) {
                            // Only uris in this list produce the toast.
                            Toast.makeText(Podcast25647.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED".equals(action)){
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILENAME");
                // Only this screen's cache file triggers cleanup and a redraw.
                if (filename != null && filename.equals("Podcast25647_cache.dat")) {
                    cacheCleanupTask = new CacheCleanupTask();
                    if (cacheCleanupTask != null) {
                        cacheCleanupTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED".equals(action)){
            } else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR".equals(action)){
                String errMsg = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
                if (errMsg != null && errMsg.length() > 0) {
                    // Any non-empty error message from the cache is shown as a long toast,
                    // whichever list it concerns.
                    Toast.makeText(Podcast25647.this, errMsg, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Tells whether playback belongs to this screen. A service reference must exist and hold a
     * playlist that isSamePlaylist matches. The player receiver and the prev and next buttons
     * depend on it.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_SET".equals(action)){
            } else if ("com.mivorio.dev245803.app667242.SetRingtoneService.ERROR".equals(action)){
            }
        }

    }

    /**
     * Installs the manager's list after a load or expand, and drives the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    // Computed before playlist is replaced below, because it compares the
                    // service's list with the old one. Moving it after the assignment would
                    // compare against the new list instead.
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        updateServicePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = getShuffleMode();
                // The manager publishes its result through a static, not the intent. A null result
                // leaves the current list in place.
                Playlist p = Podcast25647_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // Repeat is forced to OFF on every load, whatever setRepeatMode last stored in
                    // preferences.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;

                    // syncServicePlaylist runs before the adapter refresh, so the activated row
                    // already matches the service's track on the first bind.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // A freshly loaded list is written back at once under the same file name that
                    // startPlaylistLoad reads.
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // The menu is rebuilt, because the visibility of goto_current_track depends on
                    // the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // A failed load falls back to a full expand from the track arrays, which also
                // shows the refresh spinner.
                refreshPlaylist();
            } else if ("com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as PLAYLIST_LOADED except the save, because refreshPlaylist asked
                // the manager to save after expanding.
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    updateServicePlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = getShuffleMode();
                Playlist p = Podcast25647_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when no playlist came back, so a failed expand cannot
                // leave it spinning.
                hideRefreshProgress();
            } else if ("com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){

            } else if ("com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager.broadcast.ERROR".equals(action)){
                // The status arrives as the name of a PlaylistStatus constant.
                String status = intent.getStringExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not an enum constant, and such a name is ignored. Only
                    // ERROR_EXPANDING has an effect here.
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

                    }
                }
            }
        }

    }

    /**
     * Brings the service in line with a freshly loaded or expanded playlist. When the service
     * already holds a playlist of the same identity, the new list's cursor is moved to the track
     * the service is actually on. The service's player state is copied over, and the new list is
     * then handed to the service. Nothing happens if there is no service or the new list is null.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // This is tested against the field playlist. Both callers pass that field, so in
                // practice it is the incoming list. Equivalent lists skip the cursor realignment
                // and only take the player state.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is busy with a different playlist. Return without replacing
                        // it, so refreshing this screen never takes over playback that belongs to
                        // another list.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own cursor is trusted only if it points at the item the
                    // service reports as current. Otherwise the item is looked up in the new list,
                    // first as an object and then by uri, because reloaded items may be new
                    // instances with the same uri.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // advance playlist to matching position if we can
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            index = newPlaylist.indexOf(ai);
                            if (index == -1) {
                                index = newPlaylist.indexOf(ai.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A failed lookup leaves index at -1, which isValid rejects, so the new list
                    // keeps its own cursor instead of being set to -1.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied even when the lists were equivalent, so the context menu and
                // adapter see Playing, Paused or Stopped as the service has it.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // This is also reached when the service had no playlist yet, so an idle service always
            // adopts the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Starts a full expand in the manager service, which saves the list afterwards and shows the
     * refresh spinner. The track array ids go in the intent. The expander published beforehand
     * carries only the path, the modes and the item class.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast25647_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast25647/podcast_playlist_667242_245803_25647";
        expander.advanceMode = Playlist.AdvanceMode.MANUAL;
        expander.orderMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev245803.app667242.Podcast25647_Episode";
        Podcast25647_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25647_track_files);
        expandIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25647_track_titles);
        expandIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25647_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25647_track_types);
        // This file name must match the one used by startPlaylistLoad and savePlaylist.
        expandIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", "Podcast25647_playlist.json");
        expandIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner is shown now, or deferred until the menu exists. PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, and afterwards swaps in the playlist and the cache. The
     * list is then scrolled back to the row stored by savePlaylistPosition, defaulting to 0.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The screen itself is both the click listener and the context-menu listener, and
                // the cache may still be null here.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast25647));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    // An existing adapter keeps its cache when audioCacheService is null, rather
                    // than being detached.
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCache(audioCacheService);
                    }
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Defaults to row 0 when nothing was saved.
                int listPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listPosition);
                }
            }

            if (needsPlaybackSync && playlist != null && audioService != null) {
                boolean playlistInSync = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 is started only when the service is waiting to start, or when it is
                // paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistInSync)) {
                    playTrack(0);
                }
                needsPlaybackSync = false;
            }
        }
    }

    /**
     * Moves the cursor to index first, so the adapter and the service both see the new current
     * track. The cursor moves even when no service is bound and nothing starts.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // setCurrentIndex receives the index as given. The adapter lookup below decides
            // whether playback starts.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            // The item comes from the adapter, not the playlist. Without an adapter, playback does
            // not start.
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            // The service gets this list before the play intent, so TRACK_INDEX and SEEK_TO apply
            // to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            // For example, index 3 with an adapter and a bound service sends PLAY with TRACK_INDEX
            // 3, plus SEEK_TO set to the cache's stored size for row 3's uri when the cache is
            // bound.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // The cache's stored size for this uri is sent as SEEK_TO. Rewind resets it to 0,
                // and the menu offers rewind only while it is above 0, so it serves as the resume
                // point. Negative values are not sent.
                int seekTo = audioCacheService.getSize(item.uri);
                if (seekTo >= 0) {
                    playIntent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekTo);
                }
            }
            startService(playIntent);
            // Cleared so that setStatusText looks the view up again on its next call.
            trackTitleView = null;
            if (!serviceConnected) {
                serviceBindRequested = true;
                // Binds with the play intent itself when no connection exists.
                // serviceBindRequested stops startAudioService from issuing a second bind
                // meanwhile.
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Supplies the order mode for every list this screen builds, loads or expands, and the
     * starting point of the shuffle toggle.
     */
    private Playlist.OrderMode getShuffleMode() {
        Playlist.OrderMode m = Playlist.OrderMode.SEQUENTIAL;
        if (m == null) {
            if (playlist != null) {
                m = playlist.orderMode;
            } else if (audioService != null) {
                m = audioService.getOrderMode();
            } else {
                m = Playlist.OrderMode.SEQUENTIAL;
            }
        }
        return m;
    }

    /**
     * Writes the first fully visible row, the player state and the current track to this
     * activity's private preferences.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0 so the restore scroll stays
            // in range.
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == -1) {
                visiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", visiblePosition);
                    if (playlist != null) {
                        // playerState is stored by enum name, and currentTrack may be -1.
                        // refreshAdapter reads back only listIndex.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // is paused further.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Binds only once per start. The request flag stays set until onStop unbinds.
     */
    private void startAudioService() {
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app667242.audio.action.START", null, this, AudioService.class);
            // Carries the same player type as the other intents in this class.
            intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS is granted at install before API 23 (M), so only M and later need the
        // runtime check.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Opens the system screen for this package after the user agrees. The outcome comes back
     * through onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        // The explanation dialog comes first, and the settings screen opens only after OK.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()  {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: uri opens the write-settings page for this app's
                                // package, written out in full.
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev245803.app667242"));
                                // Started for a result, so onActivityResult can check
                                // canWriteSettings again when the user returns.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // fall through
                            default:
                                // Any other button clears the request, so onActivityResult has
                                // nothing to resume.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * If the refresh item does not exist yet, the spinner is deferred. onCreateOptionsMenu shows
     * it once the item is created, and the flag survives rotation through the saved state.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // The indeterminate layout replaces the refresh icon until hideRefreshProgress clears
            // the action view.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressActionPending = false;
        } else {
            progressActionPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Cleared in both cases, so a deferred spinner cannot appear after the work has ended.
        progressActionPending = false;
    }

    /**
     * Publishes the current list through the manager's static and asks the manager to save it
     * under the shared file name. The PLAYLIST_SAVED broadcast that follows changes nothing here.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev245803.app667242.Podcast25647.PlaylistManager.action.SAVE", null, Podcast25647.this, Podcast25647_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", "Podcast25647_playlist.json");
        Podcast25647_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Reconciles the cache index with the playlist and the player. Its result is true when any
     * cache entry changed, and then the list is redrawn. The loops stop early once the task is
     * cancelled.
     */
    final class CacheCleanupTask extends AsyncTask<Void, Boolean, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task never touches the view. A run with no changes skips the redraw.
            if (!isCancelled() && result) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs off the main thread and reads the screen's playlist and service fields directly.
         * Every state change goes through audioCacheService, and the returned flag decides the
         * redraw.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            // Ends with false, so no redraw, until both the playlist and the cache service exist.
            if (playlist == null || audioCacheService == null) {
                // bail if not ready
            } else {
                // Both storage flags are read once per run, so a change in storage state is seen
                // on the next run.
                boolean keepFiles = StorageUtils.isExternalStorageReadable();
                boolean autoDownload = StorageUtils.isExternalStorageAvailable();

                if (audioService != null) {
                    // Computed once per run, so a service that switches lists during the run is
                    // seen on the next run.
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // With another playlist playing, isSamePlaylist is false, so no row here is
                    // treated as playing and updatePlaybackStatus makes no change.
                    AudioItem playingItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {

                            String cacheItemUri = item.uri;
                            boolean isPlayingItem = item.isSameItem(playingItem);

                            if (audioCacheService.contains(cacheItemUri)) {
                                CacheItem ci = audioCacheService.getItem(cacheItemUri);
                                if (ci.downloaded) {
                                    // The downloaded mark is kept only when files are meant to be
                                    // kept and the cached file still exists on disk.
                                    boolean isDownloaded = keepFiles && isCachedFileOnDisk(cacheItemUri);
                                    if (!isDownloaded) {
                                        audioCacheService.setDownloaded(cacheItemUri, false);
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState state = ci.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item is a downloadable, non-live source.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        // download(uri, false, false) asks for a plain download
                                        // without autoplay, as the download menu entry does.
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // current track becomes STOPPED.
                                    if (!(isSamePlaylist && isPlayingItem)) {
                                        audioCacheService.setStatus(cacheItemUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Runs for every item, cached or not, so the current track gets its
                            // state even when it was missing from the cache.
                            result = updatePlaybackStatus(result, isSamePlaylist, isPlayingItem, cacheItemUri);
                        }
                    }
                } else {
                    // Without a player, only the downloaded marks are checked. Playing and queued
                    // states wait for a run that has the service.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {

                            String cacheItemUri = item.uri;

                            if (audioCacheService.contains(cacheItemUri)) {
                                CacheItem ci = audioCacheService.getItem(cacheItemUri);
                                if (ci.downloaded) {
                                    boolean isDownloaded = keepFiles && isCachedFileOnDisk(cacheItemUri);
                                    if (!isDownloaded) {
                                        audioCacheService.setDownloaded(cacheItemUri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }

            }
            return Boolean.valueOf(result);
        }

        /**
         * Sets STREAMING or PLAYING for the current track while it plays, and PAUSED while it is
         * paused. A stopped track keeps its status.
         */
        private boolean updatePlaybackStatus(boolean result, boolean isSamePlaylist, boolean isPlayingItem, String cacheItemUri) {
            if (isSamePlaylist && isPlayingItem) {
                // result only ever turns true here, so the caller's flag builds up over all rows.
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    if (audioService.isStreaming()) {
                        // isStreaming decides between STREAMING and PLAYING, and either state
                        // keeps the stream entry out of the row menu.
                        audioCacheService.setStatus(cacheItemUri, CacheItem.CacheState.STREAMING);
                        result = true;
                    } else {
                        audioCacheService.setStatus(cacheItemUri, CacheItem.CacheState.PLAYING);
                        result = true;
                    }
                } else {
                    boolean isPaused = audioService.isPaused();
                    if (isPaused) {
                        audioCacheService.setStatus(cacheItemUri, CacheItem.CacheState.PAUSED);
                        result = true;
                    }
                }
            }
            return result;
        }
    }
}
