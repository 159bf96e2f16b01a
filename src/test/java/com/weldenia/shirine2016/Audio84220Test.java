/*
 * Drives the Audio84220 album screen under Robolectric the way a user would, against its real
 * player and cache services. Each test opens a fresh screen through open(), which settles the Host
 * before returning it. The context and sharedText helpers wrap a context-menu action with a settle
 * and read back the text of the next send intent. Tests cover the expanded-then-loaded playlist
 * file, playback controls and seeking, menus, every context action including setting all three
 * sound types, live-stream status in the info dialog, cache binding and the cache pass.
 */
package com.weldenia.shirine2016;

import static com.weldenia.shirine2016.Host.broadcasts;
import static com.weldenia.shirine2016.Host.contextItem;
import static com.weldenia.shirine2016.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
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

/** The album screen Audio84220 worked as a user works it, on the album's own tracks, with its real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio84220Test {
	/**
	 * Package prefix joined to the preferences file name and broadcast actions checked below.
	 */
	private static final String P = "com.weldenia.shirine2016.";
	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	private ActivityController<Audio84220> controller;

	@Before
	public void services() {
		host = new Host().bindable();
		// The tone assets last 1.5 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
	}

	/**
	 * Takes the activity through its whole startup lifecycle and settles the Host before
	 * returning.
	 */
	private Audio84220 open() {
		controller = Robolectric.buildActivity(Audio84220.class).setup();
		host.settle();
		return controller.get();
	}

	/**
	 * Fires the context item for this group and row, then settles.
	 */
	private void context(Audio84220 a, int group, int row) {
		a.onContextItemSelected(contextItem(group, row));
		host.settle();
	}

	/**
	 * Takes the next activity started through the application, requires a send intent and returns
	 * its text; each call uses up one started activity.
	 */
	private String sharedText() {
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensExpandedAndSavedThenLoadedFromItsFile() {
		Audio84220 a = open();
		assertEquals(3, a.getListAdapter().getCount());
		assertEquals("Tone C4", ((AudioItem) a.getListAdapter().getItem(0)).getTitle());
		// A first open has no saved playlist, so the tracks are built afresh and written to
		// Audio84220_playlist.json.
		assertTrue(broadcasts().contains("PLAYLIST_EXPANDED"));
		assertTrue(app.getFileStreamPath("Audio84220_playlist.json").exists());

		controller.pause().stop().destroy();
		host.settle();
		// Clearing the first open's broadcasts leaves only what the second open sends, which must
		// be PLAYLIST_LOADED from the saved file.
		shadowOf(app).clearBroadcastIntents();
		a = open();
		assertEquals(3, a.getListAdapter().getCount());
		assertTrue(broadcasts().contains("PLAYLIST_LOADED"));
		assertFalse(broadcasts().contains("PLAYLIST_EXPANDED"));
	}

	@Test
	public void aTappedRowPlaysAndTheControlsActOnTheService() {
		Audio84220 a = open();
		AudioService service = host.service(AudioService.class);
		// Row 1 is Tone D4.
		host.tapRow(a.getListView(), 1);
		assertEquals(PlaybackState.Playing, service.getState());
		View root = a.getWindow().getDecorView();
		assertEquals("Tone D4", text(root, R.id.track_title));
		// The 1500 ms duration shows as "0:01", so the half second is dropped.
		assertEquals("0:01", text(root, R.id.time_total));
		assertEquals(View.VISIBLE, root.findViewById(R.id.pause).getVisibility());

		SeekBar seekBar = root.findViewById(R.id.seekbar);
		assertEquals(1500, seekBar.getMax());
		// A change to 700 flagged as from the user seeks the service to 700 ms, the bar's range
		// being the length in milliseconds.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
		host.settle();
		assertEquals(700, service.getPosition());

		root.findViewById(R.id.pause).performClick();
		host.settle();
		assertEquals(PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, root.findViewById(R.id.play).getVisibility());
		// While paused, next moves to Tone E4 and prev returns to Tone D4.
		root.findViewById(R.id.next).performClick();
		host.settle();
		assertEquals("Tone E4", text(root, R.id.track_title));
		root.findViewById(R.id.prev).performClick();
		host.settle();
		assertEquals("Tone D4", text(root, R.id.track_title));
		root.findViewById(R.id.stop).performClick();
		host.settle();
		assertEquals(PlaybackState.Stopped, service.getState());
		// Play after stop restarts playback, and the menu stop item then stops it as the button
		// does.
		root.findViewById(R.id.play).performClick();
		host.settle();
		assertEquals(PlaybackState.Playing, service.getState());
		shadowOf(a).clickMenuItem(R.id.stop);
		host.settle();
		assertEquals(PlaybackState.Stopped, service.getState());
	}

	@Test
	public void optionsMenuSetsModesSharesOpensAboutAndRefreshes() {
		Audio84220 a = open();
		assertTrue(shadowOf(a).clickMenuItem(R.id.repeat_mode_all));
		shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
		// Both modes are stored under their enum names in the preferences file named after
		// AudioActivity.
		assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
		assertEquals(RepeatMode.ALL_TRACKS, a.playlist.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on,
				shadowOf(((android.widget.ImageView) a.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());

		// Once row 0 plays, the shared text names that track, Tone C4.
		host.tapRow(a.getListView(), 0);
		shadowOf(a).clickMenuItem(R.id.share);
		assertEquals("Listening to Tone C4", sharedText());

		assertTrue(shadowOf(a).clickMenuItem(R.id.about));
		// The about item's dialog is id 0 and is the last dialog shown.
		assertEquals(Integer.valueOf(0), shadowOf(a).getLastShownDialogId());
		assertTrue(shadowOf(a).getDialogById(0).isShowing());

		shadowOf(app).clearBroadcastIntents();
		shadowOf(a).clickMenuItem(R.id.refresh);
		host.settle();
		// Refresh builds the list afresh and announces PLAYLIST_EXPANDED again.
		assertTrue(broadcasts().contains("PLAYLIST_EXPANDED"));

		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
	}

	@Test
	public void contextMenuShowsTrackInfoSetsSoundsAndShares() throws Exception {
		// Every asset descriptor maps to the one data source that carries the album and year.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		Audio84220 a = open();
		context(a, 6, 0);
		AlertDialog dialog = (AlertDialog) shadowOf(a).getDialogById(2);
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		View info = dialog.getWindow().getDecorView();
		assertEquals("Tone C4", text(info, R.id.title_text));
		assertEquals("Tones", text(info, R.id.album_text));
		assertEquals("2016", text(info, R.id.year_text));
		assertEquals("A 1.5 second sine tone at 262 Hz.", text(info, R.id.description_text));
		// No artist is registered, so that line is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Groups 1, 2 and 3 set rows 0, 1 and 2 as ringtone, notification and alarm sounds, in
		// this array's order.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int group = 1; group <= 3; group++) {
			// Each round settles once and stops as soon as that type's default URI is set; after
			// 50 rounds the assert below decides.
			context(a, group, group - 1);
			// The service copies on its own worker thread.
			for (int wait = 0; wait < 50 && RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]) == null; wait++) {
				host.settle();
			}
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
		}
		assertTrue(broadcasts().contains("RINGTONE_SET"));

		// Group 4 on row 2 shares Tone E4.
		context(a, 4, 2);
		assertEquals("Listening to Tone E4", sharedText());
	}

	@Test
	public void aReloadedListWithThePlayingTrackElsewhereKeepsThatTrackCurrent() {
		Audio84220 a = open();
		// The rebuilt order is 2, 0, 1, which moves the playing Tone D4 to index 2, so the current
		// item must follow the track after the load broadcast.
		host.tapRow(a.getListView(), 1);
		Playlist reloaded = new PlaylistExpander(app).setName("Audio84220/playlist_512827_499528_84220")
				.withTracks(Arrays.asList(a.playlist.getTrack(2), a.playlist.getTrack(0), a.playlist.getTrack(1))).build();
		Audio84220_PlaylistManager.setPlaylist(reloaded);
		app.sendBroadcast(new Intent(P + "Audio84220.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		host.settle();
		assertEquals("Tone D4", reloaded.getCurrentItem().getTitle());
	}

	@Test
	public void trackInfoAskedForJustBeforeARotationShowsAfterIt() {
		// There is no settle between the info request and rebuilding from what Host.rotated gives.
		open().onContextItemSelected(contextItem(6, 0));
		Audio84220 a = Robolectric.buildActivity(Audio84220.class).setup(Host.rotated(controller, 3)).get();
		host.settle();
		AlertDialog dialog = (AlertDialog) shadowOf(a).getDialogById(2);
		assertTrue(dialog.isShowing());
		assertEquals("Tone C4", text(dialog.getWindow().getDecorView(), R.id.title_text));
	}

	@Test
	public void aLiveStreamsStatusFillsTheInfoDialogOnce() {
		Audio84220 a = open();
		AudioItem item = (AudioItem) a.getListAdapter().getItem(1);
		// The status fills the dialog as "On air" after a blank line below the title, listeners 5
		// with 3 in brackets, peak 9, maximum 50 and bitrate 128 kbps.
		new ItemPlaybackListener(a, item).onLoaded(new LoadResult("On air", 1, 5, 3, 9, 50, 128));
		// Exactly one main-looper task runs, so that single task has to fill the dialog.
		shadowOf(Looper.getMainLooper()).runOneTask();
		View info = shadowOf(a).getDialogById(2).getWindow().getDecorView();
		assertEquals("Tone D4\n\nOn air", text(info, R.id.title_text));
		assertEquals("Stream is online\nListeners: 5 (3)\nPeak listeners: 9\nMaximum listeners: 50\nBitrate: 128 kbps",
				text(info, R.id.shoutcast_text));
		// The track's own description is shown beside the stream status.
		assertEquals("A 1.5 second sine tone at 294 Hz.", text(info, R.id.description_text));
	}

	@Test
	public void theCacheServiceIsBoundBesideThePlayerAndUnboundBesideIt() throws Exception {
		Audio84220 a = open();
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The screen holds the same instance the Host bound.
		assertSame(cache, a.audioCacheService);
		AudioItem item = (AudioItem) a.getListAdapter().getItem(0);
		File file = new File(app.getFilesDir(), "cached.wav");
		assertTrue(file.createNewFile());
		// An existing empty file is recorded for the first track's URI, and the static
		// isCachedFile then reports that URI as cached for this screen.
		cache.setFilePath(item.getUri(), file.getPath());
		assertTrue(Audio84220.isCachedFile(a, item.getUri()));

		controller.pause().stop();
		// Stopping unbinds the player's and cache's connections and clears cacheBound.
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
		assertFalse(a.cacheBound);
	}

	@Test
	public void goToCurrentTrackSelectsThePlayingRowAndToastsOnlyWithoutOne() {
		Audio84220 a = open();
		shadowOf(a).clickMenuItem(R.id.goto_current_track);
		assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		host.tapRow(a.getListView(), 2);
		// Toasts are reset so the zero count covers only the second request.
		ShadowToast.reset();
		a.getListView().setSelection(0);
		shadowOf(a).clickMenuItem(R.id.goto_current_track);
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(2, a.getListView().getSelectedItemPosition());
	}

	@Test
	public void theCachePassStopsATrackPausedBeforeAnotherPlays() {
		Audio84220 a = open();
		CacheRefreshTask pass = new CacheRefreshTask();
		// The pass runs through a direct doInBackground call with its activity set by hand; a
		// paused track stays PAUSED until another row plays, then becomes STOPPED.
		pass.activity = a;
		String first = ((AudioItem) a.getListAdapter().getItem(0)).getKey();
		host.tapRow(a.getListView(), 0);
		a.findViewById(R.id.pause).performClick();
		host.settle();
		pass.doInBackground(new Object[0]);
		assertEquals(CacheState.PAUSED, a.audioCacheService.getStatus(first));
		host.tapRow(a.getListView(), 1);
		pass.doInBackground(new Object[0]);
		assertEquals(CacheState.STOPPED, a.audioCacheService.getStatus(first));
	}
}
