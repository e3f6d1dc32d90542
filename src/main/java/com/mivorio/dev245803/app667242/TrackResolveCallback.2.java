package com.mivorio.dev245803.app667242;

final class TrackResolveCallback implements TrackResolver.ResolveCallback {
    final Podcast25654 podcast;
    final AudioItem item;

    TrackResolveCallback(Podcast25654 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(ResolveResult result) {
        Podcast25654.access$2500(this.podcast, this.item, result);
    }

    @Override
    public final void onResolveError(String reason, int reasonId) {
        // Only reasonId -3 and -1 store the message. Other ids are ignored and leave any earlier
        // message in place.
        switch (reasonId) {
            case -3:
            case -1:
                podcast.resolveErrorMessage = reason;
                break;
            default:
                break;
        }
    }
}
