package com.pelralor.acc;

/**
 * Fills the track info fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class Audio453991$17 implements TrackInfoListener
{
                Audio453991$17(Audio453991 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails track)
    {
        activity.removeDialog(3);
        Audio453991.access$5300(activity);
        activity.trackInfoTitle = item.title;
        // Null details leave empty strings, so values from a previously shown track never carry
        // over.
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
        // This is cleared for every item, whether or not details arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio453991.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio453991.access$5500(activity);
        // All fields are set before the dialog is shown so it displays this item's values.
        activity.showDialog(2);
    }

    final Audio453991 activity;
    final AudioItem item;
}
