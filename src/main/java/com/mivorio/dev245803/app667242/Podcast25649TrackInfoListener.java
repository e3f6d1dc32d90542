package com.mivorio.dev245803.app667242;

final class Podcast25649TrackInfoListener implements TrackInfoListener {
  final Podcast25649 podcast;
  
  final AudioItem val$audioItem;
  
  Podcast25649TrackInfoListener(Podcast25649 podcast, AudioItem audioItem) {
    this.podcast = podcast;
    this.val$audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    this.podcast.removeDialog(3);
    this.podcast.trackInfoTask = null;
    this.podcast.trackInfoTitle = this.val$audioItem.title;
    // A null TrackInfo still shows the dialog, with artist, album and year blank. Title and
    // description always come from the audio item.
    if (paramTrackInfo != null) {
      this.podcast.trackInfoArtist = paramTrackInfo.artist;
      this.podcast.trackInfoAlbum = paramTrackInfo.album;
      this.podcast.trackInfoYear = paramTrackInfo.year;
    } else {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    } 
    // Cleared on every path, since no track info supplies it.
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.val$audioItem.description;
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.pendingTrackItem = null;
    this.podcast.showDialog(2);
  }
}
