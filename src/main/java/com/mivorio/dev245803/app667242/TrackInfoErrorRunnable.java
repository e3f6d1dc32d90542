package com.mivorio.dev245803.app667242;

import android.widget.Toast;

/**
 * Implementation of a Runnable used to dismiss the track info progress dialog and report
 * that the track info could not be obtained.
 */
final class TrackInfoErrorRunnable implements Runnable {
				final MivorioActivity podcast;
				TrackInfoErrorRunnable(MivorioActivity podcast) {
					this.podcast = podcast;
				}
				@Override
				public final void run() {
					// Only dialog 3 is removed. No track info state is cleared, and dialog 2 is
					// not shown.
					podcast.removeDialog(3);
					Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
					.show();
				}
			}
