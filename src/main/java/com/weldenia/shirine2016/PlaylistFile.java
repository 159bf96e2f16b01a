package com.weldenia.shirine2016;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist saved as JSON in the app's files folder. load reads a file and leaves its save time in
 * timestamp; a file that is not a saved playlist leaves the job FAILED. The managers cancel a job
 * by setting state to CANCELLED; a save cancelled before its file is opened throws
 * InterruptedIOException and leaves the file as it was.
 */
public class PlaylistFile {
    /** When the file was saved, in ms since the epoch. */
    long timestamp;
    volatile Cancellation state = Cancellation.PENDING;
    private Playlist playlist;
    private JSONObject json;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    /** @throws java.io.FileNotFoundException when there is no such file */
    public void load(Context context, String filename) throws IOException {
        state = Cancellation.RUNNING;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        FileInputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0 && state != Cancellation.CANCELLED; ) {
                text.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        if (state == Cancellation.CANCELLED) {
            return;
        }
        try {
            json = new JSONObject(text.toString("UTF-8"));
            timestamp = json.getLong("timestamp");
            json.getJSONArray("tracks");
        } catch (JSONException e) {
            json = null;
            state = Cancellation.FAILED;
            return;
        }
        state = Cancellation.FINISHED;
    }

    /** The playlist of the file loaded last. */
    public Playlist readPlaylist(Context context) {
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        JSONArray items = json.optJSONArray("tracks");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            tracks.add(new AudioItem(item.optString("file", null), item.optString("title", null),
                    item.optString("description", null), TrackType.parse(item.optString("type", null))));
        }
        return new Playlist(json.optString("id", null), json.optString("title", null), json.optString("folder", null), tracks);
    }

    public void save(Context context, String filename) throws IOException {
        state = Cancellation.RUNNING;
        String text;
        try {
            JSONArray items = new JSONArray();
            for (AudioItem track : playlist.getTracks()) {
                items.put(new JSONObject().put("file", track.getUri()).put("title", track.getTitle())
                        .put("description", track.getDescription()).put("type", track.getTrackType().name()));
            }
            text = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", playlist.getId())
                    .put("title", playlist.getTitle()).put("folder", playlist.getFolder()).put("tracks", items).toString();
        } catch (JSONException e) {
            state = Cancellation.FAILED;
            throw new IOException(e);
        }
        if (state == Cancellation.CANCELLED) {
            throw new InterruptedIOException("save of " + filename + " cancelled");
        }
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        state = Cancellation.FINISHED;
    }

    public boolean isPending() {
        return state == Cancellation.PENDING;
    }

    public boolean isRunning() {
        return state == Cancellation.RUNNING;
    }

    public boolean isCancelled() {
        return state == Cancellation.CANCELLED;
    }

    public boolean isFailed() {
        return state == Cancellation.FAILED;
    }
}
