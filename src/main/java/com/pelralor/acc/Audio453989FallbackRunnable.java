/*
 * Builds the track info dialog for an AudioItem from the item alone, after clearing the owner's
 * progress dialog, blink and playback UI.
 */
package com.pelralor.acc;

/**
 * Shows the track info dialog with only the item's title and description after closing the
 * progress dialog.
 */
final class Audio453989FallbackRunnable implements Runnable {
    final Audio453989 owner;
    final AudioItem item;

    Audio453989FallbackRunnable(final Audio453989 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio453989.DIALOG_PROGRESS);
        this.owner.stopStatusBlink();
        this.owner.refreshPlaybackUi();
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are set to empty strings rather than left as they
        // were, so only the title and description carry content.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio453989.DIALOG_SHOW_TRACK_INFO);
    }
}
