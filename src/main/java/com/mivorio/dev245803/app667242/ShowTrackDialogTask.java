/*
 * Runnable that removes dialog 3 and fills the podcast's track info fields from the AudioItem
 * alone, then shows dialog 2.
 */
package com.mivorio.dev245803.app667242;

final class ShowTrackDialogTask implements Runnable {
	final Podcast25648 podcast;
	final AudioItem audioItem;

	ShowTrackDialogTask(final Podcast25648 podcast, final AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.hideTrackInfoAdView();
		podcast.resetTrackInfoDialog();
		podcast.trackInfoTitle = audioItem.title;
		// These fields live on the shared podcast, so they are blanked so that an earlier item's
		// values don't appear.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = audioItem.description;

		podcast.showTrackInfoAdView();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
