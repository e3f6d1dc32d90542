package com.mivorio.dev245803.app667242;

import android.os.AsyncTask;

/**
 * Base of the lookups behind the "getting track info" dialog: the status page of a live stream
 * (RemoteTrackInfoTask) or the tags of an asset or file (AssetInfoLoadTask, FileInfoLoadTask).
 * The work runs off the UI thread; its outcome reaches the listener on the UI thread, and not at
 * all after cancel(true).
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    private final OnTrackInfoListener listener;

    TrackInfoTask(OnTrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * A failed lookup gives null. Tags carry no stream figures, so a file's tags give
     * StreamInfo.empty(), which the screens show as the item's own data.
     */
    @Override
    protected void onPostExecute(Result result) {
        if (result == null || result instanceof StreamInfo) {
            listener.onTrackInfoRetrieved((StreamInfo) result);
        } else {
            listener.onTrackInfoRetrieved(StreamInfo.empty());
        }
    }
}
