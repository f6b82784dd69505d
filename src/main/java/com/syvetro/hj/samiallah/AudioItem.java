/*
 * Describes one playable track and carries it between components as a Parcelable. The fields are
 * written to a Parcel and read back in the same order, with type sent as its enum name. equals and
 * hashCode cover all seven fields, so separately built items with equal values match.
 * AudioItemBuilder turns entries of the track arrays into items, leaving composer, conductor and
 * issue null.
 */
package com.syvetro.hj.samiallah;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. An ASSET item's uri is the file name relative to the playlist folder.
 */
public class AudioItem implements Parcelable {
    public String title;
    public String uri;
    public String description;
    public String composer;
    public String conductor;
    public String issue;
    public ItemType type;

    /**
     * empty() returns this one mutable instance every time, so any change to its fields is seen by
     * every caller.
     */
    private static final AudioItem EMPTY = new AudioItem();

    /**
     * The names are the values of the track-types array.
     */
    public enum ItemType {
        /**
         * valueOf parses these names, so a stored name must match exactly, case included.
         */
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    AudioItem() {
        type = ItemType.ASSET;
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        description = in.readString();
        composer = in.readString();
        conductor = in.readString();
        issue = in.readString();
        // An unknown type name makes valueOf throw.
        type = ItemType.valueOf(in.readString());
    }

    /**
     * The shared item with no content, used where no track is playing.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True for http and https addresses, whatever their case.
     */
    boolean isRemote() {
        if (uri == null) return false;
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    boolean isAsset() {
        return type == ItemType.ASSET;
    }

    boolean isDownloadable() {
        // Only the address counts and not the type, so a LIVE_STREAM with an http address is
        // downloadable too.
        return isRemote();
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        // The identity check lets two nulls match; otherwise equals compares all fields.
        return a == b || (a != null && b != null && a.equals(b));
    }

    /**
     * Trimmed, without a trailing slash; null gives "".
     */
    static String normalizeUri(String uri) {
        if (uri == null) return "";
        String result = uri.trim();
        // Only one slash is removed: " a/b// " trims to "a/b//" and gives "a/b/".
        if (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        // type is compared by identity, which is enough for enum constants.
        return EqualsUtils.areEqual(title, other.title) && EqualsUtils.areEqual(uri, other.uri)
                && EqualsUtils.areEqual(description, other.description)
                && EqualsUtils.areEqual(composer, other.composer)
                && EqualsUtils.areEqual(conductor, other.conductor)
                && EqualsUtils.areEqual(issue, other.issue) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal items get equal hashes.
        return Arrays.hashCode(new Object[]{title, uri, description, composer, conductor, issue, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(composer);
        dest.writeString(conductor);
        dest.writeString(issue);
        // type must be set, because its name() is what gets written.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Makes an item from one entry of each of the four track arrays.
     */
    static class AudioItemBuilder {
        String file;
        String title;
        String description;
        ItemType type;

        AudioItem build() {
            // The builder's type replaces the constructor's ASSET default, even when it is null.
            AudioItem item = new AudioItem();
            item.uri = file;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
