/*
 * Runnable that shows the activity's track-info dialog using only the item's own title and
 * description. It blanks artist, album, year and shoutcast, after removing dialog 3, stopping the
 * blinking and refreshing the service state, and then opens dialog 2.
 */
package com.pelralor.acc;

final class Audio453991FallbackRunnable implements Runnable
{
    final Audio453991 activity;
    final AudioItem item;
                Audio453991FallbackRunnable(Audio453991 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.updateServiceState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
