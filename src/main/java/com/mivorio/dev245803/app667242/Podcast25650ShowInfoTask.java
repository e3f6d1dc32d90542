/*
 * Runnable that removes one managed dialog and clears the activity's current task and pending
 * item. It fills the track-info fields from the item's own title and description, blanks the rest,
 * then shows another dialog.
 */
package com.mivorio.dev245803.app667242;

final class Podcast25650ShowInfoTask implements Runnable {
	Podcast25650ShowInfoTask(Podcast25650 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.currentTask = null;
		podcast.pendingItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// The scroll is reset so the new text is shown from the top.
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

	final Podcast25650 podcast;
	final AudioItem item;
}
