/*
 * Adapts OnTrackInfoListener for 25654: every result, null included, is passed straight on to
 * metadataReceived.
 */
package com.mivorio.dev245803.app667242;

/** 25654's track-info listener: metadataReceived() is told what onTrackInfoRetrieved is. */
public interface MetadataListener extends OnTrackInfoListener {
    void metadataReceived(StreamInfo info);

    @Override
    default void onTrackInfoRetrieved(StreamInfo info) {
        metadataReceived(info);
    }
}
