/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus, both in a volatile field and in a private
 * SharedPreferences file, and the outcome goes out as broadcasts carrying the filename or playlist
 * id. A successful load or expand replaces the static currentPlaylist, which the save action and
 * the static getters then read. Cancel requests are acted on in onStartCommand, which runs on the
 * main thread before the intent is queued, by setting the cancelled flag and cancelling whichever
 * loader or expander the volatile fields hold. Other components poll progress through getStatus
 * and the isLoading, isExpanding and isSaving helpers.
 */
package com.mivorio.dev245803.app667242;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast25646_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.mivorio.dev245803.app667242.Podcast25646.PlaylistManager.action.";

  private static final String BROADCAST_PREFIX = "com.mivorio.dev245803.app667242.Podcast25646.PlaylistManager.broadcast.";

  private static final String EXTRA_PREFIX = "com.mivorio.dev245803.app667242.PlaylistManager.extra.";

  public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

  public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

  public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

  public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

  public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  /**
   * Mirrors the value last persisted by setStatus; broadcastError and the not-loaded broadcast
   * read it, so setStatus has to run before either.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set by a cancel request on the main thread and read by onHandleIntent on the worker thread;
   * nothing in this class clears it.
   */
  private volatile boolean cancelled;

  public static final String PREF_FILENAME = "com.mivorio.dev245803.app667242.Podcast25646.PlaylistManager";

  public static final String PREF_KEY_STATUS = "STATUS";

  /**
   * Shared by every instance and by callers of the static accessors; written by a successful load
   * or expand and read by the expand and save actions.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  public Podcast25646_PlaylistManager() {
    super("Podcast25646_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus constant
   * name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_FILENAME,
                                                                        Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains(PREF_KEY_STATUS)) {
        String statusString = preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        result = PlaylistStatus.valueOf(statusString);
      }
    }
    return result;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * @param playlist the Playlist to become current.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    Podcast25646_PlaylistManager.currentPlaylist = playlist;
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A loader that is writing a file is left alone: when status is SAVING, only the expander is
    // cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // The cancel intent is still handed to super below, which queues it like any other;
      // onHandleIntent does nothing for it.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);// One day
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Checked after loadPlaylist returns, so a cancel that arrived mid-load reports
          // CANCELLED_LOADING even if a playlist was read, and that playlist is not made current.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcast);
            }
          }
          else {
            // Status here is what loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING), or still
            // LOADING after a cancelled open.
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = getCurrentPlaylist();
        if (playlist != null) {
          // Kept so error broadcasts name the playlist that was being expanded rather than the
          // result.
          String oldPlaylistId = playlist.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off; a null filename leaves the flag as sent, and
          // savePlaylist then rejects it with ERROR_SAVING.
          boolean doSave = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                                false);
          Playlist expanded = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field before expanding so a concurrent cancel or onDestroy can reach
              // it.
              expander = new Playlist.PlaylistExpander(playlist.id,
                                                       playlist.title);
              if (expander != null) {
                // Each id must name a string-array resource; the four arrays are handed to expand
                // together after the playlist metadata is copied onto the expander.
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descResId);
                String[] types = resources.getStringArray(typesResId);
                expander.description = playlist.description;
                expander.link = playlist.link;
                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expanded = expander.expand(files,
                                           titles,
                                           descriptions,
                                           types).build();
              }
            }
          }
          // Cancellation takes precedence over a result, so an expansion finished after a cancel
          // is discarded.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylistId);
          }
          else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              sendBroadcast(broadcast);
            }
            // Saving runs after the EXPANDED broadcast, so that broadcast always goes out before
            // any save result.
            if (doSave) {
              savePlaylist(expanded, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldPlaylistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // A null current playlist or a missing filename ends in ERROR_SAVING inside savePlaylist.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  /**
   * commit writes synchronously, so getStatus in another component sees the new value as soon as
   * this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // Persist the status so it can be read with getStatus().
    SharedPreferences preferences = getSharedPreferences(PREF_FILENAME,
                                                         Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PREF_KEY_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra is taken from the status field, so callers set the failing status first;
   * filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcast);
  }

  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Captured before loading, so time spent reading the file does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // Returns null when cancelled (status unchanged) or failed (status ERROR_LOADING).
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          // A maxAge of zero or less disables the check, and a timestamp in the future (negative
          // age) counts as stale. With the one-day default, a file stamped 25 hours earlier has
          // age 90,000,000 ms, above 86,400,000, so it is STALE and null is returned.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            // Only this branch returns a playlist, and only it sets FRESH.
            result = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to report
        // NOT_FOUND instead of ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so a cancel arriving now targets this save, while onDestroy
      // skips it because status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(broadcast);
          return;
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // Reached when the playlist is null, the filename is null or empty, or save throws; the
    // success path returns before this.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

}
