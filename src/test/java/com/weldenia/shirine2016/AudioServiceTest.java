/*
 * Drives the player service the way the album screens do, with Robolectric's shadow media player
 * standing in for playback. setUp registers three tone assets as playable data sources of 1500 ms
 * each. It registers a receiver that records each player broadcast in events as "ACTION extra",
 * binds the service, hands it a playlist built from resources, and turns autoplay off. Each send
 * clears events, delivers one intent and idles the main looper, so events then holds exactly what
 * that intent caused. Tests check event order and the playlist's current index and state after
 * play, pause, seek, next, previous and end of track.
 */
package com.weldenia.shirine2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven as the album screens drive it: bound, handed a playlist, sent intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * NAME is both the asset folder of the tones and the playlist name.
	 */
	private static final String P = "com.weldenia.shirine2016.", NAME = "Audio84213/playlist_512827_499528_84213";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver on the main looper; send clears it before each intent.
	 */
	private final List<String> events = new ArrayList<String>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() throws Exception {
		// The tone assets are the data sources the shadow player knows: 1.5 s each.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
		for (String file : new String[] {"track1.wav", "track2.wav", "track3.wav"}) {
			AssetFileDescriptor afd = app.getAssets().openFd(NAME + "/" + file);
			// MediaInfo(1500, 0) is a 1500 ms duration with no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), new ShadowMediaPlayer.MediaInfo(1500, 0));
			afd.close();
		}
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Takes the first present extra of STATE, NOW_PLAYING_TEXT and ERROR_MESSAGE, else
				// the int SEEK_POSITION, else nothing; for example "STATE_CHANGED Paused" or
				// "POSITION_CHANGED 700".
				String extra = intent.getStringExtra(P + "extra.STATE");
				extra = extra != null ? extra : intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
				extra = extra != null ? extra : intent.getStringExtra(P + "extra.ERROR_MESSAGE");
				extra = extra != null ? " " + extra : intent.hasExtra(P + "extra.SEEK_POSITION") ? " " + intent.getIntExtra(P + "extra.SEEK_POSITION", 0) : "";
				// Skipping the prefix plus the 10 characters of "broadcast." leaves the short
				// action name.
				events.add(intent.getAction().substring(P.length() + 10) + extra);
			}
		}, filter);
		Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
		controller = Robolectric.buildService(AudioService.class, bind).create();
		// Binding returns a LocalBinder whose getService gives the running player instance.
		service = (AudioService) ((LocalBinder) controller.get().onBind(bind)).getService();
		// The playlist is built from four parallel resource arrays: files, titles, descriptions
		// and types.
		playlist = new PlaylistExpander(app).setName(NAME).setResources(app, R.array.Audio84213_track_files, R.array.Audio84213_track_titles,
				R.array.Audio84213_track_descriptions, R.array.Audio84213_track_types).build();
		service.setPlaylist(playlist);
		service.notifyPlaylistChanged();
		service.setAutoPlay(false);
	}

	private void send(Intent intent) {
		events.clear();
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(String action) {
		send(new Intent(action, null, app, AudioService.class));
	}

	private void play(int index) {
		send(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
	}

	/**
	 * Checks that the service's current item is the very playlist item at index, that the playlist
	 * agrees on the index, and the state.
	 */
	private void assertCurrent(int index, PlaybackState state) {
		assertSame(playlist.getItem(index), service.getCurrentItem());
		assertEquals(index, playlist.getCurrentIndex());
		assertEquals(state, service.getState());
	}

	@Test
	public void playOfAnIndexPreparesThenPlaysIt() {
		play(1);
		// "Tone B4" is the title at index 1, and the 1500 ms duration comes from the registered
		// media info.
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Tone B4", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events);
		assertCurrent(1, PlaybackState.Playing);
		assertEquals(PlaybackState.Playing, playlist.getPlaybackState());
		assertEquals("Tone B4", service.getNowPlayingText());
		assertEquals(1500, service.getDuration());
	}

	@Test
	public void playWithNoCurrentTrackStartsTheFirst() {
		// An index of -1 means no track was chosen, so the first one plays.
		play(-1);
		assertCurrent(0, PlaybackState.Playing);
	}

	@Test
	public void pauseSeekResumeIfPausedAndStop() {
		play(0);
		send(service.getPauseAction());
		assertEquals(Arrays.asList("STATE_CHANGED Paused"), events);
		events.clear();
		service.seekTo(700);
		// seekTo is called directly, not by intent, so the looper is idled here to deliver its
		// broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("POSITION_CHANGED 700"), events);
		assertEquals(700, service.getPosition());
		Intent resume = new Intent(P + "audio.action.PLAY_IF_PAUSED", null, app, AudioService.class);
		// The same intent is reused; each putExtra replaces the item. A different item than the
		// paused one leaves the player paused; the paused item resumes it.
		send(resume.putExtra(P + "extra.AUDIO_ITEM", playlist.getItem(2)));
		assertEquals(PlaybackState.Paused, service.getState());
		send(resume.putExtra(P + "extra.AUDIO_ITEM", playlist.getItem(0)));
		assertEquals(Arrays.asList("STATE_CHANGED Playing"), events);
		send(service.getStopAction());
		assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events);
		// After stop the position reads -1 and the service reports idle.
		assertEquals(-1, service.getPosition());
		assertTrue(service.isIdle());
	}

	@Test
	public void playOfThePausedTrackInAnEqualNewPlaylistResumesIt() {
		play(1);
		send(service.getPauseAction());
		service.seekTo(700);
		shadowOf(Looper.getMainLooper()).idle();
		// As a screen's PLAYLIST_LOADED receiver does: a new playlist whose items are equal.
		playlist = new PlaylistExpander(app).setName(NAME).setResources(app, R.array.Audio84213_track_files, R.array.Audio84213_track_titles,
				R.array.Audio84213_track_descriptions, R.array.Audio84213_track_types).build();
		service.setPlaylist(playlist);
		service.notifyPlaylistChanged();
		play(1);
		// Only a Playing event and the kept 700 ms position: the track is not reopened, because
		// the new playlist's item equals the paused one.
		assertEquals(Arrays.asList("STATE_CHANGED Playing"), events);
		assertEquals(700, service.getPosition());
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffle() {
		play(2);
		send(service.getNextAction());
		// With repeat off, next on the last track does nothing and broadcasts nothing.
		assertTrue(events.isEmpty());
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		send(service.getNextAction());
		// With ALL_TRACKS, next wraps from index 2 to 0 and previous wraps back to 2.
		assertCurrent(0, PlaybackState.Playing);
		send(service.getPreviousAction());
		assertCurrent(2, PlaybackState.Playing);
		playlist.setPlayOrder(PlayOrder.SHUFFLE);
		AudioItem before = service.getCurrentItem();
		send(service.getNextAction());
		// In shuffle, next must move to another item, and previous must return to the one played
		// before.
		assertNotSame(before, service.getCurrentItem());
		assertCurrent(playlist.getCurrentIndex(), PlaybackState.Playing);
		send(service.getPreviousAction());
		assertSame(before, service.getCurrentItem());
	}

	/**
	 * Advances the main looper 1600 ms, past the 1500 ms track, so the end of track fires once;
	 * each call starts from the state the previous call left.
	 */
	private void endOfTrack(RepeatMode mode, int from, int then, PlaybackState state) {
		service.setRepeatMode(mode);
		play(from);
		events.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertCurrent(then, state);
	}

	@Test
	public void endOfTrackFollowsRepeatMode() {
		endOfTrack(RepeatMode.OFF, 0, 1, PlaybackState.Playing);
		endOfTrack(RepeatMode.OFF, 2, 2, PlaybackState.Stopped);
		endOfTrack(RepeatMode.ONE_TRACK, 1, 1, PlaybackState.Playing);
		// A repeated single track goes through the full open sequence again, not just a seek back
		// to the start.
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Tone B4", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events);
		endOfTrack(RepeatMode.ALL_TRACKS, 2, 0, PlaybackState.Playing);
	}

	@Test
	public void trackThatCannotBeOpenedGivesError() {
		// No media info is registered for this file, so opening it fails and the item's title
		// appears in the error.
		playlist = new Playlist("x", "x", NAME, Arrays.asList(new AudioItem("missing.wav", "Gone", "", TrackType.AUDIO)));
		service.setPlaylist(playlist);
		play(0);
		assertEquals("ERROR Unable to play Gone", events.get(events.size() - 1));
		assertEquals(PlaybackState.Stopped, service.getState());
	}

	@Test
	public void cachedTrackPlaysFromItsCacheFile() {
		// A separate cache instance whose binder is answered for the cache's START intent, so the
		// player binds to this instance.
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), new LocalBinder(cache));
		// The file is never created; the shadow player accepts the path because media info is
		// registered for it.
		String uri = "http://127.0.0.1/tone.wav", path = app.getFilesDir() + "/tone.wav";
		cache.setFilePath(uri, path);
		cache.setItemCached(uri, true);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1500, 0));
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		// Runs whatever create posted to the main looper before the playlist is set.
		shadowOf(Looper.getMainLooper()).idle();
		service.setPlaylist(new Playlist("x", "x", NAME, Arrays.asList(new AudioItem(uri, "Cached", "", TrackType.AUDIO))));
		play(0);
		assertEquals(PlaybackState.Playing, service.getState());
		// Not streaming means the track was opened from the cache file path rather than the URI.
		assertTrue(!service.isStreaming());
	}
}
