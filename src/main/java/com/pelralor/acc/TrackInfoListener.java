package com.pelralor.acc;

/**
 * Receives the tags that AssetMetadataTask or TrackInfoUrlTask read from a file, or null when the
 * file could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackDetails details);
}
