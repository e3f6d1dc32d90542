/*
 * RemoteTrackInfoTask callback for one Podcast25649 and one AudioItem. Success hands the stream
 * info and that item to showTrackInfo, and errors show nothing on screen.
 */
package com.mivorio.dev245803.app667242;

final class Podcast25649StreamListener implements RemoteTrackInfoTask.DownloadListener {
  final Podcast25649 podcast;
  
  final AudioItem audioItem;
  
  Podcast25649StreamListener(Podcast25649 podcast, AudioItem audioItem) {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onDownloaded(StreamInfo streamInfo) {
    this.podcast.showTrackInfo(this.audioItem, streamInfo);
  }
  
  @Override
  public final void onError(String html, int error) {
    // Only error codes -3 and -1 keep the message in lastBadHtml. All other codes are ignored.
    switch (error) {
      case -3:
      case -1:
        this.podcast.lastBadHtml = html;
        break;
      default:
        break;
    } 
  }
}
