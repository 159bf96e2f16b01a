/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result as a broadcast. A load reads a stored playlist through a PlaylistFile
 * and keeps it only if it is younger than a maximum age. An expand takes the statically held
 * playlist, builds tracks from four string-array resources through a PlaylistExpander and can then
 * save the result. A save writes that static playlist to a named file. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so static helpers can query progress
 * from any context, while a cancel request handled on the main thread marks the live store and
 * expander cancelled.
 */
package com.weldenia.shirine2016;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio84221_PlaylistManager extends IntentService
{   
    /**
     * Actions of the result broadcasts; every broadcast carries CATEGORY_DEFAULT plus a file name,
     * status name or playlist id as the case needs.
     */
    public static final String BROADCAST_ERROR               = "com.weldenia.shirine2016.Audio84221.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED     = "com.weldenia.shirine2016.Audio84221.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.weldenia.shirine2016.Audio84221.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED      = "com.weldenia.shirine2016.Audio84221.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.weldenia.shirine2016.Audio84221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Preferences file for the last status under STATUS_KEY; it differs from the other manager's,
     * so their statuses stay apart.
     */
    public static final String SHARED_PREFERENCES_TAG        = "com.weldenia.shirine2016.Audio84221.PlaylistManager";
    public static final String STATUS_KEY                    = "STATUS";
    
    /**
     * CANCEL is acted on in onStartCommand; LOAD, SAVE and EXPAND run in onHandleIntent.
     */
    public static final String ACTION_CANCEL                 = "com.weldenia.shirine2016.Audio84221.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD                   = "com.weldenia.shirine2016.Audio84221.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE                   = "com.weldenia.shirine2016.Audio84221.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND                 = "com.weldenia.shirine2016.Audio84221.PlaylistManager.action.EXPAND";
    
    /**
     * These extra keys have the same strings as in the other manager class, so one set of extras
     * serves both.
     */
    public static final String ARG_FILENAME                  = "com.weldenia.shirine2016.PlaylistManager.extra.FILENAME";
    public static final String ARG_MAX_AGE_MILLISECS         = "com.weldenia.shirine2016.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String ARG_FILES_RES_ID              = "com.weldenia.shirine2016.PlaylistManager.extra.FILES_RES_ID"; 
    public static final String ARG_TITLES_RES_ID             = "com.weldenia.shirine2016.PlaylistManager.extra.TITLES_RES_ID";
    public static final String ARG_DESCRIPTIONS_RES_ID       = "com.weldenia.shirine2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String ARG_TRACK_TYPES_RES_ID        = "com.weldenia.shirine2016.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String ARG_STATUS                    = "com.weldenia.shirine2016.PlaylistManager.extra.STATUS";
    public static final String ARG_PLAYLIST_ID               = "com.weldenia.shirine2016.PlaylistManager.extra.PLAYLIST_ID";
    public static final String ARG_SAVE_AFTER_EXPANDING      = "com.weldenia.shirine2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Process-wide playlist shared by every instance: load and expand replace it, expand and save
     * read it.
     */
    private static Playlist playlist;
    // *************************************************************************
    static Playlist getPlaylist()
    {
        return playlist;
    }
    
    // *************************************************************************
    private volatile PlaylistStatus  status    = PlaylistStatus.UNKNOWN;
    /**
     * Volatile since onStartCommand writes it on the main thread and onHandleIntent reads it on
     * the worker; nothing clears it.
     */
    private volatile boolean         cancelled;
    
    /**
     * Recreated by each load and save so a cancel from the main thread reaches the current file
     * operation.
     */
    private volatile PlaylistFile    store;
    /**
     * Assigned before build so a cancel during the build can reach it; it remains set after the
     * expand ends.
     */
    private volatile PlaylistExpander expander;
    
    // =========================================================================
    public Audio84221_PlaylistManager()
    {
        // Name of the IntentService worker thread.
        super("Audio84221_PlaylistManager");   
    }
    
    // *************************************************************************
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Returns the playlist only if it is fresh; otherwise returns null and sets STALE,
        // NOT_FOUND or ERROR_LOADING. A cancelled or failed read returns null with
        // ERROR_LOADING.
        Playlist playlist = null;
        
        // New store per load, held in the field so onStartCommand and onDestroy can mark it
        // cancelled mid-read.
        store = new PlaylistFile();
        if (store != null)
        {
            try
            {                        
                // Sampled before load so the read time does not count toward the age.
                long currentTime = System.currentTimeMillis();                
                store.load(this, filename);
                
                // A cancel from onStartCommand during load lands here as ERROR_LOADING;
                // onHandleIntent then turns it into CANCELLED_LOADING because the store is
                // cancelled.
                if (store.isCancelled() || store.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                
                // Age of the stored playlist
                long fileAge = (currentTime - store.timestamp);
                // Zero or negative maxAgeMillis turns the check off; otherwise a timestamp in the
                // future or older than the limit is STALE, e.g. against the default 86,400,000 ms
                // an age of 100,000,000 ms is stale and 60,000 ms is fresh.
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                
                playlist = store.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
            catch (FileNotFoundException e)
            {
                // Comes before the IOException catch, since FileNotFoundException extends it and
                // would else be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        
        return playlist;
    }
    
    // =========================================================================
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN until some status has been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_TAG, MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
        // constant; setStatus only stores enum names.
        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        
        return status;
    }
    
    // =========================================================================
    static void setPlaylist(Playlist playlist)
    {
        Audio84221_PlaylistManager.playlist = playlist;
    }
    
    // =========================================================================
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Null or empty input reports ERROR_SAVING straight away; a null file name is left out of
        // the error broadcast.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {            
            setStatus(PlaylistStatus.SAVING);
            
            // Held in the field, but onDestroy skips it while status is SAVING, so stopping the
            // service does not break off a running save.
            store = new PlaylistFile(playlist);
            
            if (store != null)
            {
                try
                {                    
                    store.save(this, filename);
                    // SAVED is recorded only after save returns normally, and before the
                    // broadcast, so receivers already read it via getStatus.
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    broadcast.putExtra(ARG_FILENAME, filename);
                    
                    sendBroadcast(broadcast);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);                    
                }
            }
        }
    }

    // *************************************************************************
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        // commit is synchronous, so getStatus in another component sees the value as soon as this
        // returns.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_TAG, MODE_PRIVATE);
        if (prefs != null)
        {            
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    // =========================================================================
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Sends the current status field, so callers set the status first.
        broadcast.putExtra(ARG_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(ARG_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(ARG_PLAYLIST_ID, playlistId);
        
        sendBroadcast(broadcast);
    }

    // *************************************************************************
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // Uses the stored status, not the instance field, so it needs no service instance.
        boolean isExpanding = false;
        
        PlaylistStatus status = getStatus(contextWrapper);
        
        if (status == PlaylistStatus.EXPANDING)
            isExpanding = true;
        
        return isExpanding;
    }

    // =========================================================================
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        // True while the stored status is LOADING or EXPANDING.
        boolean isLoadingOrExpanding = false;
        
        PlaylistStatus status = getStatus(contextWrapper);
        
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            isLoadingOrExpanding = true;
        
        return isLoadingOrExpanding;
    }

    // =========================================================================
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        // True while the stored status is SAVING or EXPANDING; an expand with save passes
        // EXPANDING, EXPANDED, SAVING, SAVED.
        boolean isSavingOrExpanding = false;
        
        PlaylistStatus status = getStatus(contextWrapper);
        
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            isSavingOrExpanding = true;
        
        return isSavingOrExpanding;
    }

    // *************************************************************************
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    // =========================================================================
    @Override
    public void onDestroy()
    {
        // A store that is loading is cancelled; a store that is saving is left to finish.
        if (status != PlaylistStatus.SAVING && store != null)
        {
            if (store.isRunning() || store.isPending())
                store.state = Cancellation.CANCELLED;
        }
        
        // An unfinished build is cancelled; the expand branch then reports CANCELLED_EXPANDING.
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        
        super.onDestroy();
    }

    // =========================================================================
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored.
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(ARG_FILENAME);
                // One day is the maximum age unless the request sets one.
                final long maxAgeMillisecs = intent.getLongExtra(ARG_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                // A missing name fails before any file access; the error broadcast then carries no
                // file name.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {    
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // A cancel during load overrides the outcome, so even a playlist already read
                    // is dropped with CANCELLED_LOADING.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Stored before the broadcast so a receiver calling getPlaylist sees
                            // it.
                            setPlaylist(loadedPlaylist);

                            broadcast.putExtra(ARG_FILENAME, filename);
                            
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Passes on the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers know why.
                        broadcast.putExtra(ARG_STATUS, status.name());
                        broadcast.putExtra(ARG_FILENAME, filename);
                        
                        sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Takes the static playlist, for instance one set by an earlier load, as the
                // source of id, title and metadata.
                final Playlist stubPlaylist = Audio84221_PlaylistManager.getPlaylist();
                Playlist expandedPlaylist = null;
                
                if (stubPlaylist != null)
                {
                    final String expandingPlaylistId = stubPlaylist.getId();     
        
                    // Each must be an array resource id; an absent extra reads as 0, which
                    // getStringArray cannot resolve and throws for.
                    final int filesResId = intent.getIntExtra(ARG_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(ARG_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(ARG_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(ARG_TRACK_TYPES_RES_ID, 0);
                    
                    final String saveAsFilename = intent.getStringExtra(ARG_FILENAME);
                    // A null file name still passes the empty check, because "".equals(null) is
                    // false; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (! "".equals(saveAsFilename) && intent.getBooleanExtra(ARG_SAVE_AFTER_EXPANDING, false));
                     
                    if (cancelled)
                    {
                        // Reported after the build below, as a cancel during the build is.
                    }
                    else
                    {                
                        if (stubPlaylist != null)
                        {
                            final Resources resources = getResources();
                            if (resources != null)
                            {
                                // Stored before build so onStartCommand can cancel it during the
                                // build.
                                expander = new PlaylistExpander(stubPlaylist.getId(), stubPlaylist.getTitle());
                                if (expander != null)
                                {
                                    // Four arrays passed together to withTrackResources,
                                    // presumably one entry per track in each.
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    
                                    expandedPlaylist = expander
                                                    .withDescription(stubPlaylist.getDescription())
                                                    .withAuthor(stubPlaylist.getAuthor())
                                                    .withArtwork(stubPlaylist.getArtwork())
                                                    .withCreationDate(stubPlaylist.getCreationDate())
                                                    .withTrackResources(files, titles, descriptions, trackTypes)
                                                    .build();
                                }
                            }
                        }
                    }
                    
                    // Covers a cancel that came before the build or during it; the error carries
                    // the playlist id.
                    if (cancelled || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // EXPANDED is recorded before the broadcast; an optional save afterwards
                        // moves the status on.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Set before sending, as in load, so receivers get the expanded
                            // playlist.
                            setPlaylist(expandedPlaylist);

                            broadcast.putExtra(ARG_PLAYLIST_ID, expandedPlaylist.getId());
                            
                            sendBroadcast(broadcast);
                        }
                        
                        // Saves the playlist just announced; if that fails, an error broadcast
                        // follows the expanded one.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, saveAsFilename);
                    }
                    else
                    {
                        // build returned null; the error names the stub playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandingPlaylistId); 
                    }
                }
                else
                {
                    // No playlist to expand, so neither a file name nor an id goes into the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {                
                // savePlaylist sets the status again; this write marks the request as started.
                setStatus(PlaylistStatus.SAVING);
                
                final Playlist playlistToSave = Audio84221_PlaylistManager.getPlaylist();
                final String filename = intent.getStringExtra(ARG_FILENAME);

                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handle the cancellation in onStartCommand() 
            }
        }
    }

    // =========================================================================
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes hold while the
        // worker is still on an earlier request.
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // Read by onHandleIntent after load and around the expand build; it stays true for
                // every later request of this instance.
                cancelled = true;
                
                if (store != null)
                    store.state = Cancellation.CANCELLED;
                
                if (expander != null)
                    expander.cancel();
                
                // Stopping leads to onDestroy, which cancels whatever is still running.
                stopSelf();
            }
        }
        
        // The superclass queues the intent for onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

} // End of class
