package com.mivorio.dev245803.app667242;

final class Podcast25649StreamListener implements RemoteTrackInfoTask.DownloadListener {
  final Podcast25649 podcast;
  
  final AudioItem val$audioItem;
  
  Podcast25649StreamListener(Podcast25649 podcast, AudioItem audioItem) {
    this.podcast = podcast;
    this.val$audioItem = audioItem;
  }
  
  @Override
  public final void onDownloaded(StreamInfo paramStreamInfo) {
    this.podcast.showTrackInfo(this.val$audioItem, paramStreamInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only error codes -3 and -1 keep the message in lastBadHtml. All other codes are ignored.
    switch (paramInt) {
      case -3:
      case -1:
        this.podcast.lastBadHtml = paramString;
        break;
      default:
        break;
    } 
    return;
  }
}
