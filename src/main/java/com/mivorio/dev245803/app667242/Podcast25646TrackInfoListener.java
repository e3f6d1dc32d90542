package com.mivorio.dev245803.app667242;

/**
 * Handle loading RemoteTrackInfo results
 */
final class Podcast25646TrackInfoListener implements TrackInfoListener {
    
    Podcast25646TrackInfoListener(Podcast25646 argFirst, AudioItem argSecond) {
        this.podcast = argFirst;
        this.item = argSecond;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the fields gathered below.
        this.podcast.removeDialog(3);
        Podcast25646 podcast = this.podcast;
        podcast.trackInfoTask = null;
        podcast = this.podcast;
        podcast.trackInfoTitle = this.item.title;
        // With no trackInfo, artist, album and year are blanked, so values from an earlier item
        // are not left in place.
        if (trackInfo != null) {
            podcast = this.podcast;
            podcast.trackInfoArtist = trackInfo.artist;
            podcast = this.podcast;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast = this.podcast;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast = this.podcast;
            podcast.trackInfoArtist = "";
            podcast = this.podcast;
            podcast.trackInfoAlbum = "";
            podcast = this.podcast;
            podcast.trackInfoYear = "";
        }
        podcast = this.podcast;
        // This field is always blank here, whether or not trackInfo was found.
        podcast.trackInfoShoutcast = "";
        podcast = this.podcast;
        podcast.trackInfoDescription = this.item.description;
        podcast = this.podcast;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast = this.podcast;
        podcast.pendingTrackItem = null;
        this.podcast.showDialog(2);
    }
    
    final Podcast25646 podcast;
    
    final AudioItem item;
}
