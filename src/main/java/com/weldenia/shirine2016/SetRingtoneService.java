/*
 * Each request runs on the IntentService worker thread. The track is read from the app's assets or
 * from a URL. A MediaStore audio row is inserted with a flag for the chosen sound type, the bytes
 * are streamed into that row, and the row becomes the system default for that type. Any exception
 * along the way changes the broadcast action to ERROR; otherwise RINGTONE_SET is sent.
 */
package com.weldenia.shirine2016;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist track the default ringtone, notification or alarm sound: the track is added to
 * the MediaStore, copied to its file in external storage and set through RingtoneManager.
 * RINGTONE_SET or ERROR is broadcast when done.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The item and its folder come from the album screen's request; the type extra falls back
		// to the ringtone type.
		AudioItem item = intent.getParcelableExtra("com.weldenia.shirine2016.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.weldenia.shirine2016.SetRingtoneService.AUDIO_FOLDER");
		// 1, 2 and 4 are RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
		int type = intent.getIntExtra("com.weldenia.shirine2016.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "com.weldenia.shirine2016.SetRingtoneService.RINGTONE_SET";
		try {
			String path = item.getUri();
			InputStream in;
			if (item.isAsset()) {
				// Asset URIs are relative to the album's folder. A null or empty folder means the
				// path is used as it is, from the asset root.
				if (folder != null && !"".equals(folder)) {
					path = folder + "/" + path;
				}
				in = getAssets().open(path);
			} else {
				in = new URL(path).openStream();
			}
			// Type 2 picks the notifications folder and 4 the alarms folder. Any other value,
			// including the default 1, picks the ringtones folder.
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The stored name is the last path segment, so folder/tone.mp3 becomes tone.mp3.
			String name = Uri.parse(path).getLastPathSegment();
			ContentValues values = new ContentValues();
			// From Android 10 the MediaStore places the file itself; before that the row names it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
			}
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			// At most one of the three flags is true, the one matching the type; for a type
			// outside 1, 2 and 4, all three are false.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			try {
				// The track is copied in 8 KB chunks until read returns -1; the source stream is
				// closed even if the copy throws.
				OutputStream out = getContentResolver().openOutputStream(uri);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
				out.close();
			} finally {
				in.close();
			}
			// This is reached only after the copy has finished, so the new default never points at
			// an unwritten row.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (Exception e) {
			// Any failure ends here, whether opening the asset or URL, inserting the row, or
			// copying.
			result = "com.weldenia.shirine2016.SetRingtoneService.ERROR";
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}
}
