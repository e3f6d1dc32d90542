/*
 * RemoteTrackInfoTask callback bound to one Podcast25647 and one AudioItem. A successful download
 * goes to showTrackInfoDialog together with that item. An error shows nothing and only records the
 * returned HTML on the podcast.
 */
package com.mivorio.dev245803.app667242;

/**
 * Handle loading RemoteTrackInfoTask results
 */
final class Podcast25647StreamListener implements RemoteTrackInfoTask.DownloadListener {
    
    Podcast25647StreamListener(Podcast25647 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onDownloaded(StreamInfo streamInfo) {
        // Hands the stream info and the item back to the owning Podcast25647.
        this.podcast.showTrackInfoDialog(this.item, streamInfo);
    }
    
    @Override
    public final void onError(String lastBadHtml, int error) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Every other code is ignored.
        switch (error) {
            case -3:
                // Intentional fall through
            case -1:
                this.podcast.lastBadHtml = lastBadHtml;
                // Intentional fall through
            default:
                break;
        }
    }
    
    final Podcast25647 podcast;
    
    /**
     * The item the request was made for; it is passed back with the stream info so the dialog
     * describes this item and not a later one.
     */
    final AudioItem item;
}
