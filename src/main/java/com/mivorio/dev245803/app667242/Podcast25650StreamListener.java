/*
 * Receives the result of a remote stream-info download for one item and passes a success to the
 * activity's showTrackInfo.
 */
package com.mivorio.dev245803.app667242;

final class Podcast25650StreamListener implements RemoteTrackInfoTask.DownloadListener {
	Podcast25650StreamListener(Podcast25650 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
    public final void onDownloaded(StreamInfo streamInfo)
    {
    	podcast.showTrackInfo(item,streamInfo);
    }
    
    @Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are
		// ignored, and no error is shown here.
		switch(errorCode) {
		case -3:
		case -1:
			podcast.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	final Podcast25650 podcast;
	final AudioItem item;
}
