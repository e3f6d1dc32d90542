/*
 * Runnable that copies one AudioItem into Podcast25647's shared track-info fields, clears the
 * pending lookup state and opens dialog 2, with no remote track data used.
 */
package com.mivorio.dev245803.app667242;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every other track field
 * is blanked.
 */
final class Podcast25647ShowInfoTask implements Runnable {
    
    Podcast25647ShowInfoTask(Podcast25647 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed first, the same as when track info loads.
        this.podcast.removeDialog(3);
        // Clearing trackInfoTask and pendingTrackItem leaves the same finished-lookup state that
        // Podcast25647TrackInfoListener leaves behind.
        podcast.trackInfoTask = null;
        podcast.pendingTrackItem = null;
        podcast.trackInfoTitle = this.item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
        // The new dialog always starts scrolled to the top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
    
    final Podcast25647 podcast;
    
    final AudioItem item;
}
