/*
 * Downloads one URL per queued intent on the IntentService worker thread and reports each stage as
 * a broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads
 * the extras and calls download, which resolves the target file, holds a Wi-Fi lock and streams
 * through HttpDownloader with a DownloadProgress callback. Cancellation arrives on the main thread
 * through onStartCommand or onDestroy. It reaches the worker through the volatile cancelled flag
 * and the current DownloadProgress, whose flag is handed back to the copy through onProgress.
 */
package com.mivorio.dev245803.app667242;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written on the main thread by a cancel or onDestroy and read by the worker after download
     * returns; it is never cleared once set.
     */
    private volatile boolean cancelled;
    /**
     * URI of the download the worker is on now; a CANCEL intent is matched against it.
     */
    private volatile String fromUri;
    /**
     * Replaced for every download that gets past the overwrite check; onStartCommand and onDestroy
     * set its flag so the running copy sees the cancel.
     */
    DownloadProgress progress;

    public FileDownloader() {
        super("FileDownloader");
    }


    /**
     * Returns the target file on success or when it already exists and overwrite is false, and
     * null on null arguments or an IOException. An IOException has already been broadcast as ERROR
     * before null is returned. An IllegalArgumentException from name guessing is not caught here.
     */
    private File download(String from, String to, String acceptTypesList, Collection<String> unacceptableList, boolean overwrite) {
        if (from == null || to == null)
            return null;
        File file = new File(to);
        // A directory target gets a name guessed from the URL; for example a directory to and a
        // URL ending in song.mp3 give to/song.mp3.
        if (file.isDirectory()) {
            String suggestedName = URLUtil.guessFileName(from, null, null);
            if (suggestedName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, suggestedName);
        }
        // Skips the network and the DOWNLOADING broadcast; onHandleIntent still reports the
        // existing file as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees it however many
                // times acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            // The absolute path is sent so receivers get the resolved file, not the directory that
            // may have been passed in.
            String toPathCopy = file.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", from);
            intent.putExtra("com.mivorio.dev245803.app667242.extra.TO_PATH", toPathCopy);
            sendBroadcast(intent);
            // A new callback per download, so a cancel flag left on an earlier one cannot stop
            // this copy.
            progress = new DownloadProgress(from);
            DownloadProgress callback = progress;
            if (from == null)
                throw new IllegalArgumentException("spec cannot be null");
            // Timeouts are 30000 and 60000 ms.
            HttpURLConnection connection = HttpDownloader.openConnection(from, acceptTypesList, null, 30000, 60000);
            if (connection != null) {
                // Checked before any bytes are written; the FileNotFoundException goes through the
                // IOException handler and becomes an ERROR broadcast.
                if (unacceptableList != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableList))
                    throw new FileNotFoundException("Unacceptable content-type.");
                HttpDownloader.copyToFile(connection, file, callback);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(from, e.getMessage());
            return null;
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return file;
    }

    private void broadcastCancelled(String from) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", from);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String from, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev245803.app667242.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    /**
     * Marks both flags so that a copy still running when the service is destroyed stops reporting
     * progress and ends as CANCELLED.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (progress != null)
            progress.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals("com.mivorio.dev245803.app667242.FileDownloader.action.CANCEL")) {
                String from = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
                // A null FROM_URI cancels whatever is running, and a non-empty one cancels only
                // the matching download. A cancel for another URI is queued like a request and,
                // lacking TO_PATH, ends as an ERROR broadcast.
                if ((from == null) || ((from.length() > 0) && from.equals(fromUri))) {
                    cancelled = true;
                    if (progress != null)
                        progress.cancelled = true;
                    // Reports fromUri, the running download, rather than the extra, which may be
                    // null.
                    broadcastCancelled(fromUri);
                    stopSelf();
                    // Not queued: the worker would take it for a download request without TO_PATH.
                    return START_NOT_STICKY;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored in the shared field before anything else so a cancel can match this download
        // while it runs.
        fromUri = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.TO_PATH");
        String acceptTypesList = intent.getStringExtra("com.mivorio.dev245803.app667242.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.mivorio.dev245803.app667242.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the sender asks otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev245803.app667242.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
            return;
        }
        File file = download(fromUri, toPath, acceptTypesList, unacceptableTypes, overwrite);
        // Checked first because a cancelled copy may still return a file.
        if (cancelled) {
            broadcastCancelled(fromUri);
        } else if (file == null) {
            // don't need to broadcast error, it was already sent in download().
        } else {
            // AUTOPLAY is passed through unchanged from the request to the DOWNLOADED broadcast.
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", false);
            String from = fromUri;
            String toPathCopy = file.getAbsolutePath();
            Intent downloaded = new Intent();
            downloaded.setAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.DOWNLOADED");
            downloaded.addCategory(Intent.CATEGORY_DEFAULT);
            downloaded.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", from);
            downloaded.putExtra("com.mivorio.dev245803.app667242.extra.TO_PATH", toPathCopy);
            downloaded.putExtra("com.mivorio.dev245803.app667242.extra.AUTOPLAY", autoplay);
            sendBroadcast(downloaded);
        }
    }

    /**
     * Bridges HttpDownloader's progress calls to PROGRESS broadcasts and carries the cancel flag
     * back to the copy.
     */
    private final class DownloadProgress implements HttpDownloader.ProgressCallback {
        private long totalBytes;
        boolean cancelled;
        private String uri;

        DownloadProgress(String uri) {
            this.uri = uri;
        }

        @Override
        public final boolean onProgress(long bytesTransferred) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev245803.app667242.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev245803.app667242.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev245803.app667242.extra.PROGRESS_BYTES", bytesTransferred);
                // TOTAL_BYTES carries the running sum from onBytesWritten, not a content length.
                intent.putExtra("com.mivorio.dev245803.app667242.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void onBytesWritten(long bytes) {
            // Accumulates every write; for example writes of 8192 and 4096 bytes give 12288.
            totalBytes += bytes;
        }
    }

}
