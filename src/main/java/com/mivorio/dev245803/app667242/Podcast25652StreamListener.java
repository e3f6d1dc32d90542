/*
 * StreamInfoDownloader callback that ties one Podcast25652 to one AudioItem. A result is passed
 * with that item to showTrackInfo, while status reports never show anything and can only update
 * lastBadHtml.
 */
package com.mivorio.dev245803.app667242;

final class Podcast25652StreamListener
implements StreamInfoDownloader.DownloadListener
{
final Podcast25652 owner;
final AudioItem item;

Podcast25652StreamListener(final Podcast25652 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
}

@Override
public final void onResult(final StreamInfo streamInfo) {
    this.owner.showTrackInfo(item, streamInfo);
}

@Override
public final void onStatus(final String status, final int status_code) {
    // Only codes -3 and -1 keep the status text in lastBadHtml; all other codes are ignored.
    switch (status_code) {
        case -3:
        case -1: {
            this.owner.lastBadHtml = status;
            break;
        }
    }
}
}
