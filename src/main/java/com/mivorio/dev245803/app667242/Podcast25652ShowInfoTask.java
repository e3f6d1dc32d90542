/*
 * Runnable that fills Podcast25652's track fields from one AudioItem, blanking artist, album, year
 * and shoutcast. It clears infoTask and pendingItem and then shows dialog 2 after removing dialog
 * 3.
 */
package com.mivorio.dev245803.app667242;

final class Podcast25652ShowInfoTask implements Runnable {

	final Podcast25652 owner;
	final AudioItem item;

	Podcast25652ShowInfoTask(final Podcast25652 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the track dialog from the item alone, with no lookup. Here the dialog is prepared
		// before the fields are filled.
		owner.removeDialog(3);
        owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Shown last, after every field above has been set.
		owner.showDialog(2);
	}
}
