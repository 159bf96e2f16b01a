package com.weldenia.shirine2016;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An album's tracks with the current track, play order, repeat mode and playback state.
 * Track indices are row indices; next and previous follow the play order (a shuffled order of
 * the row indices under SHUFFLE). Built by PlaylistExpander, read and written by PlaylistFile.
 */
public class Playlist {
    private final String id;
    private final String title;
    /** Assets of this playlist are at folder + "/" + file. */
    private final String folder;
    private final List<AudioItem> tracks;
    /** Copied by the playlist managers from the playlist they expand. */
    String description;
    String author;
    String artwork;
    String category;
    String creationDate;
    String type;
    String options;

    private int currentIndex = -1;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackState playbackState = PlaybackState.Stopped;
    /** Row indices in shuffled order; used while the play order is SHUFFLE. */
    private int[] shuffledOrder;

    Playlist(String id, String title, String folder, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.tracks = tracks;
    }

    /**
     * True when the album's track arrays hold tracks for the playlist managers to expand: the
     * files and types arrays have the same, non-zero length.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        int files = res.getStringArray(filesArrayId).length;
        return files > 0 && files == res.getStringArray(typesArrayId).length;
    }

    public static boolean canExpand(Context context, int typesArrayId, int filesArrayId) { return isExpandable(context, typesArrayId, filesArrayId); }

    /** Called before a playlist is handed to the service; a playlist holds no shared state, so there is nothing to check. */
    public static void checkState() {
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getFolder() {
        return folder;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }

    public String getArtwork() {
        return artwork;
    }

    public String getCategory() {
        return category;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getType() {
        return type;
    }

    public String getOptions() {
        return options;
    }

    public List<AudioItem> getTracks() {
        return Collections.unmodifiableList(tracks);
    }

    public int size() {
        return tracks.size();
    }

    public int getCount() { return size(); }

    public boolean hasIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public boolean hasTrack(int index) { return hasIndex(index); }

    public boolean isValidIndex(int index) { return hasIndex(index); }

    /** The track at a row index, or null outside the list. */
    public AudioItem getItem(int index) {
        return hasIndex(index) ? tracks.get(index) : null;
    }

    public AudioItem getTrack(int index) { return getItem(index); }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (uri != null && uri.equals(tracks.get(i).getUri())) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) { return indexOfUri(uri); }

    /** -1 while no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getCurrentTrackIndex() { return getCurrentIndex(); }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public void setCurrentTrack(int index) { setCurrentIndex(index); }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && hasIndex(index);
    }

    public boolean isCurrent(int index) { return isCurrentIndex(index); }

    public boolean isCurrentTrack(int index) { return isCurrentIndex(index); }

    public boolean isPlayingIndex(int index) { return isCurrentIndex(index); }

    /** The key a row's resume point is stored under: its track's key. */
    public String getPositionKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getKey() : null;
    }

    public String getItemUrl(int index) { return getPositionKey(index); }

    public String getTrackUri(int index) { return getPositionKey(index); }

    public String getItemKey(int index) { return getPositionKey(index); }

    /**
     * Moves to the next track of the play order. At the end of a track with ONE_TRACK the same
     * track stays current; past the last track ALL_TRACKS wraps to the first, otherwise nothing
     * moves and false is returned.
     */
    public boolean moveToNext(TrackChangeReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        if (reason == TrackChangeReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && hasIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex);
        if (position + 1 < tracks.size()) {
            currentIndex = trackAt(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(0);
        } else {
            return false;
        }
        return true;
    }

    public boolean next(TrackChangeReason reason) { return moveToNext(reason); }

    public boolean advance(TrackChangeReason reason) { return moveToNext(reason); }

    /** Moves to the previous track of the play order; ALL_TRACKS wraps from the first to the last. */
    public boolean moveToPrevious() {
        if (tracks.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex);
        if (position > 0) {
            currentIndex = trackAt(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(tracks.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    public boolean previous() { return moveToPrevious(); }

    private int positionOf(int index) {
        if (playOrder == PlayOrder.SHUFFLE && shuffledOrder != null) {
            for (int i = 0; i < shuffledOrder.length; i++) {
                if (shuffledOrder[i] == index) {
                    return i;
                }
            }
            return -1;
        }
        return hasIndex(index) ? index : -1;
    }

    private int trackAt(int position) {
        return playOrder == PlayOrder.SHUFFLE && shuffledOrder != null ? shuffledOrder[position] : position;
    }

    public PlayOrder getPlayOrder() {
        return playOrder;
    }

    /** Turning SHUFFLE on shuffles the order unless it is shuffled already. */
    public void setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
        if (playOrder == PlayOrder.SHUFFLE && shuffledOrder == null) {
            shuffle();
        }
    }

    /** Draws a new shuffled order, with the current track (if any) first. */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (hasIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        int[] shuffled = new int[order.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = order.get(i);
        }
        shuffledOrder = shuffled;
    }

    /** True when both follow the same shuffled order, so one need not be reshuffled to match. */
    public boolean sharesOrderWith(Playlist other) {
        return other != null && Arrays.equals(shuffledOrder, other.shuffledOrder);
    }

    public boolean hasSameOrder(Playlist other) { return sharesOrderWith(other); }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public PlaybackState getState() { return getPlaybackState(); }

    public PlaybackState getPlayerState() { return getPlaybackState(); }

    public void setPlaybackState(PlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    public void setState(PlaybackState playbackState) { setPlaybackState(playbackState); }

    /** Same source: built from the same album (same id), whichever instance it is. */
    public boolean hasSameSource(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean matches(Playlist other) { return hasSameSource(other); }

    public boolean isSamePlaylist(Playlist other) { return hasSameSource(other); }

    public boolean isSameList(Playlist other) { return hasSameSource(other); }

    public boolean isSameAs(Playlist other) { return hasSameSource(other); }

    /** The very same instance. */
    public boolean isSame(Object other) {
        return this == other;
    }

    public boolean equalsPlaylist(Object other) { return isSame(other); }

    public boolean isEqualTo(Object other) { return isSame(other); }

    public boolean isIdenticalTo(Object other) { return isSame(other); }
}
