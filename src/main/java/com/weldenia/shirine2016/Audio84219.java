/*
 * Shows a list of audio tracks with player controls, and drives three services through intents and
 * bindings: AudioService plays, AudioCacheService keeps local copies, and
 * Audio84219_PlaylistManager loads, expands and saves the playlist as a JSON file. onCreate either
 * builds the playlist straight from resource arrays or asks the manager for it. onStart binds both
 * services and registers three broadcast receivers, and onStop undoes all of that and saves the
 * playlist. The manager's broadcasts replace the shared `playlist` field, sync it into the player
 * service and redraw the list. The player's broadcasts update the seek bar, the play and pause
 * buttons and the track title. Shuffle and repeat modes are stored by enum name in one shared
 * preferences file; setPlaylistMode and setRepeatMode write them, and getPlayOrder and
 * getRepeatMode read them back.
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

public class Audio84219 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Static, so every instance of the activity shares it; onCreate asks it whether the action bar
	 * shows home as up.
	 */
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();
	static boolean autoPlay = true;
	/**
	 * -1 means the title resource is not resolved yet; onCreate fetches it only in that case.
	 */
	int titleResId = -1;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable and is carried across recreation in the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track arrays need the playlist manager to expand them. onRestart, onStop and
	 * the manager receiver act on the playlist only when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Reloaded from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Built lazily by showToast and then reused, so a new message replaces the text of the same
	 * toast instead of building another one.
	 */
	private Toast toast = null;
	/**
	 * Read before binding in onStart and playTrack, and cleared in onStop together with
	 * bindRequested.
	 */
	boolean isBound = false;
	/**
	 * Set whenever bindService is called for the player and checked in onStop, so unbindService
	 * runs only after a bind was issued. This also keeps onStart from binding twice.
	 */
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * The bound player, which may be null. Each method here checks it for null or reaches it only
	 * through isPlayingPlaylist, which is false without a service.
	 */
	AudioService service;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created once per activity, so the same objects passed to bindService in onStart and
	 * playTrack are the ones handed to unbindService in onStop.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection2(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection3(this);
	/**
	 * Set true in onRetainNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * The list view's scroll state, carried from onRestoreInstanceState to onResume and cleared
	 * there so it is applied only once.
	 */
	private Parcelable listState;
	/**
	 * The playlist shown in the list. The manager receiver replaces it as a whole, and onCreate
	 * builds it directly when no expansion is needed.
	 */
	Playlist playlist;
	boolean blinkVisible = false;
	/**
	 * Cleared after the cache connection is unbound in onStop, so unbindService is not called on
	 * it twice.
	 */
	boolean cacheBound;
	/**
	 * Records that a progress spinner was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu shows the spinner once the item is created.
	 */
	private boolean progressPending;
	private MenuItem refreshItem;
	/**
	 * When restored as true, onCreate loads the playlist with a max age of 0 and onPrepareDialog
	 * fills in the track info dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched for dialog 3. It is saved as "GettingTrackInfo", and a
	 * non-null value after restore means a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Created with the activity on the main thread, so the runnables posted to it run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * The running info fetch, cancelled with interruption in onDestroy and cleared once its result
	 * is posted.
	 */
	TrackInfoTask infoLoader;
	private int rotation = -1;

	/**
	 * Vertical scroll offset of the track info dialog, saved in onSaveInstanceState and restored
	 * in onCreate with 0 as the default.
	 */
	int scrollY;
	/**
	 * Source URI that isNewBadHtml compares against; a live stream whose URI equals it is not
	 * fetched again. It is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * The fields of the track info dialog. postTrackInfo fills them, onPrepareDialog shows them,
	 * and they survive recreation through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private TextView timeTotal;
	/**
	 * onCreate resets it. While it is set, refreshList may start track 0 once a service is bound,
	 * and then clears it.
	 */
	boolean needsSync;
	private View trackInfoView;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTaskAlt cacheTask;
	private ImageView backgroundImage;

	TextView timeCurrent;
	private TextView trackTitleView;
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and shown again after recreation.
	 */
	String statusText;
	AudioCacheStore audioCacheStore;
	/**
	 * Added to list row positions to get playlist indices, and subtracted when a playlist index is
	 * turned back into a row.
	 */
	private int listOffset;
	AudioCacheService cacheService;

	/**
	 * Builds the share text for one item as title, then any of artist, album and year in
	 * parentheses, then the URI for remote items. Example: title "Song", artist "A", no album,
	 * year "1999" gives "Song (A, 1999)". With no title the URI alone is used, and a null item
	 * leaves an empty string. The result is always passed through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String title = item.getTitle();

			if (title != null && title.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					// Only present parts are joined, with ", " between them, so no empty slots or
					// stray commas appear.
					title += " (";

					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += ", " + album;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;

						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasYear) {
							title += year;
						}
					}

					title += ")";
				}

				// For remote items the URI follows the title, separated by one space.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}

					nowPlayingText = title + item.getUri();
				} else {
					nowPlayingText = title;
				}
			} else {
				String uri = item.getUri();

				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.getUri();
				}
			}
		}

		// Formatting runs even when nowPlayingText is empty, so the caller gets the format's fixed
		// text around an empty value.
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// AudioLoader handles the press first; the default handling then finishes the activity.
		AudioLoader.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play hands this playlist to the service before starting it. Prev
	 * and next go to the service only when it is playing this playlist, and otherwise move the
	 * local cursor and redraw. Shuffle toggles between sequential and shuffle. Repeat cycles OFF,
	 * then ONE_TRACK, then ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();

			if (viewId == R.id.play) {
				if (service != null) {
					// The service is given this playlist and told it changed before the play
					// intent, so the TRACK_INDEX extra refers to this playlist.
					service.setPlaylist(playlist);
					service.notifyPlaylistChanged();
					// The intent is explicit: it targets the service's own class with the action
					// the service reports, and the track index is the playlist's current index, or
					// 0 with no playlist.
					Intent serviceIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
					serviceIntent.putExtra("com.weldenia.shirine2016.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.weldenia.shirine2016.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
				}
			} else if (viewId == R.id.pause) {
				if (service != null) {
					startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (service != null) {
					startService(new Intent(service.getStopAction(), null, this, service.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					// Redrawing lets the rows show the moved current track, because the service is
					// not told about the change.
					BaseAdapter adapter = (BaseAdapter) getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(service.getNextAction(), null, this, service.getClass()));
				} else if (playlist != null) {
					playlist.next(TrackChangeReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// The mode is read from preferences, not from the playlist, so the toggle follows
				// the last stored choice.
				if (getPlayOrder() == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// Each click moves one step around the cycle; for example ONE_TRACK becomes
				// ALL_TRACKS with the repeating_all_songs toast.
				RepeatMode mode = getRepeatMode();

				switch (mode) {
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

	/**
	 * The item id is the row position set in onCreateContextMenu, and the group id selects the
	 * action. An item id of -1 and any unknown group fall through to super. Every handled group
	 * returns true even when its action is turned off or finds no item.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		int index = item.getItemId();

		if (index != -1) {
			// Converts the row position back to a playlist index; for example row 3 with
			// listOffset 0 is index 3.
			index = listOffset + index;

			switch (item.getGroupId()) {
			case 1:
				// The enable flag is checked again here, so a turned-off action still consumes the
				// item but does nothing.
				if (ringtoneEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}

				result = true;
				break;
			case 2:
				if (notificationEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}

				result = true;
				break;
			case 3:
				if (alarmEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}

				result = true;
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							String shareContent = buildNowPlayingText(audioItem);

							// Falls back to the action bar title when the built text is empty.
							if (shareContent.length() == 0) {
								shareContent = getString(R.string.listening_to, ActionBarHelper.getTitle(this,
										titleResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareContent);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

				result = true;
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						pendingItem = audioItem;
						// Dialog 3 is the progress dialog; its onPrepareDialog branch starts the
						// info fetch for pendingItem.
						showDialog(3);
					}
				}

				result = true;
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					// Only cacheable items that are not live streams are downloaded. A bound cache
					// service is called directly; otherwise a DOWNLOAD intent with the same URI
					// starts the service. Group 11 asks for autoplay and group 12 does not.
					if (audioItem != null && audioItem.isCacheable()) {
						if (!audioItem.getType().isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.getUri(), false, true);
							} else {
								Intent serviceIntent = new Intent("com.weldenia.shirine2016.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent
										.putExtra("com.weldenia.shirine2016.extra.FROM_URI", audioItem.getUri());
								serviceIntent.putExtra("com.weldenia.shirine2016.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}
						}
					}
				}

				result = true;
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isCacheable()) {
						if (!audioItem.getType().isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.getUri(), false, false);
							} else {
								Intent serviceIntent = new Intent("com.weldenia.shirine2016.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent
										.putExtra("com.weldenia.shirine2016.extra.FROM_URI", audioItem.getUri());
								serviceIntent.putExtra("com.weldenia.shirine2016.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
				}

				result = true;
				break;
			case 13:
				if (playlist != null) {
					// Cancelling needs the bound cache service; with no binding nothing is sent.
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.getUri());
						}
					}
				}

				result = true;
				break;
			// Groups 14 and 15 both start the chosen track through playTrack.
			case 14:
				playTrack(index);
				result = true;
				break;
			case 15:
				playTrack(index);
				result = true;
				break;
			case 16:
				// Pause acts only when the chosen row is the current track of the playlist the
				// service is playing. Autoplay is turned off before the pause intent is sent.
				if (service != null) {
					boolean isSelectedForPlayback = false;

					if (playlist != null) {
						Playlist currentPlaylist = service.getPlaylist();

						if (playlist.isSamePlaylist(currentPlaylist)) {
							if (playlist.isCurrent(index)) {
								isSelectedForPlayback = true;
							}
						}
					}

					if (isSelectedForPlayback) {
						service.notifyPlaylistChanged();
						service.setAutoPlay(false);
						startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
					}
				}

				result = true;
				break;
			case 17:
				if (service != null) {
					boolean isSelectedForPlayback = false;

					if (playlist != null) {
						Playlist currentPlaylist = service.getPlaylist();

						if (playlist.isSamePlaylist(currentPlaylist)) {
							if (playlist.isCurrent(index)) {
								isSelectedForPlayback = true;
							}
						}
					}

					if (isSelectedForPlayback) {
						service.notifyPlaylistChanged();
						service.setAutoPlay(false);
						startService(new Intent(service.getStopAction(), null, this, service.getClass()));
					}
				}

				result = true;
				break;
			case 18:
				// Rewind: for the playing track it seeks to 0 and resets its stored cache progress
				// to 0. For any other track it only resets the cache progress, and only when the
				// cache service is bound. The list is redrawn only when something changed.
				if (service != null) {
					if (playlist != null) {
						boolean isSelectedForPlayback = false;
						boolean changed = false;
						Playlist currentPlaylist = service.getPlaylist();

						if (playlist.isSamePlaylist(currentPlaylist)) {
							if (playlist.isCurrent(index)) {
								isSelectedForPlayback = true;
							}
						}

						if (isSelectedForPlayback) {
							service.notifyPlaylistChanged();
							service.setAutoPlay(false);
							service.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getTrackUri(index), 0);
							}

							changed = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getTrackUri(index), 0);
								changed = true;
							}
						}

						if (changed) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}

				result = true;
				break;
			case 19:
				// Deletion goes to the bound cache service, or else through a DELETE intent that
				// starts it.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.getUri());
						} else {
							Intent serviceIntent = new Intent("com.weldenia.shirine2016.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.weldenia.shirine2016.extra.FROM_URI", audioItem.getUri());
							startService(serviceIntent);
						}
					}
				}

				result = true;
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Builds the screen in this order: layout, music control stub, button listeners, action bar,
	 * context menu, background, restored state, and last the playlist. The playlist is either
	 * built directly or requested from the manager, unless the manager is already busy with one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean showInfo = false;

		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			// An inflated id of View.NO_ID lets the inflated layout keep its own root id.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();

			if (view == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) view.findViewById(R.id.track_title);

				if (trackTitle != null) {
					try {
						// A color that fails to parse is ignored, so the layout's own color stays.
						trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException ex) {
						// Do nothing silently
					}
				}
			}
		}

		// The buttons are cached in fields that updatePlayPauseButtons also fills lazily, so
		// either may find them first.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);

		if (button != null) {
			button.setOnClickListener(this);
		}

		View view = findViewById(R.id.indicator_shuffle_box);

		if (view != null) {
			view.setOnClickListener(this);
		}

		view = findViewById(R.id.indicator_repeat_box);

		if (view != null) {
			view.setOnClickListener(this);
		}

		// Resolved only once per instance; -1 marks it as not yet fetched.
		if (titleResId == -1) {
			titleResId = ActionBarHelper.getTitleResId(this);
		}

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			ActionBarHelper.styleActionBar(actionBar, false, homeUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTitle(this, actionBar, titleResId);
		}

		ListView list = getListView();
		// Long presses on rows now reach onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(list);
		backgroundImage = (ImageView) findViewById(R.id.background_image);

		if (backgroundImage != null) {
			ImageLoader.loadBackground(backgroundImage, getResources(), R.drawable.audio84219_background_image);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A restored pending item means the info dialog was waiting, which makes showInfo true
			// and forces a fresh playlist load below.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				showInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Puts back the last status line before any service broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared on every creation, so refreshList does not start a track unless something sets
		// this again.
		needsSync = false;

		// When the manager is idle, an expandable playlist is requested from its saved JSON file
		// and the refresh action is enabled. Otherwise the playlist is built at once from the four
		// resource arrays and shown.
		if (!Audio84219_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio84219_track_types,
					R.array.Audio84219_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMilliSecs;

				// A max age of 0 asks for a fresh load while the info dialog is involved;
				// otherwise a saved copy up to one day old is accepted (24 × 60 × 60 × 1000 =
				// 86,400,000 ms).
				if (showingTrackInfo || showInfo) {
					maxAgeMilliSecs = 0;
				} else {
					maxAgeMilliSecs = 24 * 60 * 60 * 1000;
				}

				loadPlaylist(maxAgeMilliSecs);
			} else {
				// Shuffle and repeat are taken from the stored preferences, so the new playlist
				// starts in the user's last modes.
				playlist = new PlaylistExpander(this)
						.setName("Audio84219/playlist_512827_499528_84219")
						.setResources(this, R.array.Audio84219_track_files, R.array.Audio84219_track_titles,
								R.array.Audio84219_track_descriptions, R.array.Audio84219_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlayOrder())
						.setRepeatMode(getRepeatMode()).setActivityName(getClass().getName()).build();
				refreshList(list);
			}
		} else {
			// The manager is busy. The flags are recomputed only on a fresh start, since a
			// restored bundle already holds them, and the spinner shows while an expansion runs.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio84219_track_types, R.array.Audio84219_track_files);
			}

			if (Audio84219_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AudioLoader.attach(this, (LinearLayout) findViewById(R.id.contentLayout));
		ViewHelper.setup(this);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		if (windowManager != null) {
			Display display = windowManager.getDefaultDisplay();

			if (display != null) {
				// Screen rotation at creation, or -1 when no display is available.
				rotation = display.getRotation();
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;

		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.getTitle());
					menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasPhoneService()) {
					menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled) {
					menu.add(2, info.position, 0,
							R.string.audio_context_menu_notification_sound);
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
		Dialog dialog;

		switch (id) {
		case 0:
			dialog = AboutDialog.create(this);
			break;
		case 2:
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields later.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogClickListener(this))
					.setOnCancelListener(new DialogDismissListener(this)).create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new CancelTaskListener2(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();

				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The second inflate appends the default items after the list's own items in the same
		// menu.
		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				showProgressIndicator();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		AudioLoader.onDestroy(this);
		super.onDestroy();
		AudioService audioService = service;

		if (infoLoader != null) {
			infoLoader.cancel(true);
			infoLoader = null;
		}

		pendingItem = null;
		service = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		int index = listOffset + position;

		if (index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}

			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}

			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}

			break;
		case R.id.refresh:
			// The list position is saved first, so refreshList can restore it when the expanded
			// playlist arrives.
			savePlaybackState();
			expandPlaylist();
			result = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			result = true;
			break;
		case R.id.goto_current_track:
			// Selects the current track's row while this screen's playlist is the one playing;
			// the no_current_track toast shows only when there is no current track.
			int currentTrack = -1;
			if (playlist != null) {
				AudioService audioService = service;
				if (isPlayingPlaylist()) {
					currentTrack = audioService.getPlaylist().getCurrentIndex();
				}
			}

			if (currentTrack != -1) {
				// Turns the playlist index back into a row; for example current index 7 with
				// listOffset 0 selects row 7.
				getListView().setSelection(currentTrack - listOffset);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			result = true;
			break;
		case R.id.stop:
			if (service != null) {
				startService(new Intent(service.getStopAction(), null, this, service.getClass()));
			}

			result = true;
			break;
		}

		return result || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		AudioLoader.onPause(this);
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (view != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							view.setText(trackInfoTitle);
						} else {
							view.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (view != null) {
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					view = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (view != null) {
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);

							final ScrollView scroll = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scroll != null) {
								// Posting to the scroll view defers ScrollRunnable to a later pass
								// of the message queue rather than running it while the dialog is
								// being prepared.
								scroll.post(new ScrollRunnable(this, scroll));
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
				}
			}

			break;
		// For live streams, a fetch runs only when the source differs from lastBadHtml. Otherwise an
		// empty result is posted, so the dialog shows only title and description.
		case 3:
			// Without a pending item, for example after the item was cleared, an
			// unable-to-get-info runnable is posted instead.
			if (pendingItem != null) {
				AudioItem audioItem = pendingItem;

				// Live streams are read through ShoutcastInfoTask with their URI as the only
				// argument.
				if (audioItem.getType().isLiveStream()) {
					String source = audioItem.getUri();

					if (isNewBadHtml(source)) {
						pendingItem = audioItem;
						TrackLoadListener loadListener = new TrackLoadListener(this, audioItem);
						ShoutcastInfoTask plainTask = new ShoutcastInfoTask(loadListener);
						infoLoader = plainTask;
						plainTask.execute(new String[] { audioItem.getUri() });
					} else {
						postTrackInfoWrapper(audioItem, LoadResult.empty());
					}
				} else {
					// For other items: assets are read from the APK through an asset file
					// descriptor, and anything else through RemoteMetadataLoader with the URI.
					pendingItem = audioItem;
					TrackInfoListener loadListener = new TrackInfoListener(this, audioItem);

					if (audioItem.isAsset()) {
						MetadataLoader metadataTask = new MetadataLoader(loadListener);
						infoLoader = metadataTask;

						try {
							String source = audioItem.getUri();
							// A dialog restored before the playlist has loaded takes the folder the
							// playlist is named after.
							String folder = (playlist != null ? playlist.getFolder() : "Audio84219/playlist_512827_499528_84219");

							if (folder != null && !"".equals(folder)) {
								// Asset paths are relative to the playlist folder; for example a
								// source "a.mp3" with folder "F" opens "F/a.mp3".
								source = folder + "/" + source;
							}

							AssetFileDescriptor descriptor = getAssets().openFd(source);
							metadataTask.execute(new AssetFileDescriptor[] { descriptor });
						} catch (IOException ex) {
							// On a failed open the fetch markers are cleared and the track dialog
							// is posted anyway, showing whatever the fields hold.
							ex.printStackTrace();
							infoLoader = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new ShowTrackDialogRunnable(this, audioItem));
							}
						}
					} else {
						RemoteMetadataLoader streamTask = new RemoteMetadataLoader(loadListener);
						infoLoader = streamTask;
						streamTask.execute(new String[] { audioItem.getUri() });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new UnableToGetInfoRunnable2(this));
				}
			}

			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();

			if (shuffleMenu != null) {
				int id = getPlayOrder() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();

			if (repeatMenu != null) {
				RepeatMode repeat = getRepeatMode();
				int id;

				switch (repeat) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}

				MenuItem item = repeatMenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AudioLoader.onRestart();
			PlaylistStatus status = Audio84219_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMilliSecs = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMilliSecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume, where it is applied to the list view once.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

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
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scroll = trackInfoView.findViewById(R.id.scrollview);

				if (scroll != null) {
					scrollY = scroll.getScrollY();
					outState.putInt("TrackInfoScrollY", scrollY);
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
		super.onStart();
		AudioLoader.onStart(this);

		ActionBarHelper.updateActionBar(getSupportActionBar(), titleResId);
		streamType = PodcastPreferences.getPlayerType(this);

		if (!isBound) {
			if (!bindRequested) {
				// Bind to player service
				bindRequested = true;
				Intent bindIntent = new Intent("com.weldenia.shirine2016.audio.action.START", null, this,
						AudioService.class);
				// The bind intent carries the START action and player type 0, the same type the
				// play button sends.
				bindIntent.putExtra("com.weldenia.shirine2016.extra.PLAYER_TYPE", 0);
				bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
				bindService(new Intent("com.weldenia.shirine2016.AudioCache.action.START", null, this, AudioCacheService.class),
						cacheConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.weldenia.shirine2016.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.weldenia.shirine2016.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.weldenia.shirine2016.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(this);

			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio84219_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (bindRequested) {
			unbindService(audioConnection);
			isBound = false;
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

		trackTitleView = null;
		seekBar = null;
		hideProgressIndicator();
		AudioLoader.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = service;
	}

	/**
	 * Asks the manager to load the playlist from its JSON file, accepting a saved copy no older
	 * than maxAgeMilliSecs. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts;
	 * NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent playlistIntent = new Intent(
				"com.weldenia.shirine2016.Audio84219.PlaylistManager.action.LOAD",
				null, this, Audio84219_PlaylistManager.class);
		playlistIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME",
				"Audio84219_playlist.json");
		playlistIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliSecs);
		startService(playlistIntent);
	}

	/**
	 * Installs the adapter on first use and otherwise swaps the playlist into the existing one. It
	 * restores the scroll position that savePlaybackState stored under listIndex and listTop.
	 * While needsSync is set and a service is bound, it starts track 0 when the service is idle,
	 * or when autoplay is on and the service holds a different playlist.
	 */
	void refreshList(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio84219));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, top);
			}

			if (needsSync) {
				if (playlist != null) {
					if (service != null) {
						boolean playlistChanged = !playlist.isSamePlaylist(service.getPlaylist());

						if (service.isIdle() || (service.isAutoplayEnabled() && playlistChanged)) {
							playTrack(0);
						}

						// Cleared only once a service was available; without one the sync waits
						// for a later call.
						needsSync = false;
					}
				}
			}
		}
	}

	// Keeps the service's current track selected in the new playlist and hands the playlist to the service.
	void syncServicePlaylist(Playlist newPlaylist) {
		if (service != null && newPlaylist != null) {
			Playlist svcPlaylist = service.getPlaylist();

			if (svcPlaylist != null) {
				Playlist.checkState();

				if (!svcPlaylist.isEqualTo(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = svcPlaylist.getCurrentIndex();

					// The index is kept only when the new playlist holds the same item at that
					// position; otherwise it is searched for, and it becomes -1 when the service
					// has no current item.
					if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index), service.getCurrentItem())) {
						AudioItem item = service.getCurrentItem();

						if (item != null) {
							index = newPlaylist.indexOf(item);

							if (index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.setPlaybackState(service.getState());
			}

			service.setPlaylist(newPlaylist);
			service.notifyPlaylistChanged();
		}
	}

	// True if the cache service holds a local copy of the given track.
	boolean isCached(String uri) {
		// Asks the cache service for the local path of the URI and checks that the file exists; an
		// empty or null URI, or an unbound service, gives false.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Only a non-null source that differs from lastBadHtml counts as new.
	 */
	boolean isNewBadHtml(String htmlSource) {
		// A null source is never new, so a null URI is not fetched.
		boolean isNew;
		if (htmlSource != null) {
			if (!htmlSource.equals(lastBadHtml)) {
				isNew = true;
			} else {
				isNew = false;
			}
		} else {
			isNew = false;
		}
		return isNew;
	}

	/**
	 * Fills the dialog fields from a stream result. A non-empty current song is added under the
	 * title after two line separators. Status 0 means offline, and any other value online. The
	 * stats block lists current and unique listeners, then peak, maximum and bitrate, one per
	 * line. Artist, album and year are always cleared, and the description comes from the item.
	 */
	void postTrackInfo(AudioItem audioItem, LoadResult result) {
		// A null result, or one identical to LoadResult.empty(), leaves just the title and an
		// empty stats block.
		if (result != null && result != LoadResult.empty()) {
			String nl = System.getProperty("line.separator");
			String description = result.getCurrentSong();

			if (description.length() > 0) {
				trackInfoTitle = audioItem.getTitle() + nl + nl + description;
			} else {
				trackInfoTitle = audioItem.getTitle();
			}

			int status = result.getStatus();

			trackInfoShoutcast = (status != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
					+ nl
					+ getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.getCurrentListeners()),
							Integer.valueOf(result.getUniqueListeners()))
					+ nl
					+ getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.getPeakListeners()))
					+ nl
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(result
							.getMaxListeners()))
					+ nl
					+ getString(R.string.metadata_bitrate, Integer.valueOf(result
							.getBitrate()));
		} else {
			trackInfoTitle = audioItem.getTitle();
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.getDescription();
	}

	/**
	 * Clears the fetch markers first, so a later save no longer records a pending fetch. The
	 * result is then applied on the main thread through PrepareTrackRunnable.
	 */
	void postTrackInfoWrapper(AudioItem audioItem, LoadResult result) {
		// Track information was loaded - reset properties related to this sync
		infoLoader = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new PrepareTrackRunnable(this, audioItem, result));
		}
	}

	void clearTrackInfo() {
		infoLoader = null;
	}

	void resetTrackInfo() {
		pendingItem = null;
	}

	/**
	 * Any order other than SHUFFLE shows the off icon.
	 */
	void updateShuffleIndicator(PlayOrder order) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			switch (order) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * The local playlist is reshuffled whenever shuffle is chosen. The service's copy is not
	 * reshuffled when sharesOrderWith says it matches the local one. The mode is stored by enum
	 * name, which getPlayOrder reads back with valueOf, so constant names must stay stable.
	 */
	private void setPlaylistMode(PlayOrder mode, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(mode);

			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist svcPlaylist = null;

		if (service != null) {
			svcPlaylist = service.getPlaylist();
		}

		if (svcPlaylist != null) {
			svcPlaylist.setPlayOrder(mode);

			if (mode == PlayOrder.SHUFFLE) {
				boolean same = false;

				if (playlist != null) {
					same = svcPlaylist.sharesOrderWith(playlist);
				}

				if (!same) {
					svcPlaylist.shuffle();
				}
			}
		}

		// The indicator and the stored mode change even when there is neither a playlist nor a
		// service.
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(
				"com.weldenia.shirine2016.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// commit writes synchronously, so a getPlayOrder right after this call reads the
				// new mode.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist and stores it as REPEAT_MODE by enum
	 * name, which getRepeatMode reads back with valueOf. The menu passes a null message, so no
	 * toast shows for it.
	 */
	private void setRepeatMode(RepeatMode repeat, String message) {
		if (service != null) {
			service.setRepeatMode(repeat);
		}

		if (playlist != null) {
			playlist.setRepeatMode(repeat);
		}

		updateRepeatIndicator(repeat);
		SharedPreferences prefs = getSharedPreferences(
				"com.weldenia.shirine2016.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only while the service plays this
	 * screen's playlist; otherwise play shows.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean playListPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			int visibility = playListPlaying ? View.GONE : View.VISIBLE;
			playButton.setVisibility(visibility);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			int visibility = playListPlaying ? View.VISIBLE : View.GONE;
			pauseButton.setVisibility(visibility);
		}
	}

	/**
	 * Sets the current index, hands the playlist to the service with autoplay off and sends the
	 * play intent with TRACK_INDEX. The list adapter must already be set, since the item is
	 * fetched from it by the same index. If the service is not bound yet, the play intent is also
	 * used to bind it; otherwise the seek bar is redrawn at once.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);

		if (audioItem != null) {
			if (service != null) {
				service.setPlaylist(playlist);
				service.notifyPlaylistChanged();
				service.setAutoPlay(false);

				Intent serviceIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
				serviceIntent.putExtra("com.weldenia.shirine2016.extra.TRACK_INDEX", index);

				startService(serviceIntent);
				// Dropping the cached title view lets the next updateSeekBar fetch the new
				// now-playing text.
				trackTitleView = null;

				if (!isBound) {
					bindRequested = true;
					bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private void showToast(String message) {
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

	/**
	 * Reports a phone radio unless the telephony service says PHONE_TYPE_NONE; with no telephony
	 * manager it assumes one exists.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasService = true;

		if (manager != null) {
			hasService = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasService;
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * Needs mounted external storage and a valid, non-live item, and a ringtone also needs a phone
	 * radio. When these hold, SetRingtoneService is started with the item, the playlist folder and
	 * the type; each failed check shows a toast instead.
	 */
	private void setAsRingtone(int index, int type) {
		String storageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null) {
					if (!audioItem.getType().isLiveStream()) {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra(
									"com.weldenia.shirine2016.SetRingtoneService.AUDIO_ITEM", audioItem);
							ringtoneIntent.putExtra(
									"com.weldenia.shirine2016.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							ringtoneIntent.putExtra(
									"com.weldenia.shirine2016.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						}
					} else {
						String typeText = getRingtoneTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, typeText);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeText = getRingtoneTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeText);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Prefers the prepared service's now-playing text, skipping the no_track placeholder, and adds
	 * the URI for remote items. Without a prepared service it builds the text from the local
	 * current track. When the text is still empty it uses the action bar title.
	 */
	private Intent createShareIntent() {
		String nowPlayingText = "";

		if (service != null && service.isPrepared()) {
			String title = service.getNowPlayingText();

			if (title != null
					&& (title.length() > 0 && !title.equals(getString(R.string.no_track)))) {
				nowPlayingText = getString(R.string.listening_to, title);
			}

			AudioItem item = service.getCurrentItem();

			if (item != null && item.isRemote()) {
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}

				nowPlayingText += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem item = playlist.getCurrentItem();
			nowPlayingText = buildNowPlayingText(item);
		}

		if (nowPlayingText.length() == 0) {
			nowPlayingText = getString(R.string.listening_to,
					ActionBarHelper.getTitle(this, titleResId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		return intent;
	}

	/**
	 * The view is looked up on first use and cached.
	 */
	private void setTotalTime(String timeText) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotal != null) {
			timeTotal.setText(timeText);
		}
	}

	final void setCurrentTime(String timeText) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrent != null) {
			timeCurrent.setText(timeText);
		}
	}

	/**
	 * Puts a spinner in place of the refresh action. If the menu is not built yet, it records the
	 * request so onCreateOptionsMenu can apply it.
	 */
	private void showProgressIndicator() {
		if (refreshItem != null) {
			refreshItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Clears the pending flag as well, so a later menu build shows no spinner.
	 */
	final void hideProgressIndicator() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}

		progressPending = false;
	}

	/**
	 * Registers a new playlist, built only from name, modes and activity name, as the manager's
	 * current playlist. It then sends EXPAND with the four track array ids and the JSON file name,
	 * asking for a save after expanding, and shows the spinner. PLAYLIST_EXPANDED or ERROR in the
	 * receiver hides the spinner again. If the builder gives null, a toast shows and the existing
	 * list is redrawn.
	 */
	final void expandPlaylist() {
		Intent playlistIntent = new Intent(
				"com.weldenia.shirine2016.Audio84219.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio84219_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistExpander(this).setName("Audio84219/playlist_512827_499528_84219")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlayOrder()).setRepeatMode(getRepeatMode())
				.setActivityName(getClass().getName()).build();
		if (newPlaylist != null) {
			Audio84219_PlaylistManager.setCurrentPlaylist(newPlaylist);
			playlistIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio84219_track_files);
			playlistIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio84219_track_titles);
			playlistIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio84219_track_descriptions);
			playlistIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio84219_track_types);
			playlistIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME",
					"Audio84219_playlist.json");
			playlistIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(playlistIntent);
			showProgressIndicator();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Reads REPEAT_MODE with "OFF" as the default, so a fresh install gives OFF. valueOf throws
	 * IllegalArgumentException for an unknown stored name. The playlist or service fallback is
	 * reached only when the preferences object is null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeat = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.weldenia.shirine2016.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			repeat = RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.getRepeatMode();
			} else if (service != null) {
				repeat = service.getRepeatMode();
			} else {
				repeat = RepeatMode.OFF;
			}
		}

		return repeat;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	final PlayOrder getPlayOrder() {
		PlayOrder mode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.weldenia.shirine2016.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			mode = PlayOrder.valueOf(prefs.getString(
					"PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlayOrder();
			} else if (service != null) {
				mode = service.getPlayOrder();
			} else {
				mode = PlayOrder.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Remembers the list scroll position and the playlist state in the
	 * activity's preferences.
	 */
	private void savePlaybackState() {
		// Stores the first visible row and its pixel offset; for example row 4 scrolled 12 px up
		// is saved as 4 and -12, which setSelectionFromTop restores. These go to the activity's
		// own preferences, not the shared mode file.
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = view == null ? 0 : view.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// Store position
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				// The playback state name and current index are stored only when a playlist
				// exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Many controls go to the service only when this is true: both the service and a playlist
	 * exist and isSamePlaylist matches them.
	 */
	final boolean isPlayingPlaylist() {
		boolean isPlaying;

		if (service != null && playlist != null) {
			Playlist svcPlaylist = service.getPlaylist();
			isPlaying = playlist.isSamePlaylist(svcPlaylist);
		} else {
			isPlaying = false;
		}

		return isPlaying;
	}

	/**
	 * statusText is recorded even when no title view is found, so the text can still be saved and
	 * restored.
	 */
	final void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looks up the seek bar again on each call and enables it only while the service plays this
	 * playlist. When the service is prepared, the bar's maximum becomes the duration and both time
	 * labels are set, with -1 shown as 0:00. If playback runs, positionUpdater is scheduled one
	 * second later. The change listener and the button states are refreshed on every enabled pass.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (service != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (service.isPrepared()) {
					seekBar.setMax(service.getDuration());

					// The title is fetched only when the cached view was dropped, as after onStop
					// or playTrack.
					if (trackTitleView == null) {
						setTrackTitle(service.getNowPlayingText());
					}

					int progress = service.getPosition();

					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int total = service.getDuration();

					if (total != -1) {
						setTotalTime(TimeFormatter.format(total));
					} else {
						setTotalTime("0:00");
					}

					if (service.isPlaying()) {
						// Start updating playback position
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBarListener4(this));
				updatePlayPauseButtons(service.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Started when playback pauses, and stopped, with the time made visible again, on play,
	 * prepare or stop.
	 */
	Blinker timeBlinker = new Blinker(new BlinkRunnable2(this));

	/**
	 * Scheduled by updateSeekBar one second after an update while playing.
	 */
	Runnable positionUpdater = new ProgressUpdateRunnable3(this);

	/**
	 * The SAVE intent carries only the file name, so the playlist is set on the manager's static
	 * slot before the intent is sent.
	 */
	final void savePlaylist() {
		Intent playlistIntent = new Intent("com.weldenia.shirine2016.Audio84219.PlaylistManager.action.SAVE",
				null, this, Audio84219_PlaylistManager.class);
		playlistIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME",
				"Audio84219_playlist.json");
		Audio84219_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio84219 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Acts only while the service plays this activity's playlist. It parses the state name with
	 * valueOf, so the STATE extra must be present and valid. Each state change redraws the list.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Audio84219 activity;

		public AudioServiceReceiver(Audio84219 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (activity.isPlayingPlaylist()) {
				if ("com.weldenia.shirine2016.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.weldenia.shirine2016.extra.STATE");
					int type = intent.getIntExtra("com.weldenia.shirine2016.extra.PLAYER_TYPE", 0);
					PlaybackState playerState = PlaybackState.valueOf(state);

					switch (playerState) {
					// Playing redraws the seek bar and stops the blinker; Preparing shows the new
					// title and zeroes the time; Paused starts the blinker.
					case Playing:
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);

						if (activity.timeBlinker != null && activity.timeCurrent != null) {
							activity.timeBlinker.stop();
							activity.timeCurrent.setVisibility(View.VISIBLE);
						}

						break;
					case Preparing:
						if (activity.service != null) {
							activity.setTrackTitle(activity.service.getNowPlayingText());
						}

						activity.updatePlayPauseButtons(true);

						if (activity.timeBlinker != null && activity.timeCurrent != null) {
							activity.timeBlinker.stop();
							activity.timeCurrent.setVisibility(View.VISIBLE);
						}

						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}

						activity.setCurrentTime("0:00");
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);

						if (activity.timeBlinker != null) {
							activity.timeBlinker.start();
						}

						break;
					case Stopped:
						// The seek bar may have been dropped in onStop, so it is looked up again
						// before being reset.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}

						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}

						activity.setCurrentTime("0:00");
						activity.updatePlayPauseButtons(false);

						if (activity.timeBlinker != null && activity.timeCurrent != null) {
							activity.timeBlinker.stop();
							activity.timeCurrent.setVisibility(View.VISIBLE);
						}

						// On stop the title is blanked unless it already shows the no_track
						// placeholder.
						if (activity.statusText != null
								&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}

						break;
					default:
						break;
					}

					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.weldenia.shirine2016.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						// A missing position extra counts as 0.
						int position = intent.getIntExtra("com.weldenia.shirine2016.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						activity.setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.weldenia.shirine2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.weldenia.shirine2016.extra.NOW_PLAYING_TEXT");

					// Empty text shows the no_track placeholder. While the service is stopped and
					// the title is not that placeholder, non-empty text is blanked.
					if (text == null || text.length() == 0) {
						text = activity.getString(R.string.no_track);
					} else {
						if (activity.service != null) {
							if (activity.service.getState() == PlaybackState.Stopped) {
								if (activity.statusText != null
										&& !activity.statusText.equals(activity
												.getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}

					activity.setTrackTitle(text);
				} else if ("com.weldenia.shirine2016.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.weldenia.shirine2016.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.weldenia.shirine2016.extra.ERROR_MESSAGE");

					// A null error message leaves the title unchanged.
					if (error != null) {
						activity.setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both take the manager's current playlist, reapply the stored modes, sync
	 * it into the service, redraw and refresh the indicators. LOADED also saves the playlist,
	 * redraws the seek bar and starts the blinker if the service is paused. EXPANDED hides the
	 * spinner, and an ERROR broadcast hides it only for ERROR_EXPANDING.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio84219 activity;

		public PlaylistManagerReceiver(Audio84219 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean playlistWasPlaying = true;

			String action = intent.getAction();

			if ("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Parsed as service == null || (a non-null service playlist that differs). So a
				// bound service with a null playlist keeps playlistWasPlaying true, and then the
				// re-hand-off below runs.
				if (activity.service == null || activity.service.getPlaylist() != null
						&& !activity.service.getPlaylist().isSamePlaylist(activity.playlist)) {
					playlistWasPlaying = false;
				}

				RepeatMode repeat = activity.getRepeatMode();
				PlayOrder order = activity.getPlayOrder();
				Playlist newPlaylist = Audio84219_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeat);
					activity.playlist.setPlayOrder(order);
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshList(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlayOrder());
					activity.updateRepeatIndicator(activity.getRepeatMode());

					// Save playlist
					activity.savePlaylist();

					if (playlistWasPlaying) {
						// Safe to dereference here: playlistWasPlaying stays true only when the
						// service was non-null above.
						activity.service.setPlaylist(activity.playlist);
						activity.service.notifyPlaylistChanged();
					}

					activity.updateSeekBar();
					PlaybackState playerState = null;

					if (activity.service != null && activity.isPlayingPlaylist()) {
						playerState = activity.service.getState();

						if (playerState == PlaybackState.Paused) {
							if (activity.timeBlinker != null) {
								activity.timeBlinker.start();
							}
						}
					}
				}
			} else if ("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				activity.expandPlaylist();
			} else if ("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same test as the LOADED branch: a bound service holding no playlist counts as
				// playing.
				if (activity.service == null || activity.service.getPlaylist() != null
						&& !activity.service.getPlaylist().isSamePlaylist(activity.playlist)) {
					playlistWasPlaying = false;
				}

				RepeatMode repeat = activity.getRepeatMode();
				PlayOrder order = activity.getPlayOrder();
				Playlist newPlaylist = Audio84219_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeat);
					activity.playlist.setPlayOrder(order);
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshList(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlayOrder());
					activity.updateRepeatIndicator(activity.getRepeatMode());

					if (playlistWasPlaying) {
						activity.service.setPlaylist(activity.playlist);
						activity.service.notifyPlaylistChanged();
					}
				}

				activity.hideProgressIndicator();
			} else if ("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing.
			} else if ("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent
						.getStringExtra("com.weldenia.shirine2016.PlaylistManager.extra.STATUS");

				if (error != null) {
					// valueOf throws IllegalArgumentException if the status string names no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(error);

					switch (status) {
					case ERROR_EXPANDING:
						activity.hideProgressIndicator();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio84219 activity;

		public SetRingtoneReceiver(Audio84219 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.weldenia.shirine2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.weldenia.shirine2016.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
