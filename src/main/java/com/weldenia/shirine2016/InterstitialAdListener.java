/*
 * Handles interstitial ad events for AdManager. Closing or failing clears the manager's
 * interstitial, and closing also resumes paused audio through AudioService, using state shared in
 * InterstitialHelperBase, before telling the manager.
 */
package com.weldenia.shirine2016;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;

final class InterstitialAdListener extends AdListener {
	
	final AdManager manager;
	
	InterstitialAdListener(AdManager manager) {
		this.manager = manager;
	}
	

    @Override
    public final void onAdClosed() {
        manager.interstitial = null;

        final Context context = InterstitialHelperBase.pendingContext;

        // Audio is handled only when a context was saved and audio was paused for the ad;
        // pendingContext is cleared afterwards in every case.
        if (context != null && InterstitialHelperBase.audioPaused) {

            InterstitialHelperBase.updatePendingAudio(context);

            if (InterstitialHelperBase.pendingAudioItem != null) {
                // Ask the audio service to continue with the pending item
                Intent intent = new Intent("com.weldenia.shirine2016.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                intent.putExtra("com.weldenia.shirine2016.extra.AUDIO_ITEM", InterstitialHelperBase.pendingAudioItem);
                context.startService(intent);
                // Clearing the item after the start request keeps a later close from playing it
                // again.
                InterstitialHelperBase.pendingAudioItem = null;
            } else {
                InterstitialHelperBase.resumeAudio = false;
            }
        }
        InterstitialHelperBase.pendingContext = null;

        manager.onClosed();
    }

    @Override
    public final void onAdFailedToLoad(int errorCode) {
        manager.onLoadFinished();
        manager.interstitial = null;

        // onLoadFinished runs first and onLoadFailed last, after the interstitial has been
        // dropped.
        manager.onLoadFailed();
    }

    @Override
    public final void onAdLoaded() {
        manager.onLoadFinished();
    }
}
