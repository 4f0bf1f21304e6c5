/*
 * Parcelable value for one track: its address, text fields and TrackType. The type decides whether
 * it is an asset, whether it can be downloaded and whether it has a link to share. equals compares
 * every field, while isSameItem compares only normalized addresses. hashCode uses the uri alone,
 * so equal items always hash alike. writeToParcel and CREATOR must keep the same field order.
 */
package com.garvevik.laughing;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist. For an asset the uri is the file name under the playlist's audio
 * folder; otherwise it is a web address.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        ASSET,
        REMOTE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * empty() returns this one shared instance, whose fields are public and mutable, so callers
     * must not change it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static String normalizeUri(String uri) {
        return Uri.parse(uri.trim()).normalizeScheme().toString();
    }

    /**
     * Two items are the same sound when their addresses match, whatever their other fields.
     */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        // The null checks come before normalizeUri, which cannot take null. equalsIgnoreCase then
        // also ignores case in the rest of the address.
        return a != null && b != null && a.uri != null && b.uri != null &&
            normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * The asset's path under the given audio folder; with no folder, the file name alone.
     */
    String getAssetPath(String folder) {
        // Example: folder "audio" and uri "laugh.mp3" give "audio/laugh.mp3". A null or empty
        // folder gives "laugh.mp3".
        return (folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    boolean isDownloadable() {
        // Only REMOTE; assets and live streams are not downloadable.
        return trackType == TrackType.REMOTE;
    }

    /**
     * Items that are not assets have a web address that can be shared.
     */
    boolean hasLink() {
        return trackType != TrackType.ASSET && uri != null && uri.length() > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // All seven fields must match. Two items with the same address but different titles are
        // unequal here, although isSameItem says they are the same sound.
        return EqualityUtils.areEqual(uri, other.uri) && EqualityUtils.areEqual(title, other.title)
            && EqualityUtils.areEqual(artist, other.artist) && EqualityUtils.areEqual(album, other.album)
            && EqualityUtils.areEqual(year, other.year) && EqualityUtils.areEqual(description, other.description)
            && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Items that differ only in fields other than uri get the same hash.
        return (uri != null ? uri.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here is the contract for createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // The enum is written by name. A null trackType would throw at name().
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads uri and title first, then description and trackType are set from the parcel
            // below, after artist, album and year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, TrackType.ASSET);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a TrackType.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
