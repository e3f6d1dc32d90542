/*
 * A Runnable that closes the progress dialog and clears the pending request. It fills the
 * Podcast25651 track-info fields from the AudioItem alone, with artist, album, year and Shoutcast
 * text left blank, then shows the track-info dialog.
 */
package com.mivorio.dev245803.app667242;

final class ShowTrackInfoTask implements Runnable {
    final Podcast25651 podcast;		// outer class instance
    final AudioItem item;
    
    ShowTrackInfoTask(final Podcast25651 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
		podcast.removeDialog(3);	// progress dialog
		podcast.trackInfoTask = null;
		podcast.pendingTrackItem = null;				
		podcast.trackInfoTitle = item.title;					
		podcast.trackInfoArtist = "";						
		podcast.trackInfoAlbum = "";						
		podcast.trackInfoYear = "";				
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;	// additional item info, if any				
		// All fields are set before showDialog so the dialog reads complete values.
		podcast.trackInfoScrollY = 0;											
		podcast.showingTrackInfo = true;						
		podcast.showDialog(2);	// track info dialog
	}
}
