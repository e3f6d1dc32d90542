/*
 * Declares the store for each remote episode's download: its file path, downloaded flag, state and
 * a stored int, plus how cache file names are built; one listener hears of state changes.
 */
package com.mivorio.dev245803.app667242;

import com.mivorio.dev245803.app667242.CacheItem.CacheState;

/**
 * Downloaded audio files and their state, keyed by the remote uri. Setters create the entry of an
 * unknown uri; getters answer neutral values (NONE, false, -1, "") for it.
 */
public interface AudioCache {

    /** Told of every status set on an item. */
    interface CacheListener {
        void onStatusChanged(String uri, CacheState status);
    }

    CacheItem getItem(String uri);

    /** Absolute directory the downloaded files go to. */
    String getCacheDirectory();

    void setListener(CacheListener listener);

    /** The size field holds the resume position in ms (-1 = unset). */
    void setSize(String uri, int size);

    /**
     * Sets both the size field and the state in one call; the listener hears only of the state.
     */
    void setStatusAndValue(String uri, int value, CacheState status);

    void setStatus(String uri, CacheState status);

    void setPath(String uri, String path);

    /**
     * Only marks the flag and does not touch the file; AudioService also checks that the path
     * exists before playing from it.
     */
    void setDownloaded(String uri, boolean downloaded);

    boolean contains(String uri);

    boolean isDownloaded(String uri);

    int getSize(String uri);

    CacheState getStatus(String uri);

    /** The stored path of the downloaded file. */
    String getFilePath(String uri);

    /** A file-system safe name derived from the uri. */
    String getFileName(String uri);

    /** getCacheDirectory() + "/" + getFileName(uri). */
    String createFilePath(String uri);
}
