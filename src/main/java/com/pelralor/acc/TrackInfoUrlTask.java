package com.pelralor.acc;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file with MediaMetadataRetriever. Executed with the file's URL.
 */
class TrackInfoUrlTask extends TrackInfoTask {

    /**
     * A screen's listener for all three lookups. It gets a live stream's status, or null when the
     * stream's server gave none; a file has no stream status, so a file lookup gives
     * TrackData.empty().
     */
    interface ResultHandler {
        void onTrackInfoResult(TrackData result);
    }

    private final TrackInfoListener trackInfoListener;

    TrackInfoUrlTask(ResultHandler resultHandler) {
        super(resultHandler);
        this.trackInfoListener = null;
    }

    TrackInfoUrlTask(TrackInfoListener trackInfoListener) {
        super(null);
        this.trackInfoListener = trackInfoListener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, params[0]);
            return new TrackDetails(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // setDataSource throws when the file can't be read.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Points the retriever at the file that the task was executed with. */
    void setDataSource(MediaMetadataRetriever retriever, Object source) {
        retriever.setDataSource((String) source, new HashMap<String, String>());
    }

    @Override
    protected void onPostExecute(Object result) {
        if (trackInfoListener != null) {
            trackInfoListener.onTrackInfo((TrackDetails) result);
        } else {
            resultHandler.onTrackInfoResult(TrackData.empty());
        }
    }
}
