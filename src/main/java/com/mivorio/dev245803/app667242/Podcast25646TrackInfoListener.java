/*
 * Turns a TrackInfo result for one AudioItem into the owning Podcast25646's track-info fields,
 * then swaps the progress dialog for the info dialog. Title and description always come from the
 * item, and only artist, album and year come from trackInfo. The fields and dialogs are changed
 * directly without posting, so the callback has to arrive on the main thread.
 */
package com.mivorio.dev245803.app667242;

/**
 * Handle loading RemoteTrackInfo results
 */
final class Podcast25646TrackInfoListener implements TrackInfoListener {
    
    Podcast25646TrackInfoListener(Podcast25646 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the fields gathered below.
        this.podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackInfoTitle = this.item.title;
        // With no trackInfo, artist, album and year are blanked, so values from an earlier item
        // are not left in place.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // This field is always blank here, whether or not trackInfo was found.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
        // The description starts at its top rather than at an earlier item's scroll offset.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingTrackItem = null;
        this.podcast.showDialog(2);
    }
    
    final Podcast25646 podcast;
    
    final AudioItem item;
}
