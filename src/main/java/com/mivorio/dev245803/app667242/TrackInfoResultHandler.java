/*
 * Receives a track info lookup result for one AudioItem. It removes dialog 3, then fills the
 * podcast's fields: title and description from the AudioItem, and artist, album and year from the
 * result. It then shows dialog 2.
 */
package com.mivorio.dev245803.app667242;

final class TrackInfoResultHandler implements TrackInfoListener {
	final Podcast25648 podcast;
	final AudioItem audioItem;

	TrackInfoResultHandler(final Podcast25648 podcast, final AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoReceived(final TrackInfo newTrackInfo) {
		podcast.removeDialog(3);
		podcast.hideTrackInfoAdView();
		podcast.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, with artist, album and year blanked rather than
		// left over from an earlier item.
		if (newTrackInfo != null) {
			podcast.trackInfoArtist = newTrackInfo.artist;
			podcast.trackInfoAlbum = newTrackInfo.album;
			podcast.trackInfoYear = newTrackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = audioItem.description;

		podcast.showTrackInfoAdView();
		podcast.showingTrackInfo = true;
		podcast.resetTrackInfoDialog();
		podcast.showDialog(2);
	}
}
