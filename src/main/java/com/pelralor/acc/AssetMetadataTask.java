package com.pelralor.acc;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets. Executed with the asset's
 * AssetFileDescriptor, which it closes.
 */
class AssetMetadataTask extends TrackInfoUrlTask {

    AssetMetadataTask(ResultHandler resultHandler) {
        super(resultHandler);
    }

    AssetMetadataTask(TrackInfoListener trackInfoListener) {
        super(trackInfoListener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) {
        AssetFileDescriptor afd = (AssetFileDescriptor) source;
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
