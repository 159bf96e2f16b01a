/*
 * Checks that closing an interstitial ad clears the manager's ad and resumes the audio that was
 * paused for it, and that this happens only once. The test sets the static pending context, paused
 * flag and pending item on InterstitialHelperBase, then runs onAdClosed. It reads the service
 * intent that Robolectric recorded for the application.
 */
package com.weldenia.shirine2016;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdListenerTest {
    @Test
    public void closingTheAdResumesAudioPausedForIt() {
        Application app = RuntimeEnvironment.getApplication();
        AudioItem item = new AudioItem("track2.wav", "Track 2", "", TrackType.AUDIO);
        // These statics are shared state that the listener is expected to read, so they must be
        // set before onAdClosed runs. The asserts below check that the started intent's action,
        // target service and item match what is set here.
        InterstitialHelperBase.pendingContext = app;
        InterstitialHelperBase.audioPaused = true;
        InterstitialHelperBase.pendingAudioItem = item;
        AdManager manager = new AdManager();
        // Any non-null object works here, because the test only checks that closing sets this
        // field back to null.
        manager.interstitial = new Object();

        new InterstitialAdListener(manager).onAdClosed();

        assertNull(manager.interstitial);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.weldenia.shirine2016.audio.action.PLAY_IF_PAUSED", started.getAction());
        assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
        AudioItem sent = started.getParcelableExtra("com.weldenia.shirine2016.extra.AUDIO_ITEM");
        assertEquals("track2.wav", sent.getUri());

        // The pause is handled: a later close resumes nothing.
        new InterstitialAdListener(manager).onAdClosed();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
