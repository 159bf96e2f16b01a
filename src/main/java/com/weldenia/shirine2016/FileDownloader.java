/*
 * Queues each download request on one background thread, so downloads run one at a time in arrival
 * order, while CANCEL requests are handled at once on the main thread. download sets currentUri
 * and cancelled as it starts; onStartCommand matches a CANCEL against currentUri and sets
 * cancelled, which the copy loop polls. Each finished task posts back to the main thread, where
 * pending decides when to stop.
 */
package com.weldenia.shirine2016;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time, and broadcasts DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR. The file is written as TO_PATH.part and renamed when
 * complete. Without OVERWRITE an existing TO_PATH is kept and reported as DOWNLOADED. The CANCEL
 * action stops the running download of its FROM_URI.
 */
public class FileDownloader extends Service {
	private final Handler handler = new Handler();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	volatile String currentUri;
	volatile boolean cancelled;
	/**
	 * Downloads queued or running; only the main thread reads or changes it, so no lock is needed.
	 */
	private int pending;
	/**
	 * stopSelf(lastStartId) stops the service only if no start request newer than this id has
	 * arrived, so a request queued meanwhile keeps it running.
	 */
	private int lastStartId;

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		this.lastStartId = startId;
		final String fromUri = intent.getStringExtra("com.weldenia.shirine2016.extra.FROM_URI");
		if("com.weldenia.shirine2016.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// A CANCEL matching no running download changes nothing; with nothing queued the
			// service stops, so the CANCEL alone does not keep it alive.
			if(fromUri != null && fromUri.equals(this.currentUri))
				this.cancelled = true;
			else if(this.pending == 0)
				this.stopSelf(startId);
		}
		else {
			this.pending++;
			this.executor.execute(new Runnable() {
				@Override
				public void run() {
					download(intent);
					// The service stops once no download is left.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(--pending == 0)
								stopSelf(lastStartId);
						}
					});
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		this.executor.shutdown();
	}

	void download(final Intent intent) {
		final String fromUri = intent.getStringExtra("com.weldenia.shirine2016.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.weldenia.shirine2016.extra.TO_PATH");
		final File file = new File(toPath);
		final File part = new File(toPath + ".part");
		String error = null;
		this.currentUri = fromUri;
		this.cancelled = false;
		// With the file present and no OVERWRITE, no request is made and the code falls through to
		// the DOWNLOADED broadcast.
		if(!file.exists() || intent.getBooleanExtra("com.weldenia.shirine2016.extra.OVERWRITE", false)) {
			this.sendBroadcast(this.result("com.weldenia.shirine2016.FileDownloader.broadcast.DOWNLOADING", fromUri)
					.putExtra("com.weldenia.shirine2016.extra.TO_PATH", toPath));
			try {
				final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
				connection.setRequestProperty("Accept", intent.getStringExtra("com.weldenia.shirine2016.extra.ACCEPT_HEADER"));
				final String type = connection.getContentType();
				final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.weldenia.shirine2016.extra.UNACCEPTABLE_MIME_TYPES");
				// Parameters after ';' are dropped before the lookup: a type of audio/mpeg;
				// charset=UTF-8 is checked as audio/mpeg, and the match is case-sensitive.
				if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
					error = "Unacceptable content type: " + type;
				else {
					final InputStream in = connection.getInputStream();
					final OutputStream out = new FileOutputStream(part);
					try {
						final byte[] buffer = new byte[8192];
						// The flag is checked before every read, so a cancel takes effect after at
						// most one more 8192-byte buffer.
						for(int n; !this.cancelled && (n = in.read(buffer)) != -1;)
							out.write(buffer, 0, n);
					} finally {
						out.close();
						in.close();
					}
				}
				connection.disconnect();
			} catch(final IOException e) {
				error = e.toString();
			}
			// Only a finished, uncancelled download is renamed into place; a failed rename becomes
			// an error.
			if(error == null && !this.cancelled && !part.renameTo(file))
				error = "Unable to rename " + part;
		}
		this.currentUri = null;
		// Cancellation is checked first, so it wins over an error; both paths delete the partial
		// file.
		if(this.cancelled) {
			part.delete();
			this.sendBroadcast(this.result("com.weldenia.shirine2016.FileDownloader.broadcast.CANCELLED", fromUri));
		}
		else if(error != null) {
			part.delete();
			this.sendBroadcast(this.result("com.weldenia.shirine2016.FileDownloader.broadcast.ERROR", fromUri)
					.putExtra("com.weldenia.shirine2016.extra.ERROR_MESSAGE", error));
		}
		else
			this.sendBroadcast(this.result("com.weldenia.shirine2016.FileDownloader.broadcast.DOWNLOADED", fromUri)
					.putExtra("com.weldenia.shirine2016.extra.TO_PATH", toPath)
					.putExtra("com.weldenia.shirine2016.extra.AUTOPLAY", intent.getBooleanExtra("com.weldenia.shirine2016.extra.AUTOPLAY", false)));
	}

	private Intent result(final String action, final String fromUri) {
		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		return result.putExtra("com.weldenia.shirine2016.extra.FROM_URI", fromUri);
	}
}
