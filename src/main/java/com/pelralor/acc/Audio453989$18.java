package com.pelralor.acc;

/**
 * Shows dialog 2 with only the item's title and description after closing dialog 3.
 */
final class Audio453989$18 implements Runnable {
    final Audio453989 owner;
    final AudioItem item;

    Audio453989$18(final Audio453989 audio453989, final AudioItem audioItem) {
        super();
        this.owner = audio453989;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio453989.access$5300(this.owner);
        Audio453989.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Every other field is blanked so nothing carries over from an earlier track.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio453989.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
