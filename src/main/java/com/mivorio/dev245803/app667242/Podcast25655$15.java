package com.mivorio.dev245803.app667242;

/**
 * Resolve callback bound to one podcast and one item.
 */
final class Podcast25655$15
		implements UrlResolver.ResolveCallback
{
	final Podcast25655 podcast;
	final AudioItem item;

	Podcast25655$15(Podcast25655 podcast, AudioItem item)
	{
		this.podcast = podcast;
        this.item = item;
    }

	@Override
    public final void onResolved(ResolveResult result)
	{
		Podcast25655.access$2500(podcast, item, result);
	}

	@Override
	public final void onFailed(String html, int code)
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
