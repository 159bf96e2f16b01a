// Stand-in for Google Mobile Ads' AdListener (play-services-ads is not part of this build):
// the callbacks an interstitial's listener overrides, each doing nothing here.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLoaded() {
	}
}
