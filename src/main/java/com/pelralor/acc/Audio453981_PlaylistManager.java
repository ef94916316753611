package com.pelralor.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pelralor.acc.Playlist.PlaylistExpander;
import com.pelralor.acc.Playlist.PlaylistLoader;
import com.pelralor.acc.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the shared playlist one request at a time on the IntentService worker
 * thread. Each outcome is stored in shared preferences and announced by local broadcast, so other
 * components read progress through readStatus.
 */
public class Audio453981_PlaylistManager extends IntentService {

   // Actions this service accepts.
   private static final String LOAD_ACTION =
      "com.example.acc.Audio453981.PlaylistManager.action.LOAD";
   private static final String SAVE_ACTION =
      "com.example.acc.Audio453981.PlaylistManager.action.SAVE";
   private static final String EXPAND_ACTION =
      "com.example.acc.Audio453981.PlaylistManager.action.EXPAND";
   private static final String CANCEL_ACTION =
      "com.example.acc.Audio453981.PlaylistManager.action.CANCEL";
   /** Intent extras sent to this service in intent or return with broadcast. */
   static final String PLAYLIST_ID_EXTRA =
      "com.example.acc.PlaylistManager.extra.PLAYLIST_ID";
   static final String FILENAME_EXTRA =
      "com.example.acc.PlaylistManager.extra.FILENAME";
   static final String MAX_AGE_MILLISECS_EXTRA =
      "com.example.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String FILES_RES_ID_EXTRA =
      "com.example.acc.PlaylistManager.extra.FILES_RES_ID";
   private static final String TITLES_RES_ID_EXTRA =
      "com.example.acc.PlaylistManager.extra.TITLES_RES_ID";
   private static final String DESCRIPTIONS_RES_ID_EXTRA =
      "com.example.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String TRACK_TYPES_RES_ID_EXTRA =
      "com.example.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String SAVE_AFTER_EXPANDING_EXTRA =
      "com.example.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String STATUS_EXTRA =
      "com.example.acc.PlaylistManager.extra.STATUS";

   // Broadcasts this service sends.
   private static final String ERROR_BROADCAST =
      "com.example.acc.Audio453981.PlaylistManager.broadcast.ERROR";
   private static final String PLAYLIST_NOT_LOADED_BROADCAST =
      "com.example.acc.Audio453981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String PLAYLIST_LOADED_BROADCAST =
      "com.example.acc.Audio453981.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String PLAYLIST_EXPANDED_BROADCAST =
      "com.example.acc.Audio453981.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String PLAYLIST_SAVED_BROADCAST =
      "com.example.acc.Audio453981.PlaylistManager.broadcast.PLAYLIST_SAVED";

   /** The current playlist. */
   private static Playlist currentPlaylist = null;

   /**
    * Whether playlist loading or expanding was cancelled.
    * <p>
    * <strong>IMPORTANT:</strong> this field is marked volatile because it will
    * be accessed both by this service's worker thread and the main thread.
    */
   private volatile boolean cancelled;

   /**
    * The PlaylistLoader that last loaded or saved a playlist (if there is one).
    * <p>
    * <strong>IMPORTANT:</strong> this field is marked volatile because it will
    * be accessed both by this service's worker thread and the main thread.
    */
   private volatile PlaylistLoader loader;
   private volatile PlaylistExpander expander;

   /**
    * Volatile flag to indicate what the manager is currently doing to the
    * playlist.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /** Local broadcast manager. */
   private LocalBroadcastManager broadcastManager;

   /**
    * Creates a new Audio453981_PlaylistManager.
    */
   public Audio453981_PlaylistManager() {

      // Names the worker thread that runs onHandleIntent.
      super("Audio453981_PlaylistManager");
   }

   /**
    * Creates and returns an intent initialised to request this service to load
    * the specified playlist.
    *
    * @param packageContext Package context.
    * @param filename Filename of playlist to be loaded.
    * @return Intent that will trigger load.
    */
   static Intent createLoadIntent(Context packageContext, String filename) {

      Intent intent = new Intent(
         LOAD_ACTION, null,
         packageContext, Audio453981_PlaylistManager.class
      );
      intent.putExtra(FILENAME_EXTRA, filename);
      // An age of 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent
      // uses 86400000 ms, which is 24 hours.
      intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

      return intent;
   }

   /**
    * Loads playlist from the specified file using a
    * {@link Playlist.PlaylistLoader PlaylistLoader}.
    *
    * @param filename Filename to load.
    * @param maxFileAgeMilliSecs Maximum age of file to load, in
    *        milliseconds.
    * @return Loaded playlist, or null if none was loaded.
    */
   private Playlist loadPlaylist(String filename, long maxFileAgeMilliSecs) {

      Playlist playlist = null;
      loader = new PlaylistLoader();

      if (loader != null) {
         try {
            long loadStartTime = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
               // Loading ended without a playlist; a file that could not be read is an error.
               if (loader.hasFailed())
                  setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
               // We have a playlist.
               long playlistAge = loadStartTime - loader.lastModified;

               // A negative age, meaning a file dated in the future, also counts as stale. A stale
               // file is never returned, so the caller broadcasts PLAYLIST_NOT_LOADED with status
               // STALE.
               if (maxFileAgeMilliSecs > 0
               && (playlistAge < 0 || playlistAge > maxFileAgeMilliSecs)) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told only about a playlist that passed the age check.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads and returns playlist manager's status from shared preferences.
    */
   static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {

      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      // This preference file name and the "STATUS" key must match the ones written in setStatus.
      SharedPreferences settings = ctxWrapper.getSharedPreferences(
         "com.example.acc.Audio453981.PlaylistManager",
         MODE_PRIVATE
      );

      if (settings != null && settings.contains("STATUS")) {
         // valueOf throws IllegalArgumentException if the stored text is not the name of a
         // PlaylistStatus constant.
         status = PlaylistStatus.valueOf(
            settings.getString(
               "STATUS", PlaylistStatus.UNKNOWN.name()
            )
         );
      }

      return status;
   }

   /**
    * Returns prefix for creating requests to this service.
    *
    * @return Prefix for creating requests to this service.
    */
   public static String getActionPrefix() {

      return "com.example.acc.Audio453981.PlaylistManager.";
   }

   /**
    * Sets the manager's static current playlist to the specified playlist.
    *
    * @param playlist Playlist that will be seen as the manager's current
    *        playlist.
    */
   static void setCurrentPlaylist(Playlist playlist) {

      currentPlaylist = playlist;
   }

   /**
    * Saves the specified playlist.
    *
    * @param playlist Playlist to save.
    * @param filename Filename to which it should be saved.
    */
   private void savePlaylist(Playlist playlist, String filename) {

      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      } else {
         setStatus(PlaylistStatus.SAVING);
         loader = new PlaylistLoader(playlist);
         if (loader == null) {
            // Should not happen.
         } else {
            try {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);

               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra(FILENAME_EXTRA, filename);
               broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }

   /**
    * Sets playlist manager's status with this specified value and writes it to
    * shared preferences.
    *
    * @param status Value to set.
    */
   private void setStatus(PlaylistStatus status) {

      this.status = status;

      // The same preference file and key are read by readStatus from other components.
      SharedPreferences settings = this.getSharedPreferences(
         "com.example.acc.Audio453981.PlaylistManager",
         MODE_PRIVATE
      );
      if (settings != null) {
         SharedPreferences.Editor prefsEditor = settings.edit();
         if (prefsEditor != null) {
            prefsEditor.putString("STATUS", status.name());
            // commit writes synchronously, so once setStatus returns, readStatus elsewhere sees
            // the new value.
            prefsEditor.commit();
         }
      }
   }

   private void broadcastError(String filename, String playlistId) {

      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ERROR_BROADCAST);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries the status already set by the caller, so setStatus must come before this call.
      broadcastIntent.putExtra(STATUS_EXTRA, status.name());
      if (filename != null)
         broadcastIntent.putExtra(FILENAME_EXTRA, filename);
      if (playlistId != null)
         broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   /** Returns this manager's current playlist. */
   static Playlist getCurrentPlaylist() {

      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper ctxWrapper) {

      return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * Returns true if this manager is currently loading or expanding a
    * playlist.
    *
    * @param ctxWrapper Context wrapper of activity or service that calls this
    *        method.
    * @return True if this manager is currently loading or expanding a
    *         playlist.
    */
   static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {

      PlaylistStatus status = readStatus(ctxWrapper);

      return status == PlaylistStatus.LOADING
      || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {

      PlaylistStatus status = readStatus(ctxWrapper);

      return status == PlaylistStatus.SAVING
      || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {

      super.onCreate();

      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {

      // A loader that is saving is not marked cancelled when the status is SAVING, so a save in
      // progress is left to finish.
      if (status != PlaylistStatus.SAVING && loader != null
            && (loader.isLoading() || loader.isSaving())) {
         loader.state = LoaderState.CANCELLED;
      }

      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {

      if (intent != null) {
         String action = intent.getAction();
         String filename = null;

         if (LOAD_ACTION.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra(FILENAME_EXTRA);
            long maxFileAgeMilliSecs = intent.getLongExtra(
               MAX_AGE_MILLISECS_EXTRA, 86400000L
            );

            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            } else {
               Playlist playlist = loadPlaylist(filename, maxFileAgeMilliSecs);

               // A cancel request arrives on the main thread while loading runs, so the flag and
               // both workers' own cancelled states are checked after the load returns.
               if (cancelled || loader != null && loader.isCancelled()
               || expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else {
                  if (playlist == null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                     broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  } else {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The static playlist is replaced only on a successful load, and before the
                     // broadcast, so receivers calling getCurrentPlaylist see the new playlist.
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                     broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
            }
         } else if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist expandedPlaylist = null;
            // Reads the static field once into a local, so a setCurrentPlaylist during expansion
            // does not change which playlist is expanded.
            Playlist currentPlaylist = Audio453981_PlaylistManager.currentPlaylist;

            if (currentPlaylist != null) {
               String playlistId = currentPlaylist.id;

               // Each resource id defaults to 0 when its extra is absent, so callers must supply
               // all four for getStringArray to find arrays.
               int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
               int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
               int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
               int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
               filename = intent.getStringExtra(FILENAME_EXTRA);
               // A null filename passes this test when the flag is set; savePlaylist then reports
               // ERROR_SAVING.
               boolean save = !"".equals(filename)
               && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, currentPlaylist.id);
                  // Reported once: nothing was expanded, so no result follows.
                  return;
               } else {
                  String[] fileUrls = null;
                  String[] titles = null;
                  String[] descriptions = null;
                  String[] trackTypes = null;

                  if (currentPlaylist != null) {
                     Resources resources = getResources();

                     if (resources != null) {
                        expander = new PlaylistExpander(
                           currentPlaylist.id, currentPlaylist.title
                        );

                        if (expander != null) {
                           fileUrls = resources.getStringArray(filesResId);
                           titles = resources.getStringArray(titlesResId);
                           descriptions = resources.getStringArray(descriptionsResId);
                           trackTypes = resources.getStringArray(trackTypesResId);
                           expander.creator = currentPlaylist.creator;
                           expander.info = currentPlaylist.info;
                           expander.annotation = currentPlaylist.annotation;
                           expander.image = currentPlaylist.image;
                           expander.path = currentPlaylist.folder;
                           expandedPlaylist = expander.expand(
                              fileUrls, titles, descriptions, trackTypes
                           ).build();
                        }
                     }
                  }
               }

               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else {
                  if (expandedPlaylist == null) {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  } else {
                     setStatus(PlaylistStatus.EXPANDED);
                     AudioService.onPlaylistExpanded(expandedPlaylist);

                     if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current before the broadcast, so receivers
                        // read the new one.
                        Audio453981_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                     }

                     // Saving happens after the expanded broadcast, and its own result is reported
                     // by a separate SAVED or ERROR broadcast.
                     if (save) {
                        savePlaylist(expandedPlaylist, filename);
                     }
                  }
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (SAVE_ACTION.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(FILENAME_EXTRA);
            // Saves the static current playlist; if none is set, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
         } else if (CANCEL_ACTION.equals(action)) {
            // Cancel requests are handled in onStartCommand().
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {

      if (intent != null) {
         String action = intent.getAction();

         // Cancel is handled here on the main thread because onHandleIntent runs queued intents
         // one after another, so a queued cancel would only run once the current work ended.
         if (CANCEL_ACTION.equals(action)) {
            cancelled = true;
            // Cancel loading or expanding, if necessary.
            if (loader != null)
               loader.state = LoaderState.CANCELLED;
            if (expander != null)
               expander.cancel();
            // Stop even if other actions have been queued.
            stopSelf();
         }
      }

      // Every intent, cancel included, is still queued for onHandleIntent, which ignores
      // CANCEL_ACTION.
      return super.onStartCommand(intent, flags, startId);
   }

}
