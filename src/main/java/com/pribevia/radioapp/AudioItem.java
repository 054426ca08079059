/*
 * Equality compares every field, while isSame compares only the trimmed uri, ignoring case; the
 * audio service uses isSame to find the playing item in a new playlist copy. isRemote, isAsset and
 * isDownloadable all read the normalized uri, so a null or blank uri counts as neither remote nor
 * an asset. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.pribevia.radioapp;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a station's stream or a track, with the texts shown for it. Parcelable,
 * so the screen can keep it in its saved state and pass it in intents.
 */
public class AudioItem implements Parcelable {

    /** A live stream never ends and is never downloaded; a file plays to its end. */
    public enum Type {
        FILE,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /** "live" in any case gives LIVE; anything else, null included, gives FILE. */
        public static Type fromString(String s) {
            // Calling equalsIgnoreCase on the constant accepts null without a separate check.
            return "live".equalsIgnoreCase(s) ? LIVE : FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    /**
     * An item whose type is never set is treated as a file, not a live stream.
     */
    public Type type = Type.FILE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        // The type is read back by its name, in the slot where writeToParcel wrote it; an unknown
        // name throws.
        type = Type.valueOf(in.readString());
    }

    /** True for an http:// or https:// uri, in any case. */
    public boolean isRemote() {
        String s = normalizeUri(uri);
        return s.regionMatches(true, 0, "http://", 0, 7) || s.regionMatches(true, 0, "https://", 0, 8);
    }

    /** True for a uri without a scheme: a file in the playlist's audio folder of the assets. */
    public boolean isAsset() {
        String s = normalizeUri(uri);
        return s.length() > 0 && Uri.parse(s).getScheme() == null;
    }

    public boolean isDownloadable() {
        // A live stream is never offered for download, even over http.
        return isRemote() && !type.isLive();
    }

    /** The one shared item without any values. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** The uri trimmed; "" for null. */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    /** Both null, or both set with the same normalized uri ignoring case. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Titles and other texts are ignored, so two entries of the same stream with different
        // titles count as the same item.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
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
        return ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(album, other.album)
                && ObjectUtils.areEqual(year, other.year)
                && ObjectUtils.areEqual(uri, other.uri)
                && ObjectUtils.areEqual(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // It hashes the same fields that equals compares, so equal items have equal hash codes.
        return java.util.Arrays.hashCode(new Object[]{title, artist, album, year, uri, description, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        // The type is written last, as its name, to match the Parcel constructor's reading order.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
