/*
 * Runs a list screen for one audio playlist and drives a separately running playback service from
 * it. At creation the playlist is either built at once from resource arrays or requested from a
 * playlist manager service. That manager answers with broadcasts that PlaylistManagerReceiver
 * turns into a new `playlist` and passes on to the playback service. onStart binds the playback
 * and cache services and registers three receivers; onStop saves the playlist, unbinds and
 * unregisters them, so each visible period pairs one bind with one unbind. Commands go to the
 * service as startService intents, and its state broadcasts update the seek bar, the play and
 * pause buttons and the title. Play order and repeat mode are stored in shared preferences and
 * read back whenever they are needed.
 */
package com.weldenia.shirine2016;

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
 * One onClick handles every control wired in onCreate: play, pause, previous, next, and the
 * shuffle and repeat boxes. List rows start playback through onListItemClick, and long presses
 * open the context menu built in onCreateContextMenu.
 */
public class Audio84215 extends SherlockListActivity implements View.OnClickListener {

    static boolean autoPlay = true;

    /**
     * Each of the three receiver fields is non-null only while its receiver is registered. onStart
     * creates and registers one when the field is null, and onStop unregisters it and nulls the
     * field, so the next onStart registers a fresh one.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When set, this task is cancelled and cleared in onStop.
     */
    private PlaylistCacheTaskSecondary cacheTask;

    /**
     * Group ids passed to ContextMenu.add. onContextItemSelected switches on the group id and
     * reads the item id as the row position, so each value must stay unique among these groups.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_LATER = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_SET_ELAPSED = 18;
    private static final int MENU_GROUP_PIN = 11;
    private static final int MENU_GROUP_PIN_LATER = 12;
    private static final int MENU_GROUP_UNPIN = 13;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Ids for showDialog and onCreateDialog. The track info dialog uses the literal id 2 in both
     * onCreateDialog and onPrepareDialog, so neither constant may take that value.
     */
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_ABOUT = 0;

    // Maximum age of the saved playlist before it is loaded again.
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    /**
     * -1 means not chosen yet. onCreate resolves it once through ActionBarHelper.getTitleResId, and
     * the same value later supplies the fallback share text.
     */
    int titleResId = -1;

    // The playlist shown in the list.
    Playlist playlist;

    // The text view used to display the title of the currently playing track.
    private TextView titleView;
    /**
     * Holds the last text given to setTrackTitle. It is saved as "StatusText" and restored in
     * onCreate, and the receiver compares it with the no_track string before clearing the title.
     */
    String statusText;

    // The current time text view, which displays the elapsed time of the
    // current track.
    TextView currentTimeView;

    /**
     * Looked up lazily by setTotalTime and kept after that; onStop does not clear it, unlike
     * titleView and seekBar.
     */
    private TextView totalTimeView;

    // The scrub bar that shows the current playback position.
    SeekBar seekBar;

    // The background image and the buttons we need to respond to.
    private ImageView backgroundView;
    /**
     * Both buttons are cached after their first lookup. updatePlayButtons shows exactly one of the
     * two whenever both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Inflated once, when dialog 2 is first created. onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Saved and restored with the instance state. onPrepareDialog fills dialog 2 only while it is
     * true, and on recreation it makes onCreate load the saved playlist whatever its age.
     */
    boolean showingTrackInfo;
    /**
     * The six track info strings are filled by setTrackInfo and shown by onPrepareDialog, which
     * hides any section whose string is null or empty. All six go into the instance state under
     * "TrackInfo..." keys.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Read from the dialog's scroll view in onSaveInstanceState and restored in onCreate, where it
     * defaults to 0 if the key is absent.
     */
    int trackInfoScrollY;
    /**
     * Added to list row positions to get playlist indexes in onListItemClick and the context menu,
     * and subtracted again when goto_current_track selects a row.
     */
    private int listOffset;
    /**
     * The item whose track info is being fetched. It is saved as "GettingTrackInfo", and when it
     * comes back non-null onCreate loads the playlist with age 0. postTrackInfo, onDestroy and a
     * failed asset open clear it.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, if any. onDestroy cancels it, and postTrackInfo and a failed
     * asset open clear it.
     */
    TrackInfoTask infoTask;
    /**
     * Kept volatile so a write on one thread is seen on another. isNewBadHtml compares a live stream
     * URL with it to skip a repeated fetch.
     */
    volatile String lastBadHtml;
    /**
     * Carries the list view state from onRestoreInstanceState, or from onSaveInstanceState, to
     * onResume, which applies it once and then clears it.
     */
    private Parcelable listState;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static, so it is shared by every instance of this activity. onCreate asks it whether the
     * action bar home button acts as up.
     */
    private static HomeUpHelper homeUpHelper = new HomeUpHelper();

    /**
     * Set by onRetainNonConfigurationInstance and reset by the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Created lazily by showToast and then reused, with its text replaced, for every later
     * message.
     */
    private Toast toast = null;

    /**
     * Records a refresh spinner request made while refreshItem was still null. onCreateOptionsMenu
     * applies it once the menu exists. It is saved as "StartProgressWhenActionReady".
     */
    private boolean showProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * can be expanded from resources.
     */
    private boolean needRefreshAction;
    /**
     * Null until the options menu is built, and again whenever the refresh action has been
     * removed. showRefreshProgress and hideRefreshProgress change its action view.
     */
    private MenuItem refreshItem;
    /**
     * The result of Playlist.canExpand. onStop saves the playlist and onRestart reloads or expands
     * it only when this is true.
     */
    private boolean playlistExpandable;
    /**
     * A request for updateList to start track 0. onCreate resets it, and updateList clears it only
     * when it has both a playlist and a service.
     */
    boolean pendingScroll;

    // True if we have a valid connection to the playback service.
    boolean serviceConnected = false;

    /**
     * True from the bindService call until onStop unbinds. It stops onStart from binding twice,
     * and it tells onStop to unbind even when the connection never completed.
     */
    private boolean bindRequested = false;

    /**
     * Feature switches for the context menu entries. Each is checked when the menu is built and
     * again when an entry is chosen; the ringtone entry also needs isPhoneCapable.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether the action bar share item is kept in onCreateOptionsMenu.
     */
    private boolean shareMenuEnabled = true;

    boolean refreshPending = false;

    /**
     * Null until the playback service connects, and again after onDestroy. Most callers check it
     * before use, except where isPlayingThisPlaylist has already confirmed it.
     */
    AudioService audioService;
    /**
     * The bound cache service. isCached and the context menu's download actions use it directly
     * and send intents to AudioCacheService when it is null.
     */
    AudioCacheService audioCache;
    /**
     * onStart binds the cache service only while this is false, and onStop unbinds and resets it.
     */
    boolean cacheBound;

    boolean loadingFlag;

    /**
     * Created with the activity, so it posts to the thread that constructed it. Task results reach
     * the UI through it in postTrackInfo and onPrepareDialog.
     */
    private final Handler handler = new Handler();

    // The most recent rotation for the display.
    private int displayRotation = -1;

    /**
     * The same ServiceConnection object must be passed to both bindService and unbindService, so
     * each connection is created once and kept in a field.
     */
    private ServiceConnection playerConnection = new PlayerServiceConnection2(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection2(this);

    // Helper for turning the blinking animation on and off.
    Blinker timeBlinker = new Blinker(new BlinkRunnable(this));
    boolean blinkVisible;

    // Called to update the seek bar as the playback location progresses.
    Runnable progressUpdater = new ProgressUpdateRunnable2(this);

    /**
     * Called when Activity is first created to configure the view.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.audio_list);

        TextView textView;

        // Inflate the music controls into their placeholder.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is null when the layout has no view with this id; then no controls are
        // inflated.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id its own layout gives it.
            viewStub.setInflatedId(View.NO_ID);
            // Inflating replaces the stub in the view tree with the music_controls layout and
            // returns the root of that layout.
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            } else {
                textView = (TextView) controlsView.findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        // parseColor throws IllegalArgumentException for a string it cannot parse;
                        // the catch then leaves the text view's own color in place.
                        textView.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {}
                }
            }
        }

        // Set up the play button so this activity can handle click events.
        if (playButton == null) {
            // Stored in the field so updatePlayButtons can reuse the lookup.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Set up the pause button so this activity can handle click events.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set up the previous button so this activity can handle click
        // events.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        // Previous and next are only wired to onClick and are not kept in fields.
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The shuffle and repeat boxes also route to onClick, which toggles play order and cycles
        // repeat mode.
        View view = findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.indicator_repeat_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // Configure the action bar
        if (titleResId == -1) {
            // Resolved only while the field is still -1, so a value already set is kept.
            titleResId = ActionBarHelper.getTitleResId(this);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ActionBarHelper.styleActionBar(ab, false, homeUpHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTitle(this, ab, titleResId);
        }

        ListView listView = getListView();

        // A long press on a row then calls onCreateContextMenu with an AdapterContextMenuInfo that
        // gives the row position.
        registerForContextMenu(listView);

        backgroundView = (ImageView) findViewById(R.id.background_image);
        if (backgroundView != null) {
            ImageLoader.loadBackground(backgroundView, getResources(), R.drawable.audio84215_background_image);
        }

        boolean shouldExpand = false;
        // icicle is non-null only when the activity is recreated. Its keys must match those
        // written in onSaveInstanceState.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadHtml = icicle.getString("LastBad7Html");
            // A restored pending item means a track info fetch was under way. shouldExpand then
            // makes the load below use age 0.
            pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                shouldExpand = true;
            }
            trackTitle = icicle.getString("TrackInfoTitle");
            trackAlbum = icicle.getString("TrackInfoAlbum");
            trackArtist = icicle.getString("TrackInfoArtist");
            trackYear = icicle.getString("TrackInfoYear");
            trackShoutcast = icicle.getString("TrackInfoShoutcast");
            trackDescription = icicle.getString("TrackInfoDescription");

            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");
            // setTrackTitle stores the same text in statusText again and puts it in the title
            // view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showProgress = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every creation, so a scroll request never survives recreation.
        pendingScroll = false;

        // If the playlist manager is already loading or expanding then don't
        // start it again.
        if (!Audio84215_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and track file resource arrays each time no load or
            // expansion is already running.
            playlistExpandable = Playlist.canExpand(this, R.array.Audio84215_track_types, R.array.Audio84215_track_files);
            if (playlistExpandable) {
                // An expandable playlist gets a refresh action so the user can expand it again.
                needRefreshAction = true;

                // Load the saved playlist. When track info is being shown or
                // fetched, load it regardless of its age.
                startPlaylistLoad((showingTrackInfo || shouldExpand) ? 0 : PLAYLIST_MAX_AGE);
            } else {
                // A playlist that cannot be expanded is built directly from the four resource
                // arrays and shown at once. Play order and repeat mode come from the stored
                // preferences.
                playlist = new PlaylistExpander(this)
                        .name("Audio84215/playlist_512827_499528_84215")
                        .resources(this,
                                R.array.Audio84215_track_files,
                                R.array.Audio84215_track_titles,
                                R.array.Audio84215_track_descriptions,
                                R.array.Audio84215_track_types)
                        .loadMode(PlaylistLoadMode.AUTOMATIC)
                        .playOrder(getPlayOrder())
                        .repeatMode(getRepeatMode())
                        .tag(getClass().getName())
                        .build();
                // Installs the adapter and restores the scroll position saved by saveListState.
                updateList(listView);
            }
        } else {
            // The playlist manager is currently loading or expanding
            // the playlist.
            if (icicle == null) {
                // Only on a fresh start; on recreation the flags restored from the bundle stay as
                // they were.
                playlistExpandable = Playlist.canExpand(this, R.array.Audio84215_track_types, R.array.Audio84215_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the playlist is being expanded, then start the progress animation.
            if (Audio84215_PlaylistManager.isExpanding(this)) {
                // The spinner is shown only for an expansion, not for a plain load.
                showRefreshProgress();
            }
        }

        // The hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AudioLoader also receives this activity's start, resume, pause, stop, destroy, restart
        // and back-press calls.
        AudioLoader.attach(this, (LinearLayout) findViewById(R.id.contentLayout));
        ViewHelper.setup(this);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // displayRotation stays -1 when there is no default display.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds share text as "title (artist, album, year)", keeping only the non-empty parts and
     * appending the URL when the item shows it. With no title only the URL is used, and with a
     * null item an empty string. A non-empty result goes through listening_to; an empty one is
     * returned as "", so the callers fall back to the action bar text. Example: title "A",
     * no artist, album "B", year "1999" gives "A (B, 1999)".
     */
    private String listeningText(AudioItem item) {
        String listening;
        if (item != null) {
            listening = item.getTitle();
            if (listening != null && listening.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean haveArtist = (artist != null && artist.length() > 0 ? true : false);
                boolean haveAlbum = (album != null && album.length() > 0 ? true : false);
                boolean haveYear = (year != null && year.length() > 0 ? true : false);
                // Worked example: title "T", artist "X", no album, year "2000" gives "T (X,
                // 2000)", which then goes through listening_to.
                if (haveArtist || haveAlbum || haveYear) {
                    listening += " (";
                    if (haveArtist) {
                        listening += artist;
                        if (haveAlbum) {
                            listening += ", " + album;
                        }
                        if (haveYear) {
                            listening += ", " + year;
                        }
                    } else if (haveAlbum) {
                        listening += album;
                        if (haveYear) {
                            listening += ", " + year;
                        }
                    } else if (haveYear) {
                        listening += year;
                    }
                    listening += ")";
                }
                if (item.isShowingUrl()) {
                    if (listening.length() > 0) {
                        listening += " ";
                    }
                    listening += item.getUrl();
                }
            } else {
                String url = item.getUrl();
                if (url != null && url.length() > 0) {
                    listening = item.getUrl();
                } else {
                    listening = "";
                }
            }
        } else {
            listening = "";
        }
        // The non-empty text is passed as the format argument of listening_to.
        return (listening.length() > 0 ? getString(R.string.listening_to, listening) : "");
    }

    /**
     * which is a playlist index and type a RingtoneManager type. Every outcome is a toast or an
     * intent to SetRingtoneService, whose answers reach SetRingtoneReceiver.
     */
    private void setSound(int which, int type) {
        // This only works if the SD card is there.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                // hasIndex keeps getItem away from indexes outside the playlist; such an index
                // leads to the "could not get selected item" toast.
                AudioItem item = (playlist.hasIndex(which) ? playlist.getItem(which) : null);
                if (item != null) {
                    // A live stream cannot be set as any of the three sounds.
                    if (item.getTrackType().isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Send an Intent to the SetRingtoneService, to run in the
                        // background.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item, the playlist folder and the sound type as
                        // extras; it needs all three.
                        intent.putExtra("com.weldenia.shirine2016.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.weldenia.shirine2016.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.weldenia.shirine2016.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // soundName throws for any type other than ringtone, notification or alarm; setSound
            // is only called with those three.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to read "Audio84215_playlist.json", with maxAge 0 taking the file
     * whatever its age. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * second one triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.weldenia.shirine2016.Audio84215.PlaylistManager.action.LOAD", null, this, Audio84215_PlaylistManager.class);
        intent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", "Audio84215_playlist.json");
        intent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    void updateList(ListView listView) {
        if (listView != null) {
            // The first call creates the adapter. Later calls hand the new playlist to the
            // existing adapter, so the list view keeps the same adapter object.
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio84215);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Restores the first visible row and its pixel offset written by saveListState.
                // With no saved values both default to 0 and the list starts at the top.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            if (pendingScroll && playlist != null && audioService != null) {
                // Track 0 starts only if the service's autoplay is on (with it on, the different
                // playlist test adds nothing). The pending request is cleared either way.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Start the first track of the list when a request for it is pending.
                if (audioService.isAutoplayEnabled() || (audioService.isAutoplayEnabled() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingScroll = false;
            }
        }
    }

    // Fills in the track info fields from the item and its stream metadata.
    void setTrackInfo(AudioItem item, LoadResult result) {
        // The reference comparison treats the object returned by LoadResult.empty() like null, so
        // the station fields are cleared.
        if (result != null && result != LoadResult.empty()) {
            String newline = System.getProperty("line.separator");
            // The current song title is added after a blank line. Example: item title "Station"
            // and song "Tune" give "Station", an empty line, then "Tune".
            if (result.getSongTitle().length() > 0) {
                trackTitle = item.getTitle() + newline + newline + result.getSongTitle();
            } else {
                trackTitle = item.getTitle();
            }
            // Builds five lines: online or offline (offline when getStreamStatus is 0), current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            trackShoutcast = new StringBuilder()
                    .append(result.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.getCurrentListeners()), Integer.valueOf(result.getUniqueListeners()))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.getPeakListeners()))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.getMaxListeners()))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.getBitrate()))).toString();
        } else {
            trackTitle = item.getTitle();
            trackShoutcast = "";
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // sections.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.getDescription();
    }

    /**
     * The fetch is marked finished at once, so a new request can start. Showing the result is
     * posted to the handler, so it runs on the handler's thread whatever thread called this.
     */
    void postTrackInfo(AudioItem item, LoadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new TrackLoadRunnable(this, item, result));
        }
    }

    /**
     * Any order other than SHUFFLE shows the shuffle-off icon.
     */
    void updatePlayOrderIcon(PlayOrder playOrder) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playOrder) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the order to this playlist and the service's playlist, updates the icon, stores it
     * under PLAYLIST_MODE, and shows toast only when it is non-empty. Menu choices pass null and
     * so show no toast.
     */
    private void setPlayOrder(PlayOrder order, String toast) {
        if (playlist != null) {
            playlist.setPlayOrder(order);
            // Only a switch to SHUFFLE reorders the list. A switch back to SEQUENTIAL just changes
            // the mode here.
            if (order == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list is not shuffled a second time when sharesOrderWith reports it shares
        // the shuffled order of the activity playlist, which was shuffled just above.
        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        if (serviceList != null) {
            serviceList.setPlayOrder(order);
            if (order == PlayOrder.SHUFFLE) {
                boolean sharesOrder = (playlist != null ? serviceList.sharesOrderWith(playlist) : false);
                if (!sharesOrder) {
                    serviceList.shuffle();
                }
            }
        }

        updatePlayOrderIcon(order);

        // Save the new play order in the application's SharedPreferences, so it can
        // be used to initialize the next Activity.
        SharedPreferences prefs = getSharedPreferences("com.weldenia.shirine2016.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum constant's name is stored and read back with PlayOrder.valueOf, so
                // renaming a constant makes values saved under the old name fail to load.
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so getPlayOrder sees the new value immediately.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Any mode not listed shows the repeat-off icon.
     */
    void updateRepeatIcon(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Works with either the service or the playlist missing; the icon, the stored REPEAT_MODE and
     * the toast are updated in any case.
     */
    private void setRepeatMode(RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIcon(mode);

        // Save the new repeat mode in the application's SharedPreferences, so it can
        // be used to initialize the next Activity.
        SharedPreferences prefs = getSharedPreferences("com.weldenia.shirine2016.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Pause shows only when the service is playing this screen's playlist. Example: the service is
     * playing another playlist, so the play button shows and pause is hidden.
     */
    void updatePlayButtons(boolean playing) {

        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True if the given file has been downloaded to the audio cache.
    boolean isCached(String url) {
        // The && chain calls getFilePath only when the cache is bound and the URL is non-empty.
        return audioCache != null && url != null && url.length() > 0 && new File(audioCache.getFilePath(url)).exists();
    }

    /**
     * null never counts as new. Any other string differing from lastBadHtml does, including when
     * lastBadHtml is still null.
     */
    boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    void playTrack(final int index) {
        if (playlist != null) {
            // The index is set before the item is read, so the service later finds this track as
            // the current one.
            playlist.setCurrentIndex(index);
        }
        // Assumes the adapter exists and that adapter positions match playlist indexes.
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            // The service takes this playlist, is told that it changed, has autoplay turned off,
            // and then gets the play action with TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.notifyPlaylistChanged();
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.weldenia.shirine2016.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar look it up again and set
            // the title from the service.
            titleView = null;
            if (!serviceConnected) {
                // Bind to the playback service. The playback service is started here,
                // but it must be started using startService as well, so it is not
                // automatically stopped when this activity unbinds from it.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already connected, so the seek bar is refreshed now rather than after a
                // connection callback.
                updateSeekBar();
            }
        }
    }

    // Hands the playlist to the service, keeping the service's current track
    // and state when the playlist matches the one it is playing.
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds a list equal to this activity's playlist, the
                // index remapping is skipped and only the state is copied.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    // A playlist that does not match the service's list is not handed over, and
                    // the service keeps its own list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it points at the item being played in
                    // the new list too. Otherwise the item is looked up in the new list, first as an
                    // item and then by URL. -1 leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.isSameItem(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.getUrl());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: the service's index 3 no longer holds the playing item, the item is
                    // found at 5 in the new list, and 5 becomes the new list's current index.
                    if (newPlaylist.hasIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the rows show the same play
                // or pause state as the service.
                newPlaylist.setState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.notifyPlaylistChanged();
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private String soundName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three RingtoneManager types above are accepted.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    // Sets the total time text.
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    // Sets the current time text.
    final void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    final void expandPlaylist() {
        Intent intent = new Intent("com.weldenia.shirine2016.Audio84215.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio84215_PlaylistManager.class);
        // Builds a playlist with only a name and settings and hands it to the manager through the
        // static setCurrentPlaylist. The manager fills it from the resource ids and saves it. This
        // local hides the playlist field, so the field changes only when PLAYLIST_EXPANDED
        // arrives.
        Playlist playlist = new PlaylistExpander(this)
                .name("Audio84215/playlist_512827_499528_84215")
                .loadMode(PlaylistLoadMode.AUTOMATIC)
                .playOrder(getPlayOrder())
                .repeatMode(getRepeatMode())
                .tag(getClass().getName()).build();
        if (playlist != null) {
            Audio84215_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILES_RES_ID", R.array.Audio84215_track_files);
            intent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio84215_track_titles);
            intent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio84215_track_descriptions);
            intent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio84215_track_types);
            intent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", "Audio84215_playlist.json");
            intent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
            showRefreshProgress();
        } else {
            // When nothing is built, the current playlist is shown again after the toast.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

    // Sets the track title and updates the title view.
    final void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        // The named preferences file is not private to this activity, so any other code opening
        // the same name sees and changes these settings.
        SharedPreferences prefs = getSharedPreferences("com.weldenia.shirine2016.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // With nothing stored the default is OFF. A stored name that is not a RepeatMode
            // constant makes valueOf throw IllegalArgumentException.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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

    final PlayOrder getPlayOrder() {
        PlayOrder playOrder = null;
        SharedPreferences prefs = getSharedPreferences("com.weldenia.shirine2016.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // With nothing stored the default is SEQUENTIAL. An unknown stored name makes valueOf
            // throw IllegalArgumentException.
            playOrder = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.getPlayOrder();
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    private void saveListState() {
        // Saves the first visible row and its top pixel offset. Example: row 12 partly scrolled
        // off by 30 pixels stores listIndex 12 and listTop -30, which setSelectionFromTop restores
        // in updateList.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null ? 0 : v.getTop());
        // getPreferences is private to this activity class, unlike the shared "AudioActivity" file
        // used for play order and repeat mode.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    // With a playlist, its state name and current index are stored as well.
                    editor.putString("playerState", playlist.getState().name());
                    index = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", index);
                }
                editor.commit();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AudioLoader.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), titleResId);
        // The player type is read again on every start, so a change made elsewhere takes effect
        // when the screen comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !bindRequested) {
            // Bind to the playback service if it isn't bound to this Activity yet.
            // We shouldn't be requesting a binding to the service multiple times.
            bindRequested = true;
            // PLAYER_TYPE 0 is sent as given; BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent intent = new Intent("com.weldenia.shirine2016.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.weldenia.shirine2016.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound only while cacheBound is false; onStop unbinds it and resets
        // the flag.
        if (!cacheBound) {
            bindService(new Intent("com.weldenia.shirine2016.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Receives the playback service's state, now-playing text, position, track and error
            // broadcasts, all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.weldenia.shirine2016.broadcast.STATE_CHANGED");
            filter.addAction("com.weldenia.shirine2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.weldenia.shirine2016.broadcast.POSITION_CHANGED");
            filter.addAction("com.weldenia.shirine2016.broadcast.TRACK_CHANGED");
            filter.addAction("com.weldenia.shirine2016.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Receives the success and error results of the SetRingtoneService requests sent from
            // setSound.
            IntentFilter filter = new IntentFilter("com.weldenia.shirine2016.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.weldenia.shirine2016.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Receives the playlist manager's loaded, not-loaded, saved, expanded and error
            // broadcasts, handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.weldenia.shirine2016.Audio84215.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.weldenia.shirine2016.Audio84215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.weldenia.shirine2016.Audio84215.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.weldenia.shirine2016.Audio84215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.weldenia.shirine2016.Audio84215.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the seek bar up to date with the service when it is already connected; otherwise
        // the bar is disabled.
        updateSeekBar();
    }

    /**
     * False when the service or the playlist is missing; otherwise it is the result of comparing
     * this playlist with the service's list through matches.
     */
    final boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist service = audioService.getPlaylist();
            if (playlist.matches(service)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as a device
     * without a phone.
     */
    private boolean isPhoneCapable() {
        boolean phone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int deviceType = tm.getPhoneType();
            switch (deviceType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    phone = false;
                    break;

                default:
                    break;
            }
        }
        return phone;
    }

    /**
     * Tries three sources in order: the service's current track, this playlist's current item
     * through listeningText, and finally the action bar title. Example: the service title equals
     * the no_track text and the item shows no URL, so the title fallback is used.
     */
    private Intent createShareIntent() {
        String listening = "";
        // The service title is used only when it is non-empty and differs from the no_track text.
        if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getTrackTitle();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                listening = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            // Append the track's URL when the item is set to show it.
            if (item != null && item.isShowingUrl()) {
                if (listening.length() > 0) {
                    listening += " ";
                }
                listening += item.getUrl();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            listening = listeningText(playlist.getCurrentItem());
        }
        if (listening.length() == 0) {
            listening = getString(R.string.listening_to, ActionBarHelper.getTitle(this, titleResId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, listening);
        return intent;
    }

    @SuppressWarnings({"deprecation"})
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ABOUT:
                dialog = AboutDialog.create(this);
                break;

            case DIALOG_PROGRESS:
                // An indeterminate progress dialog that stays up while a track info task runs;
                // cancelling it goes to CancelTaskListener.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskListener(this));
                break;

            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DismissClickListener(this)).setOnCancelListener(new DismissCancelListener(this)).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @SuppressWarnings({"deprecation"})
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every display, so the track info dialog always shows the current field
        // values.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // For each of the five sections, the heading, the divider line and the text are shown
            // or hidden together, depending on whether the matching string is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once the text is laid out.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollToPositionRunnable2(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Showing the progress dialog is what starts the fetch for pendingItem. Each task
            // reports to a listener that ends in postTrackInfo or a similar posted runnable.
            AudioItem item = pendingItem;
            if (item != null) {
                // A live item goes to ShoutcastInfoTask with its URL; other items are read as an
                // asset or from a remote URL.
                if (item.getTrackType().isLive()) {
                    // A live URL equal to lastBadHtml skips the network fetch and shows the item with
                    // empty metadata.
                    if (isNewBadHtml(item.getUrl())) {
                        pendingItem = item;
                        PlaybackListener listener = new PlaybackListener(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.getUrl()});
                    } else {
                        postTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback2 listener = new TrackInfoCallback2(this, item);
                    // Asset items are opened through the AssetManager, and the file descriptor is
                    // passed to MetadataLoader.
                    if (item.isAsset()) {
                        MetadataLoader loader = new MetadataLoader(listener);
                        infoTask = loader;
                        try {
                            String url = item.getUrl();
                            // A dialog restored before the playlist has loaded takes the folder the
                            // playlist is named after.
                            String folder = (playlist != null ? playlist.getFolder() : "Audio84215/playlist_512827_499528_84215");
                            // Assets are read from "folder/url" when the playlist has a folder.
                            // Example: folder "audio" and url "a.mp3" give "audio/a.mp3".
                            String path = (folder != null && !"".equals(folder) ? folder + "/" + url : url);
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException iox) {
                            // If the asset cannot be opened, the fetch is marked finished and
                            // TrackDetailsRunnable is posted with the item instead.
                            iox.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackDetailsRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset items have their metadata read from the item URL by
                        // RemoteMetadataLoader.
                        RemoteMetadataLoader loader = new RemoteMetadataLoader(listener);
                        infoTask = loader;
                        loader.execute(new String[]{item.getUrl()});
                    }
                }
            } else if (handler != null) {
                // With no pending item, for example a progress dialog restored without one,
                // UnableToGetInfoRunnable is posted.
                handler.post(new UnableToGetInfoRunnable(this));
            }
        }
    }

    final void updateSeekBar() {
        // The bar is looked up again on every call, because onStop clears the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this screen's playlist. Otherwise it
            // is just disabled and keeps its last values.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the service duration, and progress uses the service position,
                    // so both are in the same units.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    // A position or duration of -1 is shown as 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // One progress update is scheduled a second ahead, and only while the
                        // service is actually playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener3(this));
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    final void savePlaylist() {
        // The playlist is handed over through the static setCurrentPlaylist before the SAVE intent
        // goes out. The PLAYLIST_SAVED reply needs no handling.
        Intent intent = new Intent("com.weldenia.shirine2016.Audio84215.PlaylistManager.action.SAVE", null, Audio84215.this, Audio84215_PlaylistManager.class);
        intent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", "Audio84215_playlist.json");
        Audio84215_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showRefreshProgress() {
        // Example: called in onCreate before the menu exists, so only showProgress is set.
        // onCreateOptionsMenu then calls this again with refreshItem present and clears the flag.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            showProgress = false;
        } else {
            showProgress = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshItem != null) {
            // Removing the action view brings back the refresh icon; showProgress is cleared so a
            // later menu build does not restart the spinner.
            refreshItem.setActionView(null);
        }
        showProgress = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        // The list menu is inflated first and the default menu second, so their items appear in
        // that order.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built when the menu is created, so the provider offers
                    // the text valid at that moment.
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            // Add the refresh action.
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        AudioLoader.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                PlayOrder playOrder = getPlayOrder();
                // Any order other than SEQUENTIAL checks the shuffle-on item.
                int checkId = (playOrder == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkId;
                // Maps each repeat mode to its submenu item; an unlisted mode checks the off item.
                switch (repeatMode) {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handled ids return true; anything else is offered to ActionBarHelper and then to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // The stop action goes to the service's own class, so it works whatever
                    // service implementation is bound.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // Save the current state of the list before refreshing it.
                saveListState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlayOrder(PlayOrder.SHUFFLE, null);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlayOrder(PlayOrder.SEQUENTIAL, null);
                handled = true;
                break;

            case R.id.repeat_mode_off:
                // The repeat items work only with a playlist; without one, handled stays false and
                // the choice passes on to the helper and the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Selects the current track's row while this screen's playlist is the one playing; the
            // no_current_track toast shows only when there is no current track.
            case R.id.goto_current_track:
                int currentTrack = (isPlayingThisPlaylist() ? audioService.getPlaylist().getCurrentIndex() : -1);
                if (currentTrack != -1) {
                    getListView().setSelection(currentTrack - listOffset);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

        }

        // The || chain stops at the first handler that returns true.
        return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The item id stores the row position, not the playlist index, so onContextItemSelected
        // adds listOffset to it again.
        int index = info.position + listOffset;
        if (playlist != null && playlist.hasIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Track info is offered only when the row has an item; the sound and share entries
                // are added whenever the index is valid.
                menu.add(MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the switch and a device with a phone radio.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @SuppressWarnings({"deprecation"})
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id is the row position set in onCreateContextMenu; -1 goes straight to the
        // superclass.
        int position = item.getItemId();
        boolean handled;
        if (position != -1) {
            position += listOffset;
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Each sound entry checks its feature switch again before setSound.
                        setSound(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        setSound(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        // Sharing one row uses listeningText for that item, and falls back to the
                        // action bar title when it returns an empty string.
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String listening = listeningText(selectedItem);
                                if (listening.length() == 0) {
                                    listening = getString(R.string.listening_to, ActionBarHelper.getTitle(this, titleResId));
                                }
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listening);
                                startActivity(intent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.getTrackType().isLive();
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the fetch.
                            pendingItem = selectedItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case MENU_GROUP_PIN:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Only downloadable, non-live items are downloaded. A bound cache is
                        // called directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts
                        // the cache service.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLive()) {
                            if (audioCache != null) {
                                audioCache.startDownload(selectedItem.getUrl(), false, true);
                            } else {
                                Intent intent = new Intent("com.weldenia.shirine2016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.weldenia.shirine2016.extra.FROM_URI", selectedItem.getUrl());
                                intent.putExtra("com.weldenia.shirine2016.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_PIN_LATER:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLive()) {
                            if (audioCache != null) {
                                // Same as the group above, but startDownload gets false as its
                                // last argument and the intent carries AUTOPLAY false.
                                audioCache.startDownload(selectedItem.getUrl(), false, false);
                            } else {
                                Intent intent = new Intent("com.weldenia.shirine2016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.weldenia.shirine2016.extra.FROM_URI", selectedItem.getUrl());
                                intent.putExtra("com.weldenia.shirine2016.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_UNPIN:
                    if (playlist != null && audioCache != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Cancelling needs a bound cache; without one nothing happens.
                            audioCache.cancelDownload(selectedItem.getUrl());
                        }
                    }
                    break;

                case MENU_GROUP_PLAY:
                    playTrack(position);
                    break;

                case MENU_GROUP_PLAY_LATER:
                    playTrack(position);
                    break;

                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop apply only when the service holds this playlist and the
                        // chosen row is its playing index.
                        boolean canPause = (playlist.matches(audioService.getPlaylist()) && playlist.isPlayingIndex(position));
                        if (canPause) {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean canStop = (playlist.matches(audioService.getPlaylist()) && playlist.isPlayingIndex(position));
                        if (canStop) {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case MENU_GROUP_SET_ELAPSED:
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;
                        // For the playing track the service seeks to 0 and the cached progress is
                        // reset; for any other track only the cache record is reset. Either way
                        // the rows are redrawn.
                        boolean canSetTime = (playlist.matches(audioService.getPlaylist()) && playlist.isPlayingIndex(position));
                        if (canSetTime) {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoPlay(false);
                            audioService.seek(0);
                            if (audioCache != null) {
                                audioCache.setProgress(playlist.getItemUrl(position), 0);
                            }
                            needUpdate = true;
                        } else if (audioCache != null) {
                            audioCache.setProgress(playlist.getItemUrl(position), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCache != null) {
                                // Deletion goes to the bound cache when there is one, otherwise
                                // through a DELETE intent to the cache service.
                                audioCache.deleteItem(selectedItem.getUrl());
                            } else {
                                Intent intent = new Intent("com.weldenia.shirine2016.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.weldenia.shirine2016.extra.FROM_URI", selectedItem.getUrl());
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result at once and skip handled = true.
                    return super.onContextItemSelected(item);
            }
            // Every known group reports handled, even when its checks meant nothing happened.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Handles playback button clicks.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Hand the playlist to the service before playing its current track.
                        audioService.setPlaylist(playlist);
                        audioService.notifyPlaylistChanged();
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Plays the playlist's current index, or 0 without a playlist; PLAYER_TYPE
                        // is always 0 here.
                        intent.putExtra("com.weldenia.shirine2016.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.weldenia.shirine2016.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    // Move within the playlist locally when the service isn't playing it.
                    if (isPlayingThisPlaylist()) {
                        // isPlayingThisPlaylist returned true, so audioService is non-null here.
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    // Move within the playlist locally when the service isn't playing it.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        // Moves the local current index and redraws the rows without touching the
                        // service.
                        playlist.advance(TrackChangeReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle_box:
                    // Toggles between the two orders, using the stored value, not the playlist's
                    // own.
                    if (getPlayOrder() == PlayOrder.SEQUENTIAL) {
                        setPlayOrder(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlayOrder(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat_box:
                    RepeatMode repeatMode = getRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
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
                    break;

            }
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Rows at negative playlist indexes are ignored.
        int index = listOffset + position;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list state is also kept in the field, so onResume can apply it if the activity is
        // not destroyed.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // Written only when non-null; a missing key makes getParcelable return null in onCreate.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing and its view exists;
        // otherwise the last stored value is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        AudioLoader.onDestroy(this);
        super.onDestroy();

        AudioService temp = audioService;
        if (infoTask != null) {
            // cancel(true) also lets the task's running thread be interrupted.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (backgroundView != null) {
            // Drops the background view's references to its drawables before the field itself is
            // cleared.
            backgroundView.setImageDrawable(null);
            backgroundView.setBackgroundDrawable(null);
            backgroundView = null;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        AudioLoader.onPause(this);
        super.onPause();
        // The list position is saved on every pause, so updateList can restore it later.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is reloaded. An EXPANDED status expands it again and SAVED
        // loads it; any other status does nothing.
        if (playlistExpandable) {
            AudioLoader.onRestart();
            PlaylistStatus status = Audio84215_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that a configuration change is retaining an instance; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Runs after onStart and before onResume; the field carries the state until onResume
        // applies it.
        listState = state.getParcelable("listState");
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            ListView listView = getListView();
            listView.onRestoreInstanceState(listState);
            listState = null;
        }
        AudioLoader.onResume(this);
    }

    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The playlist is saved unless the manager is already saving or expanding it.
            if (!Audio84215_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds once the bind is requested, connected or not, then resets both flags so onStart
        // binds again.
        if (bindRequested) {
            // Unbinds with the same connection object used to bind and clears both flags, so
            // onStart binds again.
            unbindService(playerConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and updateSeekBar look them up again after
        // the next start.
        titleView = null;
        seekBar = null;

        // Removes any spinner from the menu item and clears the pending request.
        hideRefreshProgress();
        AudioLoader.onStop(this);
    }

    public static class AudioCacheServiceReceiver extends BroadcastReceiver {

        Audio84215 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }

    }

    /**
     * Updates the title, seek bar, time text, buttons and blinking only while the service plays
     * this screen's playlist; broadcasts about other playlists are ignored.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        final Audio84215 activity;

        public AudioServiceReceiver(Audio84215 audio) {
            activity = audio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Don't update the UI if the service isn't playing this playlist.
            if (activity.isPlayingThisPlaylist()) {
                if ("com.weldenia.shirine2016.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must name a PlaybackState constant; valueOf throws on an
                    // unknown or null name.
                    String state = intent.getStringExtra("com.weldenia.shirine2016.extra.STATE");
                    intent.getIntExtra("com.weldenia.shirine2016.extra.PLAYER_TYPE", 0);
                    PlaybackState playerState = PlaybackState.valueOf(state);
                    switch (playerState) {
                        // When preparing, the title comes from the service, the pause button
                        // shows, blinking stops with the time visible, and the position resets to
                        // 0:00.
                        case Preparing:
                            if (activity.audioService != null) {
                                activity.setTrackTitle(activity.audioService.getTrackTitle());
                            }
                            activity.updatePlayButtons(true);
                            if (activity.timeBlinker != null && activity.currentTimeView != null) {
                                activity.timeBlinker.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setCurrentTime("0:00");
                            break;

                        case Playing:
                            activity.updateSeekBar();
                            activity.updatePlayButtons(true);
                            if (activity.timeBlinker != null && activity.currentTimeView != null) {
                                activity.timeBlinker.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // When paused, the play button comes back and the elapsed time starts
                        // blinking.
                        case Paused:
                            activity.updatePlayButtons(false);
                            if (activity.timeBlinker != null) {
                                activity.timeBlinker.start();
                            }
                            break;

                        case Stopped:
                            // The seek bar field may be null after onStop, so it is looked up
                            // again before being reset.
                            if (activity.seekBar == null) {
                                activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                            }
                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setCurrentTime("0:00");
                            activity.updatePlayButtons(false);
                            if (activity.timeBlinker != null && activity.currentTimeView != null) {
                                activity.timeBlinker.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared unless it already shows the no_track text.
                            if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                activity.setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // The rows are redrawn after every state change so their play state matches
                    // the service.
                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.weldenia.shirine2016.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while the seek bar is not cached.
                    if (activity.seekBar != null) {
                        int seekPos = intent.getIntExtra("com.weldenia.shirine2016.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(seekPos);
                        activity.setCurrentTime(TimeFormatter.format(seekPos));
                    }
                } else if ("com.weldenia.shirine2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Show the latest Now Playing text, or the "no track" text when it is
                    // empty. When the service is stopped and a track title is shown, clear it.
                    String nowPlaying = intent.getStringExtra("com.weldenia.shirine2016.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = activity.getString(R.string.no_track);
                    } else if (activity.audioService != null
                            && activity.audioService.getState() == PlaybackState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    activity.setTrackTitle(nowPlaying);
                } else if ("com.weldenia.shirine2016.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to update when the track changes.
                } else if ("com.weldenia.shirine2016.broadcast.ERROR".equals(action)) {
                    // Only a non-null error message replaces the title.
                    String errMsg = intent.getStringExtra("com.weldenia.shirine2016.extra.ERROR_MESSAGE");
                    if (errMsg != null) {
                        activity.setTrackTitle(errMsg);
                    }
                }
            }
        }

    }

    /**
     * Turns the playlist manager's replies into changes here: loaded or expanded playlists are
     * installed, a failed load starts an expansion, and an expansion error hides the spinner.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {

        final Audio84215 activity;

        public PlaylistManagerReceiver(Audio84215 audio) {
            activity = audio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.weldenia.shirine2016.Audio84215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old playlist. Example: a service with no playlist counts as the
                // same; with no service bound it is false.
                boolean samePlaylist = (activity.audioService == null ? false : activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
                RepeatMode repeatMode = activity.getRepeatMode();
                PlayOrder playOrder = activity.getPlayOrder();
                // The manager passes the playlist through its static holder, not through the
                // intent.
                Playlist serviceList = Audio84215_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    activity.playlist = serviceList;
                    // The stored repeat mode and play order override whatever the loaded playlist
                    // carried.
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlayOrder(playOrder);
                    activity.syncServicePlaylist(activity.playlist);

                    activity.updateList(activity.getListView());
                    activity.updatePlayOrderIcon(activity.getPlayOrder());
                    activity.updateRepeatIcon(activity.getRepeatMode());

                    // Save the newly loaded list, so it will be available the next time
                    // the activity starts.
                    activity.savePlaylist();
                    // samePlaylist is true only with a service, so it is non-null here, and it
                    // gets the new list as well.
                    if (samePlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.notifyPlaylistChanged();
                    }
                    activity.updateSeekBar();
                    // A paused service playing this playlist starts the time blinking again after
                    // the reload.
                    if (activity.audioService != null && activity.isPlayingThisPlaylist()
                            && activity.audioService.getState() == PlaybackState.Paused) {
                        if (activity.timeBlinker != null) {
                            activity.timeBlinker.start();
                        }
                    }
                }
            } else if ("com.weldenia.shirine2016.Audio84215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so expand it again.
                activity.expandPlaylist();
            } else if ("com.weldenia.shirine2016.Audio84215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but the playlist is not saved again here; expandPlaylist
                // already asked the manager to save it after expanding.
                boolean samePlaylist = (activity.audioService == null ? false : activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
                RepeatMode repeatMode = activity.getRepeatMode();
                PlayOrder playOrder = activity.getPlayOrder();
                Playlist serviceList = Audio84215_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    activity.playlist = serviceList;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlayOrder(playOrder);
                    activity.syncServicePlaylist(activity.playlist);

                    activity.updateList(activity.getListView());
                    activity.updatePlayOrderIcon(activity.getPlayOrder());
                    activity.updateRepeatIcon(activity.getRepeatMode());

                    if (samePlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.notifyPlaylistChanged();
                    }
                }
                // The spinner is hidden even when the manager provides no playlist.
                activity.hideRefreshProgress();
            } else if ("com.weldenia.shirine2016.Audio84215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.weldenia.shirine2016.Audio84215.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra leaves everything unchanged.
                String status = intent.getStringExtra("com.weldenia.shirine2016.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must name a PlaylistStatus. Only ERROR_EXPANDING changes anything, by hiding
                    // the spinner.
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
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

    /**
     * Receives the results of the SetRingtoneService requests started by setSound; registered in
     * onStart and unregistered in onStop.
     */
    public static class SetRingtoneReceiver extends BroadcastReceiver {

        final Audio84215 activity;

        public SetRingtoneReceiver(Audio84215 audio) {
            activity = audio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.weldenia.shirine2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing happens here.
            } else if ("com.weldenia.shirine2016.SetRingtoneService.ERROR".equals(action)) {
                // Nothing happens here.
            }
        }

    }
}
