/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts and a status saved in shared
 * preferences. onHandleIntent chooses the work by action: LOAD reads a file through
 * Playlist.PlaylistLoader into the static currentPlaylist, EXPAND feeds string-array resources to
 * Playlist.PlaylistExpander for that playlist and can save afterwards, and SAVE writes
 * currentPlaylist to a file. CANCEL is acted on in onStartCommand on the main thread, so it can
 * flag and cancel a loader or expander while the worker is still busy. Static helpers read the
 * saved status so other components can check progress.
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

public class Audio453989_PlaylistManager extends IntentService
{
	// custom action intent strings
	private static final String ACTION_CANCEL = "com.sampleapp.acc.Audio453989.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD   = "com.sampleapp.acc.Audio453989.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.sampleapp.acc.Audio453989.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.sampleapp.acc.Audio453989.PlaylistManager.action.SAVE";
	
	// broadcast intent strings
	public  static final String BROADCAST_PLAYLIST_LOADED      = "com.sampleapp.acc.Audio453989.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public  static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.sampleapp.acc.Audio453989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public  static final String BROADCAST_PLAYLIST_EXPANDED    = "com.sampleapp.acc.Audio453989.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public  static final String BROADCAST_PLAYLIST_SAVED       = "com.sampleapp.acc.Audio453989.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Carries EXTRA_STATUS with the status at the time of the failure, plus EXTRA_FILENAME or
	 * EXTRA_PLAYLIST_ID when the caller has them.
	 */
	public  static final String BROADCAST_ERROR = "com.sampleapp.acc.Audio453989.PlaylistManager.broadcast.ERROR";
    
    // custom extra parameter strings
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampleapp.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME      = "com.sampleapp.acc.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID  = "com.sampleapp.acc.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.sampleapp.acc.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampleapp.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.sampleapp.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist. When the extra is
     * absent, onHandleIntent uses 86400000 ms (24 hours).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.sampleapp.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS        = "com.sampleapp.acc.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID   = "com.sampleapp.acc.PlaylistManager.extra.PLAYLIST_ID";
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Working copy of the last status. broadcastError reads it for EXTRA_STATUS, and onDestroy
     * reads it on the main thread, which is why it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by loadPlaylist and savePlaylist on the worker thread. onStartCommand and onDestroy
     * read it from the main thread to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader   loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent. LOAD checks it after loading finishes, and EXPAND checks it
     * before expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Sets max age 0, which turns off the staleness check, so an existing file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio453989_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file passes
     * the age check. Otherwise it returns null and leaves the reason in status: STALE, NOT_FOUND
     * or ERROR_LOADING. After a cancel, status is left unchanged for onHandleIntent to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        
	    if (loader != null)
	    {
	        // Taken before load() so the age is measured from when loading began.
	        long start = System.currentTimeMillis();
	        
	        try
	        {
	            loader.load(this, filename);
	            
		        if (!loader.isCancelled() && !loader.hasFailed())
		        {
		            // For example, with maxAge 86400000 and lastModified 90000000 ms before start,
		            // age is 90000000 and the playlist is STALE. A negative age, where
		            // lastModified is later than start, is also treated as stale.
		            long age = start - loader.lastModified;
				    if (maxAge > 0 && (age < 0 || age > maxAge))
				    {
				        setStatus(PlaylistStatus.STALE);
				    }
				    else
				    {
					    playlist = loader.getPlaylist(this);
					    setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent sends
						// BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
				    }
		        }
		        else if (loader.hasFailed())
		            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	        catch (FileNotFoundException e)
	        {
	            // This catch comes before the IOException catch, so a missing file is reported as
	            // NOT_FOUND rather than ERROR_LOADING.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	    }
	    
	    return playlist;
    }

    /**
     * Reads the saved status rather than the field, so a caller with only a ContextWrapper sees
     * what setStatus last committed. Returns UNKNOWN when no status has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status  = PlaylistStatus.UNKNOWN;
        
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
	        // The stored string is the enum name() written by setStatus.
	        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
    }

    /**
     * Matches the start of the ACTION_ and BROADCAST_ strings but not the EXTRA_ keys, which begin
     * with com.sampleapp.acc.PlaylistManager.
     */
    public static String getActionPrefix() 
    {
        return "com.sampleapp.acc.Audio453989.PlaylistManager.";
    }

    // current playlist
    private static Playlist currentPlaylist = null;

	/**
	 * Replaces the static playlist that EXPAND and SAVE work on. Being static, it is shared by
	 * every instance of the service in the process.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) 
	{
		Audio453989_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
	 * without writing anything. Success gives SAVED and BROADCAST_PLAYLIST_SAVED. An IOException
	 * gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
	    if (playlist == null || filename == null || "".equals(filename))
	    {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
	    }
	    else
	    {
	        setStatus(PlaylistStatus.SAVING);
            // Storing the new loader in the field lets a CANCEL that arrives during the save reach
            // it.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    // Broadcast the fact that the playlist has been saved to file.
            	    Intent broadCastIntent = new Intent();
            	    broadCastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            	    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	    broadCastIntent.putExtra(EXTRA_FILENAME, filename);
            	    broadcastManager.sendBroadcast(broadCastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
	    }
	}

	/**
	 * Updates the field first, then commits the name under the key "STATUS". commit() writes
	 * synchronously on the calling thread, which is the worker thread for onHandleIntent.
	 */
	private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        // Persist the status so that readStatus() can return it later.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
        	}
        }
    }

	/**
	 * Every caller sets the status first, because EXTRA_STATUS is taken from the field. A null
	 * filename or playlistId is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
	    Intent broadCastIntent = new Intent();
	    broadCastIntent.setAction(BROADCAST_ERROR);
	    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadCastIntent.putExtra(EXTRA_STATUS, status.name());

	    if (filename != null)
	    {
	        broadCastIntent.putExtra(EXTRA_FILENAME, filename);
	    }
	    
	    if (playlistId != null)
	    {
	        broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    
	    broadcastManager.sendBroadcast(broadCastIntent);
	}
	
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        // Enum constants are compared by identity against the two states.
        PlaylistStatus []states = { PlaylistStatus.LOADING, PlaylistStatus.EXPANDING };
        PlaylistStatus status = readStatus(context);
    
        return (status == states[0] || status == states[1]);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus []states = { PlaylistStatus.SAVING, PlaylistStatus.EXPANDING };
        PlaylistStatus status = readStatus(context);
    
        return (status == states[0] || status == states[1]);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio453989_PlaylistManager() 
	{
		super("Audio453989_PlaylistManager");
	}

    @Override
    public void onCreate()
    {
    	// All broadcast paths use broadcastManager, and onCreate runs before any intent is
    	// handled.
    	super.onCreate();
        
    	// Local broadcast manager used to report this service's status.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy()
	{
		// The loader is not cancelled while status is SAVING, so a save in progress keeps running.
		// Otherwise a loader that is loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
		{
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// An expander that is running or still pending is cancelled when the service goes away.
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
		    expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread and handles queued intents one at a time, in the order they
	 * arrived.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
	    if (intent != null)
	    {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
	    		// Set before the filename is checked, so isLoadingOrExpanding reports true as soon
	    		// as the request is taken up.
	    		setStatus(PlaylistStatus.LOADING);
	    		
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 24 hours      
	    		
				Playlist result = null;
	    		
				if (filename == null || "".equals(filename))
				{
		            setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);				    
				}
				else
				{
		            result = loadPlaylist(filename, maxAge);
					
		            // Checked before the result, so a load cancelled after loadPlaylist returned a
		            // playlist is still reported as CANCELLED_LOADING.
		            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
				        setStatus(PlaylistStatus.CANCELLED_LOADING);
				        broadcastError(filename, null);
					}
				    else if (result == null)
				    {
					    // EXTRA_STATUS carries the reason loadPlaylist left, for example STALE or
					    // NOT_FOUND.
					    Intent broadCastIntent = new Intent();
					    broadCastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    broadCastIntent.putExtra(EXTRA_STATUS, status.name());
					    broadCastIntent.putExtra(EXTRA_FILENAME, filename);
					    broadcastManager.sendBroadcast(broadCastIntent);
				    }
					else
					{
						if (result != null)
						{
							// Broadcast the fact that the playlist has been loaded.
				            Intent broadCastIntent = new Intent();
				            broadCastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // currentPlaylist is set before the broadcast goes out, so receivers
				            // calling getCurrentPlaylist get the new playlist.
				            currentPlaylist = result;
				            broadCastIntent.putExtra(EXTRA_FILENAME, filename);
				            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
				            broadcastManager.sendBroadcast(broadCastIntent);
						}
		            }
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
                // Set first, so isExpanding and the other helpers report the expansion before any
                // work starts.
                setStatus(PlaylistStatus.EXPANDING);
		        		
	            boolean saveAfterExpanding = false;
	            int filesId = 0;
	            int titlesId = 0;
	            int descriptionsId = 0;
	            int trackTypesId = 0; 
	            String filename = null;
	            
	            // Without a current playlist, the request ends with ERROR_EXPANDING and an error
	            // broadcast that has neither filename nor id.
	            Playlist playlist = Audio453989_PlaylistManager.currentPlaylist;
	            Playlist result = null;
	            
	            if (playlist != null)
	            {
				    // Each resource id defaults to 0 when its extra is absent.
				    filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				    titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				    descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				    trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            filename = intent.getStringExtra(EXTRA_FILENAME);
		            // A null filename passes this test. savePlaylist then rejects it and reports
		            // ERROR_SAVING.
		            saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		            
		            // A cancel that arrived before expansion is reported once, and the method
		            // returns without producing a result.
		            if (cancelled)
		            {
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, playlist.id);
				        // Reported once: nothing was expanded, so no result follows.
				        return;
		            }
		            else if (playlist != null)
		            {
						Resources resources = getResources();
						if (resources != null)
						{
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand() runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								final String []files = resources.getStringArray(filesId); 
								final String []titles = resources.getStringArray(titlesId); 
								final String []descriptions = resources.getStringArray(descriptionsId);
								final String []trackTypes = resources.getStringArray(trackTypesId);
									
								// The expander is seeded with the current playlist's files,
								// descriptions, titles, track types and folder. The four resource
								// arrays are then passed to expand(), and build() produces the
								// result.
								expander.files = playlist.files;
								expander.descriptions = playlist.descriptions;
							    expander.titles = playlist.titles;
								expander.trackTypes = playlist.trackTypes;
								expander.path = playlist.folder;

								result = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
		            }

				    // A cancel during expansion takes precedence over any result that was built.
				    if (expander != null && expander.isCancelled())
				    {
				    	// The expansion was cancelled while it was running.
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, playlist.id);
				    }
				    else if (result != null)
		            {
				        setStatus(PlaylistStatus.EXPANDED);

				        // AudioService is told before the broadcast goes out and before any save.
				        AudioService.onPlaylistExpanded(result);
				        
						// Broadcast the fact that the playlist has been expanded.
						if (result != null)
						{
				            Intent broadCastIntent = new Intent();
				            broadCastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // Replacing currentPlaylist means a later SAVE writes the expanded
				            // playlist.
				            currentPlaylist = result;
				            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
				            broadcastManager.sendBroadcast(broadCastIntent);
						}
		                
		                if (saveAfterExpanding)
		                {
		                    // Runs on the same worker thread, so status moves from EXPANDED to
		                    // SAVING and then to SAVED or ERROR_SAVING.
		                    savePlaylist(result, filename);
		                }
		            }
	            	else
	            	{
		                // Reached when expansion was not cancelled but produced no playlist.
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, playlist.id);
	            	}
	            }
	            else
	            {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);                    
	            }

			}
	        else if (ACTION_SAVE.equals(action))
	        {
	            setStatus(PlaylistStatus.SAVING);

	            // Saves whatever LOAD, EXPAND or setCurrentPlaylist last stored. A null playlist
	            // ends in ERROR_SAVING.
	            Playlist playlist = Audio453989_PlaylistManager.currentPlaylist;
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            savePlaylist(playlist, filename);
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
				// Cancellation is handled in onStartCommand.
	        }
	    }
	}
	
	/**
	 * Runs on the main thread before the intent is queued, which is how a CANCEL reaches work that
	 * onHandleIntent is still busy with.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    if (intent != null)
	    {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
            	cancelled = true;
            	
            	if (this.loader != null)
                {
                	this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null)
                {
                	this.expander.cancel();
                }
            	// onDestroy follows the stop and, where they are still active, cancels the loader
            	// and expander again.
            	stopSelf();
            }
	    }
	    
        // The CANCEL intent is still queued here, and onHandleIntent later treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Preference file that setStatus writes and the static readStatus reads, with the status
     * stored under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.exampledev.acc.Audio453989.PlaylistManager";

}
