/*
 * Describes one playlist track and travels between components as a Parcelable. Identity is by uri
 * only: matches and areSame ignore title and type, and an item with a null uri matches nothing,
 * not even itself. The shape of the uri decides between asset and remote handling.
 */
package com.mivorio.dev614087.app1006430;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * Every empty() call returns this one instance, so a change to its fields would be seen by all
     * of them.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    /**
     * The kinds of entry in a screen's track arrays, named there as written here. A podcast entry
     * is a feed that expanding the playlist turns into its episodes.
     */
    public enum TrackType {
        FILE,
        STREAM,
        PODCAST;

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    // An asset path relative to the playlist's folder, or a URL.
    String uri;
    String title;
    String description;
    String album;
    String artist;
    String year;
    TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    boolean matches(AudioItem other) {
        return other != null && this.uri != null && this.uri.equals(other.uri);
    }

    // A path without a scheme names a file bundled with the app.
    boolean isAsset() {
        // e.g. "music/a.mp3" parses with no scheme and is an asset, while a "file:" or "content:"
        // uri is neither an asset nor remote.
        return this.uri != null && Uri.parse(this.uri).getScheme() == null;
    }

    boolean isRemote() {
        return this.uri != null && (this.uri.startsWith("http://") || this.uri.startsWith("https://"));
    }

    boolean isDownloadable() {
        return this.isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.uri);
        parcel.writeString(this.title);
        parcel.writeString(this.description);
        parcel.writeString(this.album);
        parcel.writeString(this.artist);
        parcel.writeString(this.year);
        // trackType must be non-null here because name() is called on it, and the write order must
        // match the read order in createFromParcel.
        parcel.writeString(this.trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            // Java evaluates arguments left to right, so the first three reads give uri, title and
            // description in the order they were written; the FILE type is replaced a few lines
            // below by the parcelled one.
            AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(), TrackType.FILE);
            item.album = parcel.readString();
            item.artist = parcel.readString();
            item.year = parcel.readString();
            // valueOf throws IllegalArgumentException for a name that is not a TrackType.
            item.trackType = TrackType.valueOf(parcel.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
