/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev245803.app667242;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Podcast25648 podcast;

	TrackInfoErrorToast(final Podcast25648 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
