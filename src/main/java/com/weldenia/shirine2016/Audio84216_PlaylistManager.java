/*
 * An IntentService that loads, expands and saves one shared playlist, handling one request at a
 * time on its worker thread and reporting each outcome by broadcast. LOAD reads a file through
 * PlaylistFile and, when the file is fresh enough, makes it the static current playlist. EXPAND
 * rebuilds that current playlist through PlaylistExpander with track data from four string-array
 * resources, and may then save it; SAVE writes the current playlist to a file. Every step records
 * a PlaylistStatus both in a field and in private SharedPreferences, so other components can poll
 * it through the static readers. A CANCEL request is acted on in onStartCommand on the main
 * thread, and the handlers check the cancel flags once their work returns.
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

public class Audio84216_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared with the rest of the app
     * through getCurrentPlaylist and setCurrentPlaylist; LOAD and a successful EXPAND replace it,
     * and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it and mark it cancelled on the main
     * thread while onHandleIntent may be using it on the worker thread.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * Kept after an EXPAND finishes, so a later LOAD in the same instance still sees whether it
     * was cancelled.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set to true only in onStartCommand and never cleared in this class, so once a CANCEL arrives
     * every later LOAD or EXPAND handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; error and PLAYLIST_NOT_LOADED
     * broadcasts send its name, and onDestroy reads it to spare a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio84216_PlaylistManager() {
        super("Audio84216_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loaded and is no older than maxAgeMillis, otherwise
     * null. The status is then left as STALE, NOT_FOUND or ERROR_LOADING, also when the file
     * reports itself cancelled or failed.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {

        Playlist loadedPlaylist = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before the load, so the time spent reading the file does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(Audio84216_PlaylistManager.this, playlistFilename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = now - playlistFile.timestamp;
                    // A maxAgeMillis of 0 or less turns the check off. With the default of
                    // 86,400,000 ms, a file stamped 90,000,000 ms before now is STALE, and so is a
                    // file stamped in the future, whose age is negative.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = playlistFile.readPlaylist(Audio84216_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the status that setStatus last committed, so any component can query it without a
     * running service; gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.weldenia.shirine2016.Audio84216.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                // Enum.valueOf throws IllegalArgumentException if the stored string is not the
                // name of a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {

        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING below.
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(Audio84216_PlaylistManager.this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadCastIntent = new Intent();
                    broadCastIntent.setAction("com.weldenia.shirine2016.Audio84216.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadCastIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", playlistFilename);
                    sendBroadcast(broadCastIntent);
                    // Returning here keeps a successful save from reaching the error path after
                    // the if block.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached for rejected input and for a failed write alike; the error broadcast carries the
        // filename whenever it is not null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.weldenia.shirine2016.Audio84216.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a readStatus call made after this method returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.weldenia.shirine2016.Audio84216.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field, so callers must call setStatus with the error status before
        // calling this method.
        intent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A load that is pending or running is marked cancelled, but not while the status is
        // SAVING, so a file being written is left to finish.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Cancellation.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            // LOAD reads the named file and ends with a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
            // ERROR broadcast.
            if ("com.weldenia.shirine2016.Audio84216.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME");
                // Defaults to 24 hours, 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra("com.weldenia.shirine2016.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails before any file is opened; with a null
                // filename the error broadcast has no FILENAME extra.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a CANCEL that arrived during the load
                    // wins over its result and overwrites the status loadPlaylist set.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadCastIntent = new Intent();
                            broadCastIntent.setAction("com.weldenia.shirine2016.Audio84216.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current one before the
                            // broadcast goes out, so a receiver calling getCurrentPlaylist gets
                            // it.
                            currentPlaylist = loadedPlaylist;
                            broadCastIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", playlistFilename);
                            sendBroadcast(broadCastIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null. The status extra tells
                        // receivers whether the file was stale, missing or unreadable.
                        Intent broadCastIntent = new Intent();
                        broadCastIntent.setAction("com.weldenia.shirine2016.Audio84216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadCastIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.STATUS", status.name());
                        broadCastIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", playlistFilename);
                        sendBroadcast(broadCastIntent);
                    }
                }
            } else if ("com.weldenia.shirine2016.Audio84216.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expansion works on one playlist even if the
                // static field is replaced meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {//Error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The source ID names the playlist in cancel and error broadcasts; the success
                    // broadcast uses the expanded playlist's ID instead.
                    String playlistId = sourcePlaylist.getId();

                    // Each resource ID defaults to 0, which is not a valid resource ID;
                    // Resources.getStringArray throws Resources.NotFoundException for it, so
                    // callers must supply all four.
                    int filesResId = intent.getIntExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.weldenia.shirine2016.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.weldenia.shirine2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.weldenia.shirine2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test; savePlaylist then rejects it, and the
                    // status ends as ERROR_SAVING after EXPANDED.
                    boolean toSaveAfterExpanding = !"".equals(playlistFilename)
                            && intent.getBooleanExtra("com.weldenia.shirine2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist;
                    if (cancelled) {
                        // Reported after the build below, as a cancel during the build is.
                        expandedPlaylist = null;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(sourcePlaylist.getId(), sourcePlaylist.getTitle());
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expandedPlaylist = expander
                                        .withDescription(sourcePlaylist.getDescription())
                                        .withType(sourcePlaylist.getType())
                                        .withTracks(sourcePlaylist.getTracks())
                                        .withOptions(sourcePlaylist.getOptions())
                                        .withTrackResources(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // A cancel before or during the build takes precedence over a built playlist,
                    // which is then dropped without becoming current.
                    if (cancelled || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadCastIntent = new Intent();
                            broadCastIntent.setAction("com.weldenia.shirine2016.Audio84216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadCastIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadCastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
                        // first and then PLAYLIST_SAVED or ERROR.
                        if (toSaveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.weldenia.shirine2016.Audio84216.PlaylistManager.action.SAVE".equals(action)) {
                // Set here as well as in savePlaylist, so the status reads SAVING from the moment
                // the request is taken up, even when savePlaylist then rejects its input.
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, playlistFilename);
            } else if ("com.weldenia.shirine2016.Audio84216.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Acted on here because onStartCommand runs on the main thread as soon as the intent
            // arrives, while onHandleIntent would see it only after the running request finishes.
            if ("com.weldenia.shirine2016.Audio84216.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Cancellation.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels a pending or running
                // expander or non-save file operation.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued like any other request; onHandleIntent
        // takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
