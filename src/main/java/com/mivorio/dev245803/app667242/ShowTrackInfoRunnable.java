/*
 * Runnable that closes dialog 3 and clears the owner's pending track-info lookup. It then fills
 * the owner's track-info fields from the item's title and description, blanks the rest and resets
 * the scroll, and shows dialog 2.
 */
package com.mivorio.dev245803.app667242;

final class ShowTrackInfoRunnable implements Runnable {
	final Podcast25656 owner;
	final AudioItem item;
	ShowTrackInfoRunnable(Podcast25656 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
