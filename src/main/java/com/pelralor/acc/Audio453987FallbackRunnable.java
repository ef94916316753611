/*
 * Fills the owner's track-info fields when no details are available. Title and description come
 * from the bound item, while artist, album, year and shoutcast are blanked before dialog 2 is
 * shown.
 */
package com.pelralor.acc;

final class Audio453987FallbackRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopBlink();
        owner.updatePlaybackUi();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio453987FallbackRunnable(Audio453987 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final Audio453987 owner;
    final AudioItem item;
}
