/*
 * MetadataTask listener that passes a successful result, together with the item it was created
 * for, to the activity's showTrackInfo. On error it may record the failing URI in the activity's
 * lastBadUrl, depending on the error code.
 */
package com.pelralor.acc;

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
        // The item comes from construction, so the result is shown for the item that was current
        // when the request was made.
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String uri, int errorCode)
    {
        // Only ERROR_NO_STATUS and ERROR_UNREACHABLE record the failing URI in lastBadUrl.
        // ERROR_TIMEOUT and any other code are ignored.
        switch (errorCode)
        {
        case MetadataTask.ERROR_NO_STATUS: 
        case MetadataTask.ERROR_UNREACHABLE: 
            activity.lastBadUrl = uri;
            break;
        case MetadataTask.ERROR_TIMEOUT: 
        default:
            return;
        }
    }
}
