package com.pelralor.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading playlists off the ui thread and managing states.
 * Has static methods to construct intents with the required extras and to retrieve cached information
 * about the status of the service.
 */
public class Audio453991_PlaylistManager extends IntentService {

    // Prefixes of the action and extra strings
    private static final String ACTION_PREFIX = "com.sampleapp.acc.Audio453991.PlaylistManager.";
    /**
     * The action and extra prefixes differ. Senders and receivers must use these constants, not
     * literal strings, or the intents will not match.
     */
    private static final String EXTRA_PREFIX = "com.sampleapp.acc.PlaylistManager.extra.";

    // Action string constants
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

    // Extra intent data for load, expand and save actions
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Extra data for broadcasts
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Default maximum age of a loaded playlist (one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Local broadcast action string constants
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // SharedPreferences data storage names
    public static final String PREFS_NAME = "com.example.acc.Audio453991.PlaylistManager";
    /**
     * The value stored under this key is a PlaylistStatus name(). Renaming an enum constant makes
     * a previously stored value fail to parse.
     */
    public static final String PREFS_KEY_STATUS = "STATUS";

    // Stores the current playlist in memory - used as raw, playlist loaded or expanded playlist
    private static Playlist currentPlaylist;

    // Hold a playlist loader instance so that it can be cancelled
    volatile private Playlist.PlaylistLoader loader;

    // Hold a playlist expander instance so that it can be cancelled
    volatile private Playlist.PlaylistExpander expander;

    // Stores the status of the service, taking state from the service and storing in shared preferences.
    // Ensures volatile so the service and UI threads will see the state from different instances.
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Keep track of whether loading, expanding and/or saving has been cancelled
    volatile private boolean cancelled = false;

    // Local broadcast manager for sending broadcasts only inside this app
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Creates the service with the name of its worker thread.
     */
    public Audio453991_PlaylistManager() {
        // This name is given to the IntentService worker thread.
        super("Audio453991_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the given playlist file,
     * with no maximum age for the file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio453991_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from the given file
     *
     * @param filename
     * @param maxAgeMillisecs
     * @return a playlist, if fresh, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // Worked example: load starts at 1,000,000 ms and the file timestamp is 900,000 ms,
            // giving an age of 100,000 ms. That is fresh under the one-day default of 86,400,000.
            // A negative age, from a timestamp later than the load start, counts as stale unless
            // maxAgeMillisecs is 0 or less.
            try {
                // Record the time just before loading the playlist
                long loadStartTimeMillis = System.currentTimeMillis();

                // Load the playlist into memory as a raw playlist, i.e. data to be expanded
                loader.load(this, filename);

                // If the raw playlist was loaded without being cancelled or failing
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Then calculate the age of the playlist
                    long age_milliseconds = loadStartTimeMillis - loader.lastModified;
                    // And if it is less than a valid maximum age
                    if (maxAgeMillisecs <= 0 || ((age_milliseconds >= 0) && (age_milliseconds <= maxAgeMillisecs))) {
                        // Load the playlist
                        playlist = loader.getPlaylist(this);
                        // Set the status to FRESH
                        setStatus(PlaylistStatus.FRESH);
                        // And pass the playlist on to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Otherwise, mark loading as stale
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    // A raw playlist that could not be read is an error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass. The reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null is returned when the playlist is stale, missing, unreadable, cancelled or failed.
        // For a silent cancel the status stays as the caller set it.
        return playlist;
    }

    /**
     * Gets the status of the service from shared preferences (which will take a moment to write)
     *
     * @param contextWrapper
     * @return PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Get app preferences
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Without the key, UNKNOWN is returned. A stored name that matches no PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            // Get current playlist status string from preferences
            String statusString = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // Return playlist status enumeration that matches the status string
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Public accessor method for the prefix of this service's action strings.
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Sets the current playlist in memory
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the playlist outlives each service instance and is shared with
        // other components in the process.
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given file
     *
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Check that the filename and playlist have values
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set status to saving
            setStatus(PlaylistStatus.SAVING);
            // Reassigning the field lets a cancel from onStartCommand mark this save's loader as
            // cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // Then save it to storage
                loader.save(this, filename);
                // And set the status to saved
                setStatus(PlaylistStatus.SAVED);
                // And broadcast that the playlist has been saved
                Intent sendIntent = new Intent();
                sendIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sendIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(sendIntent);
                // And return to stop the broadcastError() from being executed
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Otherwise, there was a problem to set the error status
        setStatus(PlaylistStatus.ERROR_SAVING);
        // And broadcastError an error intent
        broadcastError(filename, null);
    }

    /**
     * Sets and stores the status of the service in shared preferences (which will take a moment to write)
     *
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // Cache the status in memory
        this.status = status;
        // Get handle to a private preferences file for storage of state
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Set preferences
            SharedPreferences.Editor editor = prefs.edit();
            // commit() writes synchronously, so the static status queries see the new value once
            // this returns. Every caller here runs on the service's worker thread.
            if (editor != null) {
                // Store playlist status to preferences
                editor.putString(PREFS_KEY_STATUS, status.name());
                // Commit the edits
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error intent carrying the current status
     *
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        // Local broadcastManager used so it only affects this app and needs no permission from the user
        Intent sendIntent = new Intent();
        sendIntent.setAction(BROADCAST_ERROR);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries whatever status setStatus stored last, so callers must set the
        // error status before calling this.
        sendIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            sendIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(sendIntent);
    }

    /**
     * Public accessor method for current playlist.
     *
     * @return the current playlist in memory
     */
    static Playlist getCurrentPlaylist() {
        // This returns null until a load or expand has succeeded.
        return currentPlaylist;
    }

    /**
     * Determines if the service is currently expanding a playlist.
     *
     * @param contextWrapper the calling activity or service
     * @return true if the service is expanding
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Get the status
        PlaylistStatus status = getStatus(contextWrapper);
        // Return true if it is expanding, otherwise false
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the service is currently loading or expanding a playlist.
     *
     * @param contextWrapper the calling activity or service
     * @return true if the service is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Get the status
        PlaylistStatus status = getStatus(contextWrapper);
        // Return true if it is loading or expanding, otherwise false
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if the service is currently saving or expanding a playlist.
     *
     * @param contextWrapper the calling activity or service
     * @return true if the service is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // Get the status
        PlaylistStatus status = getStatus(contextWrapper);
        // Return true if it is saving or expanding, otherwise false
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialise the local broadcast manager used for sending messages to
        // the app's components about the current state although this is the Manager service.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If load or expand threads are still running, then stop them
        if (status != PlaylistStatus.SAVING && loader != null) {
            // While status is SAVING the loader is left to finish writing. Otherwise a loader that
            // is still loading or saving is marked cancelled.
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            // Only an expander that is starting or running is cancelled. A finished one is left as
            // is.
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the intent's action string
        if (intent != null) {
            final String action = intent.getAction();

            // ################### LOAD PLAYLIST #################
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Set status to loading
                setStatus(PlaylistStatus.LOADING);

                // Retrieve the intent's filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always supplies 0, so intents built there never use it.
                long max_age_milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    // If no filename is specified, broadcastError that loading failed
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    // Otherwise, load the existing playlist
                    Playlist playlist = loadPlaylist(filename, max_age_milliseconds);
                    // If loading has been cancelled or the loader or expander has been cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Set the appropriate state and return
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Cancellation outranks the load result, so even a non-null playlist is
                        // dropped and only an error is broadcast. The expander checked here may be
                        // left over from an earlier expand in this service instance.
                        broadcastError(filename, null);
                    } else {
                        // If the playlist was loaded
                        if (playlist != null) {
                            // create a broadcast intent to say it has been loaded
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // set the service's current playlist to it
                            setCurrentPlaylist(playlist);

                            // add the filename and playlist id to the intent
                            sendIntent.putExtra(EXTRA_FILENAME, filename);
                            // Receivers get the id rather than the playlist. They read the
                            // playlist itself through getCurrentPlaylist.
                            sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // And broadcast the intent to all listening components.
                            localBroadcastManager.sendBroadcast(sendIntent);
                        } else {
                            // Otherwise the playlist was not loaded so send an intent to say so
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            sendIntent.putExtra(EXTRA_STATUS, status.name());
                            sendIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(sendIntent);
                        }
                    }
                }

                // ################### EXPAND PLAYLIST #################
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Get a reference to the original loaded playlist
                Playlist current = currentPlaylist;
                String playlist_id = null;
                setStatus(PlaylistStatus.EXPANDING);
                if (current != null) {
                    // Store the id of the original loaded playlist
                    playlist_id = current.id;
                    // Retrieve the extra information about the resource ids
                    // for filename, track title, track description and track type lists
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Retrieve the intent's save filename
                    String save_filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Whether to save after expanding or not
                    boolean save_after_expanding = (!"".equals(save_filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expanded_playlist = null;
                    if (cancelled) {
                        // If playlist expansion has been cancelled, then set the appropriate status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // And broadcastError the intent to say the expansion functionality has been cancelled
                        broadcastError(null, current.id);
                        // Reported once: nothing was expanded, so no result follows.
                        return;
                    } else if (current != null) {
                        // Get access to the resources
                        Resources resources = getResources();
                        if (resources != null) {
                            // Prepare to expand the playlist that has been stored in current
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null) {
                                // Get string arrays from resources using the stored resource ids
                                String[] track_files = resources.getStringArray(files_res_id);
                                String[] track_titles = resources.getStringArray(titles_res_id);
                                String[] track_descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);
                                // Override the default expander properties with the current properties
                                expander.path = current.folder;
                                expander.format = current.format;
                                expander.mode = current.mode;
                                expander.order = current.order;
                                // And expand the playlist
                                expanded_playlist = expander.expand(track_files, track_titles, track_descriptions, track_types).build();
                            }
                        }
                    }
                    // If the expander has been cancelled, then set the appropriate status
                    // and broadcastError the intent to say the expansion functionality has been cancelled
                    if (expander != null && expander.isCancelled()) {
                        // This is checked before expanded_playlist, so a cancelled expansion is
                        // reported as cancelled even if expand still returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (expanded_playlist != null) {
                        // If the playlist was successfully expanded,
                        // Then mark the service as expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is given the expanded playlist. currentPlaylist is
                        // replaced by it only below.
                        AudioService.onPlaylistExpanded(expanded_playlist);
                        if (expanded_playlist != null) {
                            // create a broadcast intent to say it has been expanded
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // set the service's current playlist to it
                            setCurrentPlaylist(expanded_playlist);
                            // add the playlist id to the intent
                            sendIntent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                            // And broadcast the intent to all listening components.
                            localBroadcastManager.sendBroadcast(sendIntent);
                        }
                        // and if save after expanding is requested then save the expanded playlist
                        if (save_after_expanding) {
                            // save_filename may be null, because only the empty string is excluded
                            // above. In that case savePlaylist sets ERROR_SAVING and broadcasts an
                            // error. On success the status moves from EXPANDED through SAVING to
                            // SAVED.
                            savePlaylist(expanded_playlist, save_filename);
                        }
                    } else {
                        // Otherwise, mark expanding as having failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // And broadcastError that expansion functionality has failed
                        broadcastError(null, playlist_id);
                    }
                } else {
                    // Do this if the current playlist is null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // playlist_id is still null on this path, so the error broadcast carries no
                    // playlist id.
                    broadcastError(null, playlist_id);
                }

                // ################### SAVE PLAYLIST #################
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Set status to saving
                setStatus(PlaylistStatus.SAVING);
                // Retrieve the intent's filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // currentPlaylist is whichever playlist was last set, raw or expanded. A null one
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

                // ################### CANCEL PLAYLIST #################
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancellation immediately, before the queued intents are processed
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread while onHandleIntent may be busy on the worker thread,
            // which is why cancelled, loader and expander are volatile. Setting the flag here lets
            // a cancel reach work that is already in progress, before the cancel intent's own turn
            // in the queue.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() with no start id stops the service even if intents are still queued.
            // onDestroy then cancels any loader or expander that is still running.
            this.stopSelf();
        }
        // The super call must still run so the IntentService queues the intent. onHandleIntent
        // does nothing for the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }
}
