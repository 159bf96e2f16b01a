/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. Load reads a stored playlist through a PlaylistFile and
 * accepts it only when it is newer than a maximum age. Expand takes the playlist last set
 * statically and adds tracks built from four string-array resources through a PlaylistExpander,
 * then can save it. Save writes that same static playlist to a named file. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so static helpers can report
 * progress from any context without a service instance, while a cancel request handled on the main
 * thread marks the live store and expander cancelled.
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

public class Audio84220_PlaylistManager extends IntentService
{   
    /**
     * Actions of the result broadcasts; each one carries CATEGORY_DEFAULT, and the extras depend
     * on the case: a file name, a status name or a playlist id.
     */
    public static final String BROADCAST_ERROR               = "com.weldenia.shirine2016.Audio84220.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED     = "com.weldenia.shirine2016.Audio84220.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.weldenia.shirine2016.Audio84220.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED      = "com.weldenia.shirine2016.Audio84220.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.weldenia.shirine2016.Audio84220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Preferences file that keeps the last status under STATUS_KEY; it is distinct per manager
     * class, so each keeps its own status.
     */
    public static final String SHARED_PREFERENCES_TAG        = "com.weldenia.shirine2016.Audio84220.PlaylistManager";
    public static final String STATUS_KEY                    = "STATUS";
    
    /**
     * Request actions; CANCEL takes effect in onStartCommand, the other three in onHandleIntent.
     */
    public static final String ACTION_CANCEL                 = "com.weldenia.shirine2016.Audio84220.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD                   = "com.weldenia.shirine2016.Audio84220.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE                   = "com.weldenia.shirine2016.Audio84220.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND                 = "com.weldenia.shirine2016.Audio84220.PlaylistManager.action.EXPAND";
    
    /**
     * Extra keys shared by requests and broadcasts; the strings are identical in both manager
     * classes, unlike the action strings.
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
     * One playlist for the whole process, shared by every instance: load and expand replace it,
     * expand and save read it.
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
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; it is never reset.
     */
    private volatile boolean         cancelled;
    
    /**
     * Replaced by every load and save so a cancel from the main thread reaches the file operation
     * in progress.
     */
    private volatile PlaylistFile    store;
    /**
     * Set before build so a cancel during the build reaches it; it stays set after the expand
     * ends.
     */
    private volatile PlaylistExpander expander;
    
    // =========================================================================
    public Audio84220_PlaylistManager()
    {
        // Name given to the IntentService worker thread.
        super("Audio84220_PlaylistManager");   
    }
    
    // *************************************************************************
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Returns the stored playlist only when it is fresh, otherwise null with status STALE,
        // NOT_FOUND or ERROR_LOADING. A cancelled or failed read returns null with
        // ERROR_LOADING.
        Playlist playlist = null;
        
        // A fresh store per load, kept in the field so onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        store = new PlaylistFile();
        if (store != null)
        {
            try
            {                        
                // Taken before load, so the time spent reading does not add to the computed age.
                long currentTime = System.currentTimeMillis();                
                store.load(this, filename);
                
                // Cancellation set from onStartCommand during load ends here as ERROR_LOADING;
                // onHandleIntent then reports it as CANCELLED_LOADING because the store is
                // cancelled.
                if (store.isCancelled() || store.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                
                // Age of the stored playlist
                long fileAge = (currentTime - store.timestamp);
                // A maxAgeMillis of zero or less skips the check; otherwise a future timestamp or
                // an older file is STALE, e.g. with the one-day default of 86,400,000 ms an age of
                // 90,000,000 ms is stale and 3,600,000 ms is fresh.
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
                // Must precede the IOException catch, since FileNotFoundException is its subclass
                // and would otherwise be reported as ERROR_LOADING.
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
        // UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_TAG, MODE_PRIVATE);
        // valueOf throws IllegalArgumentException for a string that names no PlaylistStatus
        // constant; setStatus only writes enum names.
        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        
        return status;
    }
    
    // =========================================================================
    static void setPlaylist(Playlist playlist)
    {
        Audio84220_PlaylistManager.playlist = playlist;
    }
    
    // =========================================================================
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Null or empty input reports ERROR_SAVING at once; broadcastError leaves out a null file
        // name.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {            
            setStatus(PlaylistStatus.SAVING);
            
            // Kept in the field, but onDestroy leaves it alone while status is SAVING, so a
            // running save is not cut short by the service stopping.
            store = new PlaylistFile(playlist);
            
            if (store != null)
            {
                try
                {                    
                    store.save(this, filename);
                    // SAVED is set only after save returns without an exception, and before the
                    // broadcast, so receivers already read it through getStatus.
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
        
        // commit writes synchronously, so once this returns, getStatus in another component sees
        // the new value.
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

        // Reads the status field, so every caller sets the status before calling this.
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
        // Reads the stored status rather than the instance field, so an activity can ask without a
        // service instance.
        boolean isExpanding = false;
        
        PlaylistStatus status = getStatus(contextWrapper);
        
        if (status == PlaylistStatus.EXPANDING)
            isExpanding = true;
        
        return isExpanding;
    }

    // =========================================================================
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        // True for LOADING or EXPANDING, both read from preferences.
        boolean isLoadingOrExpanding = false;
        
        PlaylistStatus status = getStatus(contextWrapper);
        
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            isLoadingOrExpanding = true;
        
        return isLoadingOrExpanding;
    }

    // =========================================================================
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        // True for SAVING or EXPANDING; an expand with save goes EXPANDING, EXPANDED, SAVING,
        // SAVED.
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
        // A store that is saving is left to finish; one still loading is marked cancelled.
        if (status != PlaylistStatus.SAVING && store != null)
        {
            if (store.isRunning() || store.isPending())
                store.state = Cancellation.CANCELLED;
        }
        
        // Stops an unfinished build; the expand branch then reports CANCELLED_EXPANDING.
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
        // A null intent does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(ARG_FILENAME);
                // Without the extra the maximum age is one day.
                final long maxAgeMillisecs = intent.getLongExtra(ARG_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                // A missing name fails before any file access; the error broadcast then has no
                // file name.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {    
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // A cancel during load wins over its result, so even a playlist that was read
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
                            
                            // Stored before sending, so a receiver calling getPlaylist gets the
                            // new playlist.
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

                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing loaded.
                        broadcast.putExtra(ARG_STATUS, status.name());
                        broadcast.putExtra(ARG_FILENAME, filename);
                        
                        sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Uses the static playlist, for example one set by an earlier load, as the source
                // of id, title and metadata.
                final Playlist stubPlaylist = Audio84220_PlaylistManager.getPlaylist();
                Playlist expandedPlaylist = null;
                
                if (stubPlaylist != null)
                {
                    final String expandingPlaylistId = stubPlaylist.getId();     
        
                    // Each extra must name an array resource; a missing one reads as 0, which
                    // getStringArray cannot resolve and throws for.
                    final int filesResId = intent.getIntExtra(ARG_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(ARG_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(ARG_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(ARG_TRACK_TYPES_RES_ID, 0);
                    
                    final String saveAsFilename = intent.getStringExtra(ARG_FILENAME);
                    // A null file name passes the empty check, since "".equals(null) is false;
                    // with the flag set, savePlaylist then reports ERROR_SAVING.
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
                                // Assigned to the field before build so onStartCommand can cancel
                                // it while the build runs.
                                expander = new PlaylistExpander(stubPlaylist.getId(), stubPlaylist.getTitle());
                                if (expander != null)
                                {
                                    // Four arrays handed together to withTrackResources,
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
                    
                    // Catches a cancel that came before the build or during it, and reports it
                    // with the playlist id.
                    if (cancelled || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // EXPANDED is recorded before the broadcast; a following save moves the
                        // status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Set before sending, as with load, so receivers read the expanded
                            // playlist.
                            setPlaylist(expandedPlaylist);

                            broadcast.putExtra(ARG_PLAYLIST_ID, expandedPlaylist.getId());
                            
                            sendBroadcast(broadcast);
                        }
                        
                        // Saves the playlist just broadcast; a failed save sends its own error but
                        // leaves the expand broadcast standing.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, saveAsFilename);
                    }
                    else
                    {
                        // Reached when build gave null, with the stub id in the error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandingPlaylistId); 
                    }
                }
                else
                {
                    // With nothing to expand there is no id either, so the error broadcast carries
                    // only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {                
                // savePlaylist sets the status again; this write marks the request as started
                // before any checks.
                setStatus(PlaylistStatus.SAVING);
                
                final Playlist playlistToSave = Audio84220_PlaylistManager.getPlaylist();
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
        // Runs on the main thread before the intent is queued, so a cancel acts at once while the
        // worker is still busy with an earlier request.
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // Checked by onHandleIntent after load and around the expand build; it stays true
                // for all later requests of this instance.
                cancelled = true;
                
                if (store != null)
                    store.state = Cancellation.CANCELLED;
                
                if (expander != null)
                    expander.cancel();
                
                // Stopping the service calls onDestroy, which repeats the cancel on anything still
                // running.
                stopSelf();
            }
        }
        
        // The superclass queues every intent, CANCEL included, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

} // End of class
