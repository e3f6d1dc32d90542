/*
 * Copies a TrackInfo result for one AudioItem into Podcast25652's track fields and opens dialog 2.
 * Title and description always come from the item, and artist, album and year come from the
 * TrackInfo when it is present. infoTask and pendingItem are both cleared before the dialog shows.
 */
package com.mivorio.dev245803.app667242;

final class Podcast25652TrackInfoListener
implements TrackInfoListener
{
final Podcast25652 owner;
final AudioItem item;

Podcast25652TrackInfoListener(final Podcast25652 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
}

@Override
public final void onTrackInfo(final TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown. The track fields are cleared first, so old
    // values do not carry over.
    owner.removeDialog(3);
    owner.infoTask = null;
    owner.trackTitle = item.title;
    if (trackInfo != null) {
        owner.trackArtist = trackInfo.artist;
        owner.trackAlbum = trackInfo.album;
        owner.trackYear = trackInfo.year;
    } else {
        // Without stream info, the fields are blank strings rather than null.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    // The dialog always opens scrolled to the top.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    // Prepared after the fields and views are set, so the dialog shows this item's values.
    owner.pendingItem = null;
    owner.showDialog(2);
}
}
