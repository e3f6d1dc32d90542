/*
 * Handles download callbacks for one AudioItem. A completed download hands the received StreamInfo
 * to the podcast's track info dialog. Some status reports keep the returned HTML on the podcast.
 */
package com.mivorio.dev245803.app667242;

final class AudioItemDownloadListener implements RemoteTrackInfoTask.DownloadListener {

	final Podcast25648 podcast;
	final AudioItem audioItem;

	AudioItemDownloadListener(final Podcast25648 podcast, final AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev245803.app667242.RemoteTrackInfoTask.DownloadListener#onDownloadComplete(com.mivorio.dev245803.app667242.StreamInfo)
	 */
	@Override
	public final void onDownloadComplete(final StreamInfo info) {
		podcast.showTrackInfoDialog(audioItem, info);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev245803.app667242.RemoteTrackInfoTask.DownloadListener#onDownloadStatus(java.lang.String, int)
	 */
	@Override
	public final void onDownloadStatus(final String html, final int status) {
		// Only statuses -3 and -1 store the HTML in lastBadHtml. Any other status leaves the
		// stored HTML unchanged.
		switch (status) {
		case -3:
		case -1:
			podcast.lastBadHtml = html;
			break;
		}
	}
}
