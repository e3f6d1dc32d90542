/*
 * Runnable for a failed track lookup on Podcast25655: it removes dialog 3 and shows a long toast
 * from the unable-to-get-track-info string. The track fields keep their values.
 */
package com.mivorio.dev245803.app667242;

import android.widget.Toast;

final class Podcast25655ErrorTask
		implements Runnable
{
	final Podcast25655 podcast;

	Podcast25655ErrorTask(Podcast25655 podcast)
	{
        this.podcast = podcast;
    }

	@Override
	public final void run()
	{
        this.podcast.removeDialog(3);
        // Dialog 3 is removed first so the toast is not hidden behind it.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
