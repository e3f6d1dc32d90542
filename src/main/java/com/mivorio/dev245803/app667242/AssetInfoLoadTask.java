/*
 * Reads track tags from an asset descriptor as a TrackInfoTask, passing the listener to its
 * superclass.
 */
package com.mivorio.dev245803.app667242;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the tags of the asset opened by the caller; the task closes the descriptor. */
public class AssetInfoLoadTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    public AssetInfoLoadTask(OnTrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // The finally block closes the descriptor whether read returns or throws; a failed close
        // is only logged.
        try {
            return TrackInfo.read(files[0], null);
        } finally {
            try {
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
