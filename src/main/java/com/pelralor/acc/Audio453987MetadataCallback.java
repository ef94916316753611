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
        // Only codes -1 and -3 record the message in lastBadHtml; -2 and all other codes are
        // ignored.
        switch(i) {
        case -1: 
        case -3: 
            owner.lastBadHtml = s;
            break;
        case -2: 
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
