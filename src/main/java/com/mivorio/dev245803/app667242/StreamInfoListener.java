/*
 * Adapts onTrackInfoRetrieved to the two-argument streamInfoLoaded, always passing null for url,
 * so an implementer writes only streamInfoLoaded.
 */
package com.mivorio.dev245803.app667242;

/**
 * Podcast25649's callback for the status page of a live stream, fed by RemoteTrackInfoTask: the
 * figures, or null when the lookup failed. The task does not pass its URL on, so url is null.
 */
public interface StreamInfoListener extends OnTrackInfoListener {
    void streamInfoLoaded(String url, StreamInfo info);

    @Override
    default void onTrackInfoRetrieved(StreamInfo info) {
        streamInfoLoaded(null, info);
    }
}
