package com.weldenia.shirine2016;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether all of them
 * were removed.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	interface Callback {
		void onDeletionComplete(boolean success);
	}

	private final Callback callback;

	DeleteFileTask(final Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		boolean deleted = true;
		for(final String path : paths)
			deleted &= new File(path).delete();
		return deleted;
	}

	@Override
	protected void onPostExecute(final Boolean deleted) {
		this.callback.onDeletionComplete(deleted);
	}
}
