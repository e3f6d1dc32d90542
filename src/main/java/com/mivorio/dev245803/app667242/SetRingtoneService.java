/*
 * Runs each intent on the IntentService worker thread, one at a time. onHandleIntent checks the
 * item, has obtain produce a local file, then describes it in ContentValues with a cleaned file
 * name, MIME type and one flag per sound type. From Android Q on, the row is inserted first and
 * the bytes are written through its URI. Before Q, the file is written to the public folder first
 * and registered by path. Any IOException or RuntimeException along the way, including a null
 * insert result, ends as a single ERROR broadcast instead of a RINGTONE_SET one.
 */
package com.mivorio.dev245803.app667242;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes an item's audio the default ringtone, notification or alarm sound: copies it (from the
 * assets, a local file, the downloaded cache file, or else the network) to the public folder of
 * that sound type, registers it with MediaStore and sets it through RingtoneManager. Broadcasts
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev245803.app667242.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * Used for both connecting and reading when the audio has to be downloaded.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone. A value other than the three known types goes to the
        // Ringtones folder with all three IS_ flags false.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            // A null item or a live stream becomes an ERROR broadcast with this message before
            // anything is copied.
            if (item == null || item.isLiveStream()) {
                throw new IOException(getString(R.string.error_could_not_get_selected_item));
            }
            File source = obtain(item, folder);
            String name = fileName(item);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Works only from the extension, so a name with no extension, or one the lookup table
            // doesn't know, falls back to audio/mpeg.
            String mimeType = URLConnection.guessContentTypeFromName(name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore places the file, and the bytes go through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryOf(type));
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // When insert returns null nothing is copied, and the check below turns it into an
                // error.
                if (uri != null) {
                    copy(new FileInputStream(source), getContentResolver().openOutputStream(uri));
                }
            } else {
                // A second item with the same cleaned title and extension overwrites the earlier
                // file here.
                File target = new File(Environment.getExternalStoragePublicDirectory(directoryOf(type)), name);
                // If the folder can't be made, opening the FileOutputStream fails with an
                // IOException.
                target.getParentFile().mkdirs();
                copy(new FileInputStream(source), new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (uri == null) {
                throw new IOException("MediaStore did not take " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // Echoes the item and type so receivers know which sound was set.
            sendBroadcast(broadcast(BROADCAST_RINGTONE_SET).putExtra(EXTRA_AUDIO_ITEM, item)
                    .putExtra(EXTRA_RINGTONE_TYPE, type));
        } catch (IOException | RuntimeException e) {
            // toString carries the exception class as well as its message.
            sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString()));
        }
    }

    /**
     * The item's audio as a file: a local file or the downloaded cache file as it is, an asset
     * or a download from the network copied to a file of this service's cache folder.
     */
    private File obtain(AudioItem item, String folder) throws IOException {
        // Computed for every item but used only for remote ones.
        File cached = new File(new AudioCacheMap().createFilePath(item.uri));
        // Local files and already cached downloads are used in place, without a copy.
        if (item.isLocalFile() || (item.isRemote() && cached.exists())) {
            return item.isLocalFile() ? new File(item.uri) : cached;
        }
        // One fixed name, so each call overwrites the previous temporary copy.
        File file = new File(getCacheDir(), "ringtone.tmp");
        if (item.isAsset()) {
            // For folder "sounds" and uri "bell.mp3" this opens "sounds/bell.mp3". A null or empty
            // folder opens "bell.mp3".
            copy(getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri),
                    new FileOutputStream(file));
        } else {
            HttpDownloader.copyToFile(HttpDownloader.openConnection(item.uri, "audio/*", null,
                    TIMEOUT_MILLIS, TIMEOUT_MILLIS), file, new HttpDownloader.ProgressCallback() {
                @Override
                public boolean onProgress(long bytesTransferred) {
                    return false;
                }

                @Override
                public void onBytesWritten(long bytes) {
                }
            });
        }
        return file;
    }

    /**
     * Closes both streams even when copying fails, so callers pass freshly opened streams and
     * never close them themselves.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Notification and alarm map to their own folders; every other type, ringtone included, maps
     * to Ringtones.
     */
    private static String directoryOf(int type) {
        return type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
    }

    /** The title made safe as a file name, with the extension of the source. */
    private static String fileName(AudioItem item) {
        // Title "My Tone: v2!" with uri ending "bell.mp3" gives "My Tone_ v2_.mp3". A last segment
        // without a dot adds no extension, and an empty or null title becomes "sound".
        String name = item.title != null && item.title.length() > 0 ? item.title : "sound";
        String path = Uri.parse(item.uri).getLastPathSegment();
        int dot = path != null ? path.lastIndexOf('.') : -1;
        return name.replaceAll("[^A-Za-z0-9 ._-]", "_") + (dot >= 0 ? path.substring(dot) : "");
    }

    private static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
