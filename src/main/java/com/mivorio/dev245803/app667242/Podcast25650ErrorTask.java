/*
 * Runnable that removes a managed dialog of Podcast25650 and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev245803.app667242;

import android.widget.Toast;

final class Podcast25650ErrorTask implements Runnable {
	Podcast25650ErrorTask(Podcast25650 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast,R.string.unable_to_get_track_info,
	    		Toast.LENGTH_LONG).show();
	}

	final Podcast25650 podcast;
}
