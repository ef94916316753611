package com.pelralor.acc;

/**
 * Handles stream lookup results for one item and holds the activity and item it was created with.
 */
final class Audio453991MetadataCallback implements MetadataTask.ResultListener
{
    final Audio453991 activity;
    final AudioItem item;
                Audio453991MetadataCallback(Audio453991 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackData info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String uri, int errorCode)
    {
        // Only codes -1 and -3 record the failing URI in lastUrl. Code -2 and any other code are
        // ignored.
        switch (errorCode)
        {
        case -1: 
        case -3: 
            activity.lastUrl = uri;
            break;
        case -2: 
        default:
            return;
        }
    }
}
