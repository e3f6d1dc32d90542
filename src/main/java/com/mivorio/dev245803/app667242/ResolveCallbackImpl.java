/*
 * Receives StreamResolver callbacks for one AudioItem and forwards them to the Podcast25651
 * screen: a resolved stream is shown as track info, and two message codes store the received HTML.
 */
package com.mivorio.dev245803.app667242;

import com.mivorio.dev245803.app667242.StreamResolver.DownloadListener;

final class ResolveCallbackImpl implements DownloadListener {
    final Podcast25651 podcast;		// outer class instance
    final AudioItem item;
    
    ResolveCallbackImpl(final Podcast25651 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResolved(final StreamInfo streamInfo) {
    	podcast.showTrackInfo(item, streamInfo);
    }
    
    @Override
    public final void onMessage(String lastHtml, int lastMessage) {
    	switch (lastMessage) {
    	case -1:
    	case -3:
    		// keep the last HTML received on error
    		podcast.lastHtml = lastHtml;
    		break;
    	// Every other message code is ignored.
    	default:
    		break;
    	}
	}

}
