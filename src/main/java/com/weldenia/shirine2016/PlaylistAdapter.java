/*
 * Adapts a Playlist to a list view: the count and items come from the playlist, ids are row
 * positions, and getView fills a row's title and description views. setPlaylist swaps the playlist
 * and notifies the list so it redraws; a null playlist shows no rows.
 */
package com.weldenia.shirine2016;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per track of a playlist, in the album's row layout. The current track's row is shown on
 * a grey background, which white text stays readable on.
 */
public class PlaylistAdapter extends BaseAdapter {
    /**
     * Opaque grey: alpha 0xff and 0x60 for each of red, green and blue.
     */
    static final int CURRENT_ROW_COLOR = 0xff606060;
    private final LayoutInflater inflater;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so each of its views must be set again below.
        View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
        AudioItem item = getItem(position);
        TextView title = (TextView) row.findViewById(R.id.track_title);
        TextView description = (TextView) row.findViewById(R.id.description_text);
        if (title != null && item != null) {
            title.setText(item.getTitle());
        }
        if (description != null && item != null) {
            description.setText(item.getDescription());
        }
        // The background is set on every call, transparent for other rows; otherwise a recycled
        // row that once showed the current track would stay grey.
        row.setBackgroundColor(playlist.isCurrentIndex(position) ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
        return row;
    }
}
