/*
 * Keeps an in-memory audio cache and runs its save, load, download and delete work through other
 * services, then re-broadcasts the results under its own actions. Calls that read or change items
 * go to the current `cache` map, with defaults once `cache` is null. `saveCache` and `loadCache`
 * start `AudioCacheSaver` and `AudioCacheLoader`. `startDownload` and `cancelDownload` start
 * `FileDownloader`. Three receivers, registered in `onCreate` and unregistered in `onDestroy`,
 * take each service's result and update the shared fields `saving`/`savingFileName`,
 * `loading`/`loadingFileName`, `cacheFileName`, `pendingFileName` and `cache`. `switchCache`
 * chains these steps: it saves the current file first, and the saver receiver then loads the
 * pending one.
 */
package com.weldenia.shirine2016;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	private final Handler handler = new Handler();

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the save now running. `saveCache` refuses this same name again until a saver result
     * clears it back to "".
     */
    String savingFileName;
    boolean saving;
    
    /**
     * Name of the load now running. `loadCache` refuses this same name until a loader result
     * clears it back to "".
     */
    String loadingFileName;
    boolean loading;

    /**
     * File the current `cache` came from. It is set only when a LOADED result arrives, and ""
     * means no file has been loaded yet, so `switchCache` loads directly.
     */
    String cacheFileName = "";
    /**
     * Set by `switchCache`. It is used once any saver result (SAVED, CANCELLED or ERROR) for the
     * old file comes back.
     */
    String pendingFileName = ""; //New cache to load is scheduled.
    /**
     * Replaced by the map inside a LOADED result and set to null in `onDestroy`, so every
     * delegating method below checks for null first.
     */
    AudioCacheStore cache = new AudioCacheMap();
    AudioCacheListener listener;   
    
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder(this);
	}

    @Override
	public void onCreate() {
    	// Stores the application context rather than the service, so the static field does not
    	// hold a reference to this short-lived component.
    	NetworkUtils.context = this.getApplicationContext();
    	// A fresh map replaces a missing cache or the shared `EMPTY` instance, so the listener set
    	// next is not attached to a shared object.
    	if(this.cache == null || this.cache == AudioCacheMap.EMPTY)
    		this.cache = new AudioCacheMap();
    	this.cache.setListener(new CacheEventListener(this));
    	// Each receiver is created and registered only when its field is null. This keeps a second
    	// `onCreate` on the same instance from registering twice.
    	if(this.downloaderReceiver == null) {
    		final IntentFilter fdFilter = new IntentFilter("com.weldenia.shirine2016.FileDownloader.broadcast.DOWNLOADED");
    	    fdFilter.addAction("com.weldenia.shirine2016.FileDownloader.broadcast.DOWNLOADING");
    	    fdFilter.addAction("com.weldenia.shirine2016.FileDownloader.broadcast.CANCELLED");
    	    fdFilter.addAction("com.weldenia.shirine2016.FileDownloader.broadcast.ERROR");
    	    fdFilter.addCategory(Intent.CATEGORY_DEFAULT);
    	    this.downloaderReceiver = new FileDownloaderReceiver(this);
    	    if(this.downloaderReceiver != null) {
    	    	this.registerAppReceiver(this.downloaderReceiver, fdFilter);
			}   	
    	}
    	if(this.saverReceiver == null) {
    		final IntentFilter saverFilter = new IntentFilter("com.weldenia.shirine2016.AudioCacheSaver.broadcast.SAVED");
    		saverFilter.addAction("com.weldenia.shirine2016.AudioCacheSaver.broadcast.CANCELLED");
    		saverFilter.addAction("com.weldenia.shirine2016.AudioCacheSaver.broadcast.ERROR");
    	    saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
    	    this.saverReceiver = new AudioCacheSaverReceiver(this);
    	    if(this.saverReceiver != null) {
    	    	this.registerAppReceiver(this.saverReceiver, saverFilter);
    	    	// Save and load state start cleared here so that no stale name blocks the first
    	    	// `saveCache` or `loadCache`.
    	    	this.saving = false;
    	    	this.savingFileName = "";
    		}
    	}
    	
    	if(this.loaderReceiver == null) {
    		final IntentFilter loaderFilter = new IntentFilter("com.weldenia.shirine2016.AudioCacheLoader.broadcast.LOADED");
    		loaderFilter.addAction("com.weldenia.shirine2016.AudioCacheLoader.broadcast.CANCELLED");
    		loaderFilter.addAction("com.weldenia.shirine2016.AudioCacheLoader.broadcast.ERROR");
    	    loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
    	    this.loaderReceiver = new AudioCacheLoaderReceiver(this);
    	    if(this.loaderReceiver != null) {
    	    	this.registerAppReceiver(this.loaderReceiver, loaderFilter);
    	    	this.loading = false;
    	    	this.loadingFileName = "";
    		}
    	}
    }
	
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		// From API 33 the `RECEIVER_NOT_EXPORTED` flag is passed, so these receivers take only
		// broadcasts sent from within this app. Older releases have no such flag and use the
		// two-argument call.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy() {
	    
		// Every receiver is unregistered and nulled, and its in-progress state is reset, before
		// the cache is dropped.
		if(this.downloaderReceiver != null) {
			this.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
	    }
		if(this.saverReceiver != null) {
			this.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.saving = false;
	    	this.savingFileName = "";
	    }
		
		if(this.loaderReceiver != null) {
			this.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
	    	this.loadingFileName = "";
	    }  
		
		// This must run before `cache` is nulled, because `saveCache` both requires a non-null
		// cache and puts it into the saver intent.
		this.saveCache(this.cacheFileName);	
		if(this.cache != null)
			this.cache.setListener(null);
		this.cache = null;
	}
	
	private void saveCache(final String fileName) {
		// The save is skipped for a null or empty name, a missing cache, or a name already being
		// saved. For example, with `savingFileName` "a.dat", `saveCache("a.dat")` does nothing but
		// `saveCache("b.dat")` starts a second save and takes over `savingFileName`.
		if(fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.savingFileName)) {
			final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			// The cast requires `cache` to be an `AudioCacheMap`. The whole map travels in the
			// intent extra to `AudioCacheSaver`.
			saveIntent.putExtra("com.weldenia.shirine2016.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
			saveIntent.putExtra("com.weldenia.shirine2016.extra.FILENAME", fileName);
			this.saving = true;
			this.savingFileName = fileName;
			this.startService(saveIntent);
		}
	}
	
	void loadCache(final String fileName) {
		// The same guard as `saveCache`, keyed on `loadingFileName`. `cacheFileName` is not
		// changed here; only the LOADED result does that.
		if(fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.loadingFileName)) {
			final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.weldenia.shirine2016.extra.FILENAME", fileName);
			this.loading = true;
			this.loadingFileName = fileName;
			this.startService(loadIntent);
			// Once the pending file is being loaded, the pending slot is cleared so that a later
			// saver result does not load it a second time.
			if(fileName.equals(pendingFileName))
				pendingFileName = "";
		}
	}
	
	/**
	 * Swaps the cache file in two phases. For example, with `cacheFileName` "a.dat",
	 * `switchCache("b.dat")` stores "b.dat" as pending and saves "a.dat". When the saver reports
	 * back for "a.dat", the receiver calls `loadCache("b.dat")`. If "a.dat" is already being
	 * saved, `saveCache` skips and that running save's result triggers the load.
	 */
	public void switchCache(final String newCacheFileName) {		
		if(newCacheFileName != null && newCacheFileName.length() > 0) {
			// When no file has been loaded yet there is nothing to save, so the new file is loaded
			// at once.
			if(this.cacheFileName == null || this.cacheFileName.length() == 0) {
				this.loadCache(newCacheFileName);
			}
			else {
				if(!newCacheFileName.equals(this.cacheFileName)) {
					this.pendingFileName = newCacheFileName;
					this.saveCache(this.cacheFileName);
				}
				else
					pendingFileName = "";
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		// START and SET_ITEM do no work of their own; sending them only starts the service.
		if(action.equals("com.weldenia.shirine2016.AudioCache.action.START"))
		{
			
		}
		else if(action.equals("com.weldenia.shirine2016.AudioCache.action.SAVE_CACHE"))
		{
			// A missing or empty FILENAME extra falls back to the fixed default cache file name.
			// LOAD_CACHE below uses the same default.
			String fileName = intent.getStringExtra("com.weldenia.shirine2016.extra.FILENAME");
        	if(fileName == null || fileName.length() == 0)
        		fileName = "com.weldenia.shirine2016_cache.dat";
        	this.saveCache(fileName);
		}
		else if(action.equals("com.weldenia.shirine2016.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.weldenia.shirine2016.extra.FILENAME");
        	if(fileName == null || fileName.length() == 0)
        		fileName = "com.weldenia.shirine2016_cache.dat";
        	this.loadCache(fileName);
		}	
		else if(action.equals("com.weldenia.shirine2016.AudioCache.action.SET_ITEM"))
		{
			
		}	
		else if(action.equals("com.weldenia.shirine2016.AudioCache.action.DOWNLOAD"))
		{
			final String fromUri = intent.getStringExtra("com.weldenia.shirine2016.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.weldenia.shirine2016.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.weldenia.shirine2016.extra.AUTOPLAY", false);
			// OVERWRITE and AUTOPLAY default to false when the sender leaves them out.
			this.startDownload(fromUri, overwrite, autoplay);
		}	
		else if(action.equals("com.weldenia.shirine2016.AudioCache.action.DELETE"))
		{
			final String fromUri = intent.getStringExtra("com.weldenia.shirine2016.extra.FROM_URI");
			this.deleteItem(fromUri);
		}	
		// With `START_NOT_STICKY`, the system does not recreate the service after killing it
		// unless start intents are still waiting to be delivered.
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(final Intent intent) { 
		// Returning true asks the system to call `onRebind` when clients bind again after all of
		// them have unbound.
		return true;
	}
	
	@Override
	public CacheItem getItem(final String name) {
		// This and the AudioCacheStore methods below pass straight to `cache`. When `cache` is
		// null they fall back to an empty item, false, "", `NONE`, or do nothing.
		return this.cache != null ? this.cache.getItem(name) : CacheItem.empty();
	}
	
	@Override
	public boolean hasItem(final String name) {
		return this.cache != null ? this.cache.hasItem(name) : false;
	}
	
	@Override
	public String getDirectory() {
		return this.cache != null ? this.cache.getDirectory() : "";
	}
	
	@Override
	public void setListener(final AudioCacheListener listener) {
		// Only the service's own field is set. The cache map keeps the listener it was given in
		// `onCreate` or in the LOADED handler.
		this.listener = listener;
	}
	
	@Override
	public void setProgress(String name, int progress) {
		if(this.cache != null)
			this.cache.setProgress(name, progress);
		
	}
	
	@Override
	public void setItemProgress(String name, int progress, CacheState status) {
		if(this.cache != null)
			this.cache.setItemProgress(name, progress, status);
	}
	
	@Override
	public CacheState getStatus(String name) {
		return this.cache != null ? this.cache.getStatus(name) : CacheState.NONE;
	}
	
	@Override
	public void setItemStatus(String name, CacheState status) {
		if(this.cache != null)
			this.cache.setItemStatus(name, status);
	}

	@Override
	public boolean isDownloaded(String name) {
		return this.cache != null ? this.cache.isDownloaded(name) : false;
	}
	
	@Override
	public void setFilePath(String name, String filePath) {
		if(this.cache != null)
			this.cache.setFilePath(name, filePath);	
	}
	
	@Override
	public String getFilePath(String name) {
		return this.cache != null ? this.cache.getFilePath(name) : "";
	}
	
	@Override
	public void setItemCached(String name, boolean cached) {
		if(this.cache != null)
			this.cache.setItemCached(name, cached);
	}
	
	@Override
	public String getItemName(String uri) {
		return this.cache != null ? this.cache.getItemName(uri) : "";
	}
	
	@Override
	public String generateFilePath(String uri) {
		return this.cache != null ? this.cache.generateFilePath(uri) : "";
	}
	
	public void cancelDownload(String uri)
	{
		// Items are looked up by URI. Only a `DOWNLOADING` item gets a CANCEL intent sent to
		// `FileDownloader`. `QUEUED` and every other state are left alone, and the state itself is
		// not changed here; the downloader's CANCELLED broadcast does that later.
		if(this.cache != null && uri != null && uri.length() > 0) {
			CacheState status = this.cache.getStatus(uri);
			if(status == CacheState.QUEUED) {
				//Queued items are left as they are.
			}
			else if(status == CacheState.DOWNLOADING){
				Intent cancelIntent = new Intent("com.weldenia.shirine2016.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.weldenia.shirine2016.extra.FROM_URI", uri);
				this.startService(cancelIntent);
			}
		}
	}
	
	public boolean deleteItem(String uri)
	{
		boolean deleted = false;
		// Deletion proceeds only when the network is reported available and the item is recorded
		// as downloaded.
		if(this.cache != null && uri != null && uri.length() > 0 && NetworkUtils.isAvailable() && this.cache.isDownloaded(uri)) {
			// True means deletion was attempted, not that it finished. The result is true even
			// with an empty path, and the real outcome arrives later through the callback as
			// DELETED or ERROR.
			deleted = true;
			final String filePath = this.cache.getFilePath(uri);
			if(filePath != null && filePath.length() > 0) {
				final File f = new File(filePath);
				if(f.exists()) {		
					final DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback() {
		
						@Override
						public void onDeletionComplete(boolean success) {
							// On success the entry is marked uncached with status `NONE` before
							// the DELETED broadcast, so listeners that query the cache see the new
							// state.
							if(success) {
								setItemCached(uri, false);
								setItemStatus(uri, CacheState.NONE);
								broadcastDeleted(uri, filePath);
							}
							else	
								broadcastErrorMessage(uri,"Unable to delete a file.");
						}
						
					});
					task.execute(filePath);
				}
				else {
					// The file is already gone, so the entry is only marked uncached and NONE,
					// with no broadcast.
					this.cache.setItemCached(uri, false);
					this.cache.setItemStatus(uri, CacheState.NONE);
				}
			}
		}
		return deleted;
	}
	
	public boolean startDownload(final String uri, final boolean overwrite, final boolean autoplay) {
		boolean downloading = false;
		if(this.cache != null && uri != null && uri.length() > 0)
		{
			boolean download = true;
			// The download is skipped only when overwrite is off, the item is recorded as
			// downloaded, and its file still exists. A recorded item whose file is gone falls
			// through and is downloaded again.
			if(!overwrite && this.cache.isDownloaded(uri)) {
				String filePath = this.cache.getFilePath(uri);
				final File f = new File(filePath);
				if(f.exists()) {
					download = false;
					// The item is marked `READY` and listeners get `ALREADY_IN_CACHE` with the
					// existing path and the caller's autoplay flag. True is returned even though
					// no download starts.
					this.cache.setItemStatus(uri, CacheState.READY);
					final Intent alreadyCachedIntent = new Intent();
			    	alreadyCachedIntent.setAction("com.weldenia.shirine2016.AudioCache.broadcast.ALREADY_IN_CACHE");
			    	alreadyCachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	alreadyCachedIntent.putExtra("com.weldenia.shirine2016.extra.FROM_URI", uri);
			    	alreadyCachedIntent.putExtra("com.weldenia.shirine2016.extra.TO_PATH", filePath);
					alreadyCachedIntent.putExtra("com.weldenia.shirine2016.extra.AUTOPLAY", autoplay);
			    	this.sendBroadcast(alreadyCachedIntent);
					downloading = true;
				}
			}
			if(download) {
				// Without network the method returns false and the item's status is left
				// unchanged.
				if(NetworkUtils.isAvailable()) {					
					// `QUEUED` is set before the downloader starts. It becomes `DOWNLOADING` only
					// when the downloader's DOWNLOADING broadcast arrives.
					this.cache.setItemStatus(uri, CacheState.QUEUED);
					File destinationFolder = new File(this.cache.getDirectory());
					// Creates the cache directory and any missing parents, so the downloader can
					// write into it.
					destinationFolder.mkdirs();
					// A new path is generated and recorded on each download, so an overwrite can
					// point the item at a different file from before.
					String newFilePath = this.cache.generateFilePath(uri);
					this.cache.setFilePath(uri, newFilePath);
					final Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra("com.weldenia.shirine2016.extra.FROM_URI", uri);
					downloadIntent.putExtra("com.weldenia.shirine2016.extra.TO_PATH", this.cache.getFilePath(uri));
					// Requests audio content only, and the list on the following lines rejects
					// `text/html` responses.
					downloadIntent.putExtra("com.weldenia.shirine2016.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra("com.weldenia.shirine2016.extra.AUTOPLAY", autoplay);
					// The downloader always gets `OVERWRITE` false. The caller's overwrite flag
					// only decides, above, whether an existing file is reused.
					downloadIntent.putExtra("com.weldenia.shirine2016.extra.OVERWRITE", false);
					final ArrayList<String> unacceptableMIMETypes = new ArrayList<String>();
					unacceptableMIMETypes.add("text/html");
					downloadIntent.putStringArrayListExtra("com.weldenia.shirine2016.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);
					this.startService(downloadIntent);
					downloading = true;
				}
			}
		}
		return downloading;
	}
    
	/**
	 * Each helper below sends one implicit broadcast under an AudioCache action with
	 * `CATEGORY_DEFAULT`. Listeners tell them apart by action and by the extras each one carries.
	 */
	void broadcastSaved(final String fileName) {
    	final Intent saveIntent = new Intent();
    	saveIntent.setAction("com.weldenia.shirine2016.AudioCache.broadcast.SAVED");
    	saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	saveIntent.putExtra("com.weldenia.shirine2016.extra.FILENAME", fileName);
    	this.sendBroadcast(saveIntent);
	}
	
	void broadcastLoaded(final String fileName) {
    	final Intent loadIntent = new Intent();
    	loadIntent.setAction("com.weldenia.shirine2016.AudioCache.broadcast.LOADED");
    	loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	loadIntent.putExtra("com.weldenia.shirine2016.extra.FILENAME", fileName);
    	this.sendBroadcast(loadIntent);
	}
	
	void broadcastCancelled(final String fileName) {
    	final Intent audioCacheIntent = new Intent();
    	audioCacheIntent.setAction("com.weldenia.shirine2016.AudioCache.broadcast.CANCELLED");
    	audioCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	audioCacheIntent.putExtra("com.weldenia.shirine2016.extra.FILENAME", fileName);
    	this.sendBroadcast(audioCacheIntent);
	}
	
	/**
	 * `broadcastFileError`, `broadcastErrorMessage` and `broadcastError` all share the ERROR
	 * action. Only `broadcastErrorMessage` adds `ERROR_MESSAGE`, and `broadcastError` sends an
	 * empty FILE.
	 */
	void broadcastFileError(final String fileName) {
    	final Intent audioCacheIntent = new Intent();
    	audioCacheIntent.setAction("com.weldenia.shirine2016.AudioCache.broadcast.ERROR");
    	audioCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	audioCacheIntent.putExtra("com.weldenia.shirine2016.extra.FILE", fileName);
    	this.sendBroadcast(audioCacheIntent);
	}
	
	void broadcastErrorMessage(final String fileName, final String errorMessage) {
    	final Intent audioCacheIntent = new Intent();
    	audioCacheIntent.setAction("com.weldenia.shirine2016.AudioCache.broadcast.ERROR");
    	audioCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	audioCacheIntent.putExtra("com.weldenia.shirine2016.extra.ERROR_MESSAGE", errorMessage);
    	audioCacheIntent.putExtra("com.weldenia.shirine2016.extra.FILE", fileName);
    	this.sendBroadcast(audioCacheIntent);
	}
	
	void broadcastError() {
    	final Intent audioCacheIntent = new Intent();
    	audioCacheIntent.setAction("com.weldenia.shirine2016.AudioCache.broadcast.ERROR");
    	audioCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	audioCacheIntent.putExtra("com.weldenia.shirine2016.extra.FILE", "");
    	this.sendBroadcast(audioCacheIntent);
	}
	
	void broadcastStatusChange(final String fileName, final CacheState status) {
    	final Intent audioCacheIntent = new Intent();
    	audioCacheIntent.setAction("com.weldenia.shirine2016.AudioCache.broadcast.STATUS_CHANGE");
    	audioCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status goes out as the enum constant's name string, not as the enum value.
    	audioCacheIntent.putExtra("com.weldenia.shirine2016.extra.STATUS", status.name());
    	audioCacheIntent.putExtra("com.weldenia.shirine2016.extra.FILE", fileName);
    	this.sendBroadcast(audioCacheIntent);
	}
	
	void broadcastDeleted(final String uri, final String filePath) {
    	final Intent audioCacheIntent = new Intent();
    	audioCacheIntent.setAction("com.weldenia.shirine2016.AudioCache.broadcast.DELETED");
    	audioCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	audioCacheIntent.putExtra("com.weldenia.shirine2016.extra.FROM_URI", uri);
    	audioCacheIntent.putExtra("com.weldenia.shirine2016.extra.TO_PATH", filePath);
    	this.sendBroadcast(audioCacheIntent);
	}
	
	void broadcastDownloading(final String uri, final String filePath) {
    	final Intent audioCacheIntent = new Intent();
    	audioCacheIntent.setAction("com.weldenia.shirine2016.AudioCache.broadcast.DOWNLOADING");
    	audioCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	audioCacheIntent.putExtra("com.weldenia.shirine2016.extra.FROM_URI", uri);
    	audioCacheIntent.putExtra("com.weldenia.shirine2016.extra.TO_PATH", filePath);
    	this.sendBroadcast(audioCacheIntent);
	}
	
	void broadcastDownloaded(final String uri, final String filePath, boolean autoplay) {
    	final Intent audioCacheIntent = new Intent();
    	audioCacheIntent.setAction("com.weldenia.shirine2016.AudioCache.broadcast.DOWNLOADED");
    	audioCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	audioCacheIntent.putExtra("com.weldenia.shirine2016.extra.FROM_URI", uri);
    	audioCacheIntent.putExtra("com.weldenia.shirine2016.extra.TO_PATH", filePath);
    	audioCacheIntent.putExtra("com.weldenia.shirine2016.extra.AUTOPLAY", autoplay);
    	this.sendBroadcast(audioCacheIntent);
	}

	/**
	 * Handles `AudioCacheSaver` results. SAVED, CANCELLED and ERROR do the same thing except for
	 * the broadcast each one sends: they clear the save state and then start any pending load. A
	 * result whose file name differs from `savingFileName` is ignored, so a late result from an
	 * older save cannot clear a newer one.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;
	
		public AudioCacheSaverReceiver(final AudioCacheService service) {
			super();
			this.service  = service;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
		
			final String action = intent.getAction();		
		
			if ("com.weldenia.shirine2016.AudioCacheSaver.broadcast.SAVED".equals(action))
	        {
				final String fileName = intent.getStringExtra("com.weldenia.shirine2016.extra.FILENAME");
				if(fileName != null && fileName.equals(this.service.savingFileName))
				{
					this.service.broadcastSaved(fileName);
					this.service.saving = false;
					// `savingFileName` must be cleared here, or a later `saveCache` for the same
					// file would be refused.
					this.service.savingFileName = "";
				
					if(this.service.pendingFileName != null && this.service.pendingFileName.length() > 0)
					{
						// This finishes the second phase of `switchCache`. `loadCache` already
						// clears the pending name when it starts, and the next line also clears it
						// when `loadCache` skipped.
						this.service.loadCache(this.service.pendingFileName);
						this.service.pendingFileName = "";
					}
				}	
	        }
			else if ("com.weldenia.shirine2016.AudioCacheSaver.broadcast.CANCELLED".equals(action))
	        {
				final String fileName = intent.getStringExtra("com.weldenia.shirine2016.extra.FILENAME");
				if(fileName != null && fileName.equals(this.service.savingFileName))
				{
					this.service.broadcastCancelled(fileName);
					this.service.saving = false;
					this.service.savingFileName = "";
				
					if(this.service.pendingFileName != null && this.service.pendingFileName.length() > 0)
					{
						this.service.loadCache(this.service.pendingFileName);
						this.service.pendingFileName = "";
					}
				}	
	        }
			else if ("com.weldenia.shirine2016.AudioCacheSaver.broadcast.ERROR".equals(action))
	        {
				final String fileName = intent.getStringExtra("com.weldenia.shirine2016.extra.FILENAME");
				if(fileName != null && fileName.equals(this.service.savingFileName))
				{		
					// This path sends the generic error with an empty FILE rather than the file
					// name that failed.
					this.service.broadcastError();
					this.service.saving = false;
					this.service.savingFileName = "";
				
					if(this.service.pendingFileName != null && this.service.pendingFileName.length() > 0)
					{
						this.service.loadCache(this.service.pendingFileName);
						this.service.pendingFileName = "";
					}
				}	
	        }
		}
    
	}

	/**
	 * Handles `AudioCacheLoader` results, ignoring any whose file name differs from
	 * `loadingFileName`. Only LOADED changes the cache. CANCELLED and ERROR keep the current cache
	 * and `cacheFileName`.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;
	
		public AudioCacheLoaderReceiver(final AudioCacheService service) {
			super();
			this.service  = service;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
		
			final String action = intent.getAction();		

			if ("com.weldenia.shirine2016.AudioCacheLoader.broadcast.LOADED".equals(action))
	        {
				final String fileName = intent.getStringExtra("com.weldenia.shirine2016.extra.FILENAME");
				if(fileName != null && fileName.equals(this.service.loadingFileName))
				{
					// The map received from the loader replaces the whole cache, and
					// `cacheFileName` now names its source file.
					this.service.cacheFileName = fileName;
					this.service.cache = (AudioCacheMap) intent.getParcelableExtra("com.weldenia.shirine2016.extra.AUDIO_CACHE");
					if(fileName.equals(this.service.pendingFileName))
						this.service.pendingFileName = "";
					// The new map gets a `CacheLoadListener` built from this receiver, in place of
					// the `CacheEventListener` the old map had from `onCreate`.
					this.service.cache.setListener(new CacheLoadListener(this));
					this.service.broadcastLoaded(fileName);
					this.service.loading = false;
					this.service.loadingFileName = "";
				}	
	        }
			else if ("com.weldenia.shirine2016.AudioCacheLoader.broadcast.CANCELLED".equals(action))
	        {
				final String fileName = intent.getStringExtra("com.weldenia.shirine2016.extra.FILENAME");
				if(fileName != null && fileName.equals(this.service.loadingFileName))
				{
					this.service.broadcastCancelled(fileName);
					this.service.loading = false;
					this.service.loadingFileName = "";
				}	
	        }
			else if ("com.weldenia.shirine2016.AudioCacheLoader.broadcast.ERROR".equals(action))
	        {
				final String fileName = intent.getStringExtra("com.weldenia.shirine2016.extra.FILENAME");
				if(fileName != null && fileName.equals(this.service.loadingFileName))
				{		
					this.service.broadcastError();
					this.service.loading = false;
					this.service.loadingFileName = "";
				}	
	        }
		}
    
	}

	/**
	 * Handles `FileDownloader` broadcasts. Each action needs a non-empty FROM_URI that the current
	 * cache already holds, and any other URI is ignored.
	 */
	public static class FileDownloaderReceiver extends
		BroadcastReceiver {
	
		final AudioCacheService service;
	
		public FileDownloaderReceiver(final AudioCacheService service) {
			super();
			this.service  = service;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
		
			final String action = intent.getAction();
		
			if ("com.weldenia.shirine2016.FileDownloader.broadcast.DOWNLOADING".equals(action))
	        {
				final String fromUri = intent.getStringExtra("com.weldenia.shirine2016.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(this.service.cache.hasItem(fromUri))
					{
						final String filePath = intent.getStringExtra("com.weldenia.shirine2016.extra.TO_PATH");
						// The downloader reports that it has started. The status moves from
						// `QUEUED` to `DOWNLOADING`, and the destination path is passed on.
						this.service.cache.setItemStatus(fromUri, CacheState.DOWNLOADING);
						this.service.broadcastDownloading(fromUri, filePath);
					}
				}
	        }
	        if ("com.weldenia.shirine2016.FileDownloader.broadcast.DOWNLOADED".equals(action))
	        {
	        	final String fromUri = intent.getStringExtra("com.weldenia.shirine2016.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(this.service.cache.hasItem(fromUri))
					{
						final String filePath = intent.getStringExtra("com.weldenia.shirine2016.extra.TO_PATH");
						// The item is marked cached before its status becomes `DOWNLOADED`, and
						// only then are listeners told, with the downloader's autoplay flag.
						this.service.cache.setItemCached(fromUri, true);
						this.service.cache.setItemStatus(fromUri, CacheState.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra("com.weldenia.shirine2016.extra.AUTOPLAY", false);
						this.service.broadcastDownloaded(fromUri, filePath, autoplay);
					}
				}
	        }
	        else if ("com.weldenia.shirine2016.FileDownloader.broadcast.CANCELLED".equals(action))
	        {
	        	final String fromUri = intent.getStringExtra("com.weldenia.shirine2016.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)			
				{
					// A cancelled download only records the `CANCELLED` status. No AudioCache
					// broadcast follows.
					if(this.service.cache.hasItem(fromUri))
						this.service.cache.setItemStatus(fromUri, CacheState.CANCELLED);
				}
	        }
	        else if ("com.weldenia.shirine2016.FileDownloader.broadcast.ERROR".equals(action))
	        {
	        	final String fromUri = intent.getStringExtra("com.weldenia.shirine2016.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)			
				{
					if(this.service.cache.hasItem(fromUri)) {
						this.service.cache.setItemStatus(fromUri, CacheState.ERROR);
						final String errorMessage = intent.getStringExtra("com.weldenia.shirine2016.extra.ERROR_MESSAGE");
						// A non-empty message is passed on with the URI as FILE. Otherwise the
						// generic ERROR with an empty FILE is sent.
						if(errorMessage != null && errorMessage.length() > 0)
							this.service.broadcastErrorMessage(fromUri, errorMessage);
						else
							this.service.broadcastError();
					}
				}		
	        }
		}
    
	}
}
