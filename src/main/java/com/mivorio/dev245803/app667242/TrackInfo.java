/*
 * Opens a MediaMetadataRetriever on one source and copies four text tags into a new TrackInfo. The
 * retriever is released on every path, and a source that cannot be opened gives null instead of an
 * exception.
 */
package com.mivorio.dev245803.app667242;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** The tags of one media file (ID3 TIT2/TPE1/TALB/TYER in an MP3); null where a tag is absent. */
public class TrackInfo {

    String title;
    String artist;
    String album;
    String year;
    /** No tag that MediaMetadataRetriever reads holds one, so null: the dialog hides it. */
    String description;

    /**
     * Reads the tags of an asset when afd is given, else of a path or an http(s) uri. Null when
     * the source cannot be read, e.g. a missing file.
     */
    static TrackInfo read(AssetFileDescriptor afd, String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (afd != null) {
                // An asset descriptor may cover only a slice of a packed file, so its offset and
                // length bound what is read.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                retriever.setDataSource(uri);
            }
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // This release runs after both success and failure; an IOException from release itself
            // is only logged.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
