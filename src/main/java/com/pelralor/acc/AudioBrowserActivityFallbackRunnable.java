/*
 * Runnable that fills the activity's track-info fields from the item alone, blanking artist,
 * album, year and shoutcast, then updates the track-info views, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.pelralor.acc;

final class AudioBrowserActivityFallbackRunnable implements Runnable {

   private final Audio453983 activity;
   private final AudioItem item;

   AudioBrowserActivityFallbackRunnable(Audio453983 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      Audio453983.stopTitleBlink(activity);
      Audio453983.refreshPlaybackViews(activity);
      // Only title and description come from the item; the other fields are overwritten with empty
      // strings so no values from an earlier track remain.
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;

      Audio453983.updateTrackInfoViews(activity);
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }

}
