/*
 * Runs playlist jobs (load from a file, expand with track data from string-array resources, save
 * to a file) one queued intent at a time on the IntentService worker thread, and reports each
 * outcome by broadcast. The static currentPlaylist links the jobs: a successful LOAD or EXPAND
 * replaces it, while EXPAND and SAVE read it, so they fail unless a LOAD or setCurrentPlaylist
 * came first. Every status change is committed to a private preferences file, which lets the
 * static readStatus helpers answer from any context. CANCEL is acted on in onStartCommand, which
 * runs on the main thread and can reach a job the worker thread is already running.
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

public class Audio84213_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance in the process and outlives one service run; it is
     * replaced only by a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread; fileTask holds the latest load or save.
     */
    private volatile PlaylistFile fileTask;
    private volatile PlaylistExpander expandTask;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared here, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status persisted by setStatus, used in broadcasts and to let
     * onDestroy leave a save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio84213_PlaylistManager() {
        super(Audio84213_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file loads without cancel or failure and is young enough;
     * otherwise it returns null and the status says why. Example with the default one-day limit of
     * 86400000 ms: a file stamped two days ago gives fileAge 172800000, which exceeds the limit,
     * so the status becomes STALE. A limit of 0 or less turns off the age check. A timestamp in
     * the future gives a negative age and also counts as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileTask = new PlaylistFile();
        if (fileTask != null) {
            try {
                // Taken before the load so that the time spent loading does not count toward the
                // file's age.
                final long nowTimestamp = System.currentTimeMillis();
                fileTask.load(this, filename);
                // A cancel from onStartCommand can mark the task cancelled while load is still
                // running.
                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    long fileAge = nowTimestamp - fileTask.timestamp;
                    if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileTask.readPlaylist(this);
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
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus and gives UNKNOWN when none has been stored yet.
     * valueOf works here because setStatus stores only enum constant names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name and key must match setStatus, or readers will only ever see
        // UNKNOWN.
        SharedPreferences prefs =
            context.getSharedPreferences("com.weldenia.shirine2016.Audio84213.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Lets a caller supply the playlist that EXPAND and SAVE work on without running a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write. Those cases, and an IOException
     * from save, fall through to ERROR_SAVING and an error broadcast. Success returns early, after
     * SAVED is stored and PLAYLIST_SAVED is sent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new PlaylistFile(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.weldenia.shirine2016.Audio84213.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns already sees the
     * new value; the boolean result of commit is ignored.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
            getSharedPreferences("com.weldenia.shirine2016.Audio84213.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("STATUS", status.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * Adds the current status field to the broadcast so receivers can tell causes apart, for
     * example CANCELLED_LOADING from ERROR_LOADING; callers therefore call setStatus first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultBroadcast = new Intent();
        resultBroadcast.setAction("com.weldenia.shirine2016.Audio84213.PlaylistManager.broadcast.ERROR");
        resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        resultBroadcast.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            resultBroadcast.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            resultBroadcast.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(resultBroadcast);
    }

    /**
     * These helpers read the persisted status rather than the field, so a caller needs only a
     * context, not the service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING lasts only until loadPlaylist replaces it with FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus myStatus = readStatus(context);
        return (myStatus == PlaylistStatus.LOADING || myStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus myStatus = readStatus(context);
        return (myStatus == PlaylistStatus.SAVING || myStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save is never cancelled on teardown. Only a pending or running load has its state set
        // to cancelled, and expansion is stopped through cancel().
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
                // may still be running; a save in progress is left alone
                fileTask.state = Cancellation.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; each action sets a status first so the
     * static helpers report the job as busy.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.weldenia.shirine2016.Audio84213.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before the filename is checked, so even a rejected request briefly reads
                // as loading.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the age limit is one day.
                final long maxAgeMS = intent.getLongExtra("com.weldenia.shirine2016.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMS);
                    // Checked after the load. If any cancel flag is set, the result is discarded
                    // and the status becomes CANCELLED_LOADING, even when a playlist was read, so
                    // currentPlaylist keeps its old value.
                    if (!cancelled && (fileTask == null || !fileTask.isCancelled()) && (expandTask == null || !expandTask.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.weldenia.shirine2016.Audio84213.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on a successful,
                                // uncancelled load.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // The status sent here is the one loadPlaylist left behind: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.weldenia.shirine2016.Audio84213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without attempting a
                    // read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.weldenia.shirine2016.Audio84213.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works from a local snapshot, so a setCurrentPlaylist call during the build does
                // not change the source.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    final String unexpandedPlaylistId = unexpandedPlaylist.getId();
                    // The four resource IDs default to 0 when absent and are passed together to
                    // withTrackResources.
                    final int filesRes = intent.getIntExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesRes = intent.getIntExtra("com.weldenia.shirine2016.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsRes = intent.getIntExtra("com.weldenia.shirine2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesRes = intent.getIntExtra("com.weldenia.shirine2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off the follow-up save. A null filename passes this
                    // test, but savePlaylist then rejects it and ends with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.weldenia.shirine2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // When a cancel has already arrived, the build is skipped, expandedPlaylist
                    // stays null, and the check after the build reports the cancel.
                    if (cancelled) {
                        // Reported after the build below, as a cancel during the build is.
                    } else if (unexpandedPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expander starts from the source's id and title, and the builder
                            // calls copy over its other fields before adding the tracks.
                            expandTask = new PlaylistExpander(unexpandedPlaylist.getId(), unexpandedPlaylist.getTitle());
                            if (expandTask != null) {
                                String[] files = res.getStringArray(filesRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descriptions = res.getStringArray(descriptionsRes);
                                String[] trackTypes = res.getStringArray(trackTypesRes);

                                expandedPlaylist = expandTask.withDescription(unexpandedPlaylist.getDescription())
                                                            .withArtwork(unexpandedPlaylist.getArtwork())
                                                            .withAuthor(unexpandedPlaylist.getAuthor())
                                                            .withCategory(unexpandedPlaylist.getCategory())
                                                            .withTrackResources(files, titles, descriptions, trackTypes)
                                                            .build();
                            }
                        }
                    }
                    // The cancel check comes before the null check, so a build cut short reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING; && binds tighter than ||.
                    if (cancelled || expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is persisted, and the shared playlist is replaced, before
                        // PLAYLIST_EXPANDED is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastFinish = new Intent();
                            broadcastFinish.setAction("com.weldenia.shirine2016.Audio84213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastFinish.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastFinish.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcastFinish);
                        }
                        // The optional save runs after the expand broadcast, so the status then
                        // moves on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // The build produced no playlist, or it was never attempted because
                        // resources were unavailable.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    // With no current playlist there is no id to send, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.weldenia.shirine2016.Audio84213.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and ends in SAVED or ERROR_SAVING; a null
                // currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME"));
            } else if ("com.weldenia.shirine2016.Audio84213.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued for onHandleIntent, so a CANCEL can
     * reach a job already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.weldenia.shirine2016.Audio84213.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                // Unlike onDestroy, this marks the file task cancelled even during a save.
                if (fileTask != null) {
                    fileTask.state = Cancellation.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any expansion that is
                // still pending.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still handed to the superclass, which queues it; onHandleIntent
        // treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
