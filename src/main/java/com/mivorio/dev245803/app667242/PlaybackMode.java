/*
 * Renaming a constant breaks its match with preference values that are already saved.
 */
package com.mivorio.dev245803.app667242;

/**
 * How an episode is played: streamed from its URL, or downloaded to the cache first and played
 * from there once the download is done. The names are the values of the DEFAULT_PLAY_MODE
 * preference.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
