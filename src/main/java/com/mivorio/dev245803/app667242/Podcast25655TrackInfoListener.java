/*
 * Applies a TrackInfo result for one AudioItem to Podcast25655's track fields and opens dialog 2.
 * A null TrackInfo still opens the dialog, with artist, album and year blank, and title and
 * description always come from the item.
 */
package com.mivorio.dev245803.app667242;

final class Podcast25655TrackInfoListener
		implements TrackInfoListener
{
	final Podcast25655 podcast;
	final AudioItem item;

	Podcast25655TrackInfoListener(Podcast25655 podcast, AudioItem item)
	{
		this.podcast = podcast;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
        podcast.removeDialog(3);
        // Clearing trackInfoTask here, and pendingItem below, marks the lookup as finished.
        podcast.trackInfoTask = null;
        podcast.trackTitle = item.title;
        if (trackInfo != null) {
            podcast.trackArtist = trackInfo.artist;
            podcast.trackAlbum = trackInfo.album;
            podcast.trackYear = trackInfo.year;
        }
        else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingItem = null;
        // Dialog 3 is removed first, so the two dialogs are never shown together.
        podcast.showDialog(2);
    }
}
