/*
 * Once track details for one item arrive, this callback closes dialog 3, stops the blink, fills
 * the owner's track-info fields from the item and any details, refreshes the playback UI and opens
 * dialog 2.
 */
package com.pelralor.acc;

final class Audio453987TrackInfoCallback
    implements TrackInfoListener
{
    @Override
    public final void onTrackInfo(TrackDetails details)
    {
        owner.removeDialog(3);
        owner.stopBlink();
        owner.trackInfoTitle = item.title;
        // Without details, artist, album and year become empty strings rather than null. The
        // Shoutcast field is always cleared.
        if(details != null)
        {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.updatePlaybackUi();
        // All fields are set before this, so dialog 2 shows this item's values.
        owner.showDialog(2);
    }

    Audio453987TrackInfoCallback(Audio453987 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final Audio453987 owner;
    final AudioItem item;
}
