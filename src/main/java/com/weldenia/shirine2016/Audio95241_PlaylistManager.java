package com.weldenia.shirine2016;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Loads, expands and saves playlists in the background. When a playlist has been 
 * loaded, expanded or saved, a broadcast is sent. 
 * If an error occurs, an error broadcast is sent carrying the status 
 * that indicates the type of error that has occurred. 
 */
public class Audio95241_PlaylistManager extends IntentService 
{    
    /**
     * Held statically so activities can read the playlist through getCurrentPlaylist after a
     * broadcast. It outlives this service instance, which is destroyed when its queue empties or
     * on cancel.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are written on the main thread by onStartCommand and onDestroy and read on the
     * worker thread in onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError and the not-loaded broadcast send this field's name, so updateStatus must run
     * before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Note: status is persisted to shared prefs by updateStatus
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander playlistExpander;
        
    /**
     * Creates the service with the name of its worker thread.
     */
    public Audio95241_PlaylistManager() 
    {
        super("Audio95241_PlaylistManager");
    }
        
    /**
     * Get the Playlist instance representing the currently loaded playlist.<br/>
     * @return  reference to currently loaded playlist, if any, or null if none exists.
     */
    static Playlist getCurrentPlaylist() 
    {
        return currentPlaylist;
    }
    
    /**
     * Set the Playlist instance representing the currently loaded playlist.<br/>
     * @param   playlist reference to loaded playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) 
    {
        currentPlaylist = playlist;
    }
        
    /**
     * Load playlist at <code>savedPlaylistFileName</code> in the internal storage.
     * @param   savedPlaylistFileName local filename
     * @param   maxAgeMillis specifies the acceptable age of locally cached playlist, or use 0 for unlimited age
     * @return  loaded playlist, or null if it was not loaded or is stale
     */
    private Playlist loadPlaylist(String savedPlaylistFileName, long maxAgeMillis) 
    {
        Playlist playlist = null;
        playlistFile = new PlaylistFile();
        
        if (playlistFile != null)
        {
            try { 
                // Taken before load so time spent reading the file is not counted as age.
                long now = System.currentTimeMillis(); 
                playlistFile.load(this, savedPlaylistFileName);
                
                // A file job that was cancelled or failed without throwing sets ERROR_LOADING
                // and returns null.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed())
                { 
                    long age = now - playlistFile.timestamp;
                    
                    // A limit of 0 or less means no age limit. A negative age means the saved
                    // timestamp is in the future, e.g. after the clock was set back, and counts as
                    // stale. Example: limit 86400000 and a file saved 25 hours ago gives age
                    // 90000000, so STALE and null.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistFile.readPlaylist(this); 
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to report NOT_FOUND.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
            
        return playlist;
    }
    
    /**
     * Sets the specified status and persists it to shared preferences.<br/>
     * @param   newStatus status to update
     */
    private void updateStatus(PlaylistStatus newStatus) 
    {
        status = newStatus;
        // Name and key must match readStatus, or other components never see the status.
        SharedPreferences prefs = getSharedPreferences("com.weldenia.shirine2016.Audio95241.PlaylistManager", MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit(); // persist now (taking effect immediately, synchronously)
            }
        }
    }
    
    /**
     * Return status of cached playlist.
     * @param caller context or service wishing to retrieve playlist status
     * @return  playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper caller) 
    {
        // UNKNOWN until a status has ever been saved. The value survives service restarts, so it
        // reports the last recorded step even when no service is running.
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = caller.getSharedPreferences("com.weldenia.shirine2016.Audio95241.PlaylistManager", MODE_PRIVATE);
        
        if (prefs != null && prefs.contains("STATUS"))
        {
            // The enum constant name is stored, so renaming a PlaylistStatus constant changes what
            // older saved values read back as: valueOf throws IllegalArgumentException for a name
            // it does not know.
            savedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return savedStatus;
    }
    
    /**
     * Reads and returns persisted status from shared preferences and checks if playlist is expanding.
     */
    static boolean isExpanding(ContextWrapper caller) 
    {
        return (readStatus(caller) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Reads and returns persisted status from shared preferences and checks if playlist is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper caller) 
    {
        PlaylistStatus savedStatus = readStatus(caller);
        return (savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Reads and returns persisted status from shared preferences and checks if playlist is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper caller) 
    {
        PlaylistStatus savedStatus = readStatus(caller);
        return (savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Invoked before received intent. Note: called from main thread.
     */    
    @Override    
    public void onCreate() 
    {
        super.onCreate();
    }
    
    /**
     * Cancels jobs still pending or running when the service goes away. The file job is left alone
     * while status is SAVING so a save in progress can finish writing.
     */
    @Override
    public void onDestroy() 
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            {
                playlistFile.state = Cancellation.CANCELLED;
            }
        }
        
        if (playlistExpander != null) 
        {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
            {
                playlistExpander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    /**
     * Handles intents received by the background requester. Handles playlist loading, 
     * playlist expanding and playlist saving requests.<br/><br/>
     * 
     * Note: This method is invoked on the worker thread, one intent at a time. 
     * Results and errors are broadcast.
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent workIntent) 
    {
        if (workIntent != null) 
        {
            // Gets data from the incoming Intent
            String action = workIntent.getAction();
            
            // On a load request, loads a playlist from the internal storage.
            if ("com.weldenia.shirine2016.Audio95241.PlaylistManager.action.LOAD".equals(action)) 
            { 
                // Persisted before any work so isLoadingOrExpanding reports true for the whole
                // load.
                updateStatus(PlaylistStatus.LOADING); // persists status to preferences 
                String playlistFileName = workIntent.getStringExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME");
                long cacheMaxAgeMillisecs = workIntent.getLongExtra("com.weldenia.shirine2016.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // 24 hours; 0 means unlimited.
                
                if (playlistFileName != null && !"".equals(playlistFileName))
                {
                    Playlist loadedPlaylist = loadPlaylist(playlistFileName, cacheMaxAgeMillisecs); // null unless loaded and fresh
                    
                    // Only report the result if the request was not cancelled.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        if (loadedPlaylist != null)
                        {
                            if (loadedPlaylist != null) // notify activity
                            {
                                Intent broadcastLoadedIntent = new Intent();
                                broadcastLoadedIntent.setAction("com.weldenia.shirine2016.Audio95241.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(loadedPlaylist); // Set current playlist before notifying the activity
                                broadcastLoadedIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", playlistFileName);
                                sendBroadcast(broadcastLoadedIntent); // Notify receiver(s) playlist loading completed
                            }
                        }
                        else // no playlist loaded
                        {
                            Intent broadcastFailedIntent = new Intent();
                            broadcastFailedIntent.setAction("com.weldenia.shirine2016.Audio95241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastFailedIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.STATUS", status.name());
                            broadcastFailedIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", playlistFileName);
                            sendBroadcast(broadcastFailedIntent); // Notify receiver(s) playlist was not loaded
                        }
                    }
                    else
                    {
                        // Cancel was set by onStartCommand on the main thread while this load was
                        // running.
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                }
                else
                {
                    // Reached for a missing or empty filename.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            }
            else if ("com.weldenia.shirine2016.Audio95241.PlaylistManager.action.EXPAND".equals(action))
            {
                // Persisted before reading the current playlist so isExpanding reports true
                // through the whole expansion.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;
                
                if (playlist != null)
                {
                    playlistId = playlist.getId();
                    // Each id should name a string-array resource. 0, the default when the extra
                    // is absent, names none, and getStringArray throws Resources.NotFoundException
                    // for it.
                    int filesResId = workIntent.getIntExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = workIntent.getIntExtra("com.weldenia.shirine2016.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = workIntent.getIntExtra("com.weldenia.shirine2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeResId = workIntent.getIntExtra("com.weldenia.shirine2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = workIntent.getStringExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) saveAfterExpanding = workIntent.getBooleanExtra("com.weldenia.shirine2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); // Note: filename is validated before saving!

                    // Checked only once before building; a cancel arriving during the build is
                    // seen through the expander's cancelled state below.
                    if (cancelled)
                    {
                        // Reported after the build below, as a cancel during the build is.
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources(); 
                        
                        if (resources != null)
                        {
                            playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
        
                            if (playlistExpander != null)
                            {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(trackTypeResId);

                                expandedPlaylist = playlistExpander.withDescription(playlist.getDescription()).withAuthor(playlist.getAuthor()).
                                                withArtwork(playlist.getArtwork()).withCreationDate(playlist.getCreationDate()).withTrackResources(
                                                filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a build interrupted by cancel is reported as
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if (cancelled || playlistExpander != null && playlistExpander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);
                        
                        if (expandedPlaylist != null) // notify activity
                        {
                            Intent broadcastExpandedIntent = new Intent();
                            broadcastExpandedIntent.setAction("com.weldenia.shirine2016.Audio95241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist); // Set current playlist before notifying the activity
                            broadcastExpandedIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcastExpandedIntent); // Notify receiver(s) playlist expanding completed
                        }
                        
                        // Runs after the expanded broadcast, so receivers get the new playlist
                        // before it is on disk. Status then moves to SAVING and on to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else 
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.weldenia.shirine2016.Audio95241.PlaylistManager.action.SAVE".equals(action))
            {
                updateStatus(PlaylistStatus.SAVING);
                String playlistFileName = workIntent.getStringExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current. With none set, or a null or empty filename,
                // the result is ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), playlistFileName);
            }
            else if ("com.weldenia.shirine2016.Audio95241.PlaylistManager.action.CANCEL".equals(action))
            {
                // Nothing to do here: cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Handle start commands. A cancel request marks the service as cancelled, 
     * cancels the active file and expansion jobs and stops the service.
     * 
     * @param   intent   work request
     * @param   flags    for this start request
     * @param   startId  most recent request start ID
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {    
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier intent is still inside onHandleIntent.
        if (intent != null) 
        {
            String action = intent.getAction();
        
            if ("com.weldenia.shirine2016.Audio95241.PlaylistManager.action.CANCEL".equals(action)) 
            { 
                cancelled = true;
            
                if (playlistFile != null)
                {
                    playlistFile.state = Cancellation.CANCELLED;
                }
            
                if (playlistExpander != null) 
                { 
                    playlistExpander.cancel(); 
                }
            
                // stopSelf without a start ID stops the service even with intents still queued,
                // and those are not handled; onDestroy runs next.
                stopSelf();
            }
        }
        
        // The superclass queues the intent for onHandleIntent, CANCEL included, so this call must
        // stay.
        return super.onStartCommand(intent, flags, startId);
    }
            
    /**
     * Saves the playlist to the local file <code>playlistFileName</code> in internal storage.
     * @param   playlist playlist to save
     * @param   playlistFileName filename to use to save playlist in internal storage
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) 
    {
        if (playlist != null && (playlistFileName != null && !"".equals(playlistFileName)))
        {
            // Set before the file job exists so onDestroy does not cancel the write.
            updateStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            
            if (playlistFile == null)
            {
                return;
            }
            try { 
                playlistFile.save(this, playlistFileName); 
                updateStatus(PlaylistStatus.SAVED);
                
                Intent broadcastSavedIntent = new Intent();
                broadcastSavedIntent.setAction("com.weldenia.shirine2016.Audio95241.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastSavedIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", playlistFileName);
                sendBroadcast(broadcastSavedIntent); // Notify receiver(s) playlist save completed
                // Skips the ERROR_SAVING path below, which both invalid arguments and an
                // IOException fall through to.
                return;
            } catch (IOException e) { e.printStackTrace(); }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }
    
    /**
     * Broadcasts the current status as an error, with the filename and playlist ID if they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Sends the status field as it stands, so callers set it with updateStatus first.
        Intent broadcastFailedIntent = new Intent();
        broadcastFailedIntent.setAction("com.weldenia.shirine2016.Audio95241.PlaylistManager.broadcast.ERROR");
        broadcastFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastFailedIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcastFailedIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcastFailedIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastFailedIntent); // Notify receiver(s) of the error
    }
    
}
