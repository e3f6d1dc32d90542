package com.mivorio.dev245803.app667242;

/** Reads the tags of the local path or http(s) uri given to execute(). */
public class FileInfoLoadTask extends TrackInfoTask<String, TrackInfo> {

    public FileInfoLoadTask(OnTrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return TrackInfo.read(null, uris[0]);
    }
}
