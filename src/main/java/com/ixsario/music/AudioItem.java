/*
 * A plain track record that passes between components as a Parcelable. It has two levels of
 * identity: equals compares every field, while sameItem compares only the normalized uri, ignoring
 * case, which the player uses to tell whether a track is already loaded. Whether a track can be
 * shared or cached depends only on its type and on its uri starting with http or https.
 */
package com.ixsario.music;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (an asset name or a URL), what it is called and what kind
 * of track it is.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        /** A file in the app's assets, under the playlist's folder when it has one. */
        ASSET,
        /** A file on a server. */
        FILE,
        /** A station's stream, which has no end. */
        LIVE_STREAM,
        /** A link to an .m3u playlist on a server; expanding replaces it with the tracks it lists. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isPlaylist() {
            return this == PLAYLIST;
        }
    }

    /**
     * emptyItem returns this one instance every time, so its public fields are shared by all its
     * callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public Type type;
    public String artist;
    public String composer;
    public String album;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem emptyItem() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A track on a server, which can be downloaded into the cache. */
    public boolean isCacheable() {
        return hasShareableUri();
    }

    /** A link a person can open. */
    public boolean hasShareableUri() {
        return !isAsset() && isWebUri(uri);
    }

    private static boolean isWebUri(String uri) {
        if (uri == null) {
            return false;
        }
        // Locale.US makes the lower-casing independent of the device's language.
        String lower = uri.toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** The uri without surrounding blanks or a trailing slash. */
    public static String normalizeUri(String uri) {
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /** Both are tracks at the same place. */
    public static boolean sameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualsUtil.areEqual(uri, other.uri) && EqualsUtil.areEqual(title, other.title)
                && EqualsUtil.areEqual(description, other.description) && type == other.type
                && EqualsUtil.areEqual(artist, other.artist) && EqualsUtil.areEqual(composer, other.composer)
                && EqualsUtil.areEqual(album, other.album);
    }

    @Override
    public int hashCode() {
        // Hashing only the uri keeps equal items on equal hashes, since equal items share a uri;
        // items with the same uri but other differences simply share a bucket.
        return (uri == null) ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The write order must match createFromParcel: three strings, the type's name, then
        // artist, composer and album.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(composer);
        out.writeString(album);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three readString calls take uri,
            // title and description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.composer = in.readString();
            item.album = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
