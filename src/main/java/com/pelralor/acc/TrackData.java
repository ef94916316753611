package com.pelralor.acc;

/**
 * A stream server's status line, as a SHOUTcast server's /7.html gives it:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * song title, comma-separated, the title last (it may hold commas itself).
 */
final class TrackData {

    private static final TrackData EMPTY = new TrackData(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when the stream is online. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    private TrackData(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no data" instance: callers compare with it by identity. */
    static TrackData empty() {
        return EMPTY;
    }

    /** The title of the song that the stream plays, "" when there is none. */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the status line out of a /7.html page; null when the page holds none.
     */
    static TrackData parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new TrackData(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
