/*
 * Adapts onTrackInfoRetrieved to the three-argument TrackInfoReady, filling type and item with
 * fixed values, so an implementer writes only TrackInfoReady.
 */
package com.mivorio.dev245803.app667242;

/**
 * 25651's track-info callback: TrackInfoReady is told what onTrackInfoRetrieved is. The lookups
 * know neither the track's type nor its item, so type is null and item AudioItem.empty().
 */
public interface TrackInfoTypeListener extends OnTrackInfoListener {
    void TrackInfoReady(String type, AudioItem item, StreamInfo streamInfo);

    @Override
    default void onTrackInfoRetrieved(StreamInfo info) {
        TrackInfoReady(null, AudioItem.empty(), info);
    }
}
