/*
 * Declares only a nested listener pair: one callback for the parsed figures and one for a
 * failure's text and code.
 */
package com.mivorio.dev245803.app667242;

/** 25652's name for the status-page lookup of a live stream (RemoteTrackInfoTask). */
interface StreamInfoDownloader {

    /** Told the parsed page, or the status text and code of a failed lookup. */
    interface DownloadListener {
        void onResult(StreamInfo info);

        void onStatus(String status, int statusCode);
    }
}
