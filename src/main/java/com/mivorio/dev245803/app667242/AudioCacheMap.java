/*
 * Keeps one CacheItem per uri in insertion order and implements AudioCache over it. Setters go
 * through item(), which creates the entry on first use, while getters go through getItem(), which
 * answers CacheItem.empty() without storing it, so reading never adds entries. One byte form, made
 * by writeTo and read by readFrom, serves both the file AudioCacheSaver writes and the Parcel.
 */
package com.mivorio.dev245803.app667242;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev245803.app667242.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The AudioCache as a map of uri to CacheItem. It is used from the UI thread and from background
 * tasks, so every access is synchronized. The listener is neither parcelled nor saved.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Version of the form writeTo saves. */
    private static final int FORMAT = 1;

    /**
     * LinkedHashMap keeps the order in which uris were first set, which writeTo saves and readFrom
     * restores.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Called inside setStatus while the map's lock is held; the listener may call back into this
     * map on the same thread because the lock is reentrant, while other threads wait until it
     * returns.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /** The item of uri, created when absent. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri is not inserted here, so contains stays false after any getter.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev245803.app667242/cache/audio").getAbsolutePath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setSize(String uri, int size) {
        item(uri).size = size;
    }

    @Override
    public synchronized void setStatusAndValue(String uri, int value, CacheState status) {
        // setStatus re-enters the same lock, so size and state change as one step and the
        // listener, told last, sees both.
        item(uri).size = value;
        setStatus(uri, status);
    }

    @Override
    public synchronized void setStatus(String uri, CacheState status) {
        item(uri).state = status;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public synchronized int getSize(String uri) {
        return getItem(uri).size;
    }

    @Override
    public synchronized CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getFileName(String uri) {
        if (uri == null || uri.length() == 0) {
            return "";
        }
        // The hash keeps apart episodes whose urls end in the same name.
        String name = Uri.parse(uri).getLastPathSegment();
        String safeName = name == null ? "" : "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        // hashCode may be negative, and toHexString then gives eight digits of its two's
        // complement, so the prefix never has a minus sign.
        return Integer.toHexString(uri.hashCode()) + safeName;
    }

    @Override
    public String createFilePath(String uri) {
        return getCacheDirectory() + "/" + getFileName(uri);
    }

    /** Saves the entries (uri, path, size, state, downloaded) in a stable form. */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // The format number comes first so that readFrom can reject another layout before it reads
        // any entry.
        out.writeInt(FORMAT);
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.uri);
            out.writeUTF(item.path);
            out.writeInt(item.size);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
        }
    }

    /** Reads what writeTo saved. */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != FORMAT) {
            throw new IOException("Unknown cache format");
        }
        AudioCacheMap cache = new AudioCacheMap();
        // A count of zero or less reads no entries; a uri repeated in the stream merges into one
        // item whose later fields win.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = cache.item(in.readUTF());
            item.path = in.readUTF();
            item.size = in.readInt();
            // valueOf throws IllegalArgumentException for a name that is not a CacheState, which
            // AudioCacheLoader catches and answers with ERROR.
            item.state = CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
        }
        return cache;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Parcelled in the saved form, so both stay the same. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Written as one byte array, so createFromParcel reads back exactly these bytes.
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                return readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
