package com.pelralor.acc;

final class Audio453987TrackInfoCallback
    implements TrackInfoListener
{
    @Override
    public final void onTrackInfo(TrackDetails trackdetails)
    {
        owner.removeDialog(3);
        owner.stopBlink();
        owner.trackInfoTitle = item.title;
        // Without details, artist, album and year become empty strings rather than null. The
        // Shoutcast field is always cleared.
        if(trackdetails != null)
        {
            owner.trackInfoArtist = trackdetails.artist;
            owner.trackInfoAlbum = trackdetails.album;
            owner.trackInfoYear = trackdetails.year;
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
        owner.showDialog(2);
    }

    Audio453987TrackInfoCallback(Audio453987 audio453987, AudioItem audioitem)
    {
        owner = audio453987;
        item = audioitem;
    }

    final Audio453987 owner;
    final AudioItem item;
}
