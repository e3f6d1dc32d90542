/*
 * Runnable for a failed track lookup on Podcast25652: it closes dialog 3 and shows the
 * unable-to-get-track-info toast, leaving every track field unchanged.
 */
package com.mivorio.dev245803.app667242;

import android.widget.Toast;

final class Podcast25652ErrorTask
implements Runnable {


	final Podcast25652 owner;

	Podcast25652ErrorTask(final Podcast25652 owner) {
		this.owner = owner;
    }

	@Override
	public final void run() {
		// Removes dialog 3 and shows a toast instead of the track dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
