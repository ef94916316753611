/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests in onStartCommand on the main thread. A load fills the static
 * currentPlaylist. An expand reads it and replaces it with a built playlist, and a save writes it
 * to a file, so expand and save need a prior load or a call to setCurrentPlaylist. Each step
 * records its progress through setStatus in shared preferences, which readStatus and the is…
 * helpers read from outside the service. Outcomes go out as local broadcasts.
 */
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

public class Audio453987_PlaylistManager extends IntentService {

	static final String ACTION_PREFIX = "com.sampleapp.acc.Audio453987.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.sampleapp.acc.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	
	/**
	 * Each result goes out through LocalBroadcastManager with CATEGORY_DEFAULT: LOADED carries
	 * filename and playlist id, EXPANDED only the id, SAVED only the filename, and NOT_LOADED and
	 * ERROR carry EXTRA_STATUS.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX+"broadcast.ERROR";
	
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX+"PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX+"PlaylistManager.extra.STATUS";
	
	/**
	 * Static, so the playlist outlives each service instance: load and expand replace it, expand
	 * and save read it, and setCurrentPlaylist lets callers set it directly.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it in setStatus while onDestroy, on the main
	 * thread, reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	private static final String PREFS_NAME = "com.example.acc.Audio453987.PlaylistManager";

	/**
	 * Held in fields so onStartCommand and onDestroy, on the main thread, can cancel the loader or
	 * expander that the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	
	public Audio453987_PlaylistManager() {
		super("Audio453987_PlaylistManager");
	}
	
	
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(Audio453987_PlaylistManager.ACTION_LOAD, null, context, Audio453987_PlaylistManager.class);
		intent.putExtra(Audio453987_PlaylistManager.EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, so this intent loads a saved playlist
		// however old; without this extra, onHandleIntent uses 86400000 ms, one day.
		intent.putExtra(Audio453987_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	// A maxAgeMillis of zero or less accepts a saved playlist of any age.
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		long now;
		Playlist playlist = null;
		if (this.loader != null) {
			try {
				// now is read before load, so a slow load does not add to the computed age.
				now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A failed load sets ERROR_LOADING here; a cancelled one returns null with status
				// left at LOADING, and onHandleIntent then reports CANCELLED_LOADING from
				// loader.isCancelled().
				if (this.loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (this.loader.isCancelled() || this.loader.hasFailed()) return playlist;
				final long age = now-this.loader.lastModified;
				// Example: with maxAgeMillis 86400000 and a file modified 90000000 ms before now,
				// age is 90000000, so status is STALE and null is returned; a negative age,
				// meaning a modification time after now, is STALE as well.
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist in
					// currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (final FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, apart from other IOExceptions, which
				// become ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	/**
	 * Reads the status that setStatus last persisted, so code holding any ContextWrapper can check
	 * progress without a reference to the service.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// A missing key gives UNKNOWN; a stored string that names no PlaylistStatus constant
			// makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	static void setCurrentPlaylist(final Playlist playlist) {
        Audio453987_PlaylistManager.currentPlaylist = playlist;
    }
	
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, a null filename or an empty filename skips saving and falls through to
		// ERROR_SAVING plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(intent);
				// Returning here keeps a successful save from reaching the error status and
				// broadcast below; an IOException falls through to them.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	private void setStatus(final PlaylistStatus status) {
		// Kept both in the volatile field, for broadcasts from this instance, and in shared
		// preferences under STATUS, for readStatus; commit writes synchronously, so the stored
		// value is current when this returns.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so each caller calls setStatus before this to report
		// the reason.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here rather than in the constructor, because a service has no usable Context
		// until it is attached.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// While a save is running, its loader is not marked cancelled; loaders and expanders in
		// other states are cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Set before the filename check, so a load with no filename goes from LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The cancelled flag set by onStartCommand is checked along with the loader's
					// and expander's own states, and cancellation wins even over a playlist that
					// did load.
					if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
                            
                            final Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            Audio453987_PlaylistManager.currentPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(loadIntent);
                        }
					} else {
						// EXTRA_STATUS says why: STALE, NOT_FOUND or ERROR_LOADING.
						final Intent loadErrorIntent = new Intent();
						loadErrorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadErrorIntent.putExtra(EXTRA_STATUS, this.status.name());
						loadErrorIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(loadErrorIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist srcPlaylist = Audio453987_PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;
				if (srcPlaylist != null) {
					final String playlistId = srcPlaylist.id;
					// Each extra defaults to 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException unless the caller supplies
					// all four arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check: with the flag true, savePlaylist
					// then gets null and ends in ERROR_SAVING with an error broadcast.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before expansion starts is reported with the source
					// playlist's id and ends this request.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						// Reported once: nothing was expanded, so no result follows.
						return;
					} else if (srcPlaylist != null) {
						final Resources res = this.getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
							if (this.expander != null) {
								final String[] filenames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								this.expander.description = srcPlaylist.description;
								this.expander.imageUrl = srcPlaylist.imageUrl;
								this.expander.author = srcPlaylist.author;
								this.expander.path = srcPlaylist.folder;
								
								expandedPlaylist = 
										this.expander.expand(
												filenames, 
												titles,
												descriptions,
												trackTypes
										)
										.build();
							}
						}
					}
					// Checked after expand returns, which catches a cancel that arrived while it
					// ran.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before currentPlaylist is
                        // replaced with it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the source playlist, so a later SAVE writes the expanded
							// one.
							Audio453987_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(expandedIntent);
						}
						// Runs after the expanded broadcast, so status moves from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand and no id to send, so
					// the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If there is no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio453987_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a load or expand that the worker thread is still running.
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never reset on this instance, so a later load or expand it handles
				// past its input checks is also reported as cancelled.
				this.cancelled = true;
				if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null) this.expander.cancel();
				this.stopSelf();
			}
		}
		// super still queues the cancel intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
