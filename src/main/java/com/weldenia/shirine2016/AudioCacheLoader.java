package com.weldenia.shirine2016;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the FILENAME file in the app's files dir and broadcasts LOADED with FILENAME and the map
 * as AUDIO_CACHE, or ERROR with FILENAME. A file that does not exist yet loads as an empty map, so
 * the service adopts the name and saves to it later.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.weldenia.shirine2016.extra.FILENAME");
		final Intent resultIntent = new Intent("com.weldenia.shirine2016.AudioCacheLoader.broadcast.LOADED");
		AudioCacheMap map = new AudioCacheMap();
		try {
			final DataInputStream in = new DataInputStream(new BufferedInputStream(this.openFileInput(fileName)));
			try {
				map = AudioCacheMap.read(in);
			} finally {
				in.close();
			}
		} catch(final FileNotFoundException e) {
			// Nothing saved under this name yet.
		} catch(final IOException e) {
			resultIntent.setAction("com.weldenia.shirine2016.AudioCacheLoader.broadcast.ERROR");
		}
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.weldenia.shirine2016.extra.FILENAME", fileName);
		resultIntent.putExtra("com.weldenia.shirine2016.extra.AUDIO_CACHE", map);
		this.sendBroadcast(resultIntent);
	}
}
