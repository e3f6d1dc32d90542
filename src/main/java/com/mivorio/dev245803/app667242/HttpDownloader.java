/*
 * Downloads over HTTP in steps the caller puts in order. openConnection resolves redirects by hand
 * and returns the final connection. hasUnacceptableContentType can vet that connection's type, and
 * copyToFile streams the body to a file and always disconnects. Progress flows through
 * ProgressCallback: onBytesWritten gets the declared length first, then onProgress gets running
 * totals and can cancel. A failed or cancelled copy leaves no file behind.
 */
package com.mivorio.dev245803.app667242;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** HTTP GET of a file, following redirects, with progress reports and cancelling. */
public final class HttpDownloader {

    /** Told the expected size, then the bytes copied so far; onProgress returns true to stop. */
    public interface ProgressCallback {
        boolean onProgress(long bytesTransferred);

        void onBytesWritten(long bytes);
    }

    /**
     * Up to 10 redirects are followed; an 11th redirect response throws.
     */
    private static final int MAX_REDIRECTS = 10;
    /** Bytes copied between two progress reports. */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * Opens a GET of url with the Accept header and timeouts given, and follows redirects itself,
     * since HttpURLConnection does not follow one between http and https.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL target = new URL(url);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            // With this off, each 3xx response comes back to this loop, so Location is resolved
            // here even when the protocol changes.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            // getResponseCode sends the request, so every header must be set above it.
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Any non-3xx response, or a 3xx without Location, is returned unchanged for the
            // caller to judge. copyToFile then rejects anything that is not 2xx.
            if (code / 100 != 3 || location == null) {
                return connection;
            }
            // Each hop's connection is dropped before the next one opens.
            connection.disconnect();
            if (redirects == MAX_REDIRECTS) {
                // The message names the url first asked for, not the last hop.
                throw new IOException("Too many redirects: " + url);
            }
            // A relative Location such as "/b.mp3" resolves against the current target's protocol
            // and host.
            target = new URL(target, location);
        }
    }

    /** True when the response's type, without parameters, is one of the unacceptable ones. */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            // A response with no Content-Type counts as acceptable.
            return false;
        }
        // Parameters are cut off: "Audio/MPEG; charset=x" compares as "Audio/MPEG", and the
        // comparison ignores case.
        type = type.split(";")[0].trim();
        for (String unacceptable : unacceptableMimeTypes) {
            if (type.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body to file. Reports the content length once (when known), then the
     * bytes copied so far. A partial file is deleted, whether the copy failed or was cancelled;
     * a cancel returns normally.
     */
    static void copyToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        try {
            int code = connection.getResponseCode();
            // A non-2xx status fails before any file is created, and the outer finally still
            // disconnects.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + connection.getURL());
            }
            // getContentLength is -1 when the length is unknown, and then no size is reported.
            long length = connection.getContentLength();
            if (length > 0) {
                callback.onBytesWritten(length);
            }
            File parent = file.getParentFile();
            if (parent != null) {
                // Creates missing parent folders; if that fails, opening the stream below throws.
                parent.mkdirs();
            }
            // complete stays false on any exception or cancel, and that makes the inner finally
            // delete the file.
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long copied = 0;
                long reported = 0;
                boolean cancelled = false;
                int count;
                // Cancel is checked before each read, so copying stops right after a callback
                // returns true.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    copied += count;
                    // A report is due after at least 64 KiB since the last one. A 100000-byte body
                    // read 8192 bytes at a time is reported at 65536, and then once more at 100000
                    // by the final check.
                    if (copied - reported >= PROGRESS_STEP) {
                        reported = copied;
                        cancelled = callback.onProgress(copied);
                    }
                }
                // Reports the tail that came after the last step, so the callback always sees the
                // total. It is skipped when the last report already matched the total.
                if (!cancelled && copied > reported) {
                    cancelled = callback.onProgress(copied);
                }
                complete = !cancelled;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    // Removes the partial file after a failure or cancel.
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
