package com.pelralor.acc;

/**
 * Bound to one AudioItem, which is passed along with each result.
 */
final class Audio453987MetadataCallback
    implements MetadataTask.ResultListener
{
    @Override
    public final void onResult(TrackData trackdata)
    {
        owner.showTrackInfo(item, trackdata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only a missing status and an unreachable server record the URL in lastBadHtml; a
        // timeout and all other codes are ignored.
        switch(i) {
        case MetadataTask.ERROR_NO_STATUS: 
        case MetadataTask.ERROR_UNREACHABLE: 
            owner.lastBadHtml = s;
            break;
        case MetadataTask.ERROR_TIMEOUT: 
        default:
            break;
        }
    }

    Audio453987MetadataCallback(Audio453987 audio453987, AudioItem audioitem)
    {
        owner = audio453987;
        item = audioitem;
    }

    final Audio453987 owner;
    final AudioItem item;
}
