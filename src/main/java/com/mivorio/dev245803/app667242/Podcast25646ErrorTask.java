/*
 * Runnable that ends a failed track-info fetch on a Podcast25646 screen. It removes the progress
 * dialog and shows a long toast, and leaves the screen's track-info fields untouched.
 */
package com.mivorio.dev245803.app667242;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast instead of dialog 2.
 */
final class Podcast25646ErrorTask implements Runnable {
    
    Podcast25646ErrorTask(Podcast25646 podcast) {
        this.podcast = podcast;
    }
    
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Podcast25646 podcast;
}
