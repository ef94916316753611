package com.pelralor.acc;

import android.os.AsyncTask;

/**
 * Base of the lookups that the screens' "Track info" action runs: MetadataTask for a live stream,
 * AssetMetadataTask for an asset and TrackInfoUrlTask for a remote file. A screen keeps the
 * running one so that it can cancel it. Results are delivered in onPostExecute, on the UI thread,
 * so a cancelled lookup delivers nothing.
 */
abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

    /** The screen's listener, or null when the task reports to one of the small listener classes. */
    final TrackInfoUrlTask.ResultHandler resultHandler;

    TrackInfoTask(TrackInfoUrlTask.ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }
}
