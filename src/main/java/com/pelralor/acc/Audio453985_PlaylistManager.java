/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one request at a time,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static readStatus helpers let other
 * components see progress. A successful load or expansion stores the playlist in a static field;
 * EXPAND and SAVE read that field, so they need an earlier successful LOAD. Cancellation arrives
 * through onStartCommand on the main thread while work runs on the worker thread, which is why
 * loader, expander, cancelled and status are volatile.
 */
package com.pelralor.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio453985_PlaylistManager extends IntentService {

	public static String getPrefix() {
		return "com.sampleapp.acc.Audio453985.PlaylistManager.";
	}

	/**
	 * Actions and broadcasts share the getPrefix string, so changing it renames all of them at
	 * once but leaves the extras unchanged.
	 */
	static final String ACTION_LOAD = getPrefix()+"action.LOAD";
	static final String ACTION_EXPAND = getPrefix()+"action.EXPAND";
	static final String ACTION_SAVE = getPrefix()+"action.SAVE";
	static final String ACTION_CANCEL = getPrefix()+"action.CANCEL";

	// Extras use a shorter prefix than the actions and broadcasts.
	static final String EXTRA_FILENAME = "com.sampleapp.acc.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.sampleapp.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.sampleapp.acc.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.sampleapp.acc.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.sampleapp.acc.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampleapp.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampleapp.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampleapp.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.sampleapp.acc.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * These actions go out through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = getPrefix()+"broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = getPrefix()+"broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()+"broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_ERROR = getPrefix()+"broadcast.ERROR";

	/**
	 * Names the preferences file holding the last status; PREFS_STATUS stores the enum's name() as
	 * a string.
	 */
	static final String PREFS_PLAYLIST_MANAGER_NAME = "com.sampleuser.acc.Audio453985.PlaylistManager";
	static final String PREFS_STATUS = "STATUS";

	public Audio453985_PlaylistManager() {
		super("Audio453985_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAgeMillisecs > 0. An intent without this extra would instead get the one-day default in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD,
									null,
									context,
									Audio453985_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		
		return intent;
	}

	/**
	 * Replaced on each load or save and read from the main thread by onStartCommand and onDestroy
	 * to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns UNKNOWN when nothing is stored yet. valueOf throws IllegalArgumentException for a
	 * string that names no constant, so only setStatus should write this key.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus thisStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			thisStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return thisStatus;
	}

	/**
	 * Only ever set to true, in onStartCommand, and it stays true for the rest of this service
	 * instance, so it also cancels later queued requests.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns a playlist only when the file loaded and is fresh, otherwise null. A loader that
	 * is cancelled without throwing leaves the status unchanged, still LOADING when called from
	 * onHandleIntent; one that fails without throwing sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Get the current time.
				long now = System.currentTimeMillis(); 

				// now is read before load, so the time spent loading is not added to the file's
				// age.
				loader.load(this, filename);

				// Example: now = 1,000,000 and lastModified = 900,000 give an age of 100,000 ms.
				// That is fresh under the one-day default of 86,400,000 but stale under a max age
				// of 50,000. A negative age, a file dated in the future, is also STALE whenever a
				// max age is set.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// We've loaded the playlist file.
					long playlistFileAge = now - loader.lastModified;

					// Is the playlist file too old?
					if (maxAgeMillisecs > 0 && (playlistFileAge < 0 || playlistFileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Playlist file is okay.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Status is FRESH before AudioService is told, so a readStatus call made
						// during that callback already sees FRESH.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnfe) {
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND replace it; EXPAND and SAVE
	 * read it.
	 */
	private static Playlist loadedPlaylist;

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist newLoadedPlaylist)
	{
		loadedPlaylist = newLoadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, not the field, so it works from any component holding a Context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus thisStatus = readStatus(contextWrapper);

		return thisStatus == PlaylistStatus.LOADING || thisStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus thisStatus = readStatus(contextWrapper);

		return thisStatus == PlaylistStatus.SAVING || thisStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * A null playlist, or a null or empty filename, skips saving and broadcasts an error with
	 * status ERROR_SAVING. On success the broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Update the playlist status.
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field so onStartCommand and onDestroy see the saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					// Update the playlist status.
					setStatus(PlaylistStatus.SAVED);

					// Tell anyone who's interested that this playlist has been saved.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					// Update the playlist status.
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously on the worker thread, so readStatus sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this to report the
	 * right reason.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast an error.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// onCreate runs before any onHandleIntent call, so broadcastManager is set before any
		// broadcast is sent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is not cancelled while status is SAVING, so a save in progress can finish.
		// Loads, and loader work under any other status, are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename ends the request with ERROR_LOADING, and
				// loadPlaylist is not called.
				if (filename == null || "".equals(filename)) {
					// Could not load specified playlist file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Check that the loading operation wasn't cancelled.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							/* Tell anyone who's interested that a new Playlist has been loaded. */
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setLoadedPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why loading failed: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Overwrites whatever status loadPlaylist set, including FRESH, so
						// receivers see CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getLoadedPlaylist();
				if (playlist != null) {
					String oldPlaylistId = playlist.id;
					// Each resource id defaults to 0, so the sender must supply all four;
					// Resources.getStringArray throws Resources.NotFoundException for an id that
					// does not exist.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename is excluded here. A null filename still lets the save
					// run, and savePlaylist then reports ERROR_SAVING.
					boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					Playlist playlistExpanded = null;
	
					if (cancelled) {
						// Update the playlist status.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// Reported once: nothing was expanded, so no result follows.
						return;
					}
					else if (playlist != null) {
						// Get the resources.
						Resources res = getResources();
						if (res != null) {
							// The expander copies the old playlist's id, title and metadata, so
							// the expanded playlist keeps the same identity with more tracks.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
	
								expander.author = playlist.author;
								expander.version = playlist.version;
								expander.description = playlist.description;
								expander.created = playlist.created;
								expander.path = playlist.folder;
	
								playlistExpanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
	
					// Check that the expanding operation wasn't cancelled.
					if (expander != null && expander.isCancelled()) {
						// Update the playlist status.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Uses the id saved before expansion, because playlistExpanded may be null
						// here.
						broadcastError(null, oldPlaylistId);
					}
					else if (playlistExpanded != null) {
						// Order matters: status EXPANDED, then AudioService, then the broadcast
						// and the new loadedPlaylist, then the optional save. The save moves
						// status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
	
						AudioService.onPlaylistExpanded(playlistExpanded);
						
						/* Tell anyone who's interested that the Playlist has been expanded. */
						if (playlistExpanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(playlistExpanded);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
	
						if (savePlaylistAfterExpanding) {
							savePlaylist(playlistExpanded, filename);
						}
					}
					else {
						// Update the playlist status.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else {
					// Update the playlist status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no loaded playlist there is nothing to expand, so the error carries
					// neither a filename nor a playlist id.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever getLoadedPlaylist holds; savePlaylist sets SAVING again and
				// handles a null playlist.
				setStatus(PlaylistStatus.SAVING);

				// Save Playlist to the specified file.
				Playlist playlist = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent processes the queue in order and would
		// only see this intent after the current request ends. stopSelf leads to onDestroy, and
		// super still queues the intent, which onHandleIntent then ignores.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
