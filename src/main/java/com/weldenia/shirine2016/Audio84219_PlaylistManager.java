/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread,
 * choosing the work by the intent action and reporting each outcome as a broadcast. Each step
 * records a PlaylistStatus in the status field and in a private SharedPreferences file, so the
 * static status helpers can read progress from any context without an instance. EXPAND and SAVE
 * act on the static currentPlaylist, so a LOAD or setCurrentPlaylist has to come first. CANCEL is
 * acted on in onStartCommand, which sets flags that the worker checks after each step.
 */
package com.weldenia.shirine2016;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} which loads, expands and saves
 * playlist files in the background.
 */
public class Audio84219_PlaylistManager extends IntentService {
	/**
	 * Store of the latest load or save, held in a field so onDestroy and onStartCommand can mark
	 * it CANCELLED while the worker uses it; volatile so those callers see the newest one.
	 */
	private volatile PlaylistFile		playlistStore;
	/**
	 * Builder of the latest expansion, held so that it can be cancelled from outside the worker.
	 */
	private volatile PlaylistExpander	expander;
	/**
	 * Last status set by setStatus; broadcasts read it for their STATUS extra, and onDestroy reads
	 * it to leave a save running.
	 */
	private volatile PlaylistStatus			status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared here, so after one cancel every later LOAD or
	 * EXPAND on this instance ends as cancelled.
	 */
	private volatile boolean			cancelled;
	/**
	 * Static, so it outlives the service instance; LOAD and EXPAND replace it only when they
	 * succeed.
	 */
	private static Playlist				currentPlaylist;

	static Playlist getCurrentPlaylist()				{ return currentPlaylist; }

	/**
	 * Creates a IntentService. Invoked by the Android OS first time intents are sent to {@link #onHandleIntent(Intent)}.
	 */
	public Audio84219_PlaylistManager() { super("Audio84219_PlaylistManager"); }

	/**
	 * Returns null unless the file loads and is fresh enough. The status is then STALE, NOT_FOUND
	 * or ERROR_LOADING, also when the store failed or was cancelled.
	 */
	private Playlist		loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist	playlist = null;
		
		playlistStore = new PlaylistFile();
		if (playlistStore != null) {
			try {
				// The clock is read before load, so the time the load takes does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long fileAge = now - playlistStore.timestamp;
					// A max age of zero or less disables the check. With the one-day default
					// (86,400,000 ms), a file stamped 90,000,000 ms ago is STALE, and so is a
					// future timestamp, whose age is negative.
					if (maxAgeInMilliseconds > 0 &&
						(fileAge < 0 || fileAge > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the current status of this service. This is the value set <code>setStatus(PlaylistStatus)</code>.
	 * The status will be the last action that was performed: loading, expanding or saving.
	 * @param context A context to obtain access to the applications shared preferences through 
	 * {@link ContextWrapper#getSharedPreferences(String, int)}.
	 * @return Returns the current status of this service. 
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN when no status was stored. A stored name that matches no PlaylistStatus constant
		// makes valueOf throw IllegalArgumentException.
		PlaylistStatus	result = PlaylistStatus.UNKNOWN;

		// Name and key must match the ones setStatus writes, or only the UNKNOWN default is
		// returned.
		SharedPreferences	preferences = context.getSharedPreferences("com.weldenia.shirine2016.Audio84219.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) { Audio84219_PlaylistManager.currentPlaylist = playlist; }

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null
	 * or empty filename or an IOException ends instead in ERROR_SAVING and an ERROR broadcast.
	 */
	private void	savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// While status is SAVING, onDestroy does not mark this store CANCELLED.
			playlistStore = new PlaylistFile(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent	broadcastIntent = new Intent();
				broadcastIntent.setAction("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				
				return;
			}
			catch (IOException e) { e.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so each step is stored before the worker goes on.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences	preferences = getSharedPreferences("com.weldenia.shirine2016.Audio84219.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor	editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so every caller here sets the failing status before
	 * calling this.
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

	/**
	 * These read the stored status, not the field, so they work without an instance and reflect
	 * only the last step stored; after a finished load, for example, isLoadingOrExpanding returns
	 * false.
	 */
	static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper context) { PlaylistStatus status = getStatus(context); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }
	static boolean isSavingOrExpanding(ContextWrapper context) { PlaylistStatus status = getStatus(context); return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING; }

	@Override
	public void onCreate() { super.onCreate(); }

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) { // allow saving to complete
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Cancellation.CANCELLED;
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
				setStatus(PlaylistStatus.LOADING);
				
				String	filename   = intent.getStringExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the maximum age is one day.
				long	maxAgeInMs = intent.getLongExtra("com.weldenia.shirine2016.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist	newPlaylist = loadPlaylist(filename, maxAgeInMs);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped and currentPlaylist keeps its old value.
					if (cancelled ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist != null) {
						Intent	broadcastIntent = new Intent();
						broadcastIntent.setAction("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver calling getCurrentPlaylist
						// gets the new playlist.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
					else if (newPlaylist == null) {
						Intent	broadcastIntent = new Intent();
						broadcastIntent.setAction("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist set, so receivers can tell STALE from
						// NOT_FOUND.
						broadcastIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.weldenia.shirine2016.Audio84219.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist	newPlaylist  = null;
				Playlist	oldPlaylist  = currentPlaylist;
				String		playlistID   = null;
				if (oldPlaylist != null) {
					playlistID = oldPlaylist.getId();

					// Absent IDs default to 0, which names no resource, so getStringArray below
					// would throw Resources.NotFoundException; callers send all four.
					int		filesResID         = intent.getIntExtra    ("com.weldenia.shirine2016.PlaylistManager.extra.FILES_RES_ID",        0);
					int		titlesResID        = intent.getIntExtra    ("com.weldenia.shirine2016.PlaylistManager.extra.TITLES_RES_ID",       0);
					int		descriptionsResID  = intent.getIntExtra    ("com.weldenia.shirine2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int		trackTypesResID    = intent.getIntExtra    ("com.weldenia.shirine2016.PlaylistManager.extra.TRACK_TYPES_RES_ID",  0);
					String	filename           = intent.getStringExtra ("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME");
					// False when the flag is absent. A null filename passes the empty-string test,
					// and savePlaylist then reports ERROR_SAVING.
					boolean	saveAfterExpanding = (
						!"".equals(filename) &&
						intent.getBooleanExtra("com.weldenia.shirine2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						// Reported after the build below, as a cancel during the build is.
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
							// Stored in the field before the build, so a CANCEL that arrives
							// during the build can reach it.
							expander = new PlaylistExpander(oldPlaylist.getId(), oldPlaylist.getTitle());
							if (expander == null) {
								newPlaylist = null;
							}
							else {
								String[]	files        = resources.getStringArray(filesResID);
								String[]	titles       = resources.getStringArray(titlesResID);
								String[]	descriptions = resources.getStringArray(descriptionsResID);
								String[]	trackTypes   = resources.getStringArray(trackTypesResID);
								
								// The new playlist gets the old id and title through the
								// constructor, and the old tracks, description, author and artwork
								// through the chain, together with the four resource arrays.
								newPlaylist = expander.withTracks(oldPlaylist.getTracks())
									.withDescription(oldPlaylist.getDescription())
									.withAuthor(oldPlaylist.getAuthor())
									.withArtwork(oldPlaylist.getArtwork())
									.withTrackResources(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// && binds tighter than ||, so a set flag or a cancelled expander wins over a
					// finished build, and the result is dropped.
					if (cancelled || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent	broadcastIntent = new Intent();
							broadcastIntent.setAction("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the stored status ends as
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.weldenia.shirine2016.Audio84219.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.weldenia.shirine2016.Audio84219.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, before the intent is queued, so a CANCEL
		// takes effect while the worker is still busy with an earlier intent.
		if (intent != null && "com.weldenia.shirine2016.Audio84219.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Cancellation.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
