/*
 * Runs TrackInfo.read on the first uri given to execute, off the main thread, and TrackInfoTask
 * passes the result to the listener. The nested Listener turns that outcome into onComplete for
 * non-null info and onException for null.
 */
package com.mivorio.dev245803.app667242;

/** Reads the tags of the local path or http(s) uri given to execute(). */
public class FileInfoLoadTask extends TrackInfoTask<String, TrackInfo> {

    /** 25650's listener for an asset or file: done, or onException when it was unreadable. */
    public interface Listener extends OnTrackInfoListener {
        void onComplete();

        void onException();

        @Override
        default void onTrackInfoRetrieved(StreamInfo info) {
            if (info != null) {
                onComplete();
            } else {
                onException();
            }
        }
    }

    public FileInfoLoadTask(OnTrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only uris[0] is read, and no context is passed.
        return TrackInfo.read(null, uris[0]);
    }
}
