/*
 * Applies a TrackInfo result for one AudioItem to Podcast25649's shared track-info fields and
 * opens dialog 2. Every field is written on each call, so nothing from a previous item remains,
 * and both the lookup task and the pending item are cleared.
 */
package com.mivorio.dev245803.app667242;

final class Podcast25649TrackInfoListener implements TrackInfoListener {
  final Podcast25649 podcast;
  
  final AudioItem audioItem;
  
  Podcast25649TrackInfoListener(Podcast25649 podcast, AudioItem audioItem) {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    this.podcast.removeDialog(3);
    // Clearing the task reference marks the lookup as finished.
    this.podcast.trackInfoTask = null;
    this.podcast.trackInfoTitle = this.audioItem.title;
    // A null TrackInfo still shows the dialog, with artist, album and year blank. Title and
    // description always come from the audio item.
    if (trackInfo != null) {
      this.podcast.trackInfoArtist = trackInfo.artist;
      this.podcast.trackInfoAlbum = trackInfo.album;
      this.podcast.trackInfoYear = trackInfo.year;
    } else {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    } 
    // Cleared on every path, since no track info supplies it.
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.audioItem.description;
    // The dialog always opens scrolled to the top.
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.pendingTrackItem = null;
    this.podcast.showDialog(2);
  }
}
