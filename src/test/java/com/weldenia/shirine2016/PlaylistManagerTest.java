/*
 * Drives the per-album playlist managers as IntentServices with the intents a screen sends
 * (EXPAND, LOAD, SAVE, CANCEL), and also checks Playlist's next, previous and shuffle rules. Each
 * test puts a playlist into a manager's static slot, delivers intents through handle, and checks
 * three things: the broadcasts that were sent, the JSON file in the app's files directory, and the
 * status that readStatus gives back. The order of calls matters: a playlist must be set before
 * EXPAND, and a file must be saved before LOAD can succeed.
 */
package com.weldenia.shirine2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist managers driven by the intents a screen sends, and the play rules of Playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P is the package prefix. X is the prefix of every PlaylistManager extra. Actions are built
     * as P + album + ".PlaylistManager.action." + action.
     */
    private static final String P = "com.weldenia.shirine2016.", X = P + "PlaylistManager.extra.";
    /**
     * NAME is given to the stub playlist as its name. FILE is passed as the FILENAME extra and is
     * the file that tests look for in the files directory.
     */
    private static final String NAME = "Audio84213/playlist_512827_499528_84213", FILE = "Audio84213_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates the service without starting it, so intents reach it only through handle.
     */
    private <T extends IntentService> T manager(Class<T> type) {
        return Robolectric.buildService(type).create().get();
    }

    /** Runs one intent as the worker thread would and returns the broadcasts it sent. */
    private List<Intent> handle(IntentService pm, String action, String album) {
        // Clearing first means the returned list holds only this intent's broadcasts. For example,
        // EXPAND's two broadcasts don't show up in a later LOAD's result.
        shadowOf(app).clearBroadcastIntents();
        Intent intent = new Intent(P + album + ".PlaylistManager.action." + action);
        intent.putExtra(X + "FILENAME", FILE);
        // Only EXPAND carries the resource ids of the album's track arrays. Its save flag set to
        // true is why the expected actions are "PLAYLIST_EXPANDED PLAYLIST_SAVED".
        if (action.equals("EXPAND")) {
            intent.putExtra(X + "FILES_RES_ID", R.array.Audio84213_track_files);
            intent.putExtra(X + "TITLES_RES_ID", R.array.Audio84213_track_titles);
            intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio84213_track_descriptions);
            intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio84213_track_types);
            intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        }
        // CANCEL goes through onStartCommand, the entry point of a started service. The cancel
        // tests depend on it taking effect before or during a later onHandleIntent.
        if (action.equals("CANCEL")) {
            pm.onStartCommand(intent, 0, 1);
        } else {
            try {
                // getDeclaredMethod finds only methods declared on the concrete class itself, so
                // each manager class must declare onHandleIntent itself. If one doesn't,
                // NoSuchMethodException turns into an AssertionError.
                Method onHandleIntent = pm.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(pm, intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return new ArrayList<>(shadowOf(app).getBroadcastIntents());
    }

    /**
     * The stub gives no track resources, so its tracks come only from the EXPAND intent's arrays.
     */
    private static Playlist stub() {
        return new PlaylistExpander(RuntimeEnvironment.getApplication()).setName(NAME).setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(PlayOrder.SEQUENTIAL).setRepeatMode(RepeatMode.OFF).setClassName(P + "Audio84213").build();
    }

    /**
     * The greedy pattern strips everything up to the last dot, so "a.b.PLAYLIST_SAVED" becomes
     * "PLAYLIST_SAVED". Names are joined with spaces and trimmed, so no broadcasts gives "".
     */
    private static String actions(List<Intent> sent) {
        StringBuilder s = new StringBuilder();
        for (Intent i : sent) s.append(i.getAction().replaceAll(".*\\.", "")).append(' ');
        return s.toString().trim();
    }

    @Test
    public void expandBuildsAndSavesTheAlbumsTracks() throws Exception {
        Audio84213_PlaylistManager.setCurrentPlaylist(stub());
        List<Intent> sent = handle(manager(Audio84213_PlaylistManager.class), "EXPAND", "Audio84213");
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", actions(sent));
        assertEquals(NAME, sent.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertTrue(new File(app.getFilesDir(), FILE).isFile());
        Playlist expanded = Audio84213_PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.Audio84213_track_titles);
        assertEquals(titles.length, expanded.size());
        assertEquals(titles[2], expanded.getItem(2).getTitle());
        AudioItem first = expanded.getItem(0);
        assertTrue(first.isAsset());
        assertFalse(first.getTrackType().isLiveStream());
        // The asset path is the playlist folder plus "/" plus the track's uri. open throws if the
        // asset is missing, which fails the test.
        assertNotNull(app.getAssets().open(expanded.getFolder() + "/" + first.getUri()));
        assertEquals(PlaylistStatus.SAVED, Audio84213_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadGivesBackTheSavedTracks() {
        Audio84213_PlaylistManager.setCurrentPlaylist(stub());
        handle(manager(Audio84213_PlaylistManager.class), "EXPAND", "Audio84213");
        Playlist saved = Audio84213_PlaylistManager.getCurrentPlaylist();
        // Clearing the static playlist makes LOAD rebuild it from the saved file and not reuse the
        // one in memory.
        Audio84213_PlaylistManager.setCurrentPlaylist(null);
        List<Intent> sent = handle(manager(Audio84213_PlaylistManager.class), "LOAD", "Audio84213");
        assertEquals("PLAYLIST_LOADED", actions(sent));
        Playlist loaded = Audio84213_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.hasSameSource(saved));
        assertEquals(saved.getFolder(), loaded.getFolder());
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            assertTrue(AudioItem.isSameTrack(saved.getItem(i), loaded.getItem(i)));
            assertEquals(saved.getItem(i).getDescription(), loaded.getItem(i).getDescription());
        }
        // After a successful load, the status recorded is FRESH and no longer SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio84213_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadOfAMissingOrBrokenFileIsNotLoadedWithItsStatus() throws Exception {
        // No file has been written yet in this test, so LOAD is expected to report NOT_FOUND.
        List<Intent> sent = handle(manager(Audio84213_PlaylistManager.class), "LOAD", "Audio84213");
        assertEquals("PLAYLIST_NOT_LOADED", actions(sent));
        assertEquals("NOT_FOUND", sent.get(0).getStringExtra(X + "STATUS"));
        // Mode 0 is MODE_PRIVATE. Text that isn't a playlist makes the next LOAD report
        // ERROR_LOADING and not NOT_FOUND.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        sent = handle(manager(Audio84213_PlaylistManager.class), "LOAD", "Audio84213");
        assertEquals("ERROR_LOADING", sent.get(0).getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio84213_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelledExpandSendsOneErrorWithCancelledExpanding() {
        Audio84213_PlaylistManager.setCurrentPlaylist(stub());
        Audio84213_PlaylistManager pm = manager(Audio84213_PlaylistManager.class);
        // The cancel is sent to the same instance before EXPAND. The test expects one ERROR
        // broadcast, no expanded or saved broadcast, and no file.
        handle(pm, "CANCEL", "Audio84213");
        List<Intent> sent = handle(pm, "EXPAND", "Audio84213");
        assertEquals("ERROR", actions(sent));
        assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio84213_PlaylistManager.readStatus(app));
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void saveCancelledWhileItRunsIsAnErrorAndWritesNoFile() {
        // Final so that the anonymous Playlist below can send CANCEL to this instance.
        final Audio84220_PlaylistManager pm = manager(Audio84220_PlaylistManager.class);
        // Overriding getTracks sends a CANCEL (start id 2) in the middle of SAVE, so the save is
        // expected to end in ERROR_SAVING with no file left.
        Audio84220_PlaylistManager.setPlaylist(new Playlist("id", "title", NAME, new ArrayList<AudioItem>()) {
            @Override
            public List<AudioItem> getTracks() {
                // The CANCEL comes in while the save builds the file's text.
                pm.onStartCommand(new Intent(P + "Audio84220.PlaylistManager.action.CANCEL"), 0, 2);
                return super.getTracks();
            }
        });
        List<Intent> sent = handle(pm, "SAVE", "Audio84220");
        assertEquals("ERROR", actions(sent));
        assertEquals("ERROR_SAVING", sent.get(0).getStringExtra(X + "STATUS"));
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void everyManagerExpandsSavesAndLoads() throws Exception {
        // Each album's manager class is found by name. Audio84220 and Audio84221 expose
        // setPlaylist, and the others expose setCurrentPlaylist.
        String[] albums = {"Audio84215", "Audio84216", "Audio84217", "Audio84218", "Audio84219", "Audio84220", "Audio84221", "Audio95241"};
        for (String album : albums) {
            Class<?> type = Class.forName(P + album + "_PlaylistManager");
            type.getDeclaredMethod(album.equals("Audio84220") || album.equals("Audio84221") ? "setPlaylist" : "setCurrentPlaylist", Playlist.class)
                    .invoke(null, stub());
            IntentService pm = manager(type.asSubclass(IntentService.class));
            // The album is the assertion message, so a failure names the manager that broke.
            assertEquals(album, "PLAYLIST_EXPANDED PLAYLIST_SAVED", actions(handle(pm, "EXPAND", album)));
            assertEquals(album, "PLAYLIST_LOADED", actions(handle(pm, "LOAD", album)));
            // All albums share FILE, so it is deleted before the next album expands. The result of
            // delete is ignored.
            new File(app.getFilesDir(), FILE).delete();
        }
    }

    /**
     * Each loop pass adds one track, so n passes give titles T0 to T(n-1) with uris t0.wav and
     * onward, and the title of track i is "T" + i.
     */
    private static Playlist tracks(int n) {
        PlaylistExpander expander = new PlaylistExpander("id", "title");
        for (int i = 0; i < n; i++) {
            expander.withTrackResources(new String[] {"t" + i + ".wav"}, new String[] {"T" + i}, new String[] {""}, new String[] {"audio"});
        }
        return expander.build();
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist p = tracks(3);
        p.setCurrentIndex(1);
        // From index 1 the move goes to 2. With repeat OFF, a MANUAL move at the last index
        // returns false and stays at 2.
        assertTrue(p.moveToNext(TrackChangeReason.END_OF_TRACK));
        assertFalse(p.moveToNext(TrackChangeReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.setRepeatMode(RepeatMode.ONE_TRACK);
        assertTrue(p.moveToNext(TrackChangeReason.END_OF_TRACK));
        assertEquals(2, p.getCurrentIndex());
        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from 2 to 0, and moveToPrevious wraps from 0 back to 2. With repeat
        // OFF, moving back from 0 returns false.
        assertTrue(p.moveToNext(TrackChangeReason.END_OF_TRACK));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
        p.setRepeatMode(RepeatMode.OFF);
        p.setCurrentIndex(0);
        assertFalse(p.moveToPrevious());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = tracks(8);
        p.setCurrentIndex(5);
        p.setPlayOrder(PlayOrder.SHUFFLE);
        Set<Integer> seen = new HashSet<>();
        seen.add(p.getCurrentIndex());
        // order starts with the current index 5 as its element 0, and then records each shuffled
        // index in turn.
        List<Integer> order = new ArrayList<>(seen);
        while (p.moveToNext(TrackChangeReason.END_OF_TRACK)) {
            // add returns false for an index already seen, so this assert fails if shuffle repeats
            // a track before the moves run out.
            assertTrue(seen.add(p.getCurrentIndex()));
            order.add(p.getCurrentIndex());
        }
        assertEquals(8, seen.size());
        assertTrue(p.moveToPrevious());
        // The eight indices fill order[0..7] and the current one is order[7], so moving back once
        // is expected to land on order[6].
        assertEquals(order.get(6).intValue(), p.getCurrentIndex());
        assertEquals("T" + p.getCurrentIndex(), p.getCurrentItem().getTitle());
        p.setPlayOrder(PlayOrder.SEQUENTIAL);
        p.setCurrentIndex(3);
        // After going back to SEQUENTIAL, a MANUAL move from 3 goes to 4, with no shuffle order
        // left over.
        p.moveToNext(TrackChangeReason.MANUAL);
        assertEquals(4, p.getCurrentIndex());
    }
}
