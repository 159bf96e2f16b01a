/*
 * Drives a list screen for one bundled audio playlist: it loads or expands the playlist through
 * Audio84213_PlaylistManager, lists its tracks, and sends play, pause, stop and track-change
 * requests to AudioService as intents while bound to it. Playback changes come back as broadcasts
 * to the nested receivers, which update the title, seek bar, time labels and play/pause buttons,
 * but only while the service is playing this screen's playlist. Shuffle and repeat choices are
 * stored in shared preferences and applied to both the local playlist and the service's playlist.
 * Services are bound and receivers registered in onStart and released in onStop, so those two
 * callbacks must stay paired. A context menu on each row offers ringtone, share, track info and
 * cache actions.
 */
package com.weldenia.shirine2016;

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

public class Audio84213 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 * DIALOG_GETTING_TRACK_INFO shows a spinner while a metadata task runs, and DIALOG_TRACK_INFO
	 * shows the fields that task produced.
	 */
	static final int DIALOG_THEME_CHOOSER = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Shared by every instance; onCreate asks it whether the action bar's home button should act
	 * as up.
	 */
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();
	/**
	 * Title string resource id, used for the action bar and as the fallback share text; onCreate
	 * fills it in only while it still holds -1.
	 */
	int titleResId = -1;
	/**
	 * Offset between adapter row positions and playlist indices: list clicks, the context menu and
	 * its actions add it, and the go-to-current-track action subtracts it.
	 */
	private int listOffset;

	/**
	 * Replaced in onStart with the value read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The playlist shown in the list. It can differ from the one the service plays;
	 * isPlaylistPlaying compares the two by source.
	 */
	Playlist playlist;

	/**
	 * Null until the player service connects and cleared in onDestroy; the playback commands here
	 * check it before use.
	 */
	AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * When this is null, the cache actions fall back to starting AudioCacheService with an intent
	 * instead of calling it directly.
	 */
	AudioCacheService cacheService;
	AudioCacheStore audioCacheStore;
	/**
	 * Guards the cache binding: onStart binds only while it is false, and onStop unbinds only
	 * while it is true.
	 */
	boolean cacheBound;
	private PlaylistCacheTask cacheTask;

	/**
	 * One toast reused by showToast, so each new message replaces the text of the same toast
	 * instead of creating another.
	 */
	private Toast toast = null;

	TextView currentTimeView;
	boolean blinkVisible;
	SeekBar seekBar;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * bindRequested is set as soon as bindService is called, so onStart and playTrack never bind
	 * twice before the connection arrives; onStop unbinds only when it is set and then clears both
	 * flags.
	 */
	boolean bound = false;
	private boolean bindRequested = false;

	String statusText;
	private TextView titleView;
	private ImageView backgroundImage;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = true;
	/**
	 * When true, the next updateList with a connected service may start track 0 and then clears
	 * it; onCreate resets it to false.
	 */
	boolean needsRefresh;
	private boolean resumed = false;
	private final Handler mainHandler = new Handler();

	private int rotation = -1;

	static boolean autoPlay = true;

	/**
	 * Each connection object is created once per activity, so the same instance reaches
	 * bindService and unbindService, as Android requires for the unbind to match.
	 */
	private ServiceConnection playerConnection = new PlayerServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);

	/**
	 * Started when playback pauses and stopped, with the time view made visible again, when
	 * playback prepares, plays or stops.
	 */
	Blinker timeBlinker = new Blinker(new SecondIndicatorBlinkRunnable(this));

	/**
	 * Posted on the seek bar one second ahead by updateSeekBar while the service is playing.
	 */
	Runnable progressUpdater = new SecondProgressUpdateRunnable(this);

	/**
	 * List scroll state saved in onSaveInstanceState, read back in onRestoreInstanceState and
	 * applied once in onResume, after which it is cleared.
	 */
	private Parcelable listState;

	/**
	 * The track info fields below feed the track info dialog and are saved and restored with the
	 * instance state, so an open dialog survives recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. Non-null means a fetch is pending; it is saved as
	 * GettingTrackInfo and cleared by postTrackInfo.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * Running metadata task, kept so onDestroy can cancel it.
	 */
	@SuppressWarnings("rawtypes")
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream whose URI equals this value gets empty metadata without a new request. It is
	 * volatile, so a write made on another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * refreshProgress asks for the refresh spinner once the refresh menu item exists;
	 * refreshAction decides whether that item stays in the menu; playlistExpandable decides
	 * whether the playlist goes through the manager service. All three are saved with the instance
	 * state.
	 */
	private boolean refreshProgress;
	private boolean refreshAction;
	private MenuItem refreshMenuItem;
	private boolean playlistExpandable;

	/**
	 * Builds the "listening to" text for an item: its title with any further details in brackets,
	 * or its URI when it has no title.
	 */
	private String buildTrackText(AudioItem audioItem) {
		// Starts empty so an item with neither title nor URI still yields the listening_to text
		// with an empty argument.
		String listeningTrack = "";
		if (audioItem != null) {
			String listeningTitle = audioItem.getTitle();
			if (listeningTitle != null && listeningTitle.length() > 0) {
				listeningTrack = listeningTitle;
				boolean hasChapterTitle = false;
				String listeningChapterTitle = audioItem.getChapterTitle();
				if (listeningChapterTitle != null && listeningChapterTitle.length() > 0) {
					hasChapterTitle = true;
				}
				boolean hasBookTitle = false;
				String listeningBookTitle = audioItem.getBookTitle();
				if (listeningBookTitle != null && listeningBookTitle.length() > 0) {
					hasBookTitle = true;
				}
				boolean hasParentFolder = false;
				String listeningParentFolder = audioItem.getParentFolder();
				if (listeningParentFolder != null && listeningParentFolder.length() > 0) {
					hasParentFolder = true;
				}
				// Only the non-empty parts are joined, separated by commas. For title "T", no
				// chapter, book "B" and folder "F" the result is "T (B, F)"; with only a folder it
				// is "T (F)".
				if (hasChapterTitle || hasBookTitle || hasParentFolder) {
					String subtitle = listeningTrack + " (";
					if (hasChapterTitle) {
						subtitle = subtitle + listeningChapterTitle;
						if (hasBookTitle) {
							subtitle = subtitle + ", " + listeningBookTitle;
						}
						if (hasParentFolder) {
							subtitle = subtitle + ", " + listeningParentFolder;
						}
					} else if (hasBookTitle) {
						subtitle = subtitle + listeningBookTitle;
						if (hasParentFolder) {
							subtitle = subtitle + ", " + listeningParentFolder;
						}
					} else if (hasParentFolder) {
						subtitle = subtitle + listeningParentFolder;
					}
					subtitle = subtitle + ")";
					listeningTrack = subtitle;
				}
				// The URI is appended after the bracketed part, separated by a space, only for
				// items that ask for it in shares.
				if (audioItem.includeUriInShare()) {
					if (listeningTrack.length() > 0) {
						listeningTrack += " ";
					}
					listeningTrack += audioItem.getUri();
				}
			} else {
				// Without a title the URI alone is used, with no brackets; an empty or null URI
				// leaves the text empty.
				String url = audioItem.getUri();
				if (url != null && url.length() > 0) {
					listeningTrack = audioItem.getUri();
				}
			}
		}
		// Every result goes through the listening_to format string, the empty case included.
		listeningTrack = this.getString(R.string.listening_to, listeningTrack);
		return listeningTrack;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, item at the position
	 * present, not a live stream, and telephony present for type 1. Only then is the work handed
	 * to SetRingtoneService. ringtoneType must be 1, 2 or 4, because ringtoneTypeName throws for
	 * anything else.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist != null) {
			// A position outside the playlist leaves audioItem null, which leads to the
			// could-not-get-item toast below.
			if (playlist.hasTrack(position)) {
				audioItem = playlist.getTrack(position);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem != null) {
			if (audioItem.getTrackType().isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			}
			// Only type 1 needs telephony. isPhoneCapable reports true when no TelephonyManager is
			// available, so the check passes in that case.
			if (!isPhoneCapable() && ringtoneType == 1) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			// The service reports back through the broadcasts that SetRingtoneReceiver listens
			// for.
			Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
			setRingtoneIntent.putExtra("com.weldenia.shirine2016.SetRingtoneService.AUDIO_ITEM", audioItem);
			setRingtoneIntent.putExtra("com.weldenia.shirine2016.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			setRingtoneIntent.putExtra("com.weldenia.shirine2016.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(setRingtoneIntent);
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asynchronous: the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver handles. maxAgeMillis goes to the manager with the file name.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.weldenia.shirine2016.Audio84213.PlaylistManager.action.LOAD", null, this, Audio84213_PlaylistManager.class);
		loadIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", "Audio84213_playlist.json");
		loadIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * The first call creates the adapter; later calls only swap in the current playlist, so the
	 * list keeps its adapter across reloads. Nothing happens for a null list view.
	 */
	void updateList(ListView listView) {
		if (listView != null) {
			if (this.getListAdapter() == null) {
				this.setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio84213));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// These keys are written by saveListPosition, so the list returns to the row and pixel
			// offset it had when the screen was last paused or refreshed.
			SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				int index = sharedPreferences.getInt("listIndex", 0);
				int top = sharedPreferences.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(index, top);
			}
			if (this.needsRefresh && playlist != null && audioService != null) {
				boolean sameSource = playlist.hasSameSource(audioService.getPlaylist());
				// This reads as isIdle() || (isAutoplayEnabled() && !sameSource). Track 0 starts
				// automatically when the service is idle, or when its autoplay is on for another
				// source. needsRefresh is then cleared, so this runs at most once per request.
				if (audioService.isIdle() || audioService.isAutoplayEnabled() && !sameSource) {
					this.playTrack(0);
				}
				needsRefresh = false;
			}
		}
	}

	/**
	 * Fills the track info fields from a live stream item and the stream's metadata.
	 */
	void setStreamTrackInfo(AudioItem item, LoadResult metadata) {
		// The shared empty LoadResult is compared by reference and treated like no metadata.
		if (metadata != null && metadata != LoadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// For item title "Radio" and song "Tune" the title becomes "Radio", a blank line,
				// then "Tune".
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// Builds one line per statistic: online or offline from a non-zero status, current and
			// unique listeners, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate()))).toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Blanked so that onPrepareDialog hides the artist, album and year sections for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	private void updatePlayPause(boolean show) {
		// show means "playing". It is forced to false while the service plays another playlist, so
		// this screen then shows the play button. Example: show true but a different source
		// playing gives play VISIBLE and pause GONE.
		show = show && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Tells whether the cached copy of the given URI exists on disk.
	 */
	boolean isCached(String uri) {
		// Needs the cache service connected to map the URI to its file path; without it, or for an
		// empty URI, the answer is false.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	private boolean isNewBadHtml(String currentUrl) {
		// True only for a non-null URL that differs from lastBadHtml; a null URL gives false.
		if (currentUrl != null && !currentUrl.equals(lastBadHtml)) {
			return true;
		} else {
			return false;
		}
	}

	private void playTrack(int position) {
		// The chosen index becomes the playlist's current track before the service receives the
		// playlist, so the service starts from it.
		if (playlist != null) {
			playlist.setCurrentTrack(position);
		}
		// Reads the item from the list adapter, so updateList must have set an adapter before any
		// track is played.
		AudioItem audioItem = (AudioItem) this.getListAdapter().getItem(position);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.notifyPlaylistChanged();
			// Autoplay is turned off before the explicit play intent, which carries the track
			// index.
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.weldenia.shirine2016.extra.TRACK_INDEX", position);

			startService(playIntent);
			// Clearing the cached title view makes the next updateSeekBar look it up again and set
			// it from the service's now-playing text.
			titleView = null;
			// Starting the service alone does not bind it; an unbound activity binds here and is
			// then refreshed by the connection instead of by updateSeekBar.
			if (!bound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Passes a newly loaded playlist to the audio service, carrying over the service's
	 * current track and playback state.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// Realignment happens only when the service's playlist is not the one this screen
				// already had.
				if (!servicePlaylist.isSame(this.playlist)) {
					// A playlist from another source is left with the service: the method returns
					// before setPlaylist.
					if (!servicePlaylist.hasSameSource(newPlaylist)) {
						return;
					}
					// Example: the service was on index 3, but item 3 of the new list is a
					// different track, so the search tries the service's current item, then its
					// URI, and ends at -1 when neither is found.
					int savedTrack = servicePlaylist.getCurrentTrackIndex();
					if (savedTrack == -1 || !AudioItem.isSameTrack(newPlaylist.getTrack(savedTrack),
							audioService.getCurrentItem())) {
						AudioItem savedItem = audioService.getCurrentItem();
						if (savedItem != null) {
							savedTrack = newPlaylist.indexOf(savedItem);
							if (savedTrack == -1) {
								savedTrack = newPlaylist.indexOfUri(savedItem.getUri());
							}
						} else {
							savedTrack = -1;
						}
					}
					// hasTrack rejects -1 and out-of-range values, so a failed search leaves the
					// new playlist's current track unchanged.
					if (newPlaylist.hasTrack(savedTrack)) {
						newPlaylist.setCurrentTrack(savedTrack);
					}
				}
				// Copies the service's playback state so the new list reports the same state as
				// the service.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// Reached for every non-null pair that did not return early, including a service that
			// had no playlist yet.
			audioService.setPlaylist(newPlaylist);
			audioService.notifyPlaylistChanged();
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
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
	 * Maps the type codes used by setRingtone and the context menu to display names: 1 ringtone, 2
	 * notification sound, 4 alarm sound.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String ringtoneName;
		switch (ringtoneType) {
			case 1: {
				ringtoneName = this.getString(R.string.ringtone);
				break;
			}
			case 2: {
				ringtoneName = this.getString(R.string.notification_sound);
				break;
			}
			case 4: {
				ringtoneName = this.getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return ringtoneName;
	}

	private void setTimeTotal(String text) {
		// The view is looked up lazily and cached, so the call works before and after the controls
		// are inflated.
		if (totalTimeView == null) {
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	final void setTimeCurrent(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays. The result
	 * arrives as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, in PlaylistManagerReceiver.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent("com.weldenia.shirine2016.Audio84213.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
				Audio84213_PlaylistManager.class);
		// The template carries the name, load mode, play order and repeat mode; play order and
		// repeat mode come from preferences.
		Playlist newList = new PlaylistExpander(this).setName("Audio84213/playlist_512827_499528_84213").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(this.getPlayOrder()).setRepeatMode(this.getRepeatMode())
				.setClassName(this.getClass().getName()).build();
		if (newList != null) {
			// The template is handed over through the manager's static current playlist, which the
			// receiver reads back after expansion.
			Audio84213_PlaylistManager.setCurrentPlaylist(newList);
			expandIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILES_RES_ID", R.array.Audio84213_track_files);
			expandIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio84213_track_titles);
			expandIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio84213_track_descriptions);
			expandIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio84213_track_types);
			expandIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", "Audio84213_playlist.json");
			// Saving after expansion gives later loadPlaylist calls a saved file to read.
			expandIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
			showRefreshProgress();
		} else {
			// If no template could be built, the list is redrawn with the playlist it already had.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			this.updateList(this.getListView());
		}
	}

	final void setTrackTitle(String title) {
		// statusText mirrors the title so it can be saved with the instance state and compared in
		// the Stopped handling.
		this.statusText = title;
		if (titleView == null) {
			titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * The stored preference wins, defaulting to OFF when absent. The playlist, service and OFF
	 * fallbacks run only when no preferences object is returned. The stored text must be a
	 * RepeatMode constant name, because valueOf throws otherwise.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.weldenia.shirine2016.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			mode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode: stored preference with a SEQUENTIAL default, then
	 * playlist, service and SEQUENTIAL when no preferences object is returned.
	 */
	final PlayOrder getPlayOrder() {
		PlayOrder order = null;
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.weldenia.shirine2016.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			order = PlayOrder.valueOf(sharedPreferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (order == null) {
			if (playlist != null) {
				order = playlist.getPlayOrder();
			} else if (audioService != null) {
				order = audioService.getPlayOrder();
			} else {
				order = PlayOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	private void saveListPosition() {
		// Example: with row 5 at the top, scrolled 12 pixels past its start, this stores index 5
		// and top -12, which updateList passes to setSelectionFromTop.
		int index = getListView().getFirstVisiblePosition();
		View itemView = getListView().getChildAt(0);
		int top = itemView == null ? 0 : itemView.getTop();
		SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					// Also records the playback state name and the current track index when a
					// playlist exists.
					PlaybackState state = playlist.getPlaybackState();
					editor.putString("playerState", state.name());
					editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
				}
				// commit writes synchronously, so the values are stored before the activity goes
				// on pausing.
				editor.commit();
			}
		}
	}

	/**
	 * Compares by source rather than by object, so a reloaded copy of the same playlist still
	 * counts as playing.
	 */
	final boolean isPlaylistPlaying() {
		return this.audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist());
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// getPhoneType returns 0 (PHONE_TYPE_NONE) on devices without telephony.
			return telephonyManager.getPhoneType() != 0;
		} else {
			return true;
		}
	}

	/**
	 * Text priority: the service's now-playing text plus the item URI when the item allows it;
	 * otherwise this playlist's current item through buildTrackText; otherwise the screen title.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			// The no_track placeholder is never shared as a song title.
			if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
				text = getString(R.string.listening_to, title);
			}
			AudioItem audioItem = this.audioService.getCurrentItem();
			if (audioItem != null && audioItem.includeUriInShare()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += audioItem.getUri();
			}
		} else if (this.playlist != null && this.playlist.getCurrentTrackIndex() != -1) {
			text = buildTrackText(this.playlist.getCurrentItem());
		}
		// Reached when nothing above produced text, for example with no service and no current
		// track.
		if (text.length() == 0) {
			text = this.getString(R.string.listening_to, ActionBarHelper.getTitle(this, this.titleResId));
		}
		Intent sendIntent = new Intent("android.intent.action.SEND");
		sendIntent.setType("text/plain");
		sendIntent.putExtra("android.intent.extra.TEXT", text);
		return sendIntent;
	}

	/**
	 * Before onCreateOptionsMenu has created the refresh item, the request is remembered in
	 * refreshProgress and replayed there.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgress = false;
		} else {
			refreshProgress = true;
		}
	}

	/**
	 * Also clears any pending request, so a spinner asked for before the menu existed is not shown
	 * later.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView((View) null);
		}
		refreshProgress = false;
	}


	final void updateSeekBar() {
		// Looked up again on each call because onStop clears the field.
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service plays this screen's playlist; otherwise it
			// is disabled and left as it is.
			if (this.audioService != null && this.isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						this.setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					// The service reports -1 for an unknown position, shown as 0:00 with the bar
					// at zero; duration uses the same rule.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						this.setTimeCurrent(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						this.setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						this.setTimeTotal(TimeFormatter.format(duration));
					} else {
						this.setTimeTotal("0:00");
					}
					if (audioService.isPlaying()) {
						// Schedules the next progress update in 1000 ms only while playing, so a
						// paused or stopped track stops the updates.
						seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on each call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
				// The buttons follow the service's playing flag whenever the bar is refreshed.
				this.updatePlayPause(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	final void savePlaylist() {
		Intent saveIntent = new Intent("com.weldenia.shirine2016.Audio84213.PlaylistManager.action.SAVE", null, this, Audio84213_PlaylistManager.class);
		saveIntent.putExtra("com.weldenia.shirine2016.PlaylistManager.extra.FILENAME", "Audio84213_playlist.json");
		// The manager saves the static current playlist, so it is set before the service starts.
		Audio84213_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		// AudioLoader is told before the default handling finishes the activity.
		AudioLoader.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Each button works only through the bound service; with no service the play, pause and
		// stop taps do nothing.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the play intent asks for index 0.
					int currentTrack = playlist != null ? playlist.getCurrentTrackIndex() : 0;
					playIntent.putExtra("com.weldenia.shirine2016.extra.TRACK_INDEX", currentTrack);
					// PLAYER_TYPE 0 is the same value onStart sends when binding.
					playIntent.putExtra("com.weldenia.shirine2016.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While this playlist plays, the service moves to the previous track; otherwise
				// only the local current track moves and the list redraws, without starting
				// playback.
				if (this.isPlaylistPlaying()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					this.playlist.moveToPrevious();
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Mirrors the previous button, moving forward with a MANUAL change reason when
				// nothing of this playlist is playing.
				if (this.isPlaylistPlaying()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					this.playlist.moveToNext(TrackChangeReason.MANUAL);
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE from the stored order.
				if (this.getPlayOrder() == PlayOrder.SEQUENTIAL) {
					this.setPlayOrder(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					this.setPlayOrder(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
				// for each step.
				RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						this.setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	private void setPlayOrder(PlayOrder newPlayOrder, String message) {
		// Applies the order to the local playlist and to the service's playlist, reshuffling each
		// where needed, then updates the indicator, stores the choice and shows the message.
		boolean playlistSame = false;
		if (playlist != null) {
			playlist.setPlayOrder(newPlayOrder);
			if (newPlayOrder == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(newPlayOrder);
			if (newPlayOrder == PlayOrder.SHUFFLE) {
				// If the service's playlist already shares its order with the just-shuffled local
				// one, it is not shuffled again, so both keep the same sequence.
				if (this.playlist != null) {
					playlistSame = servicePlaylist.sharesOrderWith(this.playlist);
				} else {
					playlistSame = false;
				}
				if (!playlistSame) {
					servicePlaylist.shuffle();
				}
			}
		}
		this.updateShuffleIndicator(newPlayOrder);
		// Same preferences file and key that getPlayOrder reads, so the choice survives restarts.
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.weldenia.shirine2016.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newPlayOrder.name());
				editor.commit();
			}
		}
		// Menu callers pass null and get no toast.
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void updateShuffleIndicator(PlayOrder newPlayOrder) {
		// Unknown orders fall back to the shuffle-off image.
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (newPlayOrder) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				}
				case SHUFFLE: {
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				}
			}
		}
	}

	private void setRepeatMode(RepeatMode newRepeatMode, String message) {
		// The service, the local playlist, the indicator and the stored preference are all
		// updated, so getRepeatMode reads the new value next time.
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (this.playlist != null) {
			playlist.setRepeatMode(newRepeatMode);
		}
		this.updateRepeatIndicator(newRepeatMode);
		// Same preferences file and key that getRepeatMode reads.
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.weldenia.shirine2016.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void updateRepeatIndicator(RepeatMode newRepeatMode) {
		// Unknown modes fall back to the repeat-off image.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (newRepeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id is the adapter row set in onCreateContextMenu and the group id selects the
		// action; listOffset turns the row into a playlist index.
		int itemId = item.getItemId();
		if (itemId != -1) {
			int position = itemId + this.listOffset;

			switch (item.getGroupId()) {
				case 1: {
					// Each ringtone-type group runs only while its menu option is enabled; group 3
					// maps to type 4, the alarm sound.
					if (ringtoneEnabled) {
						this.setRingtone(position, 1);
					}
					break;
				}
				case 2: {
					if (notificationEnabled) {
						this.setRingtone(position, 2);
					}
					break;
				}
				case 3: {
					if (alarmEnabled) {
						this.setRingtone(position, 4);
					}
					break;
				}
				case 4: {
					// Shares the chosen row's text rather than the playing track's, falling back
					// to the screen title when the text is empty.
					if (shareEnabled) {
						Intent shareIntent = null;
						boolean selectValid = true;
						if (playlist == null) {
							selectValid = false;
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (selectValid) {
							AudioItem audioItem = playlist.getTrack(position);
							if (audioItem != null) {
								String text = this.buildTrackText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ActionBarHelper.getTitle(this, this.titleResId));
								}
								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						if (shareIntent != null) {
							this.startActivity(shareIntent);
						}
					}
					break;
				}
				// Stores the item and shows the progress dialog; onPrepareDialog starts the actual
				// fetch for trackInfoItem.
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getTrack(position);
						if (audioItem != null) {
							audioItem.getTrackType().isLiveStream();
							this.trackInfoItem = audioItem;
							this.showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				// Groups 11 and 12 download a cacheable, non-live track, with autoplay on and off
				// respectively. Without a bound cache service the same request goes out as a
				// DOWNLOAD intent.
				case 11: {
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getTrack(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.startDownload(audioItem.getUri(), false, true);
							} else {
								Intent startIntent = new Intent("com.weldenia.shirine2016.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
										AudioCacheService.class);
								startIntent.putExtra("com.weldenia.shirine2016.extra.FROM_URI", audioItem.getUri());
								startIntent.putExtra("com.weldenia.shirine2016.extra.AUTOPLAY", true);
								startService(startIntent);
							}
						}
					}
					break;
				}
				case 12: {
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getTrack(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.startDownload(audioItem.getUri(), false, false);
							} else {
								Intent startIntent = new Intent("com.weldenia.shirine2016.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
										AudioCacheService.class);
								startIntent.putExtra("com.weldenia.shirine2016.extra.FROM_URI", audioItem.getUri());
								startIntent.putExtra("com.weldenia.shirine2016.extra.AUTOPLAY", false);
								startService(startIntent);
							}
						}
					}
					break;
				}
				case 13: {
					// Cancelling needs the bound cache service; without it nothing happens.
					if (this.playlist != null && this.cacheService != null) {
						final AudioItem audioItem = this.playlist.getTrack(position);
						if (audioItem != null) {
							this.cacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				}
				// Groups 14 and 15 both play the row through playTrack.
				case 14: {
					playTrack(position);
					break;
				}
				case 15: {
					playTrack(position);
					break;
				}
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing; other rows are ignored.
				case 16: {
					if (audioService != null && playlist != null) {
						boolean stopPlayback = playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentTrack(position);
						if (stopPlayback) {
							this.audioService.notifyPlaylistChanged();
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						boolean stopPlayback = playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentTrack(position);
						if (stopPlayback) {
							this.audioService.notifyPlaylistChanged();
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				// Resets the saved progress for the row. If that row is playing, the service also
				// seeks to 0. The list redraws whenever anything was reset.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean needRefresh = false;
						boolean stopPlayback = playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentTrack(position);
						if (stopPlayback) {
							this.audioService.notifyPlaylistChanged();
							this.audioService.setAutoPlay(false);
							this.audioService.setPosition(0);
							if (this.cacheService != null) {
								this.cacheService.setProgress(playlist.getPositionKey(position), 0);
							}
							needRefresh = true;
						} else if (this.cacheService != null) {
							this.cacheService.setProgress(playlist.getPositionKey(position), 0);
							needRefresh = true;
						}
						if (needRefresh) {
							BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached copy, directly or through a DELETE intent when the cache
				// service is not bound.
				case 19: {
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getTrack(position);
						if (audioItem != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteItem(audioItem.getUri());
							} else {
								Intent startIntent = new Intent("com.weldenia.shirine2016.AudioCache.action.DELETE", null, this.getApplicationContext(),
										AudioCacheService.class);
								startIntent.putExtra("com.weldenia.shirine2016.extra.FROM_URI", audioItem.getUri());
								startService(startIntent);
							}
						}
					}
					break;
				}
				// Unknown groups go to the superclass; every handled group returns true.
				default: {
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		// Sets up the layout, controls and action bar, restores saved track info, then obtains the
		// playlist either through the manager service or directly from resources. The order
		// matters: restored flags are read before deciding which load to start.
		super.onCreate(icicle);
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub is replaced by the controls layout, so the button lookups below find their
			// views only after this inflate.
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep their own root id.
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) controlsView.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// ColorParser may throw for a bad color string; the title then keeps its
						// layout color.
						trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException iae) {
						// Ignore.
					}
				}
			}
		}

		// Every control is wired to onClick, which dispatches on the view id.
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleButton = (View) this.findViewById(R.id.indicator_shuffle_box);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		View repeatButton = findViewById(R.id.indicator_repeat_box);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// -1 marks the title resource as not yet read.
		if (this.titleResId == -1) {
			this.titleResId = ActionBarHelper.getTitleResId(this);
		}

		ActionBar ab = this.getSupportActionBar();
		if (ab != null) {
			ActionBarHelper.styleActionBar(ab, false, homeUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTitle(this, ab, titleResId);
		}
		ListView listView = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		this.registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadBackground(backgroundImage, this.getResources(), R.drawable.audio84213_background_image);
		}
		boolean restoringTrackInfo = false;
		// Restores what onSaveInstanceState stored, under the same keys.
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			lastBadHtml = icicle.getString("LastBad7Html");
			trackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
			// A pending fetch or an open info dialog both count as restoring track info, which
			// changes the load age below.
			restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (this.statusText != null) {
				// Puts the last title back before any broadcast arrives.
				setTrackTitle(statusText);
			}
			refreshProgress = icicle.getBoolean("StartProgressWhenActionReady");
			refreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		needsRefresh = false;
		// No new load is started while the manager is already loading or expanding; that run's
		// broadcast delivers the playlist instead.
		if (!Audio84213_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio84213_track_types, R.array.Audio84213_track_files);
			if (playlistExpandable) {
				this.refreshAction = true;
				long maxAge;
				// Normally a saved playlist up to 86400000 ms (one day) old is accepted; while
				// track info is being restored, 0 is passed instead.
				if (!showingTrackInfo && !restoringTrackInfo) {
					maxAge = 86400000l;
				} else {
					maxAge = 0l;
				}
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built straight from the resource arrays and listed
				// without the manager service.
				playlist = new PlaylistExpander(this).setName("Audio84213/playlist_512827_499528_84213").setResources(this, R.array.Audio84213_track_files, R.array.Audio84213_track_titles, R.array.Audio84213_track_descriptions, R.array.Audio84213_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(this.getPlayOrder()).setRepeatMode(this.getRepeatMode())
						.setClassName(this.getClass().getName()).build();
				this.updateList(listView);
			}
		} else {
			// Fresh starts still work out the flags when a load is already under way; restored
			// starts keep the saved ones.
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio84213_track_types,
						R.array.Audio84213_track_files);
				refreshAction = playlistExpandable;
			}
			if (Audio84213_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// AudioLoader gets the content layout here and the lifecycle calls below.
		AudioLoader.attach(this, (LinearLayout) findViewById(R.id.contentLayout));

		ViewHelper.setup(this);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Adds listOffset to the row to find the playlist track; rows outside the playlist get no
		// items.
		int realPos = adapterMenuInfo.position + this.listOffset;
		if (this.playlist != null && this.playlist.hasTrack(realPos)) {
			AudioItem audioItem = this.playlist.getTrack(realPos);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				// The info item is offered only when the track exists; every item carries the
				// adapter row as its id for onContextItemSelected.
				menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone option also needs telephony.
			if (this.ringtoneEnabled && this.isPhoneCapable()) {
				menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled) {
				menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Android creates each managed dialog once per id and reuses it; onPrepareDialog refreshes
		// its contents before every showing.
		switch (id) {
			case DIALOG_THEME_CHOOSER: {
				dialog = AboutDialog.create(this);
				break;
			}
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new SecondClearFlagOnClick(this))
						.setOnCancelListener(new SecondClearFlagOnCancel(this)).create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner goes through SecondCancelTaskOnCancel with this activity.
				progressDialog.setOnCancelListener(new SecondCancelTaskOnCancel(this));
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share provider gets its intent when the menu is created, from createShareIntent at
		// that moment.
		if (this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(this.createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		menuInflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item stays only for expandable playlists, and a spinner requested earlier is
		// shown now that the item exists.
		if (refreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgress) {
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
		// AudioLoader is told before the superclass teardown.
		AudioLoader.onDestroy(this);
		super.onDestroy();
		AudioService audioService = this.audioService;
		if (trackInfoTask != null) {
			// Cancelling the task and clearing the item means no fetch result is handled after
			// destruction.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		this.audioService = null;
		if (backgroundImage != null) {
			// Drops the background drawables from the image view before the field is cleared.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Only non-negative playlist indices start playback; the superclass still receives every
		// click.
		int realPos = position + this.listOffset;
		if (realPos >= 0) {
			this.playTrack(realPos);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean helpItem = false;
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.refresh: {
				// The list position is saved first so updateList can restore it after the expanded
				// playlist arrives.
				saveListPosition();
				expandPlaylist();
				break;
			}
			case R.id.repeat_mode_off: {
				// Repeat menu choices are taken only when a playlist exists; otherwise the item
				// falls through to the helpers below.
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				// After applying the order, handled is left false, so the item also goes to
				// ActionBarHelper and then the superclass.
				setPlayOrder(PlayOrder.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlayOrder(PlayOrder.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.goto_current_track: {
				// Selects the current track's row while this screen's playlist is the one playing;
				// the no_current_track toast shows only when there is no current track.
				int currentTrack = -1;
				if (this.playlist != null) {
					AudioService audioService = this.audioService;
					if (isPlaylistPlaying()) {
						currentTrack = audioService.getPlaylist().getCurrentTrackIndex();
					}
				}
				if (currentTrack != -1) {
					getListView().setSelection(currentTrack - this.listOffset);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.share: {
				startActivity(createShareIntent());
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		// Unhandled items go first to ActionBarHelper and then to the superclass; the return value
		// is true when any of them took the item.
		if (!handled) {
			if (ActionBarHelper.handleOptionsItem(this, item)) {
				helpItem = true;
			} else {
				boolean superHandled = super.onOptionsItemSelected(item);
				if (superHandled) {
					helpItem = true;
				}
			}
		} else {
			helpItem = true;
		}
		return helpItem;
	}

	@Override
	protected void onPause() {
		AudioLoader.onPause(this);
		super.onPause();
		// The position is saved on every pause so the list reopens at the same row.
		saveListPosition();
		resumed = false;
	}

	@SuppressWarnings("boxing")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For track info, each section's heading, divider and text are shown together when the
		// value is non-empty and hidden together otherwise. For the progress dialog, the fetch
		// that matches the item's type is started.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Filled only while showingTrackInfo is set and the view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView value;
				value = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (value != null) {
					// An empty title is replaced by the no-title text rather than hidden.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						value.setText(trackInfoTitle);
					} else {
						value.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
				value = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (value != null) {
						value.setText(trackInfoArtist);
						value.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (value != null) {
						value.setVisibility(View.GONE);
					}
				}
				View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
				View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
				value = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (value != null) {
						value.setText(trackInfoAlbum);
						value.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (value != null) {
						value.setVisibility(View.GONE);
					}
				}
				View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
				View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
				value = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (value != null) {
						value.setText(trackInfoYear);
						value.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (value != null) {
						value.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
				value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (value != null) {
						value.setText(trackInfoShoutcast);
						value.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (value != null) {
						value.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
				value = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (value != null) {
						value.setText(trackInfoDescription);
						value.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog has laid out its text.
							scrollView.post(new SecondScrollToPositionRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (value != null) {
						value.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem audioItem = this.trackInfoItem;
			if (audioItem != null) {
				if (audioItem.getTrackType().isLiveStream()) {
					// A live stream queries Shoutcast metadata unless its URI is the stored
					// lastBadHtml one, which gets empty metadata through postTrackInfo at once.
					if (isNewBadHtml(audioItem.getUri())) {
						trackInfoItem = audioItem;
						SecondPlaybackCallback callback = new SecondPlaybackCallback(this, audioItem);
						ShoutcastInfoTask task;
						task = new ShoutcastInfoTask(callback);
						trackInfoTask = task;
						task.execute(audioItem.getUri());
					} else {
						postTrackInfo(audioItem, LoadResult.empty());
					}
				} else {
					trackInfoItem = audioItem;
					SecondTrackInfoCallback callback;
					callback = new SecondTrackInfoCallback(this, audioItem);
					// Bundled assets are read through an AssetFileDescriptor; anything else is
					// fetched by URI with RemoteMetadataLoader.
					if (audioItem.isAsset()) { // Is a local file
						MetadataLoader task;
						task = new MetadataLoader(callback);
						trackInfoTask = task;
						try {
							String path = audioItem.getUri();
							// Asset paths are relative to the playlist folder. For example, folder
							// "audio" and URI "a.mp3" open "audio/a.mp3". An empty folder leaves
							// the URI as it is. A dialog restored before the playlist has loaded
							// takes the folder the playlist is named after.
							String folder = (playlist != null ? playlist.getFolder() : "Audio84213/playlist_512827_499528_84213");
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared and
							// SecondShowTrackRunnable is posted with the item.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new SecondShowTrackRunnable(this, audioItem));
							}
						}
					} else {
						RemoteMetadataLoader task;
						task = new RemoteMetadataLoader(callback);
						trackInfoTask = task;
						task.execute(audioItem.getUri());
					}
				}
			} else if (mainHandler != null) {
				// Without an item, SecondShowTrackErrorRunnable is posted instead.
				mainHandler.post(new SecondShowTrackErrorRunnable(this));
			}
		}
	}

	void postTrackInfo(AudioItem item, LoadResult loaded) {
		// Clearing both fields first means onSaveInstanceState no longer stores a pending fetch,
		// and onDestroy has no task to cancel. The result is then handled on the main thread.
		trackInfoTask = null;
		trackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new TrackLoadedRunnable(this, item, loaded));
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat choices every time
		// the menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				MenuItem selectedMode;
				PlayOrder playOrder = this.getPlayOrder();
				if (playOrder == PlayOrder.SEQUENTIAL) {
					selectedMode = submenu.findItem(R.id.shuffle_mode_off);
				} else {
					selectedMode = submenu.findItem(R.id.shuffle_mode_on);
				}
				if (selectedMode != null) {
					selectedMode.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = this.getRepeatMode();
				int selectedModeId;
				switch (repeatMode) {
					case OFF: {
						selectedModeId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						selectedModeId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						selectedModeId = R.id.repeat_mode_all;
						break;
					}
					default: {
						selectedModeId = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem selectedMode = submenu.findItem(selectedModeId);
				if (selectedMode != null) {
					selectedMode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's stored status decides: EXPANDED runs expansion
		// again, SAVED reloads the saved file with a one-day maximum age, and other statuses do
		// nothing.
		if (playlistExpandable) {
			AudioLoader.onRestart();
			PlaylistStatus status = Audio84213_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000l);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Kept until onResume, when the list applies it.
		listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			// Applied once and cleared, so a later resume does not jump back to it.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		AudioLoader.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		resumed = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Every key written here is read back in onCreate or onRestoreInstanceState; the key names
		// must stay identical on both sides.
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// Written only while a fetch is pending, so a restored activity restarts the fetch only in
		// that case.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read only while the dialog is showing; otherwise the last stored
		// value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
		outState.putBoolean("NeedRefreshAction", refreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		// Binds the player and cache services and registers the three receivers, each only if not
		// already done, then refreshes the seek bar. onStop undoes each step.
		super.onStart();
		AudioLoader.onStart(this);
		ActionBarHelper.updateActionBar(this.getSupportActionBar(), titleResId);
		// The player type preference is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is skipped when already bound or pending, so a start after playTrack's bind does
		// not bind twice.
		if (!bound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.weldenia.shirine2016.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.weldenia.shirine2016.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.weldenia.shirine2016.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null; onStop unregisters and nulls it,
		// so start and stop stay balanced.
		if (audioServiceReceiver == null) {
			IntentFilter componentFilter = new IntentFilter("com.weldenia.shirine2016.broadcast.STATE_CHANGED");
			componentFilter.addAction("com.weldenia.shirine2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
			componentFilter.addAction("com.weldenia.shirine2016.broadcast.POSITION_CHANGED");
			componentFilter.addAction("com.weldenia.shirine2016.broadcast.TRACK_CHANGED");
			componentFilter.addAction("com.weldenia.shirine2016.broadcast.ERROR");
			componentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, componentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter componentFilter = new IntentFilter("com.weldenia.shirine2016.SetRingtoneService.RINGTONE_SET");
			componentFilter.addAction("com.weldenia.shirine2016.SetRingtoneService.ERROR");
			componentFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, componentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter componentFilter = new IntentFilter("com.weldenia.shirine2016.Audio84213.PlaylistManager.broadcast.PLAYLIST_LOADED");
			componentFilter.addAction("com.weldenia.shirine2016.Audio84213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			componentFilter.addAction("com.weldenia.shirine2016.Audio84213.PlaylistManager.broadcast.PLAYLIST_SAVED");
			componentFilter.addAction("com.weldenia.shirine2016.Audio84213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			componentFilter.addAction("com.weldenia.shirine2016.Audio84213.PlaylistManager.broadcast.ERROR");
			componentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, componentFilter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, then
		// releases every binding and receiver taken in onStart.
		super.onStop();
		if (this.playlistExpandable) {
			if (!Audio84213_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds through the same connection objects used to bind, and only when a bind was
		// requested.
		if (bindRequested) {
			unbindService(playerConnection);
			bound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing the cached views makes later calls look them up again after the next start.
		titleView = null;
		seekBar = null;
		// Also drops any pending spinner request, since the manager's broadcasts are no longer
		// received.
		this.hideRefreshProgress();
		AudioLoader.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}

	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio84213 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			Audio84213 activity = this.activity;
		}
	}

	/**
	 * Receives the service's state, position, now-playing text, track and error broadcasts while
	 * registered between onStart and onStop.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Audio84213 activity;

		public AudioServiceReceiver(Audio84213 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!activity.isPlaylistPlaying()) {
				return; // only react while this activity's playlist is the service's playlist
			}
			if ("com.weldenia.shirine2016.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.weldenia.shirine2016.extra.STATE");
				intent.getIntExtra("com.weldenia.shirine2016.extra.PLAYER_TYPE", 0);
				// The state extra must hold a PlaybackState constant name; Enum.valueOf throws for
				// a null or unknown name.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the new title and the pause button and resets the bar and
					// current time to zero.
					case Preparing: {
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPause(true);
						if (activity.timeBlinker != null && activity.currentTimeView != null) {
							activity.timeBlinker.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeCurrent("0:00");
						break;
					}
					case Playing: {
						activity.updateSeekBar();
						activity.updatePlayPause(true);
						if (activity.timeBlinker != null && activity.currentTimeView != null) {
							activity.timeBlinker.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Paused shows the play button and starts the blinker.
					case Paused: {
						activity.updatePlayPause(false);
						if (activity.timeBlinker != null) {
							activity.timeBlinker.start();
						}
						break;
					}
					// Stopped resets the bar and current time and blanks the title unless it
					// already shows the no_track text.
					case Stopped: {
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeCurrent("0:00");
						activity.updatePlayPause(false);
						if (activity.timeBlinker != null && activity.currentTimeView != null) {
							activity.timeBlinker.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					}
				}
				// After every state change the list redraws so its rows match the new state.
				BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.weldenia.shirine2016.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.weldenia.shirine2016.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setTimeCurrent(TimeFormatter.format(seekPosition));
				}
			} else if ("com.weldenia.shirine2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.weldenia.shirine2016.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; while stopped, other text is replaced by
				// a blank title unless no_track is already shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = activity.getString(R.string.no_track);
				} else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped) {
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				activity.setTrackTitle(nowPlayingText);
			} else if ("com.weldenia.shirine2016.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes.
			} else if ("com.weldenia.shirine2016.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.weldenia.shirine2016.extra.ERROR_MESSAGE");
				// Error messages replace the title; a missing message changes nothing.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the manager's load, expand, save and error results for this screen's playlist.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio84213 activity;

		public PlaylistManagerReceiver(Audio84213 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.weldenia.shirine2016.Audio84213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean refreshService;
				// Decided before the playlist is replaced: the service is refreshed only if it
				// exists and either has no playlist or has one with the same source as the old
				// local playlist.
				if (activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().hasSameSource(activity.playlist)) {
					refreshService = false;
				} else {
					refreshService = true;
				}
				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder playOrder = activity.getPlayOrder();
				Playlist receivedPlaylist = Audio84213_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null) {
					// The received playlist takes the stored repeat and shuffle settings before it
					// reaches the service or the list.
					activity.playlist = receivedPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);
					activity.syncServicePlaylist(activity.playlist);
					activity.updateList(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlayOrder());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					// Loaded playlists are saved again at once.
					activity.savePlaylist();
					if (refreshService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.notifyPlaylistChanged();
					}
					activity.updateSeekBar();
					// A paused service playing this playlist restarts the blinker.
					if (activity.audioService != null && activity.isPlaylistPlaying()) {
						if (activity.audioService.getState() == PlaybackState.Paused) {
							if (activity.timeBlinker != null) {
								activity.timeBlinker.start();
							}
						}
					}
				}
			} else if ("com.weldenia.shirine2016.Audio84213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the playlist is expanded from the
				// resources.
				activity.expandPlaylist();
			} else if ("com.weldenia.shirine2016.Audio84213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, except that nothing is saved here and the
				// refresh spinner is hidden afterwards.
				boolean refreshService;
				if (activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().hasSameSource(activity.playlist)) {
					refreshService = false;
				} else {
					refreshService = true;
				}
				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder playOrder = activity.getPlayOrder();
				Playlist receivedPlaylist = Audio84213_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null) {
					activity.playlist = receivedPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);
					activity.syncServicePlaylist(activity.playlist);
					activity.updateList(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlayOrder());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					if (refreshService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.notifyPlaylistChanged();
					}
				}
				activity.hideRefreshProgress();
			} else if ("com.weldenia.shirine2016.Audio84213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.
			} else if ("com.weldenia.shirine2016.Audio84213.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status hides the spinner. The status extra must be a
				// PlaylistStatus constant name, because valueOf throws for any other text.
				String statusName = intent.getStringExtra("com.weldenia.shirine2016.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: {
							activity.hideRefreshProgress();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService results.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio84213 activity;

		public SetRingtoneReceiver(Audio84213 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.weldenia.shirine2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do once the ringtone is set.
			} else if ("com.weldenia.shirine2016.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not shown here.
			}
		}
	}
}
