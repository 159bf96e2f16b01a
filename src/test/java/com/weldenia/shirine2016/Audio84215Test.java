/*
 * Drives the Audio84215 album screen under Robolectric the way a user would, checking its list,
 * playback controls, options and context menus, caching and rotation against the real AudioService
 * and AudioCacheService. Each test opens the screen through open(), which builds a fresh activity
 * and settles the Host before returning it. The Host made in services() is shared by every step of
 * that test. Each action is followed by host.settle() before its result is read. Broadcasts or
 * toasts from earlier steps are cleared when a later check must see only its own.
 */
package com.weldenia.shirine2016;

import static com.weldenia.shirine2016.Host.broadcasts;
import static com.weldenia.shirine2016.Host.contextItem;
import static com.weldenia.shirine2016.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The album screen Audio84215 worked as a user works it, on the album's own tracks, with its real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio84215Test {
	/**
	 * Package prefix joined to the preferences file name, intent extra keys and broadcast actions
	 * checked below.
	 */
	private static final String P = "com.weldenia.shirine2016.";
	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	/**
	 * Kept so a test can pause, stop, destroy or rotate the screen that open() last built; each
	 * call to open() replaces it.
	 */
	private ActivityController<Audio84215> controller;

	@Before
	public void services() {
		host = new Host().bindable();
		// The tone assets last 1.5 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
	}

	/**
	 * Takes the activity through its whole startup lifecycle and settles the Host before
	 * returning, so checks see the screen after its queued startup work.
	 */
	private Audio84215 open() {
		controller = Robolectric.buildActivity(Audio84215.class).setup();
		host.settle();
		return controller.get();
	}

	@Test
	public void opensExpandedAndSavedThenLoadedFromItsFile() {
		Audio84215 a = open();
		// On a first open there is no saved playlist yet, so the three tracks are built afresh,
		// announced as PLAYLIST_EXPANDED and written to Audio84215_playlist.json.
		assertEquals(3, a.getListAdapter().getCount());
		assertEquals("Tone E4", ((AudioItem) a.getListAdapter().getItem(0)).getTitle());
		assertTrue(broadcasts().contains("PLAYLIST_EXPANDED"));
		assertTrue(app.getFileStreamPath("Audio84215_playlist.json").exists());

		controller.pause().stop().destroy();
		host.settle();
		// Clearing the first open's broadcasts means the checks below can only pass or fail on
		// what the second open sends.
		shadowOf(app).clearBroadcastIntents();
		// The second open finds the saved file, so the same three tracks arrive as PLAYLIST_LOADED
		// with no new expansion.
		a = open();
		assertEquals(3, a.getListAdapter().getCount());
		assertTrue(broadcasts().contains("PLAYLIST_LOADED"));
		assertFalse(broadcasts().contains("PLAYLIST_EXPANDED"));
	}

	@Test
	public void aTappedRowPlaysAndTheControlsActOnTheService() {
		Audio84215 a = open();
		AudioService service = host.service(AudioService.class);
		// Row 1 is the second track, Tone G4, and tapping it starts playback.
		host.tapRow(a.getListView(), 1);
		assertEquals(PlaybackState.Playing, service.getState());
		View root = a.getWindow().getDecorView();
		assertEquals("Tone G4", text(root, R.id.track_title));
		// The duration set in services() is 1500 ms, which the total-time label shows as "0:01",
		// so the half second is dropped rather than rounded up.
		assertEquals("0:01", text(root, R.id.time_total));
		assertEquals(View.VISIBLE, root.findViewById(R.id.pause).getVisibility());

		SeekBar seekBar = root.findViewById(R.id.seekbar);
		// The bar's range is the track length in milliseconds, so a progress value is also a
		// position.
		assertEquals(1500, seekBar.getMax());
		// A change flagged as coming from the user seeks the service to the same 700 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
		host.settle();
		assertEquals(700, service.getPosition());

		root.findViewById(R.id.pause).performClick();
		host.settle();
		assertEquals(PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, root.findViewById(R.id.play).getVisibility());
		// While paused, next moves from Tone G4 to the third track, Tone B4, and prev goes back to
		// G4.
		root.findViewById(R.id.next).performClick();
		host.settle();
		assertEquals("Tone B4", text(root, R.id.track_title));
		root.findViewById(R.id.prev).performClick();
		host.settle();
		assertEquals("Tone G4", text(root, R.id.track_title));
		root.findViewById(R.id.stop).performClick();
		host.settle();
		assertEquals(PlaybackState.Stopped, service.getState());
		// Play after stop restarts playback, and the options-menu stop item then has the same
		// effect as the stop button.
		root.findViewById(R.id.play).performClick();
		host.settle();
		assertEquals(PlaybackState.Playing, service.getState());
		shadowOf(a).clickMenuItem(R.id.stop);
		host.settle();
		assertEquals(PlaybackState.Stopped, service.getState());
	}

	@Test
	public void optionsMenuSetsModesOpensAboutAndRefreshes() {
		Audio84215 a = open();
		// clickMenuItem returns whether the screen handled the item, so these asserts also check
		// that both ids are wired.
		assertTrue(shadowOf(a).clickMenuItem(R.id.repeat_mode_all));
		assertTrue(shadowOf(a).clickMenuItem(R.id.shuffle_mode_on));
		// Both modes are stored under their enum names in the preferences file named after
		// AudioActivity, and the repeat mode also reaches the playlist.
		assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
		assertEquals(RepeatMode.ALL_TRACKS, a.playlist.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on,
				shadowOf(((android.widget.ImageView) a.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());

		assertTrue(shadowOf(a).clickMenuItem(R.id.about));
		// Dialog id 0 is the one the about item opens.
		assertTrue(shadowOf(a).getDialogById(0).isShowing());

		shadowOf(a).clickMenuItem(R.id.share);
		Intent share = shadowOf(a).getNextStartedActivity();
		// No row has been tapped here, and the shared text carries the album title, Album 84215.
		assertEquals(a.getString(R.string.listening_to, "Album 84215"), share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(app).clearBroadcastIntents();
		shadowOf(a).clickMenuItem(R.id.refresh);
		host.settle();
		// Refresh builds the list afresh and announces PLAYLIST_EXPANDED again, even though a
		// saved file already exists.
		assertTrue(broadcasts().contains("PLAYLIST_EXPANDED"));

		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
	}

	@Test
	public void contextMenuShowsTrackInfoSharesAndSetsANotificationSound() throws Exception {
		// Every asset file descriptor maps to one data source, so the album and year registered
		// for "asset" apply to whichever track the dialog reads.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		Audio84215 a = open();
		// Context group 6 on row 0 asks for track info, which appears as dialog id 2.
		a.onContextItemSelected(contextItem(6, 0));
		host.settle();
		AlertDialog dialog = (AlertDialog) shadowOf(a).getDialogById(2);
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		View view = dialog.getWindow().getDecorView();
		assertEquals("Tone E4", text(view, R.id.title_text));
		assertEquals("Tones", text(view, R.id.album_text));
		assertEquals("2016", text(view, R.id.year_text));
		assertEquals("A 1.5 second sine tone at 330 Hz.", text(view, R.id.description_text));
		// No artist is registered, so the artist line is hidden rather than left blank.
		assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());

		// Group 4 shares the row's track, here row 2, Tone B4.
		a.onContextItemSelected(contextItem(4, 2));
		assertEquals(a.getString(R.string.listening_to, "Tone B4"), shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// With storage mounted, group 2 sends row 1 to SetRingtoneService; type 2 is
		// RingtoneManager.TYPE_NOTIFICATION, and AUDIO_FOLDER carries the playlist name.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a.onContextItemSelected(contextItem(2, 1));
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("Audio84215/playlist_512827_499528_84215", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals("Tone G4", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).getTitle());

		// With no phone radio, group 1 starts no service and shows a toast instead.
		shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		a.onContextItemSelected(contextItem(1, 1));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReloadedListWithThePlayingTrackElsewhereKeepsThatTrackCurrent() {
		Audio84215 a = open();
		host.tapRow(a.getListView(), 1);
		// The rebuilt order is 2, 0, 1, so Tone G4, playing from index 1, now sits at index 2, and
		// index 1 holds Tone E4.
		Playlist reloaded = new PlaylistExpander(app).setName("Audio84215/playlist_512827_499528_84215")
				.withTracks(Arrays.asList(a.playlist.getTrack(2), a.playlist.getTrack(0), a.playlist.getTrack(1))).build();
		Audio84215_PlaylistManager.setCurrentPlaylist(reloaded);
		// After the screen picks up the loaded list, the current item has to follow Tone G4 rather
		// than stay on the old index.
		app.sendBroadcast(new Intent(P + "Audio84215.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		host.settle();
		assertEquals("Tone G4", reloaded.getCurrentItem().getTitle());
	}

	@Test
	public void trackInfoAskedForJustBeforeARotationShowsAfterIt() {
		// Track info is requested and, with no settle in between, a new activity is built from
		// what Host.rotated gives for the old controller.
		open().onContextItemSelected(contextItem(6, 0));
		Audio84215 a = Robolectric.buildActivity(Audio84215.class).setup(Host.rotated(controller, 3)).get();
		host.settle();
		AlertDialog dialog = (AlertDialog) shadowOf(a).getDialogById(2);
		assertTrue(dialog.isShowing());
		assertEquals("Tone E4", text(dialog.getWindow().getDecorView(), R.id.title_text));
	}

	@Test
	public void theCacheServiceIsBoundBesideThePlayerAndUnboundBesideIt() throws Exception {
		Audio84215 a = open();
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The screen holds the same instance the Host bound.
		assertSame(cache, a.audioCache);
		AudioItem item = (AudioItem) a.getListAdapter().getItem(0);
		// An existing empty file is recorded as the cached copy of the first track's URL, after
		// which the screen reports that URL as cached.
		File file = new File(app.getFilesDir(), "cached.wav");
		assertTrue(file.createNewFile());
		cache.setFilePath(item.getUrl(), file.getPath());
		assertTrue(a.isCached(item.getUrl()));

		controller.pause().stop();
		// Stopping unbinds two connections, the player's and the cache's, and clears cacheBound.
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
		assertFalse(a.cacheBound);
	}

	@Test
	public void backOnTheScreenWhileAnotherAlbumPlaysLeavesThatAlbumWithTheService() {
		Audio84215 a = open();
		// The screen is stopped and the service is given another album before the screen restarts,
		// as when a user comes back while that album plays.
		controller.pause().stop();
		Playlist other = new PlaylistExpander(app).setName("Audio84213/playlist_512827_499528_84213").setResources(app, R.array.Audio84213_track_files,
				R.array.Audio84213_track_titles, R.array.Audio84213_track_descriptions, R.array.Audio84213_track_types).build();
		host.service(AudioService.class).setPlaylist(other);
		controller.restart();
		host.settle();
		// The other album stays on the service and this screen's own list is unchanged.
		assertSame(other, host.service(AudioService.class).getPlaylist());
		assertEquals("Tone E4", ((AudioItem) a.getListAdapter().getItem(0)).getTitle());
	}

	@Test
	public void goToCurrentTrackSelectsThePlayingRowAndToastsOnlyWithoutOne() {
		Audio84215 a = open();
		shadowOf(a).clickMenuItem(R.id.goto_current_track);
		assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		host.tapRow(a.getListView(), 2);
		// Toasts are reset so that the zero count covers only the second request.
		ShadowToast.reset();
		a.getListView().setSelection(0);
		shadowOf(a).clickMenuItem(R.id.goto_current_track);
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(2, a.getListView().getSelectedItemPosition());
	}

	@Test
	public void theCachePassStopsATrackPausedBeforeAnotherPlays() {
		Audio84215 a = open();
		// The pass runs by calling doInBackground directly, with its owner set by hand.
		PlaylistCacheTaskSecondary pass = new PlaylistCacheTaskSecondary();
		pass.owner = a;
		String first = ((AudioItem) a.getListAdapter().getItem(0)).getKey();
		host.tapRow(a.getListView(), 0);
		a.findViewById(R.id.pause).performClick();
		host.settle();
		pass.doInBackground(new Object[0]);
		// A paused track keeps its PAUSED cache status.
		assertEquals(CacheState.PAUSED, a.audioCache.getStatus(first));
		host.tapRow(a.getListView(), 1);
		// Once another row is playing, the same pass marks the earlier paused track STOPPED.
		pass.doInBackground(new Object[0]);
		assertEquals(CacheState.STOPPED, a.audioCache.getStatus(first));
	}
}
