package com.mivorio.dev245803.app667242;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Podcast25656 owner;
	TrackInfoErrorRunnable(Podcast25656 _owner) {
		owner = _owner;
	}

	@Override
    public final void run() {
		// Removes dialog 3, as the success paths do, before the toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
