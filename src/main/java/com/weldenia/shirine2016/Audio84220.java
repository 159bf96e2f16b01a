/*
 * Shows a playlist in a list screen with play, pause, previous and next buttons, a seek bar, time
 * labels and shuffle and repeat indicators, and drives a bound AudioService by sending it intents
 * that carry a track index. A playlist that is not expandable is built straight from resource
 * arrays. An expandable one is loaded from a saved JSON file or expanded by a playlist manager
 * service, and PlaylistManagerReceiver installs the result, syncs the service's current track and
 * redraws the list. onStart binds the playback and cache services and registers three broadcast
 * receivers; onStop saves an expandable playlist, unbinds the services and unregisters the
 * receivers. Shuffle and repeat modes live in shared preferences and are copied to both the
 * screen's playlist and the service's, while track details are fetched by a background task behind
 * progress dialog 3, shown in dialog 2, and kept across recreation through the saved instance
 * state.
 */
package com.weldenia.shirine2016;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Audio84220 activity.
 */
public class Audio84220 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Cached Play button, looked up by id on first use; updatePlayPauseButtons keeps it visible
	 * exactly when the Pause button is hidden.
	 */
	private ImageButton playButton;

	/**
	 * Cached Pause button, shown only while the service is playing this screen's playlist.
	 */
	private ImageButton pauseButton;

	/**
	 * Cached track title label. playTrack and onStop reset it to null, and refreshControls writes
	 * the service's now-playing text only while it is null, so a reset forces the service's title
	 * onto the screen at the next refresh.
	 */
	private TextView trackTitleView;

	/**
	 * Elapsed-time label, package-visible so the static blink helpers can make it visible again
	 * after the blinker stops.
	 */
	TextView timeCurrentView;

	/**
	 * Total-time label, filled by refreshControls from the service's duration.
	 */
	private TextView timeTotalView;

	/**
	 * Track info layout inflated once when dialog 2 is created; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

    /**
     * Bound playback service, or null before the connection completes and after onDestroy; the
     * playback paths test it before sending intents.
     */
    AudioService audioService;

    /**
     * Connection for the playback service, bound in onStart or playTrack and unbound in onStop
     * while bindRequested is set.
     */
    private ServiceConnection playerConnection = new AudioServiceConnectionAlt(this);

    /**
     * Blinks the elapsed-time label; the service receiver starts it on Paused and stops it on
     * Preparing, Stopped and Playing.
     */
    Blinker timeBlinker = new Blinker(new BlinkRunnableAlt(this));

    boolean blinkVisible;

    /**
     * Rotation of the default display, read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while the first
     * bind is still pending. onStop unbinds and resets it, whether or not a connection was made.
     */
    private boolean bindRequested = false;

	/**
	 * Background image view; onDestroy clears both of its drawables and this reference.
	 */
	private ImageView backgroundImage;

	/**
	 * Background cache task; onStop cancels it with interruption and drops the reference.
	 */
	private CacheRefreshTask cacheTask;

    /**
     * Added to a list row position to get the playlist index in clicks and context menus, and
     * subtracted again when selecting the current track; with an offset of 0, row 4 is track 4.
     */
    private int listOffset;

    /**
     * Playlist shown by this screen, null until built in onCreate or delivered by the playlist
     * manager broadcast. It can be a different object from the service's playlist;
     * isPlayingThisPlaylist compares the two with isSamePlaylist.
     */
    Playlist playlist;

    AudioCacheStore audioCacheStore;

    /**
     * -1 means the title resource has not been resolved yet. onCreate resolves it once, so a value
     * set earlier is kept.
     */
    int titleResId = -1;

    /**
     * Refresh action item, non-null only while the options menu holds the refresh action; during
     * expansion its action view is replaced by a spinner.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show it once the refresh item is available; it is also carried through the saved state.
     */
    private boolean progressPending;

    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists and restored
     * from the saved state.
     */
    private boolean needRefreshAction;

    /**
     * True when the track resource arrays describe an expandable playlist; onStop then saves the
     * playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Bound cache service, or null; when null, the download and delete entries of the context menu
     * send intents to the cache service instead of calling it directly.
     */
    AudioCacheService audioCacheService;

    /**
     * Guards binding in onStart and unbinding in onStop for the cache service.
     */
    boolean cacheBound;

    boolean cacheBindRequested = false;

    /**
     * Connection for the cache service, bound in onStart while cacheBound is false.
     */
    private ServiceConnection cacheConnection = new CacheServiceConnectionAlt(this);

    /**
     * Each of the three receivers is non-null only while registered: onStart creates and registers
     * it, and onStop unregisters it and resets the field.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * One toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * True while the playback service is connected; playTrack binds only when it is false, and
     * onStop clears it.
     */
    boolean serviceConnected = false;

    /**
     * Last text given to setTrackTitle, kept even when the label is missing so it survives
     * recreation through the saved state.
     */
    String statusText;

    /**
     * The six track info strings are filled by applyTrackMetadata, shown by onPrepareDialog for
     * dialog 2, and saved and restored with the instance state; a null or empty string hides its
     * section of the dialog.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * True while dialog 2 shows track info; it is saved with the state, and in onCreate it also
     * makes the saved playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and read back in
     * onCreate.
     */
    int trackInfoScrollY;

    static boolean autoPlay = true;

    /**
     * These four flags gate the ringtone, notification, alarm and share entries of the context
     * menu and their actions; the share menu flag below decides whether the share action provider
     * stays in the options menu. All five start true and this class does not change them.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * List view state captured in onSaveInstanceState and applied once in onResume, then cleared
     * so later resumes keep the current scroll.
     */
    private Parcelable listState;

    /**
     * Stream URI compared by isNewBadHtml: when dialog 3 is prepared for a live stream with
     * exactly this URI, the shoutcast fetch is skipped and empty metadata is shown. The field is
     * volatile, so a write made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Item whose track info dialog 3 is fetching. It is parcelled into the saved state so a
     * recreated screen still has the item when the dialog is prepared again, and showTrackInfo
     * clears it once results arrive.
     */
    AudioItem pendingItem;

    /**
     * Running metadata task, set when dialog 3 starts a fetch, cleared by showTrackInfo and when
     * an asset cannot be opened, and cancelled in onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Shared helper that decides whether the action bar shows home-as-up.
     */
    private static HomeUpHelper homeUpHelper = new HomeUpHelper();

    /**
     * Player type, read from PodcastPreferences at every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;


    /**
     * Delegates to TimeFormatter; static so the service receiver can format broadcast positions.
     */
    static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Builds the "listening to" share text for an item. After a non-empty title, whichever of
     * artist, album and year are present follow in that order inside parentheses, comma-separated:
     * title "Song", artist "A" and year "1999" give "Song (A, 1999)", and album "B" alone gives
     * "Song (B)". Without a title the URI alone is used, and a null item gives an empty name.
     */
    private String buildItemTitle(AudioItem item) {
        String title;
        if (item != null) {
            title = item.getTitle();
            if (title != null && title.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The nested branches put a comma only between parts that are present, so no
                // leading or trailing comma appears.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // Items that show their URI get it appended after a space.
                if (item.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.getUri();
                }
            } else {
                String shoutcast = item.getUri();
                if (shoutcast != null && shoutcast.length() > 0) {
                    title = item.getUri();
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }
        // The assembled name, possibly empty, is substituted into the listening_to format string.
        return getString(R.string.listening_to, title);
    }

    /**
     * Each check below stops with a long toast when it fails: external storage must be mounted, a
     * playlist must exist, the index must be valid, the item must not be a live stream, and a
     * ringtone needs phone service. On success SetRingtoneService receives the item, the playlist
     * folder and the sound type.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams are refused for all three sound types.
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone can only be set on a device with phone service
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingIntent = new Intent(this, SetRingtoneService.class);
                            setRingIntent.putExtra("com.weldenia.shirine2016.SetRingtoneService.AUDIO_ITEM", item);
                            setRingIntent.putExtra("com.weldenia.shirine2016.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            setRingIntent.putExtra("com.weldenia.shirine2016.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setRingIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadSavedPlaylist(long maxAgeMillis) {
        Intent startIntent = new Intent("com.weldenia.shirine2016.Audio84220.PlaylistManager.action.LOAD",
                null, this, Audio84220_PlaylistManager.class);
        startIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", "Audio84220_playlist.json");
        startIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(startIntent);
    }

    void refreshList(ListView listView) {
        if (listView != null) {
            // The first call creates the adapter; later calls hand the current playlist to the
            // existing adapter.
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio84220);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the scroll written by saveScrollState, defaulting to row 0 at offset 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // One-time sync with the service: playback restarts from track 0 if the service asks
            // to start playing, or if autoplay is on and the service holds a different playlist.
            // Because && binds tighter than ||, the playlist check applies only to the autoplay
            // case. The flag is cleared afterwards, so this runs once per request.
            if (pendingSync && playlist != null && audioService != null) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.shouldStartPlaying() || audioService.isAutoplayEnabled() && !matches) {
                    playTrack(0);
                }
                pendingSync = false;
            }
        }
    }

    /**
     * Fills the track info fields from an item and its stream metadata.
     */
    static void applyTrackMetadata(Audio84220 audio, AudioItem item, LoadResult loadedTrack) {
        // LoadResult.empty() is compared by identity and treated the same as null.
        if (loadedTrack != null && loadedTrack != LoadResult.empty()) {
            // Lines are joined with the platform line separator. With a song title, the item title
            // and the song title are separated by a blank line, for example "Station", an empty
            // line, then "Live Set".
            String lineSeparator = System.getProperty("line.separator");
            if (loadedTrack.getSongTitle().length() > 0) {
                audio.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + loadedTrack.getSongTitle();
            } else {
                audio.trackInfoTitle = item.getTitle();
            }
            // Five lines: online or offline from a non-zero stream status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each filled into a format
            // string.
            audio.trackInfoShoutcast = new StringBuilder()
                    .append(loadedTrack.getStreamStatus() != 0 ? audio.getString(R.string.metadata_status_online)
                            : audio.getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_current_listeners,
                            loadedTrack.getCurrentListeners(), loadedTrack.getUniqueListeners())).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_peak_listeners,
                            loadedTrack.getPeakListeners())).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_max_listeners,
                            loadedTrack.getMaxListeners())).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_bitrate,
                            loadedTrack.getBitrate())).toString();
        } else {
            // Without stream metadata the title is the item's own and the stream section is
            // emptied, which hides it in the dialog.
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared in both cases, so onPrepareDialog hides those
        // sections; only the description comes from the item.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
    }

    void showTrackInfo(final AudioItem item, final LoadResult loadedTrack) {
        // Clears the fetch state first, so onSaveInstanceState no longer records a fetch in
        // progress, then posts the dialog work so it runs on the handler's thread after the
        // current callback returns.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new PrepareTrackRunnableAlt(this, item, loadedTrack));
        }
    }

    /**
     * Any order other than SHUFFLE shows the shuffle-off icon.
     */
    private void updateShuffleIndicator(PlayOrder playOrder) {
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (playOrder) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the order to the screen's playlist, reshuffling it for SHUFFLE, then to the
     * service's playlist, which is reshuffled only when its order differs from the screen's or the
     * screen has no playlist. The mode is then shown, stored as the enum name that getShuffleMode
     * reads back, and announced unless msg is null or empty, as it is from the options menu.
     */
    private void setShuffleMode(PlayOrder shuffleMode, String msg) {
        if (playlist != null) {
            playlist.setPlayOrder(shuffleMode);
            if (shuffleMode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.setPlayOrder(shuffleMode);
            if (shuffleMode == PlayOrder.SHUFFLE) {
                if (playlist != null) {
                    if (!audioPlaylist.hasSameOrder(playlist)) {
                        audioPlaylist.shuffle();
                    }
                } else {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.weldenia.shirine2016.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Maps the three repeat modes to their icons; any other value shows repeat off.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the screen's playlist separately, so it takes effect
     * when only one of them exists, then updates the icon, stores the enum name under REPEAT_MODE,
     * and shows msg when it is non-empty.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.weldenia.shirine2016.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Pause is shown only when isPlaying is true and the service's playlist is this screen's;
     * otherwise Play is shown, so a different playlist playing in the service still leaves Play
     * visible here. Both buttons are looked up on first use.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache service gives for that URI.
     */
    static boolean isCachedFile(Audio84220 audio, String uri) {
        return audio.audioCacheService != null && uri != null && uri.length() > 0
                && new File(audio.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * A null html gives false. If lastBadHtml is null, any non-null html counts as different.
     */
    boolean isNewBadHtml(String html) {
        // Example: html "u" with lastBadHtml "u" gives false, and with lastBadHtml "v" gives true.
        boolean differs = false;
        if (html != null) {
            differs = !html.equals(lastBadHtml);
        }
        return differs;
    }

    void playTrack(int position) {
        // The index becomes the playlist's current index even when nothing is sent below because
        // the item or the service is null.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is read through the adapter, so the adapter must already be set; the service
        // then takes this playlist with autoplay off, and the play intent carries the index.
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.notifyPlaylistChanged();
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.weldenia.shirine2016.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached title view makes the next refreshControls write the service's
            // now-playing text.
            trackTitleView = null;
            // Without a connection the play intent is also used to bind, and bindRequested keeps
            // onStart from binding a second time; with a connection the controls are refreshed at
            // once.
            if (!serviceConnected) {
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * Keeps the service's current track in step with a newly loaded playlist.
     */
    static void syncServicePlaylist(Audio84220 audio, Playlist playlist) {
        // Runs only with a bound service and a playlist; the service is handed the playlist at the
        // end unless it is playing a different one.
        if (audio.audioService != null && playlist != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist is not the identical object but is the same playlist
                // as the one loaded, its current track is carried over; a service holding a
                // different playlist returns early and keeps it.
                if (!servicePlaylist.isIdenticalTo(audio.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing in the new playlist too. Otherwise the item is searched
                    // by identity and then by URI.
                    if (trackIndex == -1 || !AudioItem.isSame(playlist.getItem(trackIndex),
                            audio.audioService.getCurrentItem())) {
                        AudioItem item = audio.audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = playlist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(item.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Example: the service's index is 3 but item 3 of the new list is another
                    // item; the item is found by identity at 5, so the index becomes 5. If neither
                    // identity nor URI matches, -1 leaves the loaded playlist's index unchanged.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded playlist takes the service's playback state whenever the service has
                // a playlist, including the identical case.
                playlist.setPlaybackState(audio.audioService.getState());
            }
            audio.audioService.setPlaylist(playlist);
            audio.audioService.notifyPlaylistChanged();
        }
    }

    private void showToast(String msg) {
        // Null or empty messages show nothing.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Label used in the toasts for a RingtoneManager type; any other type throws
     * IllegalArgumentException, and the callers in this class pass only the three supported types.
     */
    private String getTypeLabel(int ringtoneType) {
        String label;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return label;
    }

    /**
     * Looks up the total-time label on first use and skips the update when the layout has none.
     */
    private void setTimeTotal(String total) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(total);
        }
    }

    /**
     * Looks up the elapsed-time label on first use and skips the update when the layout has none.
     */
    final void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager. A playlist built without
     * tracks but with the stored order and repeat mode goes into the manager's static slot, and
     * the EXPAND intent carries the four resource array IDs and asks for a save afterwards. The
     * result arrives as PLAYLIST_EXPANDED, which replaces this screen's playlist and hides the
     * spinner shown here.
     */
    final void expandPlaylist() {
        Intent startIntent = new Intent("com.weldenia.shirine2016.Audio84220.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio84220_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistExpander(this)
            .setFolder("Audio84220/playlist_512827_499528_84220")
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlayOrder(getShuffleMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(this.getClass().getName())
            .build();
        if (newPlaylist != null) {
            Audio84220_PlaylistManager.setPlaylist(newPlaylist);
            startIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio84220_track_files);
            startIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio84220_track_titles);
            startIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio84220_track_descriptions);
            startIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio84220_track_types);
            startIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", "Audio84220_playlist.json");
            startIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(startIntent);
            showRefreshProgress();
        } else {
            // When the builder returns null the user is told, and the list is redrawn with the
            // current playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    final void setTrackTitle(String text) {
        // Recorded even when the label is missing, so the title survives recreation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    final RepeatMode getRepeatMode() {
        // Reads REPEAT_MODE, defaulting to OFF. valueOf returns a constant or throws for an
        // unknown name, so the fallback to the playlist, then the service, then OFF is reached
        // only when the preferences object is null.
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences
                ("com.weldenia.shirine2016.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    final PlayOrder getShuffleMode() {
        // Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; as in getRepeatMode, the fallback chain
        // is reached only when the preferences object is null.
        PlayOrder shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences
                ("com.weldenia.shirine2016.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE",
                    PlayOrder.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getPlayOrder();
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            } else {
                shuffleMode = PlayOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void saveScrollState() {
        // Stores the first visible row and its pixel offset, which refreshList restores with
        // setSelectionFromTop: if row 5 starts 20 pixels above the top, it saves 5 and -20. With
        // no child view the offset is 0. Player state and current track are saved alongside when a
        // playlist exists.
        int listIndex = getListView().getFirstVisiblePosition();
        View itemView = getListView().getChildAt(0);
        int top = (itemView == null ? 0 : itemView.getTop());
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    final boolean isPlayingThisPlaylist() {
        // True only when both the service and the playlist exist and isSamePlaylist matches; the
        // buttons, the service receiver and several menu actions branch on this.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    static void stopTimeBlinking(Audio84220 audio) {
        // Does nothing without both a blinker and the label; otherwise stops the blinker and
        // leaves the label visible whatever phase the blink was in.
        if (audio.timeBlinker != null && audio.timeCurrentView != null) {
            audio.timeBlinker.stop();
            audio.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasPhoneService() {
        // A missing telephony service counts as having phone service; only PHONE_TYPE_NONE counts
        // as no phone.
        TelephonyManager telManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private Intent buildShareIntent() {
        // Share text in order of priority: the service's now-playing text unless it is the
        // no_track string, with the item's URI appended when it shows one; otherwise the screen's
        // current item through buildItemTitle; otherwise the listening_to text with the action bar
        // title.
        String shareTitle = "";
        if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0
                    && !title.equals(getString(R.string.no_track))) {
                shareTitle = getString(R.string.listening_to, title);
            }
            AudioItem shoutcast = audioService.getCurrentItem();
            if (shoutcast != null && shoutcast.showsUri()) {
                if (shareTitle.length() > 0) {
                    shareTitle += " ";
                }
                shareTitle += shoutcast.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareTitle = buildItemTitle(playlist.getCurrentItem());
        }
        // Also covers a service that has a track but neither usable text nor a shown URI.
        if (shareTitle.length() == 0) {
            shareTitle = getString(R.string.listening_to, ActionBarHelper.getTitle(this, titleResId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
        return shareIntent;
    }

    private void showRefreshProgress() {
        // Without a menu item yet, only the request is recorded, and onCreateOptionsMenu shows the
        // spinner later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    static void resetSeekBar(Audio84220 audio) {
        // Looks up the seek bar if needed, moves it to 0 and shows "0:00" even when there is no
        // seek bar.
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        audio.setTimeCurrent("0:00");
    }

    final void hideRefreshProgress() {
        // Clears the pending flag too, so an earlier request does not show the spinner when the
        // menu is created next.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

	/**
	 *  refresh time controls
	 */
	final void refreshControls() {
		// Points the seek bar field at the current layout. The bar is enabled only while the
		// service plays this playlist; with a track, max becomes the duration and progress the
		// position, and a position or duration of -1 is shown as "0:00".
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
        this.seekBar = seekBar;
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
				    seekBar.setMax(audioService.getDuration());
					// The title is written only when the cached view was dropped, as playTrack and
					// onStop do.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					} else {
						setTimeTotal("0:00");
					}
					// While playing, progressUpdater is posted to run 1000 ms later.
					if (audioService.isPlaying()) {
					    seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
				    seekBar.setProgress(0);
				}
				// A new listener is attached on every refresh.
				seekBar.setOnSeekBarChangeListener(new SeekBarListenerAlt
                        (this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Seeking is disabled while nothing, or another playlist, is playing.
				seekBar.setEnabled(false);
			}
		}
	}

    final void savePlaylist() {
        // The intent carries only the file name, so the playlist itself goes through the manager's
        // static slot before SAVE starts.
        Intent startIntent = new Intent("com.weldenia.shirine2016.Audio84220.PlaylistManager.action.SAVE",
                null, this, Audio84220_PlaylistManager.class);
        startIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", "Audio84220_playlist.json");
        Audio84220_PlaylistManager.setPlaylist(playlist);
        startService(startIntent);
    }

    static void startTimeBlinking(Audio84220 audio) {
        if (audio.timeBlinker != null) {
            audio.timeBlinker.start();
        }
    }

    /**
     * Reads both modes from the preferences and redraws the two indicators; the playlist manager
     * receiver calls it after installing a new playlist.
     */
    static void updateModeIndicators(Audio84220 audio) {
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
        // AudioLoader sees the back press before the activity handles it.
        AudioLoader.onBackPressed(this);
		super.onBackPressed();
	}

    @Override
    public void onClick(View v) {
        // Play hands this playlist to the service and sends the current index, or 0 without a
        // playlist. Previous and Next go to the service only while it plays this playlist;
        // otherwise they move the screen's own cursor and redraw the list, or report a missing
        // playlist.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.notifyPlaylistChanged();
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.weldenia.shirine2016.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.weldenia.shirine2016.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(TrackChangeReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on
                // the playlist's.
                if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step announced by
                // a toast.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
    	// The menu item ID holds the row position given in onCreateContextMenu and the group ID
    	// picks the action; listOffset turns the row into a playlist index, so with an offset of 2
    	// a long-press on row 1 acts on track 3. An ID of -1 and unknown groups go to the
    	// superclass, and each handled group reports the item consumed even when its feature flag
    	// is off.
    	boolean consumed = false;
    	int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            menuItemIndex += listOffset;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        setAsSound(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    consumed = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        setAsSound(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    consumed = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        setAsSound(menuItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                    consumed = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                String title = buildItemTitle(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            ActionBarHelper.getTitle(this, titleResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    consumed = true;
                    break;
                // Track info: the item is remembered and dialog 3 is shown; its onPrepareDialog
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    consumed = true;
                    break;
                // Groups 11 and 12 download a cacheable track that is not a live stream and differ
                // only in the autoplay flag; without a bound cache service a DOWNLOAD intent
                // carries the URI and the flag instead.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(menuItemIndex);
                        if (track != null && track.isCacheable() && !track.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.getUri(), false, true);
                            } else {
                                Intent downloadIntent = new Intent
                                        ("com.weldenia.shirine2016.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.weldenia.shirine2016.extra.FROM_URI",
                                        track.getUri());
                                downloadIntent.putExtra("com.weldenia.shirine2016.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(menuItemIndex);
                        if (track != null && track.isCacheable() && !track.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.getUri(), false, false);
                            } else {
                                Intent downloadIntent = new Intent
                                        ("com.weldenia.shirine2016.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.weldenia.shirine2016.extra.FROM_URI",
                                        track.getUri());
                                downloadIntent.putExtra("com.weldenia.shirine2016.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                // Cancelling a download needs a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    consumed = true;
                    break;
                // Groups 14 and 15 both play the track.
                case 14:
                    playTrack(menuItemIndex);
                    consumed = true;
                    break;
                case 15:
                    playTrack(menuItemIndex);
                    consumed = true;
                    break;
                // Pause and stop act only on the track the service is currently playing from this
                // playlist, and turn autoplay off first.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(playIntent);
                    }
                    consumed = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(playIntent);
                    }
                    consumed = true;
                    break;
                // Resets a track's saved progress. For this playlist's current track in the
                // service, the service position also goes to 0; for any other track only the cache
                // service's stored progress is reset, and without a cache service nothing changes.
                // The list is redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean update = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuItemIndex);
                        if (update) {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoPlay(false);
                            audioService.setPosition(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(menuItemIndex), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(menuItemIndex), 0);
                            update = true;
                        } else {
                            update = false;
                        }
                        if (update) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
                    break;
                // Deletes the cached file, through the bound cache service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent deleteIntent = new Intent
                                        ("com.weldenia.shirine2016.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                deleteIntent.putExtra("com.weldenia.shirine2016.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                default:
                    consumed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
    	return consumed;
    }

	/**
	 * Inflates the controls stub, wires the buttons, styles the action bar, restores saved fields
	 * and then picks the playlist source. While the playlist manager is idle, an expandable
	 * playlist is requested from the saved file and any other is built from the resource arrays
	 * and shown at once; while the manager is busy, its broadcast delivers the playlist.
	 */
	@SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) musicControlsView.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        trackTitle.setTextColor(ColorParser.parseColor
                                ("#bebebe"));
                    } catch (IllegalArgumentException illex) {
                        // ignore
                    }
                }
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View indicatorShuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (indicatorShuffleBox != null) {
            indicatorShuffleBox.setOnClickListener(this);
        }
        View indicatorRepeatBox = findViewById(R.id.indicator_repeat_box);
        if (indicatorRepeatBox != null) {
            indicatorRepeatBox.setOnClickListener(this);
        }
        // The title resource is resolved once; a value set earlier is kept.
        if (titleResId == -1) {
            titleResId = ActionBarHelper.getTitleResId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.styleActionBar(actionBar, false,
                    homeUpHelper.shouldUseHomeAsUp
                            (this, "classic"));
            ActionBarHelper.applyTitle(this, actionBar, titleResId);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadBackground(backgroundImage, getResources(),
                    R.drawable.audio84220_background_image);
        }
        boolean activateInfoReturn = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open info dialog counts as returning to track info.
            activateInfoReturn = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Starting false means refreshList does not restart playback on this creation.
        pendingSync = false;
        if (!Audio84220_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable
                    (this, R.array.Audio84220_track_types, R.array.Audio84220_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24L * 60 * 60 * 1000 is 86,400,000 ms, one day; with track info open or being
                // fetched the limit is 0 instead.
                long maxAge = (showingTrackInfo || activateInfoReturn ? 0L : 24L * 60 * 60 * 1000);
                loadSavedPlaylist(maxAge);
            } else {
                playlist = new PlaylistExpander(this)
                        .setFolder("Audio84220/playlist_512827_499528_84220")
                        .setTracks(this, R.array.Audio84220_track_files,
                                R.array.Audio84220_track_titles,
                                R.array.Audio84220_track_descriptions,
                                R.array.Audio84220_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(this.getClass().getName())
                        .build();
                refreshList(listView);
            }
        } else {
            // Only a fresh start recomputes the flags; a recreated screen keeps the saved ones.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio84220_track_types, R.array.Audio84220_track_files);
            }
            // Shows the spinner again while an expansion is still running.
            if (Audio84220_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AudioLoader.attach(this, (LinearLayout) findViewById(R.id.contentLayout));
        ViewHelper.setup(this);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item IDs are row positions, not playlist indices; onContextItemSelected adds listOffset
        // back. Entries appear only for a valid index, track info only when the item exists, and
        // the ringtone entry only on devices with phone service.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int trackPos = info.position + listOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(trackPos)) {
                AudioItem track = playlist.getItem(trackPos);
                if (track != null) {
                    menu.setHeaderTitle(track.getTitle());
                    menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info dialog, 3 the indeterminate progress shown while
        // fetching, and 0 the about box. Each is created once and filled by onPrepareDialog before
        // every show.
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener2(this))
                        .setOnCancelListener(new DialogCancelListener(this)).create();
                dialog = trackInfoDialog;
                break;
            case 3:
                dialog = new ProgressDialog(this);
                if (dialog != null) {
                    ((ProgressDialog) dialog).setMessage(getString
                            (R.string.getting_track_info));
                    ((ProgressDialog) dialog).setIndeterminate(true);
                    ((ProgressDialog) dialog).setOnCancelListener(new TaskCancelListener(this));
                }
                break;
            case 0:
                dialog = AboutDialog.create(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The share provider gets an intent built from the state at menu creation. The default
        // menu is added next; the refresh item is kept only when needRefreshAction is set, and a
        // pending spinner request is then replayed.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)
                        shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata task, drops the pending item and the service reference, and clears
        // the background drawables.
        AudioLoader.onDestroy(this);
    	super.onDestroy();
        AudioService audioService = this.audioService;
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        this.audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Adds listOffset to the row and plays only non-negative indices.
        int trackPosition = position + listOffset;
    	if (trackPosition >= 0) {
    		playTrack(trackPosition);
    	}
    	super.onListItemClick(l, v, position, id);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items are consumed, but the shuffle items report false and the repeat items
        // count only when a playlist exists, so those fall through to ActionBarHelper and then to
        // the superclass.
        boolean consumed = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio84220.this,
                        audioService.getClass());
                startService(stopIntent);
            }
            consumed = true;
            break;
        case R.id.refresh:
           // Saves the scroll position before expanding, so refreshList restores it when the new
           // playlist arrives.
           saveScrollState();
           expandPlaylist();
           consumed = true;
           break;
        case R.id.share:
            startActivity(buildShareIntent());
            consumed = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(PlayOrder.SHUFFLE, null);
            consumed = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(PlayOrder.SEQUENTIAL, null);
            consumed = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;
        case R.id.goto_current_track:
            // Selects the current track's row while this screen's playlist is the one playing;
            // the no_current_track toast shows only when there is no current track.
            int currentTrack = -1;
            if (playlist != null) {
                AudioService audioService = this.audioService;
                if (isPlayingThisPlaylist()) {
                    currentTrack = audioService.getPlaylist().getCurrentIndex();
                }
            }
            // Example: current track 7 with listOffset 2 selects row 5.
            if (currentTrack != -1) {
                getListView().setSelection(currentTrack - listOffset);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            consumed = true;
            break;
        }
        return consumed || ActionBarHelper.handleOptionsItem
                (this, item) || super.onOptionsItemSelected(item);
	}

    @Override
	protected void onPause() {
        // Saves the scroll position and player state each time the screen leaves the foreground.
        AudioLoader.onPause(this);
		super.onPause();
        saveScrollState();
        retainingConfig = false;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, each of the five sections shows its heading, line and text only when its
        // string is non-empty, and an empty title shows track_has_no_title instead. For dialog 3,
        // the fetch for pendingItem starts here.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        String titleText = getString(R.string.track_has_no_title);
                        titleTextView.setText(titleText);
                    }
                }
                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied after the dialog has laid out its
                            // text.
                            scrollView.post(new ScrollToPositionRunnable3(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use the shoutcast task unless their URI matches lastBadHtml, in which
            // case empty metadata is shown directly. Assets are opened from the app's assets and
            // read by MetadataLoader; other items go to RemoteMetadataLoader by URI.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    if (isNewBadHtml(item.getUri())) {
                        pendingItem = item;
                        ItemPlaybackListener success = new ItemPlaybackListener(this, item);
                        ShoutcastInfoTask streamLoader = new ShoutcastInfoTask(success);
                        infoTask = streamLoader;
                        streamLoader.execute(new String[] {item.getUri()});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoLoadedCallback success = new TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        MetadataLoader assetLoader = new MetadataLoader(success);
                        infoTask = assetLoader;
                        AssetFileDescriptor[] params = new AssetFileDescriptor[1];
                        try {
                            String assetFile = item.getUri();
                            // A dialog restored before the playlist has loaded takes the folder the
                            // playlist is named after.
                            String folder = (playlist != null ? playlist.getFolder() : "Audio84220/playlist_512827_499528_84220");
                            // Example: asset "track.mp3" in folder "music" opens
                            // "music/track.mp3"; a null or empty folder leaves the name as it is.
                            if (folder != null && !"".equals(folder)) {
                                assetFile = folder + "/" + assetFile;
                            }
                            params[0] = getAssets().openFd(assetFile);
                            assetLoader.execute(params);
                        } catch (IOException ioex) {
                            // If the asset cannot be opened, the fetch state is cleared and
                            // PlayTrackRunnable is posted for the item instead.
                            ioex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new PlayTrackRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataLoader loader = new RemoteMetadataLoader(success);
                        infoTask = loader;
                        loader.execute(new String[] {item.getUri()});
                    }
                }
            } else {
                // Without a pending item, UnableTrackInfoToast is posted instead of starting a
                // fetch.
                if (handler != null) {
                    handler.post(new UnableTrackInfoToast(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches each stored mode, so both radio groups reflect the
        // preferences whenever the menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                PlayOrder shuffleMode = getShuffleMode();
                int shuffleModeOptionId = (shuffleMode == PlayOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem modeItem = submenu.findItem(shuffleModeOptionId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatModeOptionId;
                switch (repeatMode) {
                    case OFF:
                        repeatModeOptionId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeOptionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeOptionId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeOptionId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = submenu.findItem(repeatModeOptionId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the stopped state, a playlist the manager left expanded is expanded
        // again, and a saved one is reloaded with the one-day limit.
        if (playlistExpandable) {
            AudioLoader.onRestart();
            PlaylistStatus status = Audio84220_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24L * 60 * 60 * 1000;
                loadSavedPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept for onResume, which applies it to the list.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
	protected void onResume() {
		super.onResume();
        // Applied once; clearing it keeps later resumes from jumping back.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        AudioLoader.onResume(this);
	}

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save list state
        listState = getListView().onSaveInstanceState();
        // Saves the list state, a pending fetch item, the track info fields and scroll, the title
        // and the menu flags; each key matches the one read back in onCreate or
        // onRestoreInstanceState.
        outState.putParcelable("listState", listState);
        // Save track info state
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
	protected void onStart() {
		// The player service is bound only when neither connected nor already requested, and the
		// cache service while not bound. Each receiver is registered once, guarded by its null
		// field. The DEFAULT category does not exclude broadcasts sent without categories, since a
		// filter only requires that each category of the intent appear in it. The controls are
		// refreshed last.
		super.onStart();
        AudioLoader.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), titleResId);
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.weldenia.shirine2016.audio.action.START",
                    null, this, AudioService.class);
            // PLAYER_TYPE 0 is the same value the Play button sends.
            playIntent.putExtra("com.weldenia.shirine2016.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.weldenia.shirine2016.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            String action = "com.weldenia.shirine2016.broadcast.STATE_CHANGED";
            IntentFilter intentFilter = new IntentFilter(action);
            action = "com.weldenia.shirine2016.broadcast.NOW_PLAYING_TEXT_CHANGED";
            intentFilter.addAction(action);
            action = "com.weldenia.shirine2016.broadcast.POSITION_CHANGED";
            intentFilter.addAction(action);
            action = "com.weldenia.shirine2016.broadcast.TRACK_CHANGED";
            intentFilter.addAction(action);
            action = "com.weldenia.shirine2016.broadcast.ERROR";
            intentFilter.addAction(action);
            action = "android.intent.category.DEFAULT";
            intentFilter.addCategory(action);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            String action = "com.weldenia.shirine2016.SetRingtoneService.RINGTONE_SET";
            IntentFilter setRingtoneFilter = new IntentFilter(action);
            action = "com.weldenia.shirine2016.SetRingtoneService.ERROR";
            setRingtoneFilter.addAction(action);
            action = "android.intent.category.DEFAULT";
            setRingtoneFilter.addCategory(action);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            String action = "com.weldenia.shirine2016.Audio84220.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter intentFilterPl = new IntentFilter(action);
            action = "com.weldenia.shirine2016.Audio84220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            intentFilterPl.addAction(action);
            action = "com.weldenia.shirine2016.Audio84220.PlaylistManager.broadcast.PLAYLIST_SAVED";
            intentFilterPl.addAction(action);
            action = "com.weldenia.shirine2016.Audio84220.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            intentFilterPl.addAction(action);
            action = "com.weldenia.shirine2016.Audio84220.PlaylistManager.broadcast.ERROR";
            intentFilterPl.addAction(action);
            action = "android.intent.category.DEFAULT";
            intentFilterPl.addCategory(action);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilterPl);
            }
        }
        refreshControls();
	}

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache task, unbinds both services, unregisters the receivers, drops the cached views
        // and hides the spinner.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio84220_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds a requested bind, whether or not a connection was made, and resets bindRequested.
        if (bindRequested) {
            unbindService(playerConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes refreshControls and setTrackTitle look them up again
        // after the next onStart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        AudioLoader.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }

    /**
     * Created with the activity, so its runnables run on the thread that created the activity.
     */
    private final Handler handler = new Handler();

    /**
     * When set, the next refreshList may restart playback and then clears it.
     */
    boolean pendingSync;

    /**
     * Posted by refreshControls one second ahead while the service plays.
     */
    Runnable progressUpdater =
            new ProgressUpdateRunnableAlt(this);

    /**
     * Seek bar set by refreshControls and resetSeekBar and cleared in onStop.
     */
    SeekBar seekBar;

    public static class AudioCacheServiceReceiver extends BroadcastReceiver {

        Audio84220 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            // No cache broadcasts are acted upon here.
        }
    }

    /**
     * Updates the controls from playback service broadcasts and ignores all of them while the
     * service plays another playlist.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        final Audio84220 activity;

        public AudioServiceReceiver(Audio84220 activity) {
            this.activity = activity;
        }

        /**
         * Returns null for a missing or unknown state name instead of throwing, so an unexpected
         * extra is ignored.
         */
        private static PlaybackState parseState(String stateText) {
            if (stateText == null) {
                return null;
            }
            try {
                return PlaybackState.valueOf(stateText);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (activity.isPlayingThisPlaylist()) {
                if ("com.weldenia.shirine2016.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra
                            ("com.weldenia.shirine2016.extra.STATE");
                    PlaybackState state;
                    intent.getIntExtra
                            ("com.weldenia.shirine2016.extra.PLAYER_TYPE", 0);
                    state = parseState(stateText);
                    if (state == null) {
                        return;
                    }
                    // Preparing shows the new title and Pause and resets the time; Stopped resets
                    // the bar, shows Play and blanks the title unless it reads no_track; Playing
                    // refreshes the controls, which schedules progress updates; Paused shows Play
                    // and starts the blink.
                    switch (state) {
                        case Preparing:
                            if (activity.audioService != null) {
                                activity.setTrackTitle(activity.audioService.getNowPlayingText());
                            }
                            activity.updatePlayPauseButtons(true);
                            Audio84220.stopTimeBlinking(activity);
                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setTimeCurrent("0:00");
                            break;
                        case Stopped:
                            Audio84220.resetSeekBar(activity);
                            activity.updatePlayPauseButtons(false);
                            Audio84220.stopTimeBlinking(activity);
                            if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                activity.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            activity.refreshControls();
                            activity.updatePlayPauseButtons(true);
                            Audio84220.stopTimeBlinking(activity);
                            break;
                        case Paused:
                            activity.updatePlayPauseButtons(false);
                            Audio84220.startTimeBlinking(activity);
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after each state change it handles.
                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.weldenia.shirine2016.broadcast.POSITION_CHANGED".equals(action)) {
                    // Moves the seek bar and label to the broadcast position; without a seek bar
                    // the update is dropped.
                    if (activity.seekBar != null) {
                        int position = intent.getIntExtra
                                ("com.weldenia.shirine2016.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(position);
                        activity.setTimeCurrent(Audio84220.formatTime
                                (position));
                    }
                } else if ("com.weldenia.shirine2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.weldenia.shirine2016.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while the service is stopped, any other text is
                    // blanked unless the title already reads no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = activity.getString(R.string.no_track);
                    } else if (activity.audioService != null &&
                            activity.audioService.getState() == PlaybackState.Stopped) {
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    activity.setTrackTitle(nowPlayingText);
                } else if ("com.weldenia.shirine2016.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes are reported through state changes.
                } else if ("com.weldenia.shirine2016.broadcast.ERROR".equals(action)) {
                    // get the error message
                    String errorMessage = intent.getStringExtra
                            ("com.weldenia.shirine2016.extra.ERROR_MESSAGE");
                    // An error message replaces the track title.
                    if (errorMessage != null) {
                        activity.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Installs playlists delivered by the playlist manager and reacts to its failures.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {

        final Audio84220 activity;

        public PlaylistManagerReceiver(Audio84220 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean syncWithServicePlaylist = false;
            String action = intent.getAction();
            if ("com.weldenia.shirine2016.Audio84220.PlaylistManager.broadcast.PLAYLIST_LOADED" .equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the previous one; the service takes the new playlist when it had none or
                // held the old one.
                syncWithServicePlaylist = (activity.audioService != null &&
                        (activity.audioService.getPlaylist() == null ||
                                activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
                // The stored modes are applied to the loaded playlist, overriding whatever it
                // carried.
                RepeatMode repeatMode = activity.getRepeatMode();
                PlayOrder shuffleMode = activity.getShuffleMode();
                Playlist loadedPlaylist = Audio84220_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    activity.playlist = loadedPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlayOrder(shuffleMode);
                    Audio84220.syncServicePlaylist(activity, activity.playlist);
                    activity.refreshList(activity.getListView());
                    Audio84220.updateModeIndicators(activity);
                    // The loaded playlist is saved again after being installed.
                    activity.savePlaylist();
                    if (syncWithServicePlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.notifyPlaylistChanged();
                    }
                    activity.refreshControls();
                    // A paused service playing this playlist restarts the time blink after the
                    // reload.
                    if (activity.audioService != null && activity.isPlayingThisPlaylist()) {
                        if (activity.audioService.getState() == PlaybackState.Paused) {
                            Audio84220.startTimeBlinking(activity);
                        }
                    }
                }
            } else if ("com.weldenia.shirine2016.Audio84220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" .equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources.
                activity.expandPlaylist();
            } else if ("com.weldenia.shirine2016.Audio84220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                syncWithServicePlaylist = (activity.audioService != null &&
                        (activity.audioService.getPlaylist() == null ||
                                activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
                RepeatMode repeatMode = activity.getRepeatMode();
                PlayOrder shuffleMode = activity.getShuffleMode();
                Playlist loadedPlaylist = Audio84220_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    activity.playlist = loadedPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlayOrder(shuffleMode);
                    Audio84220.syncServicePlaylist(activity, activity.playlist);
                    activity.refreshList(activity.getListView());
                    Audio84220.updateModeIndicators(activity);
                    if (syncWithServicePlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.notifyPlaylistChanged();
                    }
                }
                // The spinner is hidden even when no playlist came back.
                activity.hideRefreshProgress();
            } else if ("com.weldenia.shirine2016.Audio84220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.weldenia.shirine2016.Audio84220.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra
                        ("com.weldenia.shirine2016.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status;
                    try {
                        // An unknown status name is ignored; only ERROR_EXPANDING hides the
                        // spinner.
                        status = PlaylistStatus.valueOf(statusText);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            activity.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public static class SetRingtoneReceiver extends BroadcastReceiver {

        final Audio84220 activity;

        public SetRingtoneReceiver(Audio84220 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.weldenia.shirine2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.weldenia.shirine2016.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
