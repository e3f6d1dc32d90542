package com.mivorio.dev245803.app667242;

/**
 * Told the tags of a file found by a track-info lookup (null when it has none). The variants'
 * helpers each implement the callback they name, so every callback is a no-op by default.
 */
public interface TrackInfoListener {
    default void onTrackInfoLoaded(TrackInfo info) {
    }
}
