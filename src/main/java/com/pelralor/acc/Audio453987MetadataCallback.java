package com.pelralor.acc;

/**
 * Bound to one AudioItem, which is passed along with each result.
 */
final class Audio453987MetadataCallback
    implements MetadataTask.ResultListener
{
    @Override
    public final void onResult(TrackData data)
    {
        owner.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only a missing status and an unreachable server record the URL in lastBadUrl; a
        // timeout and all other codes are ignored.
        switch(errorCode) {
        case MetadataTask.ERROR_NO_STATUS: 
        case MetadataTask.ERROR_UNREACHABLE: 
            owner.lastBadUrl = url;
            break;
        case MetadataTask.ERROR_TIMEOUT: 
        default:
            break;
        }
    }

    Audio453987MetadataCallback(Audio453987 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final Audio453987 owner;
    final AudioItem item;
}
