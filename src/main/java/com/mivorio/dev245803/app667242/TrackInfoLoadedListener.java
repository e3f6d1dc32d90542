/*
 * Fills the given Podcast25653's track info fields from the item and the loaded TrackInfo, then
 * replaces progress dialog 3 with dialog 2. The item's own title and description are always used,
 * whatever the lookup returned.
 */
package com.mivorio.dev245803.app667242;

/**
 * Implementation of a TrackInfoListener used to set up the view of TrackInfo when it is available.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
			final Podcast25653 podcast;
			final AudioItem item;
			TrackInfoLoadedListener(Podcast25653 podcast, AudioItem item) {
				this.podcast = podcast;
				this.item = item;
			}
			@Override
			public final void onTrackInfo(TrackInfo trackInfo) {
				podcast.removeDialog(3);
				podcast.pendingTask = null;
				podcast.trackInfoTitle = item.title;
				// A null result still shows dialog 2, with artist, album and year set to empty
				// strings.
				if (trackInfo != null) {
					podcast.trackInfoArtist = trackInfo.artist;
					podcast.trackInfoAlbum = trackInfo.album;
					podcast.trackInfoYear = trackInfo.year;
				} else {
					podcast.trackInfoArtist = "";
					podcast.trackInfoAlbum = "";
					podcast.trackInfoYear = "";
				}
				podcast.trackInfoShoutcast = "";
				podcast.trackInfoDescription = item.description;
				podcast.trackInfoScrollY = 0;
				podcast.showingTrackInfo = true;
				podcast.pendingTrack = null;
				podcast.showDialog(2);
			}
		}
