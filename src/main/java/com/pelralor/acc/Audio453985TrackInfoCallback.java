/*
 * When track details arrive for one item, sets Audio453985's track fields, refreshes the UI and
 * shows dialog 2 in place of dialog 3.
 */
package com.pelralor.acc;

final class Audio453985TrackInfoCallback implements TrackInfoListener {
    final Audio453985 audio;
    final AudioItem item;

    Audio453985TrackInfoCallback(final Audio453985 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackDetails details) {
        this.audio.removeDialog(3);
        this.audio.stopTitleBlink();
        this.audio.trackTitle = this.item.title;
        // Null details give empty artist, album and year, so values from an earlier track are
        // never kept.
        if (details != null) {
            this.audio.trackArtist = details.artist;
            this.audio.trackAlbum = details.album;
            this.audio.trackYear = details.year;
        }
        else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        // The refresh runs after every field is set, so it sees the new values.
        this.audio.refreshPlayerUi();
        this.audio.showDialog(2);
    }
}
