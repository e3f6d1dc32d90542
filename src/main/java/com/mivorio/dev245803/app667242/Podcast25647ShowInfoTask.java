package com.mivorio.dev245803.app667242;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every other track field
 * is blanked.
 */
final class Podcast25647ShowInfoTask implements Runnable {
    
    Podcast25647ShowInfoTask(Podcast25647 argFirst, AudioItem argSecond) {
        this.podcast = argFirst;
        this.item = argSecond;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed first, the same as when track info loads.
        this.podcast.removeDialog(3);
        Podcast25647 podcast = this.podcast;
        podcast.trackInfoTask = null;
        podcast = this.podcast;
        podcast.pendingTrackItem = null;
        podcast = this.podcast;
        podcast.trackInfoTitle = this.item.title;
        podcast = this.podcast;
        podcast.trackInfoArtist = "";
        podcast = this.podcast;
        podcast.trackInfoAlbum = "";
        podcast = this.podcast;
        podcast.trackInfoYear = "";
        podcast = this.podcast;
        podcast.trackInfoShoutcast = "";
        podcast = this.podcast;
        podcast.trackInfoDescription = this.item.description;
        podcast = this.podcast;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
    
    final Podcast25647 podcast;
    
    final AudioItem item;
}
