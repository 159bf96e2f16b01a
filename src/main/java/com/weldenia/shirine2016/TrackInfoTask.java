package com.weldenia.shirine2016;

import android.os.AsyncTask;

/**
 * The task a screen holds while the info of one track loads (MetadataLoader, RemoteMetadataLoader,
 * ShoutcastInfoTask), so that it can cancel it.
 */
abstract class TrackInfoTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
