/*
 * Runnable that opens Podcast25649's dialog 2 from one AudioItem alone, after closing dialog 3 and
 * clearing the pending lookup. It writes the same shared fields as Podcast25649TrackInfoListener.
 */
package com.mivorio.dev245803.app667242;

final class Podcast25649ShowInfoTask implements Runnable {
  final Podcast25649 podcast;
  
  final AudioItem audioItem;
  
  Podcast25649ShowInfoTask(Podcast25649 podcast, AudioItem audioItem) {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void run() {
    this.podcast.removeDialog(3);
    this.podcast.trackInfoTask = null;
    this.podcast.pendingTrackItem = null;
    // There is no track info on this path, so only the audio item's title and description are
    // shown.
    this.podcast.trackInfoTitle = this.audioItem.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.audioItem.description;
    // The dialog always opens scrolled to the top.
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
