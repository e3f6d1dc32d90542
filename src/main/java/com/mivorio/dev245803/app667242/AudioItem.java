/*
 * Holds a track's metadata as public fields and carries it between components as a Parcelable.
 * Source decides the kind of playback, and the is* helpers group it: asset and file count as
 * local, remote and live count as remote, and only remote is downloadable. Two items are the same
 * when their uris are equal, whatever their other fields hold.
 */
package com.mivorio.dev245803.app667242;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a local file, a remote episode or a live stream. The uri is
 * its key everywhere (cache, playlist lookups, equality).
 */
public class AudioItem implements Parcelable {

    /** Where the audio comes from; decides how it is played and whether it can be cached. */
    public enum Source {
        ASSET,
        FILE,
        REMOTE,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** Publication date as written in the feed (an RSS pubDate), parsed by DateParser on show. */
    public String date;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public String author;
    public String channel;
    public Source source;

    /**
     * The other fields are filled in after construction, and duration starts at 0 (unknown).
     */
    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A placeholder that matches no real item. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Source.REMOTE);
    }

    /** Null-safe: true when both items exist and have the same uri. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // False when a is null even if b is null too, so two missing items never match.
        return a != null && a.isSameItem(b);
    }

    public boolean isSameItem(AudioItem other) {
        // Compares only uri, so an item with a null uri matches nothing, not even itself.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isLocalFile() {
        return source == Source.FILE;
    }

    /** Asset or local file: plays without any download. */
    public boolean isLocal() {
        return isAsset() || isLocalFile();
    }

    public boolean isRemote() {
        // LIVE counts as remote for playback but not as downloadable.
        return source == Source.REMOTE || source == Source.LIVE;
    }

    public boolean isLiveStream() {
        return source == Source.LIVE;
    }

    /** A remote file of finite length, which the audio cache can download. */
    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match createFromParcel's read order field for field; a new
        // field goes at the same place in both.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(author);
        out.writeString(channel);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // their written order; source is set last from its enum name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.author = in.readString();
            item.channel = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
