package com.mivorio.dev245803.app667242;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Podcast25654 podcast;

    TrackInfoErrorRunnable(Podcast25654 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, such as the UI thread.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 
            Toast.LENGTH_LONG
        ).show();
    }
}
