/*
 * The work runs in two halves. On the background thread, the URI is opened with
 * MediaMetadataRetriever and its tags go through MetadataBuilder into a TrackInfo. On the UI
 * thread, onPostExecute hands that result on. A runtime error from the retriever gives the shared
 * empty TrackInfo instead. Cancelling clears the listener, so nothing is delivered afterwards.
 */
package com.weldenia.shirine2016;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of one remote file, given by its URI, off the UI thread and passes them to the
 * listener, unless the task was cancelled.
 */
public final class RemoteMetadataLoader extends TrackInfoTask<String, Void, TrackInfo> {

	private MetadataCallback2 listener;

	public RemoteMetadataLoader(final MetadataCallback2 listener) {
		this.listener = listener;
	}

	@Override
	protected final TrackInfo doInBackground(final String... uris) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The empty map opens the URI with no extra request headers.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			// When the artist tag is missing, the album artist is used, so a file tagged only with
			// an album artist still shows a name.
			return new MetadataBuilder().setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.setArtist(artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
					.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
					.setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
					.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
		} catch (final RuntimeException e) {
			e.printStackTrace();
			// The listener still receives a result even when the source cannot be opened or read.
			return TrackInfo.empty();
		} finally {
			try {
				// Releasing in finally frees the retriever on both the success and the error path.
				retriever.release();
			} catch (final java.io.IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected final void onCancelled() {
		// Dropping the listener means a result that comes in after cancellation has nowhere to go.
		listener = null;
	}

	@Override
	protected final void onPostExecute(final TrackInfo trackInfo) {
		final MetadataCallback2 listener = this.listener;
		// Both checks are needed: isCancelled covers a cancel that races with completion, and the
		// null check covers a listener already cleared.
		if (!isCancelled() && listener != null) {
			listener.onInfoLoaded(trackInfo);
		}
	}
}
