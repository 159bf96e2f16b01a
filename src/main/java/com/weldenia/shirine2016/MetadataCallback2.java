package com.weldenia.shirine2016;

/** Receives the tags of a track from MetadataLoader or RemoteMetadataLoader. */
interface MetadataCallback2 {
	void onInfoLoaded(TrackInfo trackInfo);
}
