/*
 * Delivers a TrackInfo result to one of two screens, Podcast25651 or Podcast25656, depending on
 * which constructor built the listener. Each constructor sets exactly one of podcast and owner,
 * and a non-null owner routes to showOwnerTrackInfo. Both paths close the progress dialog, take
 * the title and description from the AudioItem, and fill artist, album and year from the
 * TrackInfo, or blanks when it is null. They then clear the pending item and show the track-info
 * dialog.
 */
package com.mivorio.dev245803.app667242;

final class TrackInfoListenerImpl implements TrackInfoListener {
    final Podcast25651 podcast;		// outer class instance
    final Podcast25656 owner;
    final AudioItem item;
    
    TrackInfoListenerImpl(final Podcast25651 podcast, final AudioItem item) {
        this.podcast = podcast;
        // A null owner selects the Podcast25651 path in onTrackInfo.
        this.owner = null;
        this.item = item;
    }

    TrackInfoListenerImpl(Podcast25656 _owner, AudioItem _item) {
        podcast = null;
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        if (owner != null) {
            showOwnerTrackInfo(trackInfo);
            return;
        }
		podcast.removeDialog(3);	// progress dialog
		podcast.trackInfoTask = null;
		podcast.trackInfoTitle = item.title;					
		// A null TrackInfo still opens the dialog, showing only the title and description.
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
		podcast.trackInfoScrollY = 0;											
		podcast.showingTrackInfo = true;						
		podcast.pendingTrackItem = null;				
		podcast.showDialog(2);	// track info dialog
	}

	/** The 25656 screen's dialog, filled as the 25651 one above. */
	private void showOwnerTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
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
		// All fields are set before the dialog reads them.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// This screen's pending field is pendingTrackInfoItem, while the Podcast25651 path clears
		// pendingTrackItem.
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
