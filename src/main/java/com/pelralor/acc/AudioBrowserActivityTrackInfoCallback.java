/*
 * Track-info listener that copies artist, album and year from the received details into the
 * activity, or empties them when details are null. It then takes title and description from the
 * item, updates the views, sets showingTrackInfo and shows dialog 2.
 */
package com.pelralor.acc;

final class AudioBrowserActivityTrackInfoCallback
      implements TrackInfoListener {

   private final Audio453983 activity;
   private final AudioItem item;

   AudioBrowserActivityTrackInfoCallback(Audio453983 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackDetails trackDetails) {
      activity.removeDialog(3);
      Audio453983.stopTitleBlink(activity);
      activity.trackInfoTitle = item.title;
      // A null trackDetails leaves the same empty fields as the fallback runnable, so a caller can
      // pass null when no details were found.
      if (trackDetails != null) {
         activity.trackInfoArtist = trackDetails.artist;
         activity.trackInfoAlbum = trackDetails.album;
         activity.trackInfoYear = trackDetails.year;
      } else {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;

      Audio453983.updateTrackInfoViews(activity);
      activity.showingTrackInfo = true;
      // Unlike the fallback runnable, the playback views are refreshed here after the fields and
      // showingTrackInfo are set.
      Audio453983.refreshPlaybackViews(activity);
      activity.showDialog(2);
   }

}
