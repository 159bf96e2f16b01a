package com.weldenia.shirine2016;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} which loads, expands and saves
 * playlist files in the background.
 */
public class Audio84219_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy write these fields on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistFile		playlistStore;
	private volatile PlaylistExpander	expander;
	private volatile CacheError			status = CacheError.UNKNOWN;
	private volatile boolean			cancelled;
	/**
	 * Static, so the playlist survives individual service instances. It is set before each LOADED
	 * or EXPANDED broadcast so receivers can fetch it.
	 */
	private static Playlist				currentPlaylist;

	static Playlist getCurrentPlaylist()				{ return currentPlaylist; }

	/**
	 * Creates a IntentService. Invoked by the Android OS first time intents are sent to {@link #onHandleIntent(Intent)}.
	 */
	public Audio84219_PlaylistManager() { super("Audio84219_PlaylistManager"); }

	/**
	 * Returns null unless the file loads and is fresh enough. The status is then STALE, NOT_FOUND
	 * or ERROR_LOADING, or unchanged when the store failed or was cancelled.
	 */
	private Playlist		loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist	playlist = null;
		
		playlistStore = new PlaylistFile();
		if (playlistStore != null) {
			try {
				// Sampled before loading, so the load's own duration does not count toward the
				// age.
				long now = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long fileAge = now - playlistStore.timestamp;
					// A max age of zero or less skips the check, and a timestamp in the future is
					// stale. With the default 86,400,000 ms, a file 100,000,000 ms old is stale.
					if (maxAgeInMilliseconds > 0 &&
						(fileAge < 0 || fileAge > maxAgeInMilliseconds)) {
						setStatus(CacheError.STALE);
					}
					else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(CacheError.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(CacheError.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(CacheError.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the current status of this service. This is the value set <code>setStatus(CacheError)</code>.
	 * The status will be the last action that was performed: loading, expanding or saving.
	 * @param context A context to obtain access to the applications shared preferences through 
	 * {@link ContextWrapper#getSharedPreferences(String, int)}.
	 * @return Returns the current status of this service. 
	 */
	static CacheError getStatus(ContextWrapper context) {
		// UNKNOWN when no status was stored. A stored name that matches no CacheError constant
		// makes valueOf throw IllegalArgumentException.
		CacheError	result = CacheError.UNKNOWN;

		SharedPreferences	preferences = context.getSharedPreferences("com.weldenia.shirine2016.Audio84219.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			result = CacheError.valueOf(preferences.getString("STATUS", CacheError.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) { Audio84219_PlaylistManager.currentPlaylist = playlist; }

	/**
	 * Saves only a non-null playlist under a non-empty filename. Otherwise, or on IOException, the
	 * status becomes ERROR_SAVING and ERROR is broadcast.
	 */
	private void	savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(CacheError.SAVING);
			
			playlistStore = new PlaylistFile(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(CacheError.SAVED);

				Intent	broadcastIntent = new Intent();
				broadcastIntent.setAction("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				
				return;
			}
			catch (IOException e) { e.printStackTrace(); }
		}
		setStatus(CacheError.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status goes to the field for broadcasts and to shared preferences, so the static
	 * getStatus can read it from any context.
	 */
	private void setStatus(CacheError newStatus) {
		status = newStatus;
		
		SharedPreferences	preferences = getSharedPreferences("com.weldenia.shirine2016.Audio84219.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor	editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() is synchronous, so the stored status is visible to getStatus once this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent	broadcastIntent = new Intent();

		broadcastIntent.setAction("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)   broadcastIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME",    filename);
		if (playlistId != null) broadcastIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) { return getStatus(context) == CacheError.EXPANDING; }
	static boolean isLoading  (ContextWrapper context) { CacheError status = getStatus(context); return status == CacheError.LOADING || status == CacheError.EXPANDING; }
	static boolean isSaving   (ContextWrapper context) { CacheError status = getStatus(context); return status == CacheError.SAVING  || status == CacheError.EXPANDING; }

	@Override
	public void onCreate() { super.onCreate(); }

	@Override
	public void onDestroy() {
		// During a save the store is not cancelled, so the write can finish. The expander is
		// cancelled regardless.
		if (status != CacheError.SAVING) { // allow saving to complete
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = JobState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String	action = intent.getAction();
			
			if ("com.weldenia.shirine2016.Audio84219.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(CacheError.LOADING);
				
				// Extra keys omit the Audio84219 part used in action names and in the preferences
				// file.
				String	filename   = intent.getStringExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME");
				long	maxAgeInMs = intent.getLongExtra("com.weldenia.shirine2016.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);

				if (filename == null || "".equals(filename)) {
					setStatus(CacheError.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist	newPlaylist = loadPlaylist(filename, maxAgeInMs);
					// Cancellation is tested first, so a cancelled load reports CANCELLED_LOADING
					// even when a playlist was read.
					if (cancelled ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(CacheError.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist != null) {
						Intent	broadcastIntent = new Intent();
						broadcastIntent.setAction("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
					else if (newPlaylist == null) {
						Intent	broadcastIntent = new Intent();
						broadcastIntent.setAction("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.weldenia.shirine2016.Audio84219.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(CacheError.EXPANDING);
				
				Playlist	newPlaylist  = null;
				Playlist	oldPlaylist  = currentPlaylist;
				String		playlistID   = null;
				if (oldPlaylist != null) {
					playlistID = oldPlaylist.getId();

					// Every resource ID must be supplied. 0 is not a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for it.
					int		filesResID         = intent.getIntExtra    ("com.weldenia.shirine2016.PlaylistManager.extra.FILES_RES_ID",        0);
					int		titlesResID        = intent.getIntExtra    ("com.weldenia.shirine2016.PlaylistManager.extra.TITLES_RES_ID",       0);
					int		descriptionsResID  = intent.getIntExtra    ("com.weldenia.shirine2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int		trackTypesResID    = intent.getIntExtra    ("com.weldenia.shirine2016.PlaylistManager.extra.TRACK_TYPES_RES_ID",  0);
					String	filename           = intent.getStringExtra ("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving after expansion.
					boolean	saveAfterExpanding = (
						!"".equals(filename) &&
						intent.getBooleanExtra("com.weldenia.shirine2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(CacheError.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.getId());
					}
					else if (oldPlaylist == null) {
						newPlaylist = null;
					}
					else {
						Resources	resources = getResources();
						if (resources == null) {
							newPlaylist = null;
						}
						else {
							expander = new PlaylistExpander(oldPlaylist.getId(), oldPlaylist.getName());
							if (expander == null) {
								newPlaylist = null;
							}
							else {
								String[]	files        = resources.getStringArray(filesResID);
								String[]	titles       = resources.getStringArray(titlesResID);
								String[]	descriptions = resources.getStringArray(descriptionsResID);
								String[]	trackTypes   = resources.getStringArray(trackTypesResID);
								
								// Id and name come from the old playlist, so PLAYLIST_EXPANDED
								// reports the same id that was expanded.
								newPlaylist = expander.withTracks(oldPlaylist.getTracks())
									.withDescription(oldPlaylist.getDescription())
									.withAuthor(oldPlaylist.getAuthor())
									.withImage(oldPlaylist.getImage())
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// A cancelled expander takes precedence over any playlist it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(CacheError.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (newPlaylist != null) {
						setStatus(CacheError.EXPANDED);
						if (newPlaylist != null) {
							Intent	broadcastIntent = new Intent();
							broadcastIntent.setAction("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(CacheError.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					setStatus(CacheError.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.weldenia.shirine2016.Audio84219.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(CacheError.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.weldenia.shirine2016.Audio84219.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent works through intents
		// one at a time on a single worker thread. Queued there, it would wait behind the job it
		// is meant to stop.
		if (intent != null && "com.weldenia.shirine2016.Audio84219.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Nothing resets this flag, so every later LOAD or EXPAND in this instance ends as
			// cancelled.
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = JobState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels whatever job is still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
