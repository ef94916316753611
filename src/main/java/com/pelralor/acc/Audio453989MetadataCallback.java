package com.pelralor.acc;

/**
 * Hands the loaded track data for item to the owner.
 */
final class Audio453989MetadataCallback implements MetadataTask.ResultListener {
    final Audio453989 owner;
    final AudioItem item;

    Audio453989MetadataCallback(final Audio453989 audio453989, final AudioItem audioItem) {
        super();
        this.owner = audio453989;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final TrackData data) {
        this.owner.showShoutcastTrackInfo(this.item, data);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 record the failing url in lastBadUrl; any other code is ignored.
        if (n != -3 && n != -1) {
            return;
        }
        this.owner.lastBadUrl = s;
    }
}
