/*
 * Describes one track: its uri, display strings and a TrackType that decides how AudioService
 * opens it. Identity is the uri alone. matches and areSame compare uris and treat the shared
 * empty() item as matching nothing but itself. writeToParcel and CREATOR carry all seven fields in
 * one fixed order.
 */
package com.ralsavel.dzikirdandoamp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in the SetRingtoneService extra and in saved state.
 */
public class AudioItem implements Parcelable {

    /**
     * ASSET tracks are opened from the app's assets and all other types by uri. LIVE_STREAM also
     * turns off seeking and caching.
     */
    public enum TrackType {
        ASSET, FILE, URL, LIVE_STREAM;

        /** Case-insensitive; an unknown name is ASSET. */
        public static TrackType fromString(String name) {
            // For example, "live_stream" gives LIVE_STREAM, while a null or misspelled name
            // matches no constant and falls through to ASSET.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * matches compares against it by reference, so another item built with empty strings is not
     * treated as empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    /**
     * Only these three have defaults. Title, uri and description are whatever the constructor was
     * given, possibly null.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public String description;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** One shared item with every string empty; it matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe; two nulls are the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls, or the same object, including empty() with itself, are equal through ==.
        // Otherwise a non-null a decides through matches.
        return a == b || (a != null && a.matches(b));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** An http(s) uri, which sharing appends. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Remote and not live, so the cache may store it. */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    /** The same uri; never for null or empty(). */
    public boolean matches(AudioItem other) {
        // For example, two items with the uri "a.mp3" and different titles match. Any comparison
        // involving empty() or a null uri does not.
        return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order: uri, title, description, type name, artist, album, year. CREATOR reads them
        // back in the same order.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads happen in the written
            // order. valueOf is case-sensitive, unlike fromString, and throws on an unknown name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
