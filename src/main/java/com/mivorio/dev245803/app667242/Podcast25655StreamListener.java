/*
 * RemoteTrackInfoTask callback that passes downloaded stream info, with the bound item, to
 * Podcast25655.showTrackInfo. Errors show nothing and only update lastFailedHtml.
 */
package com.mivorio.dev245803.app667242;

/**
 * Resolve callback bound to one podcast and one item.
 */
final class Podcast25655StreamListener
		implements RemoteTrackInfoTask.DownloadListener
{
	final Podcast25655 podcast;
	final AudioItem item;

	Podcast25655StreamListener(Podcast25655 podcast, AudioItem item)
	{
		this.podcast = podcast;
        this.item = item;
    }

	@Override
    public final void onDownloaded(StreamInfo result)
	{
		// The item fixed at construction is passed, not whichever item the podcast has selected
		// since.
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code)
	{
        // Only codes -1 and -3 keep the returned HTML. Every other failure code is ignored.
        switch (code) {
            case -1:
            case -3:
                podcast.lastFailedHtml = html;
                break;
            default:
                break;
        }
    }
}
