/*
 * Holds just a nested listener, with one callback for a resolved page and one for a failure.
 */
package com.mivorio.dev245803.app667242;

/** 25651's name for the status-page lookup of a live stream (RemoteTrackInfoTask). */
interface StreamResolver {

    /** Told the parsed page, or the page and code of a failed lookup. */
    interface DownloadListener {
        void onResolved(StreamInfo info);

        void onMessage(String html, int code);
    }
}
