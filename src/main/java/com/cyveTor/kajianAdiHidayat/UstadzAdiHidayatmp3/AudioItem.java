package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist folder, the URL of a
 * remote file or live stream, or the URL of a podcast feed, as its type says.
 */
public class AudioItem implements Parcelable {

    /** The track types; the lower-case name is the token used in the track_types arrays. */
    public enum Type {
        /** A bundled file at assets/&lt;playlist folder&gt;/&lt;uri&gt;. */
        ASSET,
        /** A remote audio file; it can be cached and shared. */
        URL,
        /** A live stream. */
        STREAM,
        /** A podcast RSS feed, expanded into URL tracks by the playlist manager. */
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public String token() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Type fromToken(String token) {
            return valueOf(token.trim().toUpperCase(Locale.ROOT));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.URL);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A shared blank item that stands in for "no track"; it is the same track as none. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: false when either item is null. */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isCacheable() {
        return type == Type.URL;
    }

    public boolean hasPublicUri() {
        return type == Type.URL;
    }

    /** The same non-empty uri and the same title. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && !TextUtils.isEmpty(uri) && uri.equals(other.uri)
                && TextUtils.equals(title, other.title);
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
