/*
 * TrackInfoListener that closes dialog 3, stops the blinking, fills the activity's track-info
 * fields from the item and the returned TrackDetails, refreshes the service state and opens dialog
 * 2.
 */
package com.pelralor.acc;

final class Audio453991TrackInfoCallback implements TrackInfoListener
{
                Audio453991TrackInfoCallback(Audio453991 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails track)
    {
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.trackInfoTitle = item.title;
        // A null track leaves artist, album and year as empty strings. The title and description
        // are taken from the item in either case.
        if (track != null)
        {
            activity.trackInfoArtist = track.artist;
            activity.trackInfoAlbum = track.album;
            activity.trackInfoYear = track.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        // Called after the fields are filled, not before them as in the fallback runnable.
        activity.updateServiceState();
        activity.showDialog(2);
    }

    final Audio453991 activity;
    final AudioItem item;
}
