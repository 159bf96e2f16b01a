package com.weldenia.shirine2016;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the cache. The methods take no Context: AudioCacheService.onCreate hands over
 * the application context, so they work once that service has been created.
 */
final class NetworkUtils {
	static Context context;

	private static NetworkInfo activeNetwork() {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	/** Whether any network is connected. */
	static boolean isAvailable() {
		final NetworkInfo network = activeNetwork();
		return network != null && network.isConnected();
	}

	/** Whether the connected network is Wi-Fi. */
	static boolean isWifiAvailable() {
		return isAvailable() && activeNetwork().getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Whether the connected network is a mobile one. */
	static boolean isMobileAvailable() {
		return isAvailable() && activeNetwork().getType() == ConnectivityManager.TYPE_MOBILE;
	}

	static boolean isCacheEnabled() {
		return isWifiAvailable();
	}

	static boolean isProtectionEnabled() {
		return isWifiAvailable();
	}

	static boolean isAutoDownload() {
		return isMobileAvailable();
	}

	static boolean isPrecachingEnabled() {
		return isMobileAvailable();
	}
}
