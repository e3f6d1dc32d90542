package com.mivorio.dev245803.app667242;

/**
 * Callback listener to handle ResolveResults.
 */
final class TrackResolveCallback implements RemoteTrackInfoTask.DownloadListener {
			final TrackInfoOwner podcast;
			final AudioItem item;
			TrackResolveCallback(TrackInfoOwner podcast, AudioItem item) {
				this.podcast = podcast;
				this.item = item;
			}
			@Override
			public final void onDownloaded(StreamInfo resolveResult) {
				podcast.showTrackInfo(item, resolveResult);
			}
			@Override
			public final void onError(String errorMessage, int errorCode) {
				// Keep the error message for these error codes only
				switch (errorCode) {
					// Only codes -3 and -1 store the message. For any other code it is dropped,
					// and lastErrorHtml keeps its previous value.
					case -3 :
					case -1 :
						podcast.setLastBadHtml(errorMessage);
						break;
				}
			}
		}
