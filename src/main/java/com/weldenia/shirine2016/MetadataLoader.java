/*
 * Reads tag metadata from an asset file descriptor on a background thread and hands the resulting
 * TrackInfo to a listener when the task completes, unless it was cancelled. doInBackground passes
 * the descriptors to loadMetadata, which builds the info with MediaMetadataRetriever, and
 * onCancelled drops the listener so that no result is delivered.
 */
package com.weldenia.shirine2016;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoader extends TrackInfoTask implements MetadataCallback {
	
	private MetadataCallback2 listener;
	
	public MetadataLoader(final MetadataCallback2 listener) {
		this.listener = listener;
	}
	
	private static TrackInfo loadMetadata(final AssetFileDescriptor... descriptors) {
	    // Only the first descriptor is read; a null first entry yields TrackInfo.empty(), and an
	    // empty array throws ArrayIndexOutOfBoundsException.
	    if (descriptors[0] != null) {
	    
	    	final AssetFileDescriptor descriptor = descriptors[0];
	    	final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	    
	    	try {
		    	retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
	    	
		    	final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
	    		final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		    	// Fall back to the album artist when no artist is set
		    	final String author = (artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST));
		    	final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		    	final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		    	final String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		    	final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		    	// Any extracted value may be null when the file lacks that tag; each is passed to
		    	// the builder as it is.
		    	return new MetadataBuilder().setTitle(title).setArtist(author).setAlbum(album).setYear(year).setDuration(duration).setGenre(genre).build();
	    	} catch (final IllegalArgumentException e) {
	    		e.printStackTrace();
	    	} catch (final RuntimeException e) {
	    		e.printStackTrace();
	    	} finally {
	    		try {
	    			// The finally block releases the retriever on both success and failure.
	    			retriever.release();
	    		} catch (final java.io.IOException e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }

	    return TrackInfo.empty();
	}
	
	@Override
	protected final Object doInBackground(final Object[] descriptors) {
		return loadMetadata((AssetFileDescriptor[]) descriptors);
	}
	
	@Override
	protected final void onCancelled() {
		listener = null;
	}
	
	@Override
	final protected void onPostExecute(final Object result) {
		// Both checks are needed, because a cancelled task or a cleared listener means the loaded
		// info is dropped.
		final boolean cancelled = isCancelled();
		final TrackInfo trackInfo = (TrackInfo) result;
		final MetadataCallback2 listener = this.listener;
		
		if (!cancelled && listener != null) {
			listener.onInfoLoaded(trackInfo);
		}
	}
}
