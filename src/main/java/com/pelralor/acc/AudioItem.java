package com.pelralor.acc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist. It travels in intents and in saved state, so it is Parcelable. */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The track-type arrays in res/values/tracks.xml hold these names in
     * lower case: "asset", "remote", "stream" and "playlist".
     */
    public enum TrackType {
        /** A file in the APK's assets, under the playlist's folder. */
        ASSET,
        /** A remote file, fetched by its URL; it may be cached. */
        REMOTE,
        /** A live stream: no file, no length, never downloaded. */
        STREAM,
        /** A remote M3U playlist; the playlist manager expands it into its tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The constant named by a track-type string of the resource arrays. */
        public static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String actor;
    public String composer;
    public String genre;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that is no track: it is the same as none, itself included. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Remote files may be downloaded into the cache; assets and live streams may not. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /** Whether the item has an address worth sharing, i.e. it is not an asset. */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /** The same track: the same uri. A null item or the empty item is the same as none. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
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
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(actor);
        out.writeString(composer);
        out.writeString(genre);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.actor = in.readString();
            item.composer = in.readString();
            item.genre = in.readString();
            String type = in.readString();
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
