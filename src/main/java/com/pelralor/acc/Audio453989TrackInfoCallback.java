/*
 * Once track details for one item arrive, this callback closes the progress dialog and stops the
 * status blink. It fills the owner's track-info fields from the item and the details, refreshes
 * the playback UI, then shows the track info dialog.
 */
package com.pelralor.acc;

final class Audio453989TrackInfoCallback implements TrackInfoListener {
    final Audio453989 owner;
    final AudioItem item;

    Audio453989TrackInfoCallback(final Audio453989 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackDetails details) {
        this.owner.removeDialog(Audio453989.DIALOG_PROGRESS);
        this.owner.stopStatusBlink();
        this.owner.trackInfoTitle = this.item.title;
        // A null details blanks artist, album and year, so values from an earlier track never
        // carry over.
        if (details != null) {
            this.owner.trackInfoArtist = details.artist;
            this.owner.trackInfoAlbum = details.album;
            this.owner.trackInfoYear = details.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The stream section is always blank, even when details is present.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.refreshPlaybackUi();
        this.owner.showDialog(Audio453989.DIALOG_SHOW_TRACK_INFO);
    }
}
