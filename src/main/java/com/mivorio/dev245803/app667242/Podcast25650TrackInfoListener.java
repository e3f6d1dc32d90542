/*
 * Callback that, once track info arrives for one item, removes a managed dialog, fills the
 * activity's track-info fields and shows another dialog. The title and description always come
 * from the item.
 */
package com.mivorio.dev245803.app667242;

final class Podcast25650TrackInfoListener implements TrackInfoListener {
	Podcast25650TrackInfoListener(Podcast25650 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);

		podcast.currentTask = null;

		podcast.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year left blank instead of
		// null.
		if(info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		podcast.trackInfoScrollY = 0;
        
        podcast.showingTrackInfo = true;
        podcast.pendingItem = null;
        podcast.showDialog(2);
	}
	
	final Podcast25650 podcast;
	final AudioItem item;
}
