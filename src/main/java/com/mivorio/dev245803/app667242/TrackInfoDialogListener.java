/*
 * When track info arrives, removes dialog 3, fills the podcast's track-info fields from the result
 * and the audio item, and shows dialog 2. A null trackInfo leaves artist, album and year empty,
 * while the title and description come from the item in either case.
 */
package com.mivorio.dev245803.app667242;

final class TrackInfoDialogListener implements TrackInfoListener {
    final Podcast25654 podcast;
    final AudioItem item;

    TrackInfoDialogListener(Podcast25654 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.infoTask = null;
        podcast.trackInfoTitle = item.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingItem = null;
        podcast.showDialog(2);
    }
}
