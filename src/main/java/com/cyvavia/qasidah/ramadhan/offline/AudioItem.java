/*
 * Immutable description of one track, passed between components as a Parcelable. Identity is by
 * uri and type (isSameTrack). isSameEntry also needs an equal title, so one file listed twice
 * under different titles counts as two entries. The type decides where the uri points: asset items
 * are opened from the app's assets, and only url items are cacheable.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is an asset name relative to the playlist folder, a file path or
 * a URL, depending on the type.
 */
public class AudioItem implements Parcelable {
    /**
     * Its uri is null, which isSameTrack rejects, so no item, not even EMPTY itself, matches it as
     * a track.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.file);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this(uri, title, description, type, null, null, null);
    }

    public AudioItem(String uri, String title, String description, TrackType type,
                     String artist, String album, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The item that stands for "no item"; no real item is the same track as it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.asset;
    }

    public boolean isCacheable() {
        return type == TrackType.url;
    }

    /** True for a remote item, whose URL is worth showing in a shared text. */
    public boolean shouldShowUri() {
        // Only these two lower-case scheme prefixes count; a file path or asset name never does.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameTrack(AudioItem other) {
        // A null other, or one without a uri, is never the same track; equal uris with different
        // types also differ.
        return other != null && other.uri != null && other.uri.equals(uri) && other.type == type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Null on either side gives false instead of throwing.
        return a != null && a.isSameTrack(b);
    }

    boolean isSameEntry(AudioItem other) {
        return this == other || (isSameTrack(other) && TextUtils.equals(title, other.title));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel field for field; the type
        // travels as its enum name and is rebuilt with valueOf.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
