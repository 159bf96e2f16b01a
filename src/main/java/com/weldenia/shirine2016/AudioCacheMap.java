package com.weldenia.shirine2016;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * In-memory AudioCacheStore. It travels to AudioCacheSaver and back from AudioCacheLoader as a
 * Parcelable, and is stored in the cache file by write/read. The listener is neither parcelled
 * nor stored.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private AudioCacheListener listener;

	public AudioCacheMap() {
	}

	/** The entry of the URI, created on first use. */
	private CacheItem entry(final String uri) {
		CacheItem item = this.items.get(uri);
		if(item == null) {
			item = new CacheItem();
			this.items.put(uri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(final String uri) {
		final CacheItem item = this.items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public boolean hasItem(final String uri) {
		return this.items.containsKey(uri);
	}

	/** Folder "AudioCache" in the app's files dir (the context comes from NetworkUtils). */
	@Override
	public String getDirectory() {
		return new File(NetworkUtils.context.getFilesDir(), "AudioCache").getPath();
	}

	@Override
	public void setListener(final AudioCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(final String uri, final int progress) {
		if(this.items.containsKey(uri))
			this.items.get(uri).progress = progress;
	}

	@Override
	public void setItemProgress(final String uri, final int progress, final CacheState status) {
		this.entry(uri).progress = progress;
		this.setItemStatus(uri, status);
	}

	@Override
	public CacheState getStatus(final String uri) {
		return this.getItem(uri).state;
	}

	/** The listener hears of the new status only when it differs from the old one. */
	@Override
	public void setItemStatus(final String uri, final CacheState status) {
		final CacheItem item = this.entry(uri);
		if(item.state != status) {
			item.state = status;
			if(this.listener != null)
				this.listener.onStatusChanged(uri, status);
		}
	}

	@Override
	public boolean isDownloaded(final String uri) {
		return this.getItem(uri).cached;
	}

	@Override
	public void setFilePath(final String uri, final String filePath) {
		this.entry(uri).filePath = filePath;
	}

	@Override
	public String getFilePath(final String uri) {
		return this.getItem(uri).filePath;
	}

	@Override
	public void setItemCached(final String uri, final boolean cached) {
		if(this.items.containsKey(uri))
			this.items.get(uri).cached = cached;
	}

	/** The URI's hash in hex, then its last path segment: "1a2b3c4d_track.mp3". */
	@Override
	public String getItemName(final String uri) {
		return Integer.toHexString(uri.hashCode()) + "_" + Uri.parse(uri).getLastPathSegment();
	}

	@Override
	public String generateFilePath(final String uri) {
		return new File(this.getDirectory(), this.getItemName(uri)).getPath();
	}

	/** Cache file format: entry count, then per entry URI, path, state name, cached, progress. */
	void write(final DataOutputStream out) throws IOException {
		out.writeInt(this.items.size());
		for(final Map.Entry<String, CacheItem> e : this.items.entrySet()) {
			out.writeUTF(e.getKey());
			out.writeUTF(e.getValue().filePath);
			out.writeUTF(e.getValue().state.name());
			out.writeBoolean(e.getValue().cached);
			out.writeInt(e.getValue().progress);
		}
	}

	static AudioCacheMap read(final DataInputStream in) throws IOException {
		final AudioCacheMap map = new AudioCacheMap();
		for(int count = in.readInt(); count > 0; count--) {
			final CacheItem item = map.entry(in.readUTF());
			item.filePath = in.readUTF();
			item.state = CacheState.valueOf(in.readUTF());
			item.cached = in.readBoolean();
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** Same fields and order as write. */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(this.items.size());
		for(final Map.Entry<String, CacheItem> e : this.items.entrySet()) {
			dest.writeString(e.getKey());
			dest.writeString(e.getValue().filePath);
			dest.writeString(e.getValue().state.name());
			dest.writeInt(e.getValue().cached ? 1 : 0);
			dest.writeInt(e.getValue().progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel source) {
			final AudioCacheMap map = new AudioCacheMap();
			for(int count = source.readInt(); count > 0; count--) {
				final CacheItem item = map.entry(source.readString());
				item.filePath = source.readString();
				item.state = CacheState.valueOf(source.readString());
				item.cached = source.readInt() != 0;
				item.progress = source.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
