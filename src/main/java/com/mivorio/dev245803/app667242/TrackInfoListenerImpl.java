package com.mivorio.dev245803.app667242;

/**
 * Called with the track's metadata. It fills the podcast's track info fields, starts playback and
 * shows the track info dialog.
 */
final class TrackInfoListenerImpl implements TrackInfoListener {
    final Podcast25651 podcast;		// outer class instance
    final AudioItem item;
    
    TrackInfoListenerImpl(final Podcast25651 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
		podcast.removeDialog(3);	// progress dialog
		Podcast25651.setDataSource(podcast);
		podcast.trackInfoTitle = item.title;					
		// A null trackInfo blanks artist, album and year, so values from an earlier track don't
		// stay in the fields.
		if (trackInfo != null) {							
			podcast.trackInfoArtist = trackInfo.artist;			
			podcast.trackInfoAlbum = trackInfo.album;			
			podcast.trackInfoYear = trackInfo.year;			
		}													
		else {												
			podcast.trackInfoArtist = "";						
			podcast.trackInfoAlbum = "";						
			podcast.trackInfoYear = "";				
		}													
		podcast.trackInfoShoutcast = "";	// No Shoutcast data
		podcast.trackInfoDescription = item.description;	// additional item info, if any				
		Podcast25651.startPlayback(podcast);											
		podcast.showingTrackInfo = true;						
		// Runs after showingTrackInfo is set, so controls reflect the info state.
		Podcast25651.updateControlsAndInfo(podcast);				
		podcast.showDialog(2);	// track info dialog
	}
}
