/*
 * Passes the result of a metadata lookup for one item to Audio453985.showTrackInfo, and on some
 * failures records the failing URL.
 */
package com.pelralor.acc;

final class Audio453985MetadataCallback implements MetadataTask.ResultListener {
    final Audio453985 audio;
    final AudioItem item;

    Audio453985MetadataCallback(final Audio453985 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackData data) {
        this.audio.showTrackInfo(this.item, data);
    }

    /**
     * An error makes no UI change, and the item is not used here.
     */
    @Override
    public final void onError(final String url, final int errorCode) {
        // Only these two codes store the URL in lastBadUrl. Other codes are ignored.
        if (errorCode == MetadataTask.ERROR_UNREACHABLE || errorCode == MetadataTask.ERROR_NO_STATUS) {
            this.audio.lastBadUrl = url;
        }
    }
}
