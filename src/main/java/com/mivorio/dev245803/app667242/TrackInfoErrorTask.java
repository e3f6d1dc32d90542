/*
 * A Runnable that closes the progress dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev245803.app667242;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Podcast25651 podcast;		// outer class instance
    
    TrackInfoErrorTask(final Podcast25651 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
		podcast.removeDialog(3);	// progress dialog
        // Toast.show must be called on the UI thread, which the posting code has to provide.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
