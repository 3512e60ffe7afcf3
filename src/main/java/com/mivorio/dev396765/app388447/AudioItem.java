/*
 * Holds a track's address, display fields and kind, and is compared by address plus title rather
 * than by identity. isSameItem and areSame decide whether a row is the playing one. The shared
 * empty item has a null uri, which is why it never matches. Parcelling writes every field in a
 * fixed order that createFromParcel reads back in the same order.
 */
package com.mivorio.dev396765.app388447;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. It is Parcelable because it travels in intents (ringtone) and in saved
 * instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, one token per track in the RadioNNNNN_track_types arrays.
     */
    public enum TrackType {
        /** A direct live stream URL. */
        STREAM,
        /** A remote .pls or .m3u listing live streams; expanding turns it into STREAM items. */
        PLAYLIST,
        /** A remote plain audio file. */
        FILE,
        /** A file bundled under the playlist's folder in the assets. */
        ASSET;

        /** Reads a track-type token such as "stream". */
        static TrackType fromToken(String token) {
            // Upper-casing with the root locale keeps the mapping the same in every device
            // language, so " stream " gives STREAM. An unknown token throws
            // IllegalArgumentException from valueOf.
            return valueOf(token.trim().toUpperCase(Locale.ROOT));
        }

        /** Live streams have no file to save or cache, and get Shoutcast info instead. */
        public boolean isLiveStream() {
            return this == STREAM || this == PLAYLIST;
        }
    }

    // "No item": it matches no real item, so no row counts as current while another list plays.
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.STREAM);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /** A http(s) URL, or for an asset the path below the playlist's folder. */
    public String uri;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** A track with a web address, which is shown after its title. */
    public boolean isWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The same track: same address and title. Never true for empty(). */
    public boolean isSameItem(AudioItem other) {
        // The uri is compared with equals but the title with TextUtils.equals, so two items with
        // equal uris and null titles are the same. A null uri on this side never matches.
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    /** isSameItem for two items either of which may be null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameItem(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three strings read fill uri,
            // title and description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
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
