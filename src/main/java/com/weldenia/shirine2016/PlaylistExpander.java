package com.weldenia.shirine2016;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. A screen uses it with a Context: a name (the playlist's id, title and asset
 * folder), optionally the album's four track arrays, play order and repeat mode. A playlist
 * manager uses it with the id and title of the playlist it expands, copies that playlist's details
 * and adds the tracks of the four arrays; it can then be cancelled while it builds.
 */
public class PlaylistExpander {
    private String id;
    private String title;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String description;
    private String author;
    private String artwork;
    private String category;
    private String creationDate;
    private String type;
    private String options;
    private volatile Cancellation state = Cancellation.PENDING;

    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public PlaylistExpander setName(String name) {
        id = name;
        title = name;
        return this;
    }

    public PlaylistExpander name(String name) { return setName(name); }

    public PlaylistExpander setFolder(String name) { return setName(name); }

    public PlaylistExpander setResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
        Resources res = context.getResources();
        return withTrackResources(res.getStringArray(filesId), res.getStringArray(titlesId),
                res.getStringArray(descriptionsId), res.getStringArray(typesId));
    }

    public PlaylistExpander resources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) { return setResources(context, filesId, titlesId, descriptionsId, typesId); }

    public PlaylistExpander setTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) { return setResources(context, filesId, titlesId, descriptionsId, typesId); }

    /** AUTOMATIC is the only load mode; the playlist does not depend on it. */
    public PlaylistExpander setLoadMode(PlaylistLoadMode loadMode) {
        return this;
    }

    public PlaylistExpander loadMode(PlaylistLoadMode loadMode) { return setLoadMode(loadMode); }

    public PlaylistExpander setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
        return this;
    }

    public PlaylistExpander playOrder(PlayOrder playOrder) { return setPlayOrder(playOrder); }

    public PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PlaylistExpander repeatMode(RepeatMode repeatMode) { return setRepeatMode(repeatMode); }

    /** The owning screen's class name; the playlist does not depend on it. */
    public PlaylistExpander setClassName(String className) {
        return this;
    }

    public PlaylistExpander setActivityName(String className) { return setClassName(className); }

    public PlaylistExpander setOwner(String className) { return setClassName(className); }

    public PlaylistExpander tag(String className) { return setClassName(className); }

    public PlaylistExpander withDescription(String description) {
        this.description = description;
        return this;
    }

    public PlaylistExpander withAuthor(String author) {
        this.author = author;
        return this;
    }

    public PlaylistExpander withArtwork(String artwork) {
        this.artwork = artwork;
        return this;
    }

    public PlaylistExpander withCategory(String category) {
        this.category = category;
        return this;
    }

    public PlaylistExpander withCreationDate(String creationDate) {
        this.creationDate = creationDate;
        return this;
    }

    public PlaylistExpander withType(String type) {
        this.type = type;
        return this;
    }

    public PlaylistExpander withOptions(String options) {
        this.options = options;
        return this;
    }

    public PlaylistExpander withTracks(List<AudioItem> tracks) {
        this.tracks.addAll(tracks);
        return this;
    }

    /** Adds one track per entry of the parallel arrays of files, titles, descriptions and types. */
    public PlaylistExpander withTrackResources(String[] files, String[] titles, String[] descriptions, String[] types) {
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.parse(types[i])));
        }
        return this;
    }

    /** The playlist, or null when the build was cancelled. */
    public Playlist build() {
        if (state == Cancellation.CANCELLED) {
            return null;
        }
        state = Cancellation.RUNNING;
        Playlist playlist = new Playlist(id, title, id, new ArrayList<AudioItem>(tracks));
        playlist.description = description;
        playlist.author = author;
        playlist.artwork = artwork;
        playlist.category = category;
        playlist.creationDate = creationDate;
        playlist.type = type;
        playlist.options = options;
        playlist.setRepeatMode(repeatMode);
        playlist.setPlayOrder(playOrder);
        if (state == Cancellation.CANCELLED) {
            return null;
        }
        state = Cancellation.FINISHED;
        return playlist;
    }

    public void cancel() {
        state = Cancellation.CANCELLED;
    }

    public boolean isCancelled() {
        return state == Cancellation.CANCELLED;
    }

    public boolean isPending() {
        return state == Cancellation.PENDING;
    }

    public boolean isRunning() {
        return state == Cancellation.RUNNING;
    }
}
