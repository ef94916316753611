package com.pelralor.acc;

/**
 * The tags of an audio file. A tag that the file lacks is null.
 */
final class TrackDetails {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackDetails(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
