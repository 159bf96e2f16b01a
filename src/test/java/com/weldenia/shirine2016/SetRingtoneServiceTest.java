/*
 * Runs SetRingtoneService on one intent, as a screen's context menu sends it, and checks the
 * result through the last broadcast and RingtoneManager's defaults. setSound builds the intent,
 * has Robolectric handle it on the test thread, and returns the last broadcast's action. The tests
 * then query the content resolver for the stored sound.
 */
package com.weldenia.shirine2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.database.Cursor;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService run with the intent a screen's context menu sends. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * This prefix is shared by the service's extras and by the broadcast actions the tests compare
	 * against.
	 */
	private static final String S = "com.weldenia.shirine2016.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();

	private String setSound(String file, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(S + "AUDIO_ITEM", new AudioItem(file, "Tone B4", "", TrackType.AUDIO));
		intent.putExtra(S + "AUDIO_FOLDER", "Audio84213/playlist_512827_499528_84213");
		intent.putExtra(S + "RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the last recorded broadcast is used, so broadcasts left over from earlier calls
		// don't affect the result.
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void setSoundBecomesTheDefaultOfItsType() throws Exception {
		assertEquals(S + "RINGTONE_SET", setSound("track2.wav", RingtoneManager.TYPE_NOTIFICATION));
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		// The stored row is expected to sit under Notifications with the track's file name and be
		// flagged as a notification.
		Cursor row = app.getContentResolver().query(sound, new String[] {"relative_path", "_display_name", "is_notification"}, null, null, null);
		row.moveToFirst();
		assertEquals("Notifications track2.wav 1", row.getString(0) + " " + row.getString(1) + " " + row.getInt(2));
		InputStream in = app.getContentResolver().openInputStream(sound);
		// The content copied into the store is compared against a fixed byte count.
		assertEquals(24044, in.readAllBytes().length);
		in.close();
		// Only the default of the requested type is set, so the ringtone default stays unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void trackThatCannotBeCopiedGivesError() {
		// A file that can't be copied is expected to broadcast ERROR and to leave the alarm
		// default unset.
		assertEquals(S + "ERROR", setSound("missing.wav", RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
