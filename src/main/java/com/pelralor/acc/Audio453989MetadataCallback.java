package com.pelralor.acc;

/**
 * Hands the loaded track data for item to the owner.
 */
final class Audio453989MetadataCallback implements MetadataTask.ResultListener {
    final Audio453989 owner;
    final AudioItem item;

    Audio453989MetadataCallback(final Audio453989 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackData data) {
        this.owner.showShoutcastTrackInfo(this.item, data);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only these two codes record the failing url in lastBadUrl; any other code is ignored.
        if (errorCode != MetadataTask.ERROR_UNREACHABLE && errorCode != MetadataTask.ERROR_NO_STATUS) {
            return;
        }
        this.owner.lastBadUrl = url;
    }
}
