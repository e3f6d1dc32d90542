package com.mivorio.dev245803.app667242;

/**
 * On success, passes the downloaded stream info to the owner to show for the item. On error
 * statuses -3 and -1 it keeps the returned html in owner.lastBadHtml and ignores other statuses.
 */
final class TrackInfoDownloadListener implements RemoteTrackInfoTask.DownloadListener {
	final Podcast25656 owner;
	final AudioItem item;
	TrackInfoDownloadListener(Podcast25656 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onDownloaded(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int status) {
		switch(status) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
