/*
 * The single callback behind all track-info listeners; the sub-interfaces adapt it through default
 * methods.
 */
package com.mivorio.dev245803.app667242;

/**
 * Told the outcome of a track-info lookup on the UI thread (see TrackInfoTask): the stream's
 * figures, StreamInfo.empty() when there are none to show, or null when the lookup failed.
 */
public interface OnTrackInfoListener {
    void onTrackInfoRetrieved(StreamInfo info);
}
