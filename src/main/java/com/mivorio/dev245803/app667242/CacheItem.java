/*
 * Holds what is known about one cached uri. Each CacheState pairs its enum name, which travels in
 * broadcasts, with a string resource that getLabel turns into screen text. empty() gives the item
 * for uris the cache does not hold.
 */
package com.mivorio.dev245803.app667242;

import android.content.Context;

/** One cached uri: its download flag, file path, resume position and state. */
public class CacheItem {

    /** The names are sent in STATUS_CHANGE broadcasts and read back with valueOf. */
    public enum CacheState {
        /**
         * NONE carries 0 instead of a string resource id, and getLabel reads 0 as no label.
         */
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int label;

        CacheState(int label) {
            this.label = label;
        }

        /** Status text for the episode screen; empty for NONE. */
        public String getLabel(Context context) {
            return label == 0 ? "" : context.getString(label);
        }
    }

    public final String uri;
    public String path = "";
    /**
     * Starts at -1, so 0 stays a real value once one is set.
     */
    public int size = -1;
    public boolean downloaded;
    public CacheState state = CacheState.NONE;

    /**
     * Package-private, so code outside this package gets items only through empty().
     */
    CacheItem(String uri) {
        this.uri = uri;
    }

    /** The item of a uri the cache does not hold. */
    public static CacheItem empty() {
        // Empty uri, empty path, not downloaded, state NONE.
        return new CacheItem("");
    }
}
