/*
 * Checks the Audio84219 album screen under Robolectric with its real player and cache services.
 * setUp() opens one screen per test and keeps it, its controller and the bound AudioService in
 * fields. Small helpers tap views, rows, options-menu and context-menu items; tap and menu settle
 * the Host after acting. tapRow hands the whole step to the Host, and context leaves settling to
 * the test. The tests cover listing, binding, playback controls, seeking, modes, menus, track info
 * across rotation, setting sounds and the cache tasks that stop paused tracks.
 */
package com.weldenia.shirine2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The Audio84219 album screen on its own three tones, with its real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio84219Test {
	private static final String P = "com.weldenia.shirine2016.";
	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	private ActivityController<Audio84219> controller;
	private Audio84219 screen;
	private AudioService service;

	@Before
	public void setUp() {
		// The tone assets last 1.5 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		// The Host is made before the activity is built, and the AudioService is fetched only
		// after the first settle.
		host = new Host().bindable();
		controller = Robolectric.buildActivity(Audio84219.class).setup();
		screen = controller.get();
		host.settle();
		service = host.service(AudioService.class);
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	private void tapRow(int position) {
		host.tapRow(screen.getListView(), position);
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.settle();
	}

	/**
	 * Group chooses the context action and position chooses the row; the result is whether the
	 * screen handled the item.
	 */
	private boolean context(int group, int position) {
		return screen.onContextItemSelected(Host.contextItem(group, position));
	}

	/**
	 * Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
	 */
	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void listsTheAlbumsTracks() {
		assertEquals(3, screen.getListAdapter().getCount());
		assertEquals("Tone D5", ((AudioItem) screen.getListAdapter().getItem(1)).getTitle());
		assertEquals("Album 84219", screen.getSupportActionBar().getTitle());
		// The seek bar stays disabled until a track plays.
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void bindsTheCacheServiceBesideThePlayerAndUnbindsIt() {
		AudioCacheService cache = host.service(AudioCacheService.class);
		assertSame(cache, screen.cacheService);
		assertSame(service, screen.service);
		// The check passes if either the cache file name or the loading file name is
		// Audio84219_cache.dat.
		assertTrue("Audio84219_cache.dat".equals(cache.cacheFileName) || "Audio84219_cache.dat".equals(cache.loadingFileName));
		// Stopping unbinds two connections, the player's and the cache's, and clears cacheBound.
		controller.pause().stop();
		assertFalse(screen.cacheBound);
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void rowTapPlaysThatTrack() {
		tapRow(1);
		assertTrue(service.isPlaying());
		// The service plays the screen's own playlist object at the tapped index, and the controls
		// switch to pause.
		assertSame(screen.playlist, service.getPlaylist());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void controlsDriveTheService() {
		// With no track chosen, next starts playback; the second next lands on index 1 and prev
		// returns to 0, so the first next played index 0.
		tap(R.id.next);
		assertTrue(service.isPlaying());
		tap(R.id.next);
		assertEquals(1, screen.playlist.getCurrentIndex());
		tap(R.id.prev);
		assertEquals(0, screen.playlist.getCurrentIndex());
		tap(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(shown(R.id.play));
		tap(R.id.play);
		assertTrue(service.isPlaying());
		tap(R.id.stop);
		assertEquals(PlaybackState.Stopped, service.getState());
	}

	@Test
	public void userSeekMovesThePlayerAndTheTimeLabel() {
		tapRow(0);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// A change to 1000 flagged as from the user seeks the service to 1000 ms, and the
		// current-time label shows TimeFormatter's text for that value.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
		host.settle();
		assertEquals(1000, service.getPosition());
		assertEquals(TimeFormatter.format(1000), ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void shuffleAndRepeatBoxesSwitchTheModes() {
		// The shuffle box sets SHUFFLE on both the screen and the playlist and shows a toast
		// saying shuffle is on.
		tap(R.id.indicator_shuffle_box);
		assertEquals(PlayOrder.SHUFFLE, screen.getPlayOrder());
		assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// Two taps on the repeat box from the starting mode reach ALL_TRACKS on the screen and the
		// service; the menu items then set repeat off and sequential order directly.
		tap(R.id.indicator_repeat_box);
		tap(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, screen.getRepeatMode());
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		menu(R.id.repeat_mode_off);
		menu(R.id.shuffle_mode_off);
		assertEquals(RepeatMode.OFF, screen.playlist.getRepeatMode());
		assertEquals(PlayOrder.SEQUENTIAL, screen.getPlayOrder());
	}

	@Test
	public void anotherAlbumOnThePlayerLeavesThisListAlone() {
		Playlist other = new PlaylistExpander(app).setName("Audio84213/playlist_512827_499528_84213").setResources(app, R.array.Audio84213_track_files,
				R.array.Audio84213_track_titles, R.array.Audio84213_track_descriptions, R.array.Audio84213_track_types).build();
		service.setPlaylist(other);
		// A fresh connection callback with the service's own binder runs the screen's connect path
		// while another album is on the service; the screen keeps its own list, starting with Tone
		// C5.
		new AudioServiceConnection2(screen).onServiceConnected(null, service.onBind(null));
		assertEquals("Tone C5", ((AudioItem) screen.getListAdapter().getItem(0)).getTitle());
		assertSame(other, service.getPlaylist());
	}

	@Test
	public void gotoCurrentTrackSelectsThePlayingRow() {
		menu(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		tapRow(2);
		// Toasts are reset so the zero count covers only the second request.
		ShadowToast.reset();
		screen.getListView().setSelection(0);
		menu(R.id.goto_current_track);
		assertEquals(2, screen.getListView().getSelectedItemPosition());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void optionsMenuStopsSharesRefreshesAndShowsAbout() {
		tapRow(0);
		menu(R.id.stop);
		assertEquals(PlaybackState.Stopped, service.getState());
		menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// After stop, the shared text still names the track that was played, Tone C5.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Tone C5"));
		shadowOf(app).clearBroadcastIntents();
		menu(R.id.refresh);
		// Refresh announces PLAYLIST_EXPANDED under this album's own action name and keeps three
		// rows.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().equals(P + "Audio84219.PlaylistManager.broadcast.PLAYLIST_EXPANDED")));
		assertEquals(3, screen.getListAdapter().getCount());
		menu(R.id.about);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		menu(android.R.id.home);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void trackInfoDialogShowsTheRowsTrack() {
		// Group 6 on row 0 asks for track info; after two settles the dialog shows that row and
		// pendingItem is null.
		assertTrue(context(6, 0));
		host.settle();
		host.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		assertEquals("Tone C5", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A 1.5 second sine tone at 523 Hz.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		assertNull(screen.pendingItem);
	}

	@Test
	public void aReloadedListWithThePlayingTrackElsewhereKeepsThatTrackCurrent() {
		tapRow(1);
		Playlist reloaded = new PlaylistExpander(app).setName("Audio84219/playlist_512827_499528_84219")
				.withTracks(Arrays.asList(screen.playlist.getItem(2), screen.playlist.getItem(0), screen.playlist.getItem(1))).build();
		Audio84219_PlaylistManager.setCurrentPlaylist(reloaded);
		app.sendBroadcast(new Intent(P + "Audio84219.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		host.settle();
		assertEquals("Tone D5", reloaded.getCurrentItem().getTitle());
	}

	@Test
	public void trackInfoAskedForJustBeforeARotationShowsAfterIt() {
		assertTrue(context(6, 0));
		// There is no settle between the request and rebuilding from what Host.rotated gives for
		// the old controller.
		Audio84219 a = Robolectric.buildActivity(Audio84219.class).setup(Host.rotated(controller, 3)).get();
		host.settle();
		Dialog dialog = shadowOf(a).getDialogById(2);
		assertTrue(dialog.isShowing());
		assertEquals("Tone C5", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void liveStreamInfoReplacesTheSpinner() {
		AudioItem item = screen.playlist.getItem(0);
		// With pendingItem set to row 0, an empty load result delivered to TrackLoadListener still
		// opens the info AlertDialog, sets showingTrackInfo and clears pendingItem.
		screen.pendingItem = item;
		new TrackLoadListener(screen, item).onLoaded(LoadResult.empty());
		host.settle();
		assertTrue(screen.showingTrackInfo);
		assertNull(screen.pendingItem);
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	@Test
	public void contextMenuSetsAnAlarmSoundAndShares() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With storage mounted, group 3 sends row 1, Tone D5, to SetRingtoneService as an alarm
		// sound.
		assertTrue(context(3, 1));
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("Tone D5", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).getTitle());
		// Group 4 shares row 2, Tone E5.
		assertTrue(context(4, 2));
		assertEquals(app.getString(R.string.listening_to, "Tone E5"), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void ringtoneWithoutStorageIsRefused() {
		// With storage removed, group 2 is refused in a toast that names the notification sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		context(2, 0);
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theCachePassesStopATrackPausedBeforeAnotherPlays() {
		// Both tasks run by calling doInBackground directly, with their owner fields set by hand.
		CacheSyncTaskAlt pass = new CacheSyncTaskAlt();
		pass.owner = screen;
		CacheSyncTask sync = new CacheSyncTask();
		sync.activity = screen;
		String first = ((AudioItem) screen.getListAdapter().getItem(0)).getKey();
		tapRow(0);
		tap(R.id.pause);
		pass.doInBackground(new Object[0]);
		assertEquals(CacheState.PAUSED, screen.cacheService.getStatus(first));
		tapRow(1);
		pass.doInBackground(new Object[0]);
		assertEquals(CacheState.STOPPED, screen.cacheService.getStatus(first));
		// The first track is put back to PAUSED so CacheSyncTask starts from the same state the
		// pass before it saw.
		screen.cacheService.setItemStatus(first, CacheState.PAUSED);
		sync.doInBackground(new Object[0]);
		assertEquals(CacheState.STOPPED, screen.cacheService.getStatus(first));
	}
}
