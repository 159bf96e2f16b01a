package com.weldenia.shirine2016;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its file (an asset name relative to the playlist's folder, or a URI
 * with a scheme), title, description and type, as an album's four track arrays give them.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.AUDIO);

    private final String uri;
    private final String title;
    private final String description;
    private final TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** The item that stands for "no track"; matches no track of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static AudioItem createEmpty() { return empty(); }

    public String getUri() {
        return uri;
    }

    public String getUrl() { return getUri(); }

    public String getPath() { return getUri(); }

    /** The key the cache and the resume points file the track under: its URI. */
    public String getKey() {
        return uri;
    }

    public String getId() { return getKey(); }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getNote() { return getDescription(); }

    /** The track arrays carry no artist, album or year, so these parts of a subtitle are absent. */
    public String getArtist() {
        return null;
    }

    public String getChapterTitle() { return getArtist(); }

    public String getAlbum() {
        return null;
    }

    public String getBookTitle() { return getAlbum(); }

    public String getYear() {
        return null;
    }

    public String getParentFolder() { return getYear(); }

    public TrackType getTrackType() {
        return trackType;
    }

    public TrackType getType() { return getTrackType(); }

    /** A file with no URI scheme is an asset in the playlist's folder. */
    public boolean isAsset() {
        return uri != null && Uri.parse(uri).getScheme() == null;
    }

    /** A track reached through a URI (not an asset) can be downloaded into the cache. */
    public boolean isCacheable() {
        return uri != null && !isAsset();
    }

    public boolean isDownloadable() { return isCacheable(); }

    /** The URI is worth showing in shared text only when it is not an asset name. */
    public boolean includeUriInShare() {
        return isCacheable();
    }

    public boolean isShowingUrl() { return includeUriInShare(); }

    public boolean showsUri() { return includeUriInShare(); }

    public boolean isRemote() { return includeUriInShare(); }

    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean matches(AudioItem other) { return isSameAs(other); }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == b || a != null && a.isSameAs(b);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) { return isSameTrack(a, b); }

    public static boolean isSame(AudioItem a, AudioItem b) { return isSameTrack(a, b); }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
