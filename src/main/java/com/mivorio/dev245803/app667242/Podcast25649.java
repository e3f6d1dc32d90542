/*
 * Drives a podcast episode list: a RecyclerView of playlist entries, a bound playback service that
 * plays them, and a bound cache service that downloads them and records resume positions. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * a separate playlist manager service. The result comes back as a broadcast that replaces the
 * playlist field and is handed to the playback service. Binding and receiver registration happen
 * in onStart and are undone in onStop. Context-menu actions carry the row position in the item id
 * and the action in the group id. Setting an episode as a ringtone runs a chain of write-settings
 * and storage permission steps, with the pending request kept in two fields.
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

/**
 * Besides its lifecycle work, the activity receives row clicks and context-menu requests from
 * PlaylistAdapter and clicks from the transport buttons. Most methods read the shared fields
 * playlist, audioService and audioCacheService and check them for null first, because either
 * service may be unbound at any moment.
 */
public class Podcast25649 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * Set when the stream-info dialog is filled and cleared by its OK or cancel. It is saved
	 * across recreation; when restored as true, onCreate passes a zero age limit to loadPlaylist
	 * instead of 24 hours.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the info dialog's ScrollView. It is captured in
	 * onSaveInstanceState and re-applied in onPrepareDialog once the view is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are the text shown in the info dialog. onPrepareDialog hides any section whose
	 * string is null or empty, heading and divider included.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Records that refresh progress was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start the spinner once the item is inflated.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
	 * this is false.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track resources describe a playlist that must be loaded or expanded through
	 * the playlist manager, rather than built directly in onCreate.
	 */
	private boolean playlistIsExpandable;
	private Playlist playlist;
	private SeekBar progressBar;
	private TextView timeCurrentView;
	/**
	 * The most recently started cache refresh; onStop cancels it and drops the reference.
	 */
	private CacheRefreshTask cacheRefreshTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private int initialPrimaryColor = -536870913;
	private int initialSecondaryColor = -536870913;
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = false;
	private boolean showShareAction = false;
	/**
	 * Created with the activity, so posts made from background loader callbacks run on the UI
	 * thread, where dialogs may be removed or shown.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable uses
	 * it.
	 */
	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether the parent screen can be reached, passing this activity
		// and the fixed key "material".
		return helper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
		// A value of -1 means no toolbar colour was produced, so the last stored colour is kept.
		if (toolbarColor != -1) this.toolbarColor = toolbarColor;
	}
	
	/**
	 * Checked in onCreateItemContextMenu before the download entries are offered. Being static, it
	 * is shared by every instance.
	 */
	private static boolean downloadsEnabled = false;
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the system write-settings screen started by
		// requestWriteSettingsPermission. If the permission is now granted and a request is still
		// pending, the storage-permission step resumes with the saved code and index. Otherwise
		// the pending pair is cleared so a later result cannot act on it.
		if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                    requestPermissionAndSet(pendingRequestCode, pendingRequestIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        // Always forwarded, so results for other request codes still reach the superclass.
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1, 2 and 3 are the ones requestPermissionAndSet passes to requestPermissions. The
		// playlist index comes from pendingRequestIndex, because the result carries no item. A
		// denied or empty grant result does nothing.
		switch (requestCode) {
			case 1: { // Set as ringtone.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int actionCode = pendingRequestIndex;
					setAsSound(actionCode,RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: { // Set as notification sound.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int actionCode = pendingRequestIndex;
					setAsSound(actionCode,RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: { // Set as alarm sound.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int actionCode = pendingRequestIndex;
					setAsSound(actionCode,RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared after every code, including ones handled by the superclass, so a stale index
		// cannot be reused by a later grant.
		pendingRequestCode = -1;
        pendingRequestIndex = -1;
	}

	/**
	 * Pending permission request and the playlist index it applies to; -1 in both means nothing is
	 * pending. Every path that ends or abandons the flow resets both.
	 */
	private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
	
	/**
	 * First step when settings can't yet be written. It stores the code and index, then asks the
	 * user to confirm before opening the system write-settings screen. OK leads to
	 * onActivityResult with code 50. Cancel, back or dismissal clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int audioItem) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = audioItem;
		DialogInterface.OnClickListener listener;
        listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The data URI names this package so the settings screen opens on this
                        // app's own toggle.
                        final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev245803.app667242"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
	}
	
	/**
	 * Second step: make sure external storage can be written, then call setAsSound with the
	 * RingtoneManager type matching the code (1 ringtone, 2 notification, 3 alarm). It may be
	 * entered directly or again from onActivityResult. The code and index are stored first so
	 * onRequestPermissionsResult can finish the job asynchronously.
	 */
	private void requestPermissionAndSet(int requestCode, int audioItem) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = audioItem;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			boolean mayRequestPermission = true;
			// When a rationale is due, the system request is delayed until the user confirms the
			// explanation dialog. mayRequestPermission is cleared so the request isn't also fired
			// right away.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                mayRequestPermission = false;
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the field rather than the parameter, because the click
                                // arrives later and the field holds the code of the request still
                                // pending.
                                ActivityCompat.requestPermissions(Podcast25649.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
					public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            }
            if (mayRequestPermission) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else { // Permission has already been granted.
			// No permission round trip is needed here, so the sound is set at once and the pending
			// pair is cleared in the same call.
			switch (requestCode) {
				case 1: {
					setAsSound(audioItem,RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(audioItem,RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(audioItem,RingtoneManager.TYPE_ALARM);
					break;
				}
			}
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
		}
	}

	/**
	 * The same listener is attached to both buttons. Each caller's onClick tells them apart by the
	 * which argument, and treats anything other than BUTTON_POSITIVE as a refusal.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Checks run in order: storage mounted, playlist present, index valid, item present, item not
	 * live, and for ringtones a phone radio present. Each failure shows its own toast. Only when
	 * all pass is SetRingtoneService started with the item, the playlist folder and the sound
	 * type. Its outcome arrives through SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						// A missing TelephonyManager is counted as having a phone. Only a manager
						// that reports PHONE_TYPE_NONE blocks the ringtone case; notification and
						// alarm sounds are allowed either way.
						boolean hasPhone = !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app667242.SetRingtoneService.AUDIO_ITEM", audioItem);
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
	 * Maps the three RingtoneManager types to display strings for toasts. Any other value throws
	 * IllegalArgumentException. setAsSound's callers only pass the three constants.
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
	 * Sets up the list, restores saved dialog and menu state, then picks a playlist source. If the
	 * manager is idle and the playlist is expandable, a load is started and the list fills in when
	 * PLAYLIST_LOADED arrives. If it is not expandable, the playlist is built from resources and
	 * shown at once. If the manager is busy, the refresh spinner is shown and its broadcast is
	 * awaited.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast25649_activity_title);
		
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once from the app theme; later used by AppResources.getSourceName for the
        // fallback share text.
        if (colorIndex == -1) colorIndex = AppResources.getThemeIndex(this);

		boolean showingStreamInfo = false;
		if (savedInstanceState != null) {
			// showingStreamInfo starts from the dialog flag and also becomes true when a
			// track-info fetch was under way. Either case counts as an info view being restored.
			showingStreamInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingStreamInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared here, and refreshAdapter and the service connection only auto-play while it is
		// true.
		pendingRefresh = false;
		if (!Podcast25649_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this,R.array.Podcast25649_track_types,R.array.Podcast25649_track_files);
			if (playlistIsExpandable) {
				// A zero age limit is passed when an info view is being restored; otherwise
				// 86400000 ms (24 × 60 × 60 × 1000). The limit goes to the manager as
				// MAX_AGE_MILLISECS.
				long ageLimit = 0;
				if (!showingTrackInfo && !showingStreamInfo) {
					ageLimit = 86400000; // 24 hours in milliseconds
				}
				needRefreshAction = true;
				loadPlaylist(ageLimit);
			} else {
				// The builder reads the four track arrays directly, with manual advance, repeat
				// off and the episode activity as the item class. The playlist is ready before the
				// services bind.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Podcast25649/podcast_playlist_667242_245803_25649";
				builder = builder.withTracks(this,R.array.Podcast25649_track_files,R.array.Podcast25649_track_titles,R.array.Podcast25649_track_descriptions,R.array.Podcast25649_track_types);
				builder.advanceMode = Playlist.AdvanceMode.MANUAL;
				builder.orderMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClassName = "com.mivorio.dev245803.app667242.Podcast25649_Episode";
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// The manager is already loading or expanding for this screen. On a fresh start the
			// flags are computed from resources. After recreation the restored values are kept,
			// and the pending broadcast will deliver the playlist.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,R.array.Podcast25649_track_types,R.array.Podcast25649_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Podcast25649_PlaylistManager.isLoadingOrExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout content = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, content);

        // The display's rotation is recorded when it can be read; -1 remains the value when it
        // can't.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        // Initialize the window rotation (if we can determine it).
        if (display != null) {
            displayRotation = display.getRotation();
        }
	}

    /**
	 * Combine the current artist, album, and date into a display string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String itemText = "";
		
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String date = audioItem.date;
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);
				
				String itemName = title;
				
				if (hasArtist || hasAlbum || hasDate) {
					itemName = itemName + " (";

					if (hasArtist) {
						itemName = itemName + artist;
						if (hasAlbum) itemName = itemName + ", " + album;
						// The date string goes through DateParser and is shown with an abbreviated
						// date and no time; the same formatting appears in all three branches.
						if (hasDate) itemName = itemName + ", " + DateUtils.formatDateTime(this,DateParser.parse(date).getTime(),DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					} else if (hasAlbum) {
						itemName = itemName + album;
						if (hasDate) itemName = itemName + ", " + DateUtils.formatDateTime(this,DateParser.parse(date).getTime(),DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					} else if (hasDate) itemName = itemName + DateUtils.formatDateTime(this,DateParser.parse(date).getTime(),DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					itemName = itemName + ")";
				}
				
				if (itemName.length() > 0) itemName = itemName + " ";
				itemText = itemName + audioItem.uri;
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				itemText = audioItem.uri;
			}
		}
		
		return getString(R.string.listening_to, itemText);
	}

	int colorIndex = -1;
    private int displayRotation = -1;

	/**
	 * Publishes the playlist through the manager's static holder before launching, so the episode
	 * screen can read the same instance. The launch is wrapped in AdClickAction and only happens
	 * once the interstitial step calls it. CLEAR_TOP reuses an existing episode screen.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			Intent intent = new Intent(this, Podcast25649_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);

            Podcast25649_PlaylistManager.setCurrentPlaylist(playlist);

            AdLoader.showInterstitial(this, new AdClickAction(this, intent));
        }
	}
	
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (timeVisible) timeCurrentView.setVisibility(View.VISIBLE);
				else timeCurrentView.setVisibility(View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	
	/**
	 * Each entry uses its action as the group id and the row position as the item id, which
	 * onContextItemSelected decodes. Nothing is added for an invalid position. Without a bound
	 * cache service only the share entry can appear. With one, remote items that aren't downloaded
	 * get download and stream choices, while other items get play, pause, stop, rewind and delete
	 * choices.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		final int offset = 0;
		final int order = 0;
		
		boolean checkPlaylist;

		boolean invalidPosition = (playlist == null || !playlist.isValidIndex(position));
		if (!invalidPosition) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				// This branch covers remote, non-local items whose file isn't downloaded yet.
				// Their choices depend on the cache state of the URI rather than on the playlist's
				// player state.
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !audioCacheService.isDownloaded(audioItem.uri)) {
					boolean disableDownloads = !downloadsEnabled;
					if (!disableDownloads) {
						String url = audioItem.uri;
						boolean allowDownload = true;
						
						if (audioCacheService != null) {
							CacheItem.CacheState status = audioCacheService.getStatus(url);
							// Downloading is offered only when the URI is not already queued,
							// downloading, downloaded or playing. "Download and play" is also
							// withheld while the item is streaming.
							if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING) {
								allowDownload = false;
							}
						}
						
						if (allowDownload) {
							if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
								contextMenu.add(MENU_GROUP_DOWNLOAD_AND_PLAY,offset + position,order, R.string.audio_context_menu_download_and_play);
							}
							contextMenu.add(MENU_GROUP_DOWNLOAD,offset + position,order, R.string.audio_context_menu_download);
						}
					}

					boolean isDownloading = false;
					String url = audioItem.uri;
					
					if (audioCacheService != null) {
						CacheItem.CacheState status = audioCacheService.getStatus(url);
						isDownloading = (status == CacheItem.CacheState.DOWNLOADING);
					}
					
					if (isDownloading) contextMenu.add(MENU_GROUP_CANCEL_DOWNLOAD,offset + position,order, R.string.audio_context_menu_cancel_download);
					
					boolean allowStream = true;
					url = audioItem.uri;
					
					if (audioCacheService != null) {
						CacheItem.CacheState status = audioCacheService.getStatus(url);
						// Stream is offered only when the item isn't already streaming,
						// downloading, downloaded or playing from cache.
						if (status == CacheItem.CacheState.STREAMING || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING) {
							allowStream = false;
						}
					}
					
					if (allowStream) contextMenu.add(MENU_GROUP_STREAM,offset + position,order, R.string.audio_context_menu_stream);
					// True only when the service holds this same playlist and the row is its
					// current item, so pause, stop and rewind act on the track actually loaded.
					checkPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
					if (checkPlaylist && audioService.isPlaying()) contextMenu.add(MENU_GROUP_PAUSE,offset + position,order, R.string.audio_context_menu_pause);
					if (checkPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
						contextMenu.add(MENU_GROUP_STOP,offset + position,order, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) contextMenu.add(MENU_GROUP_START_OVER,offset + position,order, R.string.audio_context_menu_rewind);
					} else if (audioCacheService.getSize(audioItem.uri) > 0) {
						contextMenu.add(MENU_GROUP_START_OVER,offset + position,order, R.string.audio_context_menu_rewind);
					}
				} else {
					// For local or downloaded items the choice follows the playlist's recorded
					// player state. Play appears unless this row is current and already playing.
					// Pause appears while playing or preparing, and stop appears unless stopped.
					checkPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
					AudioService.PlayerState playState = playlist.playerState;
					if (!checkPlaylist || playState != AudioService.PlayerState.Playing) contextMenu.add(MENU_GROUP_PLAY,offset + position,order, R.string.audio_context_menu_play);
					if (checkPlaylist) {
						if (playState == AudioService.PlayerState.Playing || playState == AudioService.PlayerState.Preparing) contextMenu.add(MENU_GROUP_PAUSE,offset + position,order, R.string.audio_context_menu_pause);
						if (playState != AudioService.PlayerState.Stopped) {
							contextMenu.add(MENU_GROUP_STOP,offset + position,order, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) contextMenu.add(MENU_GROUP_START_OVER,offset + position,order, R.string.audio_context_menu_rewind);
					} else if (audioCacheService.getSize(audioItem.uri) > 0) {
						contextMenu.add(MENU_GROUP_START_OVER,offset + position,order, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only when the cache reports the file as downloaded.
					if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) contextMenu.add(MENU_GROUP_DELETE,offset + position,order, R.string.audio_context_menu_delete);
				}
			
			}
			// Share is added for any valid position, whether or not the cache service is bound.
			if (allowShare) contextMenu.add(MENU_GROUP_SHARE,offset + position,order, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Group ids used to encode the context-menu action. The first three share their numbers with
	 * the request codes that onContextItemSelected passes on for the matching sound type.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_STREAM_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_START_OVER = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Transport buttons. Play, pause and stop are sent as intents to the bound service's class,
	 * using the action strings the service itself supplies, so they reach the running instance
	 * through startService. Prev and next go to the service only when it holds this playlist.
	 * Otherwise they just move the local playlist cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The playlist is handed over before the play intent, so TRACK_INDEX is
					// resolved against this list. A null playlist sends index 0.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
					intent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(),null,this,audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(),null,this,audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.OrderMode orderMode = getShuffleMode();
				String toastMsg = "";
				if (orderMode == Playlist.OrderMode.SEQUENTIAL)
				{
					orderMode = Playlist.OrderMode.SHUFFLE;
					toastMsg = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					orderMode = Playlist.OrderMode.SEQUENTIAL;
					toastMsg = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap advances the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast
				// naming the new mode. With no playlist the cycle starts from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						String msg = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode,msg);
					break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						msg = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode,msg);
					break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						msg = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode,msg);
					break;
				}
			}
		}
	}
	
	/**
	 * Starts the playback service binding, binds the cache service, and registers receivers for
	 * cache, playback, ringtone and playlist-manager broadcasts. Each step is guarded by its
	 * bound, binding or null flag, so a repeated onStart doesn't bind or register twice. onStop
	 * reverses every step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The default play mode preference is reread each time the screen starts, so changes made
		// in the preferences screen apply on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		startAudioService();

        // Start up the audio cache service, if it is not already active.
		if (!audioCacheBound && !audioCacheBinding) {
			// Set before bindService so a second onStart during a pending bind doesn't issue
			// another; the connection callback then sets audioCacheBound.
			audioCacheBinding = true;
			bindService(new Intent("com.mivorio.dev245803.app667242.AudioCache.action.START",null,this,AudioCacheService.class),audioCacheConnection,Context.BIND_AUTO_CREATE);
		}

		if (audioCacheReceiver == null) {
			IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) registerReceiver(audioCacheReceiver, audioCacheFilter);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev245803.app667242.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev245803.app667242.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				// From Android 13 a receiver registration may pass the not-exported flag, limiting
				// this receiver to broadcasts sent from inside the app. Older versions use the
				// plain registration.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(playlistManagerReceiver, playlistFilter, Context.RECEIVER_NOT_EXPORTED);
				else registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
	}

	/**
	 * Binds rather than starts, passing the player type in the intent. serviceBinding blocks a
	 * duplicate bind while the first is still pending. The cache receiver calls this again after
	 * auto-play so the screen stays connected.
	 */
	private void startAudioService() {
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.START",null,this,AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent,audioServiceConnection,Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding. Then the
	 * cache refresh is cancelled, both services are unbound, the four receivers are unregistered,
	 * and cached views are dropped. The binding flags are reset with the bound flags so onStart
	 * can bind again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistIsExpandable && !Podcast25649_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The adapter drops its cache reference before the unbind, so rows stop querying a service
		// that is going away.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) adapter.setCache((AudioCache)null);
		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so setStatusText and setCurrentTimeText look the views up again after the next
		// start.
		trackTitleView = null;
		
		progressBar = null;
		
		hideRefreshProgress();
	}
	
	/**
	 * Cancels any track-info loader and forgets its item, so a late callback won't try to show a
	 * dialog for a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		
		audioService = null;
	}
	
	private boolean configChanging;
	
	/**
	 * Saves the list position and playback cursor on every pause. configChanging, set in
	 * onRetainCustomNonConfigurationInstance, is reset here.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		configChanging = false;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (the layout manager
	 * returns -1), together with the playlist's player state and current index. refreshAdapter
	 * reads listIndex back to restore the scroll.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (trackIndex == -1) trackIndex = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", trackIndex);
					if (playlist != null) {
						editor.putString("playerState",playlist.playerState.name());
						editor.putInt("currentTrack",playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and later swaps in the new playlist and cache, then scrolls
	 * to the saved listIndex. Because && binds tighter than ||, the auto-play check fires when the
	 * service is stopped, or when it is paused on a different playlist.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast25649));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) adapter.setCache(audioCacheService);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
			}

			if (pendingRefresh && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the dialog text, flags and status so onCreate can rebuild an open info dialog and the
	 * refresh menu state after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html",lastBadHtml);
		outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
		// The live scroll offset is read only while the dialog is showing. Otherwise the last
		// stored trackInfoScrollY is not written here, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",trackInfoTitle);
		outState.putString("TrackInfoAlbum",trackInfoAlbum);
		outState.putString("TrackInfoArtist",trackInfoArtist);
		outState.putString("TrackInfoYear",trackInfoYear);
		outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		outState.putString("TrackInfoDescription",trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction",needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",playlistIsExpandable);
		outState.putString("StatusText",statusText);
	}

	/**
	 * Called only when the activity is being recreated for a configuration change, so the flag
	 * marks that case until onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The share item is pinned to the action bar only when showShareAction is set, and removed
	 * otherwise. The refresh item exists only when needRefreshAction is set. If progress was
	 * requested before the item existed, the spinner starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
	
		if (showShareAction) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
		} else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		
		return super.onCreateOptionsMenu(inflater,menu,true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		int id = item.getItemId();
		if (id == R.id.preferences)
		{
			handled = true;
			startActivity(new Intent(this, PodcastPreferences.class));
		}
		else if (id == R.id.share)
		{
			handled = true;

			// The share text prefers what the service is playing: its title, when it isn't the
			// no-track placeholder, followed by the current URI. Otherwise the playlist's current
			// item is formatted through getNowPlayingText. If both give nothing, "listening to"
			// plus the source name is sent.
			String nowPlayingText = "";
			if (audioService != null && audioService.isActive())
			{
				String nowPlaying = audioService.getTrackTitle();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
				{
					nowPlayingText = getString(R.string.listening_to, nowPlaying);
				}
				
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null)
				{
					if (nowPlayingText.length() > 0) nowPlayingText = nowPlayingText + " ";
					nowPlayingText = nowPlayingText + currentTrack.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
			}
			
			String sendText = nowPlayingText;
			if (sendText.length() == 0)
			{
				sendText = getString(R.string.listening_to, AppResources.getSourceName(this,colorIndex));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT,sendText);
			startActivity(sendIntent);
		}
		else if (id == R.id.stop)
		{
			handled = true;
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.refresh) {
			handled = true;
			savePlaylistState();
			expandPlaylist();
		} else if (id == R.id.shuffle_mode_on) {
			Playlist.OrderMode orderMode = Playlist.OrderMode.SHUFFLE;
		} else if (id == R.id.shuffle_mode_off) {
			Playlist.OrderMode orderMode = Playlist.OrderMode.SEQUENTIAL;
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF,null);
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
			}
		} else if (id == R.id.goto_current_track) {
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				
				if (isSamePlaylist && currentIndex != -1) {
					Intent intent = new Intent(this, Podcast25649_Episode.class);
		            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            intent.putExtra("TRACK_INDEX", currentIndex);
	
		            Podcast25649_PlaylistManager.setCurrentPlaylist(playlist);
		            
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
		}
		
		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Shows "go to current track" under the same condition that onOptionsItemSelected checks
	 * before acting on it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				item.setVisible(isSamePlaylist && currentIndex != -1);
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The intent carries only the file name. The playlist itself is passed through the manager's
	 * static holder, which must be set before the service runs.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.action.SAVE", null, this, Podcast25649_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", "Podcast25649_playlist.json");
        Podcast25649_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean pendingRefresh;
	
    /**
     * When returning to a stopped screen with an expandable playlist, the manager's last status
     * decides the refresh. After an expansion the playlist is expanded again. After a save it is
     * reloaded with a 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

		if (playlistIsExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Podcast25649_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 86400000L; // 24 hours
				loadPlaylist(maxAgeMillis);
			}
		}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app667242.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// The ringtone was set -- no additional action required.
			} else if ("com.mivorio.dev245803.app667242.SetRingtoneService.ERROR".equals(action)) {
				// The ringtone could not be set.
			}
		}
	}

    /**
     * Receives the manager's results and installs the delivered playlist in place of the current
     * one. The repeat mode is reset to OFF and the order mode comes from getShuffleMode. The
     * playlist is then synced with the service and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean startNow = true;
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist currentPlaylist = null;

				// Playback is not taken over when there is no service, or when the service holds a
				// different playlist. A service with no playlist counts as free.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Podcast25649.this.playlist)) {
					startNow = false;
				}

				Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.OrderMode previousOrderMode = getShuffleMode();
				currentPlaylist = Podcast25649_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Podcast25649.this.playlist = currentPlaylist;
					Podcast25649.this.playlist.repeatMode = previousRepeatMode;
					Podcast25649.this.playlist.orderMode = previousOrderMode;

					// Order matters here. syncPlaylist copies the service's current index and
					// state into the new list before the adapter redraws, and only then is the
					// list saved back through the manager.
					syncPlaylist(Podcast25649.this.playlist);
					refreshAdapter();
					savePlaylist();

					if (startNow) {
						audioService.setPlaylist(Podcast25649.this.playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that no playlist was loaded, the playlist is rebuilt by
				// expansion instead.
				expandPlaylist();
			} else if ("com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist currentPlaylist = null;

				// Same handling as the loaded case, except there is no explicit save: the expand
				// intent already asks the manager to save after expanding. The spinner is hidden
				// afterwards.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Podcast25649.this.playlist)) {
					startNow = false;
				}

				Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.OrderMode previousOrderMode = getShuffleMode();
				currentPlaylist = Podcast25649_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Podcast25649.this.playlist = currentPlaylist;
					Podcast25649.this.playlist.repeatMode = previousRepeatMode;
					Podcast25649.this.playlist.orderMode = previousOrderMode;

					syncPlaylist(Podcast25649.this.playlist);
					refreshAdapter();

					if (startNow) {
						audioService.setPlaylist(Podcast25649.this.playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed as a PlaylistStatus name. An unrecognised name ends
				// handling quietly, and only ERROR_EXPANDING hides the spinner.
				String status = intent.getStringExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus eStatus;
					try {
						eStatus = PlaylistStatus.valueOf(status);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (eStatus) {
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

    /**
     * Playback broadcasts are ignored unless the bound service holds this screen's playlist, so
     * another screen's playback doesn't redraw these rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE",0);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev245803.app667242.broadcast.POSITION_CHANGED".equals(action)) {
					if (progressBar != null) {
						// SEEK_POSITION is the new playback position, shown on the bar and as
						// formatted time; 0 is used when the extra is missing.
						int currentTime = intent.getIntExtra("com.mivorio.dev245803.app667242.extra.SEEK_POSITION",0);
						progressBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.formatTime(currentTime));
					}
				} else if ("com.mivorio.dev245803.app667242.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app667242.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app667242.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setStatusText(errorMessage);
					}
				}
			}
		}
	}
	
    /**
     * Reacts to cache events. A status change redraws the rows. A finished or already-cached
     * download may start playback. A deletion of one of this playlist's files shows a toast. The
     * cache file load triggers a refresh, and errors are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app667242.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					int playlistIndex = -1;
					// Auto-play considers only URIs that belong to this playlist; indexOf gives -1
					// for others.
					if (playlist != null) playlistIndex = playlist.indexOf(url);
					if (playlistIndex != -1) {
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY",false);
						if (autoPlay) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setAutoPlay(true);
							}
							// The play intent targets AudioService directly, so it works even
							// before a binding exists. startAudioService then binds so the screen
							// can follow the playback.
							Intent playIntent = new Intent("com.mivorio.dev245803.app667242.audio.action.PLAY",null,Podcast25649.this,AudioService.class);
							playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX",playlistIndex);
							playIntent.putExtra("com.mivorio.dev245803.app667242.extra.PLAYER_TYPE",2);
							startService(playIntent);
							
							startAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (playlist != null && playlist.indexOf(url) != -1) Toast.makeText(Podcast25649.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FILENAME");
				// The load event is handled only for this screen's own cache file, the one queued
				// in the cache connection's onServiceConnected.
				if (filename != null && filename.equals("Podcast25649_cache.dat")) {
			        refreshCache();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev245803.app667242.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast25649.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Starts a new background pass each time; the field holds the latest pass so onStop can cancel
	 * it.
	 */
	private void refreshCache() {
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
			cacheRefreshTask.execute();
        }
	}

	/**
	 * False when the cache service is unbound or the URI is null or empty; otherwise checks the
	 * cache's file path for this URI on disk.
	 */
	private boolean cachedFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}
	
    /*
     * Refresh the UI for playlist records that were pinned to the cache.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Walks the playlist in the background and reconciles cache records with reality. A
         * downloaded flag is cleared when the file is gone or storage can't be read. Queued
         * downloads are restarted. A playing or streaming mark left on a non-current track becomes
         * STOPPED. The current track gets the service's live state. The loop checks isCancelled on
         * every step, and the result says whether any record changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
        	boolean update = false;

        	if (playlist != null && audioCacheService != null) {
                boolean cleanupEnabled = StorageUtils.isExternalStorageReadable();
                boolean downloadsEnabled = StorageUtils.isExternalStorageAvailable();

	        	if (audioService != null) {
	        		boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	        		// When the service holds another playlist, AudioItem.empty() stands in, so no
	        		// item matches as the current track.
	        		AudioItem currentTrack = (isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty());

	        		int trackCount = playlist.size();
		        	for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
		        		AudioItem audioItem = playlist.getItem(trackIndex);
		        		if (audioItem != null) {
			        		String uri = audioItem.uri;
			        		boolean track = (audioItem.isSameItem(currentTrack));

			        		if (audioCacheService.contains(uri)) {
                                CacheItem item = audioCacheService.getItem(uri);
                                // With cleanupEnabled false the whole condition is true for any
                                // downloaded item, so every downloaded flag is cleared while
                                // storage is unreadable.
                                if (item.downloaded && !(cleanupEnabled && cachedFileExists(uri))) {
                                    audioCacheService.setDownloaded(uri, false);
                                    update = true;
                                }

			        			CacheItem.CacheState status = item.state;
			        			
				        		// Only remote, non-live items are re-queued. The last argument
				        		// false means no auto-play when they finish.
				        		if (downloadsEnabled && status == CacheItem.CacheState.QUEUED) {
				        			if (audioItem.isRemote() && !audioItem.source.isLive()) {
				        				audioCacheService.download(audioItem.uri, false, false);
				        			}
				        		} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
				        			if (!(isSamePlaylist && track)) {
						        		audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
						        		update = true;
				        			}
				        		}
			        		}

			        		// The current track takes STREAMING or PLAYING while the service
			        		// plays, or PAUSED while it is paused. A stopped service leaves the
			        		// record as it is.
			        		if (isSamePlaylist) {
			        			if (track) {
			        				if (audioService.isPlaying()) {
			        					if (audioService.isStreaming()) {
					        				audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
			        					} else {
					        				audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
			        					}
				        				update = true;
			        				} else if (audioService.isPaused()) {
			        					audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
				        				update = true;
			        				}
			        			}
			        		}
		        		}
	        		}
	        	} else {
	        		// Without a playback service only the downloaded flags are checked; play
	        		// states are left untouched.
	        		int trackCount = playlist.size();
	        		for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
	        			AudioItem audioItem = playlist.getItem(trackIndex);
	        			if (audioItem != null) {
	        				String uri = audioItem.uri;

	        				if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).downloaded && !(cleanupEnabled && cachedFileExists(uri))) {
                                audioCacheService.setDownloaded(uri, false);
                                update = true;
	        				}
	        			}
	        		}
	        	}
        	}
        	
        	return new Boolean(update);
        }
        
        /**
         * Rows are redrawn only when a record changed and the task wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean update) {
        	if (!isCancelled()) {
        		if (update && recyclerView != null) {
        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
        			if (adapter != null) adapter.notifyDataSetChanged();
        		}
        	}
        }
    }
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	private View trackInfoView;
    AudioItem pendingTrackItem;
    AudioCache cacheSnapshot;
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
	private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Marked volatile, so loader threads and the UI thread see the same value; isNewBadHtml
     * compares against it.
     */
    volatile String lastBadHtml;

    /**
     * When the cache binds, its service reference is stored and this screen's cache file is
     * queued, whose LOADED broadcast refreshes the rows. Auto-play is enabled when the playback
     * service holds this playlist, the adapter gets the cache, and a refresh pass runs.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
    	@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			audioCacheBound = true;
			
			audioCacheService.queueFile("Podcast25649_cache.dat");

			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setAutoPlay(true);
			}
			
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setCache(audioCacheService);
			
	        refreshCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only a crash or kill of the service lands here. The adapter loses its cache so rows
			// stop reading it; audioCacheService itself keeps its reference.
			audioCacheBound = false;
			cacheSnapshot = null;

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setCache((AudioCache)null);
		}
	};

	/**
	 * The text is kept in statusText so it survives recreation, and the title view is looked up
	 * lazily.
	 */
	private void setStatusText(String text) {
		statusText = text;
		
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}
	
	/**
	 * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE in
	 * a separately named preferences file. A single Toast is reused so rapid taps replace its text
	 * rather than stacking toasts. A null or empty message shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app667242.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor sprefs = prefs.edit();
			if (sprefs != null) {
				sprefs.putString("REPEAT_MODE", repeatMode.name());
				sprefs.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0) {
			if (toastMsg != null && toastMsg.length() > 0) {
				if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(toastMsg);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Posts itself again every 1000 ms while the service is playing, and stops once playback halts
	 * or the service or bar is gone. A position of -1 is still set on the bar but shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * On bind, the service and this screen settle on one playlist. An empty service receives ours.
	 * A service holding the same playlist has its instance adopted, so the current index and state
	 * stay shared. Otherwise the service keeps its own. A cache refresh follows, and the options
	 * menu is rebuilt so "go to current track" reflects the new state.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given this screen's list and
				// switched to auto-play.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				} else if (playlist.isSamePlaylist(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(serviceList);
				}

		        refreshCache();
		        
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Sets the cursor, then plays through the service with SEEK_TO taken from the cache's stored
	 * size for the URI. For example, 0 after a rewind starts at the beginning, while a negative
	 * value leaves the extra out. Nothing is sent when the adapter has no item at that index or
	 * the service is unbound. If unbound, it binds with the same intent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) audioItem = (AudioItem)adapter.getItem(trackIndex);

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent playIntent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
			playIntent.putExtra("com.mivorio.dev245803.app667242.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				int seekTo = audioCacheService.getSize(audioItem.uri);
				if (seekTo >= 0) playIntent.putExtra("com.mivorio.dev245803.app667242.extra.SEEK_TO", seekTo);
			}
			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent,audioServiceConnection,Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The manager is seeded with a playlist configured like the one onCreate builds but without
	 * tracks, and told which resource arrays to expand and which file to save to afterwards. The
	 * spinner is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast25649_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Podcast25649/podcast_playlist_667242_245803_25649";
		builder.advanceMode = Playlist.AdvanceMode.MANUAL;
		builder.orderMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.mivorio.dev245803.app667242.Podcast25649_Episode";
		Podcast25649_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILES_RES_ID",R.array.Podcast25649_track_files);
		expandIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TITLES_RES_ID",R.array.Podcast25649_track_titles);
		expandIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Podcast25649_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Podcast25649_track_types);
		expandIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME","Podcast25649_playlist.json");
		expandIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		startService(expandIntent);

		showRefreshProgress();
	}
	
	/**
	 * Asks the manager to read the saved playlist file, refusing it when older than ageLimit
	 * milliseconds (0 when onCreate restores an info view). The answer is PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long ageLimit) {
		Intent loadIntent = new Intent("com.mivorio.dev245803.app667242.Podcast25649.PlaylistManager.action.LOAD", null, this, Podcast25649_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.FILENAME", "Podcast25649_playlist.json");
		loadIntent.putExtra("com.mivorio.dev245803.app667242.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
		startService(loadIntent);
	}
	
	/**
	 * The item id is the playlist position and the group id the action, as set in
	 * onCreateItemContextMenu. An unknown group falls through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		
		int itemIndex = item.getItemId();
		if (itemIndex != -1)
		{
			handled = true;
			int menuGroup = item.getGroupId();
			switch (menuGroup)
			{
				// Stores the item and shows the progress dialog; onPrepareDialog then starts the
				// loader that fills the info dialog.
				case MENU_GROUP_STREAM_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioItem.source.isLive();
							pendingTrackItem = audioItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					break;
				case MENU_GROUP_SET_RINGTONE:
					// Each set-as-sound choice first checks that system settings can be written.
					// It then either goes straight to the storage-permission step or asks for the
					// write-settings permission first, keeping the same code and position.
					if (allowRingtone) {
						// Check to see if we have permission to change settings.
						if (canWriteSettings()) {
							requestPermissionAndSet(1, itemIndex);
						} else {
							requestWriteSettingsPermission(1, itemIndex);
						}
					}
					break;
				case MENU_GROUP_SET_NOTIFICATION_SOUND:
					if (allowNotificationSound) {
						// Check to see if we have permission to change settings.
						if (canWriteSettings()) {
							requestPermissionAndSet(2, itemIndex);
						} else {
							requestWriteSettingsPermission(2, itemIndex);
						}
					}
					break;
				case MENU_GROUP_SET_ALARM_SOUND:
					if (allowAlarmSound) {
						// Check to see if we have permission to change settings.
						if (canWriteSettings()) {
							requestPermissionAndSet(3, itemIndex);
						} else {
							requestWriteSettingsPermission(3, itemIndex);
						}
					}
					break;
				case MENU_GROUP_SHARE:
					if (allowShare) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								String nowPlayingText = getNowPlayingText(audioItem);
								
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, AppResources.getSourceName(this,colorIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT,nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				// Deletes through the bound cache when available. Otherwise a DELETE intent starts
				// the cache service with the URI; the DELETED broadcast confirms either way.
				case MENU_GROUP_DELETE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent fileIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
								fileIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", audioItem.uri);
								startService(fileIntent);
							}
						}
					}
					break;
				case MENU_GROUP_PLAY:
					playTrack(itemIndex);
					break;
				case MENU_GROUP_PAUSE:
				{
					boolean checkPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);
					if (checkPlaylist) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent pauseIntent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
				case MENU_GROUP_STOP:
				{
					boolean checkPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);
					if (checkPlaylist) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
				// Rewinding sets the cache's stored size to 0, the offset that playTrack later
				// passes as SEEK_TO. If the row is the service's current track, it also seeks the
				// live player to 0.
				case MENU_GROUP_START_OVER:
				{
					if (audioService != null && playlist != null)
					{
						boolean cacheChanged = false;
						boolean checkPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);
						if (checkPlaylist)
						{
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if (audioCacheService != null) audioCacheService.setSize(playlist.uriAt(itemIndex), 0);
							cacheChanged = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setSize(playlist.uriAt(itemIndex), 0);
							cacheChanged = true;
						}

						if (cacheChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				// Live and non-remote items are skipped. The third argument true, or the AUTOPLAY
				// extra when unbound, makes the later DOWNLOADED broadcast start playback in the
				// cache receiver.
				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
							if (audioCacheService != null) {
			        			audioCacheService.download(audioItem.uri, false, true);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						}
					}
					break;
				case MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
							if (audioCacheService != null) {
			        			audioCacheService.download(audioItem.uri, false, false);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev245803.app667242.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; when it isn't bound nothing is sent.
				case MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				case MENU_GROUP_STREAM:
					playTrack(itemIndex);
					break;
				default:
					handled = false;
					break;
			}
		}
		
		return (handled || super.onContextItemSelected(item));
	}

	/**
	 * True when html is non-null and differs from lastBadHtml; null always gives false. For
	 * example, a URI compared against a null lastBadHtml counts as new.
	 */
	private boolean isNewBadHtml(String html) {
		boolean isNew = false;
		
		if (html != null) {
			isNew = (!html.equals(lastBadHtml));
		}
		
		return isNew;
	}

	TrackInfoTask trackInfoTask;
	
	/**
	 * Called from loader callbacks off the UI thread. The task and pending item are cleared at
	 * once, and the dialog work is posted to uiHandler.
	 */
	void showTrackInfo(final AudioItem streamItem, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					
					if (info != null && info != StreamInfo.empty()) {
						String selectedTitle = streamItem.title;
						String nowPlaying = info.getName();
						
						String separator = System.getProperty("line.separator");
						// Stream metadata with a name gives the selected title, a blank line, then
						// the now-playing name; an empty name leaves just the title.
						if (nowPlaying.length() > 0) {
							trackInfoTitle = selectedTitle + separator + separator + nowPlaying;
						} else {
							trackInfoTitle = selectedTitle;
						}
						
						// Online status, current and unique listeners, peak, maximum and bitrate
						// are joined line by line into the text shown under the stream heading.
						String status = (info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						status = status + separator + getString(R.string.metadata_current_listeners,info.currentListeners,info.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners,info.peakListeners) + separator + getString(R.string.metadata_max_listeners, info.maxListeners);
						status = status + separator + getString(R.string.metadata_bitrate, info.bitrate); 

						trackInfoShoutcast = status;
					} else {
						trackInfoTitle = streamItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = streamItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_STREAM_INFO);
					isNewBadHtml(streamItem.uri);
				}
			});
		}
	}

	/**
	 * Dialog ids for showDialog: 3 is the indeterminate progress dialog, and DIALOG_STREAM_INFO
	 * (2) is the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	
    /**
     * The info dialog's view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState
     * can reach its text views and scroller. OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;

        switch (id) {
        	case DIALOG_STREAM_INFO:
        	{
            	LayoutInflater factory = LayoutInflater.from(this);
            	trackInfoView = factory.inflate(R.layout.audio_track_info,null);
            	
            	AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
            	builder = builder.setView(trackInfoView);
                builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                	@Override
                	public void onClick(DialogInterface dialog, int which) {
	               		showingTrackInfo = false;
                	}});
                builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        	@Override
		        	public void onCancel(DialogInterface dialog) {
		               	showingTrackInfo = false;
		        	}});
	       		dialog = builder.create();
	       		break;
        	}
        	case DIALOG_TRACK_INFO_PROGRESS:
        	{
        		ProgressDialog progDialog = new ProgressDialog(this);
        		dialog = progDialog;
        		progDialog.setMessage(getString(R.string.getting_track_info));
        		progDialog.setIndeterminate(true);
        		progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        			@Override
        			public void onCancel(DialogInterface dialog) {
        				// Cancelling the progress dialog cancels the running loader, forgets the
        				// item and removes the dialog. If no loader exists the cancel has no
        				// further effect.
        				if (trackInfoTask != null) {
        					trackInfoTask.cancel(true);
        					trackInfoTask=null;
        					pendingTrackItem = null;
	    					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
        				}
        			}});
        		break;
        	}
        	default:
        		dialog = super.onCreateDialog(id);
        		break;
        }
        
        return dialog;
    }

    private static final int DIALOG_STREAM_INFO = 2;

    /**
     * For the info dialog, copies the trackInfo strings into the view, hiding any empty section
     * with its heading and divider. For the progress dialog, it starts the right loader for the
     * pending item. Every loader ends in showTrackInfo or removes the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_STREAM_INFO) {
        	if (showingTrackInfo && trackInfoView != null) {
	    		TextView textView = null;
	    		
	    		textView = (TextView)trackInfoView.findViewById(R.id.title_text);
	    		if (textView != null)
	    		{
	    			if (trackInfoTitle != null && trackInfoTitle.length() > 0)
	    			{
	    				textView.setText(trackInfoTitle);
	    			}
	    			else
	    			{
	    				textView.setText(getString(R.string.track_has_no_title));
	    			}
	    		}
	    		
	    		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	    		View artistDivider = trackInfoView.findViewById(R.id.artist_line);
	    		textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
	    		if (trackInfoArtist != null && trackInfoArtist.length() > 0)
	    		{
	    			if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
	    			if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
	    			if (textView != null)
	    			{
	    				textView.setText(trackInfoArtist);
	    				textView.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else
	    		{
	    			if (artistHeading != null) artistHeading.setVisibility(View.GONE);
	    			if (artistDivider != null) artistDivider.setVisibility(View.GONE);
	    			if (textView != null) textView.setVisibility(View.GONE);
	    		}
	    		
	    		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	    		View albumDivider = trackInfoView.findViewById(R.id.album_line);
	    		textView = (TextView)trackInfoView.findViewById(R.id.album_text);
	    		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
	    		{
	    			if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
	    			if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
	    			if (textView != null)
	    			{
	    				textView.setText(trackInfoAlbum);
	    				textView.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else
	    		{
	    			if (albumHeading != null) albumHeading.setVisibility(View.GONE);
	    			if (albumDivider != null) albumDivider.setVisibility(View.GONE);
	    			if (textView != null) textView.setVisibility(View.GONE);
	    		}
	    		
	    		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	    		View yearDivider = trackInfoView.findViewById(R.id.year_line);
	    		textView = (TextView)trackInfoView.findViewById(R.id.year_text);
	    		if (trackInfoYear != null && trackInfoYear.length() > 0)
	    		{
	    			if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
	    			if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
	    			if (textView != null)
	    			{
	    				textView.setText(trackInfoYear);
	    				textView.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else
	    		{
	    			if (yearHeading != null) yearHeading.setVisibility(View.GONE);
	    			if (yearDivider != null) yearDivider.setVisibility(View.GONE);
	    			if (textView != null) textView.setVisibility(View.GONE);
	    		}
	    		
	    		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	    		View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
	    		textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	    		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
	    		{
	    			if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
	    			if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
	    			if (textView != null)
	    			{
	    				textView.setText(trackInfoShoutcast);
	    				textView.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else
	    		{
	    			if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
	    			if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
	    			if (textView != null) textView.setVisibility(View.GONE);
	    		}

	    		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	    		View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
	    		textView = (TextView)trackInfoView.findViewById(R.id.description_text);
	    		if (trackInfoDescription != null && trackInfoDescription.length() > 0)
	    		{
	    			if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
	    			if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
	    			if (textView != null)
	    			{
	    				textView.setText(trackInfoDescription);
	    				textView.setVisibility(View.VISIBLE);
	    				
	    				// The scroll is posted so it runs after layout; scrolling before the
	    				// description is measured would have nothing to scroll.
	    				final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	    				if (scroller != null) {
	    					scroller.post(new Runnable() {
	    						@Override
	    						public void run() {
	    							scroller.scrollTo(0,trackInfoScrollY);
	    						}});
	    				}
	    			}
	    		}
	    		else
	    		{
	    			if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
	    			if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
	    			if (textView != null) textView.setVisibility(View.GONE);
	    		}
        	}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem streamItem = pendingTrackItem;
			if (streamItem != null) {
				boolean isLive = streamItem.source.isLive();
				
				// Live streams fetch stream metadata remotely; a null result never calls
				// showTrackInfo. When isNewBadHtml says the URI isn't new, the dialog is shown at
				// once with empty metadata.
				if (isLive) {
					boolean newHtml = isNewBadHtml(streamItem.uri);
					if (newHtml) {
				        pendingTrackItem = streamItem;
						StreamInfoListener listener = new StreamInfoListener() {

							@Override
							public void streamInfoLoaded(String url, StreamInfo info) {
								
								if (streamItem != null && info != null) {
									showTrackInfo(streamItem,info);
								}
								
							}};
						
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTrackInfoTask;
			        	remoteTrackInfoTask.execute(streamItem.uri);
					} else {
						showTrackInfo(streamItem,StreamInfo.empty());
					}
				} else {
			        pendingTrackItem = streamItem;
					
					// Shared by the asset and file loaders. A missing title becomes the file name.
					// An empty file name means the load failed, so the progress dialog is removed
					// on the UI thread.
					OnAudioLoadedListener onAudioLoadedListener = new OnAudioLoadedListener() {
						@Override
						public void fileLoaded(AudioItem audioItem, String filename, int duration) {
							if (audioItem.title == null || audioItem.title.length() == 0) {
								audioItem.title = filename;
							}

							if (filename != null && filename.length() > 0) {
								showTrackInfo(audioItem,StreamInfo.empty());
							} else {
								trackInfoTask = null;
								pendingTrackItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										}});
								}
							}
						}
					};
					
					// Asset URIs are opened relative to the playlist folder. For example, folder
					// "pods" and URI "ep1.mp3" open "pods/ep1.mp3". An IOException ends the
					// attempt and removes the progress dialog.
					if (streamItem.isAsset()) {
						AssetInfoLoadTask assetInfoLoadTask = new AssetInfoLoadTask(onAudioLoadedListener);
						trackInfoTask = assetInfoLoadTask;
			        	
			        	try {
			        		String assetFile = streamItem.uri;
			        		String assetFolder = playlist != null ? playlist.folder : null;
			        		if (assetFolder != null && !"".equals(assetFolder)) assetFile = assetFolder + "/" + assetFile;
							assetInfoLoadTask.execute(getAssets().openFd(assetFile));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
									}});
							}
						}
					} else {
						FileInfoLoadTask fileInfoLoadTask = new FileInfoLoadTask(onAudioLoadedListener);
						trackInfoTask = fileInfoLoadTask;
						fileInfoLoadTask.execute(streamItem.uri);
					}
				}
			} else {
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}});
				}
			}
		}
    }

    AudioService audioService;
	
	private TextView trackTitleView;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	private MenuItem refreshMenuItem;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * True when both the service and the playlist exist and the service holds this same playlist.
	 * Transport buttons and the playback receiver use it to decide whether to act on the service.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Before Android 6.0 writing system settings needed no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
	
	/**
	 * When the refresh item doesn't exist yet, only the flag is set, and onCreateOptionsMenu
	 * starts the spinner once the item is inflated.
	 */
	private void showRefreshProgress() {
		startProgressWhenActionReady = true;
		
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem,R.layout.actionbar_indeterminate_progress);
			startProgressWhenActionReady = false;
		}
    }

	/**
	 * Clears the action view and the deferred flag together, so a later menu rebuild won't restart
	 * the spinner.
	 */
	private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
		startProgressWhenActionReady = false;
	}
    
	private Playlist.OrderMode getShuffleMode() {
		Playlist.OrderMode orderMode = Playlist.OrderMode.SEQUENTIAL;
		if (orderMode == null) {
			if (playlist != null) {
				orderMode = playlist.orderMode;
			} else if (audioService != null) {
				orderMode = audioService.getOrderMode();
			} else {
				orderMode = Playlist.OrderMode.SEQUENTIAL;
			}
		}
		
		return orderMode;
	}
	
	/**
	 * Makes a freshly loaded playlist agree with the service before handing it over. If the
	 * service list isn't sameAs the playlist field but is the same playlist, the service's current
	 * track is located in the new list, first by item, then by URI. The index is applied only when
	 * valid. A service holding a different playlist ends the call without handing it over.
	 * Otherwise the player state is copied and the list is given to the service.
	 */
	private void syncPlaylist(Playlist currentPlaylist) {
		if (audioService != null && currentPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.sameAs(playlist)) {
					if (!serviceList.isSamePlaylist(currentPlaylist)) {
						return;
					}
					int trackIndex = serviceList.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSameItem(serviceList.getItem(trackIndex),audioService.getCurrentItem())) {
						// Find the service's current track within this playlist.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = currentPlaylist.indexOf(currentItem);
							if (trackIndex == -1) trackIndex = currentPlaylist.indexOf(currentItem.uri);
						} else {
							trackIndex = -1;
						}
					}
					if (currentPlaylist.isValidIndex(trackIndex)) {
						currentPlaylist.setCurrentIndex(trackIndex);
					}
				}
				currentPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Toggled by the blink runnable to alternate the elapsed-time view between visible and
	 * invisible.
	 */
	private boolean timeVisible = false;
	private String statusText;
}
