/*
 * Runnable that opens Podcast25655's dialog 2 for one AudioItem without lookup data. It removes
 * dialog 3, clears trackInfoTask and pendingItem, and takes title and description from the item.
 * It also blanks the other track fields and resets the scroll.
 */
package com.mivorio.dev245803.app667242;

final class Podcast25655ShowInfoTask
		implements Runnable
{
	final Podcast25655 podcast;
	final AudioItem item;

	Podcast25655ShowInfoTask(Podcast25655 podcast, AudioItem item)
	{
		this.podcast = podcast;
        this.item = item;
    }

	@Override
	public final void run()
	{
        this.podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.pendingItem = null;
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
