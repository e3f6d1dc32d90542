package com.mivorio.dev245803.app667242;

final class TrackInfoDialogRunnable implements Runnable {
    final Podcast25654 podcast;
    final AudioItem item;

    TrackInfoDialogRunnable(Podcast25654 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    /**
     * Behaves like TrackInfoDialogListener with no track info, except that access$4700 runs before
     * the fields are set.
     */
    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast25654.access$4500(this.podcast);
        Podcast25654.access$4700(this.podcast);
        podcast.trackInfoTitle = this.item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
        Podcast25654.access$4300(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
