/*
 * Metadata result listener: a result is handed, with the stored activity and item, to
 * Audio453983.showTrackInfo, while some error codes record the failing URL in the activity's
 * lastBadUrl.
 */
package com.pelralor.acc;

final class AudioBrowserActivityFileCallback
      implements MetadataTask.ResultListener {

   private final Audio453983 activity;
   private final AudioItem item;

   AudioBrowserActivityFileCallback(Audio453983 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(TrackData trackData) {
      // The raw trackData is passed on unchanged; any display work happens in showTrackInfo.
      Audio453983.showTrackInfo(activity, item, trackData);
   }

   @Override
   public final void onError(String url, int errorCode) {
      // Only ERROR_UNREACHABLE and ERROR_NO_STATUS keep the URL; any other code leaves lastBadUrl
      // unchanged.
      switch (errorCode) {
         case MetadataTask.ERROR_UNREACHABLE:
         case MetadataTask.ERROR_NO_STATUS:
            activity.lastBadUrl = url;
            break;
      }
   }

}
