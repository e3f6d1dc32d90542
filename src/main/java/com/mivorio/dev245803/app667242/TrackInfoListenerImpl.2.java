package com.mivorio.dev245803.app667242;

final class TrackInfoListenerImpl implements TrackInfoListener {
	final Podcast25656 owner;
	final AudioItem item;
	TrackInfoListenerImpl(Podcast25656 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.refreshAdapter();
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year blanked so values
		// from an earlier track don't show.
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// All fields are set before updateTrackInfoViews reads them.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.savePlaybackState();
		owner.showDialog(2);
	}
}
