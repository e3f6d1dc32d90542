/*
 * Runnable for a failed track-info lookup on Podcast25649: it removes dialog 3 and shows a long
 * toast, without touching any track field.
 */
package com.mivorio.dev245803.app667242;

import android.widget.Toast;

final class Podcast25649ErrorTask implements Runnable {
  final Podcast25649 podcast;
  
  Podcast25649ErrorTask(Podcast25649 podcast) {
    this.podcast = podcast;
  }
  
  @Override
  public final void run() {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
