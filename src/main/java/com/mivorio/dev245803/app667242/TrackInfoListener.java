package com.mivorio.dev245803.app667242;

/**
 * Told the tags of a file found by a track-info lookup (null when it has none). The variants'
 * helpers each implement the callback they name, so every callback is a no-op by default.
 */
public interface TrackInfoListener extends OnTrackInfoListener {
    default void onTrackInfoLoaded(TrackInfo info) {
    }

    default void onTrackInfo(TrackInfo info) {
    }

    default void onTrackInfoReceived(TrackInfo info) {
    }

    /** 25652's screen: the lookup's figures (the lookups know no item, so item is null). */
    default void onTrackInfoAvailable(AudioItem item, StreamInfo info) {
    }

    /** 25652's screen: the lookup failed. */
    default void onTrackInfoNotAvailable(AudioItem item, String errorInfo) {
    }

    @Override
    default void onTrackInfoRetrieved(StreamInfo info) {
        if (info != null) {
            onTrackInfoAvailable(null, info);
        } else {
            onTrackInfoNotAvailable(null, null);
        }
    }
}
