/*
 * Adapts track-info results for the file screen: every result, null or not, becomes one fileLoaded
 * call with an empty item, no name and zero duration.
 */
package com.mivorio.dev245803.app667242;

/**
 * Podcast25649's callback for the tags of an asset or file, fed by AssetInfoLoadTask and
 * FileInfoLoadTask. Those tasks hand over no item, file name or length, so the callback gets an
 * empty item and no file name, which the screen takes as nothing to show.
 */
public interface OnAudioLoadedListener extends OnTrackInfoListener {
    void fileLoaded(AudioItem audioItem, String filename, int duration);

    @Override
    default void onTrackInfoRetrieved(StreamInfo info) {
        fileLoaded(AudioItem.empty(), null, 0);
    }
}
