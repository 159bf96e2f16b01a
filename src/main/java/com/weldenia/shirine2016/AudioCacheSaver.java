/*
 * Handles each save request on the service's worker thread. It writes the parcelled map in the
 * same format that AudioCacheMap.read parses back for AudioCacheLoader, and reports the outcome by
 * broadcast.
 */
package com.weldenia.shirine2016;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the FILENAME file in the app's files dir and broadcasts SAVED or
 * ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.weldenia.shirine2016.extra.FILENAME");
		final AudioCacheMap map = intent.getParcelableExtra("com.weldenia.shirine2016.extra.AUDIO_CACHE");
		String action = "com.weldenia.shirine2016.AudioCacheSaver.broadcast.SAVED";
		try {
			// MODE_PRIVATE replaces any earlier contents, so each save holds the whole map.
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, MODE_PRIVATE)));
			try {
				map.write(out);
			} finally {
				// Closing in finally releases the file even when write throws; close also flushes
				// the buffer, so an error there also ends as ERROR.
				out.close();
			}
		} catch(final IOException e) {
			action = "com.weldenia.shirine2016.AudioCacheSaver.broadcast.ERROR";
		}
		final Intent resultIntent = new Intent(action);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.weldenia.shirine2016.extra.FILENAME", fileName);
		this.sendBroadcast(resultIntent);
	}
}
