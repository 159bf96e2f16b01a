package com.weldenia.shirine2016;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status page (/7.html on the stream's server: current listeners, status,
 * peak listeners, max listeners, unique listeners, bitrate, song title) off the UI thread. The
 * callback gets the status, or an error and then the empty status, unless the task was cancelled.
 */
public final class ShoutcastInfoTask extends TrackInfoTask<String, Void, LoadResult> {
	private static final int TIMEOUT_MILLIS = 10000;
	private static final int MAX_CHARS = 8192;

	private LoadCallback listener;
	private String url;
	private int errorCode;

	public ShoutcastInfoTask(final LoadCallback listener) {
		this.listener = listener;
	}

	@Override
	protected final LoadResult doInBackground(final String... uris) {
		url = uris[0];
		final URL statusUrl;
		try {
			final URL streamUrl = new URL(url);
			statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
		} catch (final MalformedURLException e) {
			errorCode = -1;
			return null;
		}
		final StringBuilder page = new StringBuilder();
		try {
			final HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
			// The servers answer with their status line only to a browser's user agent.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try (InputStream in = connection.getInputStream(); Reader reader = new InputStreamReader(in, "ISO-8859-1")) {
				final char[] buffer = new char[1024];
				for (int n; page.length() < MAX_CHARS && (n = reader.read(buffer)) != -1; ) {
					page.append(buffer, 0, n);
				}
			} finally {
				connection.disconnect();
			}
		} catch (final IOException e) {
			errorCode = -2;
			return null;
		}
		// The seventh field, the song title, may itself hold commas.
		final String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
		try {
			if (fields.length == 7) {
				return new LoadResult(fields[6], Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
						Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
						Integer.parseInt(fields[5].trim()));
			}
		} catch (final NumberFormatException e) {
			// Falls through to the error below.
		}
		errorCode = -3;
		return null;
	}

	@Override
	protected final void onCancelled() {
		listener = null;
	}

	@Override
	protected final void onPostExecute(final LoadResult result) {
		final LoadCallback listener = this.listener;
		if (!isCancelled() && listener != null) {
			if (result == null) {
				listener.onError(url, errorCode);
			}
			listener.onLoaded(result != null ? result : LoadResult.empty());
		}
	}
}
