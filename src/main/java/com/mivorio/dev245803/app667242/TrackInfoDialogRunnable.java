package com.mivorio.dev245803.app667242;

/**
 * Implementation of a Runnable used to show the TrackInfo dialog with only the item's title
 * and description.
 */
final class TrackInfoDialogRunnable implements Runnable {
				final Podcast25653 podcast;
				final AudioItem item;
				TrackInfoDialogRunnable(Podcast25653 podcast, AudioItem item) {
					this.podcast = podcast;
					this.item = item;
				}
				@Override
				public final void run() {
					podcast.removeDialog(3);
					// This sets the same fields as a null TrackInfo in TrackInfoLoadedListener,
					// but here the views are reset before the fields are applied.
					podcast.clearTrackInfoState();
					podcast.resetTrackInfoViews();
					podcast.trackInfoTitle = item.title;
					// Clear the track info fields
					podcast.trackInfoArtist = "";
					podcast.trackInfoAlbum = "";
					podcast.trackInfoYear = "";
					podcast.trackInfoShoutcast = "";
					podcast.trackInfoDescription = item.description;
					podcast.applyTrackInfoFields();
					podcast.showingTrackInfo = true;
					podcast.showDialog(2);
				}
			}
