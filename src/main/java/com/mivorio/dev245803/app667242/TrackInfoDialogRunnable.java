package com.mivorio.dev245803.app667242;

/**
 * Implementation of a Runnable used to show the TrackInfo dialog with only the item's title
 * and description.
 */
final class TrackInfoDialogRunnable implements Runnable {
				final TrackInfoOwner podcast;
				final AudioItem item;
				TrackInfoDialogRunnable(TrackInfoOwner podcast, AudioItem item) {
					this.podcast = podcast;
					this.item = item;
				}
				@Override
				public final void run() {
					// With no info the owner clears its lookup, removes dialog 3, sets the title and
					// description, empties the other fields and shows dialog 2.
					podcast.showTrackInfo(item, null);
				}
			}
