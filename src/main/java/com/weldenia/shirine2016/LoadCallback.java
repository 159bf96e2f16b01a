package com.weldenia.shirine2016;

/**
 * Receives a live stream's status from ShoutcastInfoTask. Error codes: -1 the URL is not valid,
 * -2 the server could not be reached, -3 its answer is not a stream status.
 */
interface LoadCallback {
	void onLoaded(LoadResult result);

	void onError(String url, int errorCode);
}
