/*
 * Replaces dialog 3 with dialog 2 for one item, filling Audio453985's track fields from the item's
 * title and description and blanking artist, album, year and shoutcast.
 */
package com.pelralor.acc;

final class Audio453985FallbackRunnable implements Runnable {
    final Audio453985 audio;
    final AudioItem item;

    Audio453985FallbackRunnable(final Audio453985 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.stopTitleBlink();
        // The UI is refreshed before the fields below change, so this refresh sees the previous
        // track's values.
        this.audio.refreshPlayerUi();
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
