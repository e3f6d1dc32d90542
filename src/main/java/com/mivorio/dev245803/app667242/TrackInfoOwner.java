package com.mivorio.dev245803.app667242;

/**
 * A list screen whose track-info dialog the helpers TrackInfoDialogRunnable and
 * TrackResolveCallback open for it (25653, 25654).
 */
interface TrackInfoOwner {
    /** Shows dialog 2 for the item; a null info shows only the item's own title and description. */
    void showTrackInfo(AudioItem item, StreamInfo info);

    /** Keeps the stream URL whose status page is of no use, so it is not looked up again. */
    void setLastBadHtml(String url);
}
