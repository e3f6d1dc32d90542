/*
 * Keeps one OnTrackInfoListener and, once a subclass's doInBackground finishes, picks in
 * onPostExecute how to hand the result to it, based on the listener's type and the result's type.
 * Each nested interface adapts onTrackInfoRetrieved to its own differently named callback, so for
 * most listeners the base class calls one method. Subclasses supply only doInBackground and the
 * listener passed to the constructor.
 */
package com.mivorio.dev245803.app667242;

import android.os.AsyncTask;

/**
 * Base of the lookups behind the "getting track info" dialog: the status page of a live stream
 * (RemoteTrackInfoTask) or the tags of an asset or file (AssetInfoLoadTask, FileInfoLoadTask).
 * The work runs off the UI thread; its outcome reaches the listener on the UI thread, and not at
 * all after cancel(true).
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** 25653's listener: done() is told what onTrackInfoRetrieved is. */
    public interface TrackInfoTaskListener extends OnTrackInfoListener {
        void done(StreamInfo info);

        @Override
        default void onTrackInfoRetrieved(StreamInfo info) {
            done(info);
        }
    }

    /** 25655's listener: told the tags of an asset or file, each null when absent or unread. */
    public interface Callback extends OnTrackInfoListener {
        void onTrackInfo(String title, String album, String artist, String year);

        @Override
        default void onTrackInfoRetrieved(StreamInfo info) {
            // A StreamInfo carries no tags, so a Callback reached through this route, after a
            // failed or stream lookup, gets four nulls.
            onTrackInfo(null, null, null, null);
        }
    }

    /** 25656's listener: onTrackInfoLoadComplete is told what onTrackInfoRetrieved is. */
    public interface TrackInfoLoadListener extends OnTrackInfoListener {
        void onTrackInfoLoadComplete(StreamInfo info);

        @Override
        default void onTrackInfoRetrieved(StreamInfo info) {
            onTrackInfoLoadComplete(info);
        }
    }

    /** 25648's handler: success() is told the result itself, e.g. the TrackInfo or null. */
    public interface TrackInfoResultHandler extends OnTrackInfoListener {
        void success(Object result);

        void error(Exception e);

        void cancelled();

        @Override
        default void onTrackInfoRetrieved(StreamInfo info) {
            success(info);
        }
    }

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
        // The order matters: a result handler takes any raw result first; tags then go to a
        // Callback; null or figures go through onTrackInfoRetrieved; and anything else, such as a
        // TrackInfo sent to a listener that is not a Callback, becomes StreamInfo.empty().
        if (listener instanceof TrackInfoResultHandler) {
            ((TrackInfoResultHandler) listener).success(result);
        } else if (result instanceof TrackInfo && listener instanceof Callback) {
            TrackInfo tags = (TrackInfo) result;
            ((Callback) listener).onTrackInfo(tags.title, tags.album, tags.artist, tags.year);
        } else if (result == null || result instanceof StreamInfo) {
            // Casting null succeeds, so a null result reaches the listener as a null StreamInfo.
            listener.onTrackInfoRetrieved((StreamInfo) result);
        } else {
            listener.onTrackInfoRetrieved(StreamInfo.empty());
        }
    }
}
