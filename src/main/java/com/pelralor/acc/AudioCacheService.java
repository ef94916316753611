/*
 * Keeps an AudioCacheMap of audio items keyed by source URI and drives separate loader, saver,
 * updater and downloader services, all of which report back through local broadcasts. A download
 * request raises activeDownloads and puts the service in the foreground. The receivers update the
 * map and lower the count as results arrive. At zero the service saves if anything changed and
 * leaves the foreground. A static table of maps keyed by cache filename lets several cache files
 * coexist. selectFile and setCurrentFile choose which map is current, and after a save ends any
 * queued pendingFile is loaded. Status changes stamp lastChangeTime, which is compared with
 * lastSaveTime so that saves with nothing new are skipped.
 */
package com.pelralor.acc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get an AudioBinder wrapping this instance, and started clients send the actions
 * declared below through onStartCommand.
 */
public class AudioCacheService extends Service implements CacheServiceApi
{
    /**
     * Static cache maps...
     * For multiple cache management
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores map under filename, or removes the entry when map is null, and ignores a null or
     * empty filename. The table is static, so it is shared by every instance and outlives the
     * service.
     */
    public static void putCacheMap(String filename, AudioCacheMap map)
    {
        if( filename != null && filename.length() > 0 )
        {
            // The table is created on the first put, so getCacheMap returns null for every name
            // until then.
            if( cacheMaps == null )
                cacheMaps = new ConcurrentHashMap<>();

            if( cacheMaps != null )
            {
                // ConcurrentHashMap rejects null values, so a null map is turned into a removal
                // instead of a put.
                if( map != null )
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when nothing is
     * stored under that name.
     */
    public static AudioCacheMap getCacheMap( String filename )
    {
        if( filename != null && filename.length() > 0 && cacheMaps != null )
            return cacheMaps.get(filename);
        else
            return null;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started or seen but not yet finished; the foreground state lasts while
     * this is above zero.
     */
    private int activeDownloads;

    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * An empty string means no file has been selected yet, and selectFile treats that case
     * specially.
     */
    private String currentFile = "";
    /**
     * Name of a file to load once the running save finishes; the saver receiver loads it and then
     * resets it to "".
     */
    private String pendingFile = "";

    /**
     * Name of the file whose save is in flight; startSave refuses a second save of the same name
     * while it is set, and the saver receiver clears it.
     */
    private String savingFile;
    /**
     * Milliseconds since the epoch of the last status change, merge or load; compared against
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set from saveStartTime when a save is reported as done, never from the time of the report.
     */
    private long lastSaveTime;
    /**
     * Stamped when startSave sends the request to the saver.
     */
    private long saveStartTime;

    /**
     * Saves the current map under currentFile only when something changed after the start of the
     * last reported save.
     */
    private void saveIfChanged()
    {
        // startSave itself does nothing if a save of currentFile is already in flight, so repeated
        // calls do not queue duplicate saves.
        if( hasUnsavedChanges() )
        {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * URIs for which a download is outstanding; kept null rather than empty, which is why
     * isPending and every removal check for null.
     */
    private Set<String> pendingDownloads;

    private StatusListener externalStatusListener;

    /**
     * Attached to each map that becomes current, and turns the map's delete results into DELETED
     * or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onFileDeleted( String key, final String path, boolean deleted )
        {
            if( deleted )
                broadcastDeleted( key, path );
            else
            {
                // The message comes from a string resource formatted with the path of the file
                // that could not be removed.
                broadcastErrorMessage( key, getString(R.string.unable_to_delete_file, path) );
            }
        }
    };

    /**
     * Field initializer binds only the delete listener; onCreate adds the status listener before
     * any receiver can fire.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheDeleteListener);

    /**
     * Moved onto whichever map becomes current, so status changes from any map stamp
     * lastChangeTime and reach clients.
     */
    private StatusListener cacheStatusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged( String key, CacheItem.Status status)
        {
            // Record the change, then notify local receivers and the external listener
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange( key, status );

            // An external listener, when one is set, is told after the local broadcast has gone
            // out.
            if( externalStatusListener != null )
                externalStatusListener.onStatusChanged( key, status );
        }
    };

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Records in private preferences that a cache file is gone or already merged, under a key made
     * of a prefix plus the name, e.g. "a.cache" becomes "notfound_a.cache". mergeAndDelete reads
     * this key to skip reloading the file.
     */
    private static void markNotFound( Context context, String filename )
    {
        if( filename != null && filename.length() > 0 )
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();

                if( editor != null )
                {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a mergeAndDelete that follows sees the flag immediately.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Name of the file under load. loadFile refuses a second load of the same name while it is
     * set, and the loader receiver clears it when the load ends.
     */
    private String loadingFile;

    /**
     * Handles results from the updater service, which records downloads that belong to a cache
     * file other than the current one. SAVED, CANCELLED and ERROR each release the pending entry
     * and count for a key this service marked pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.example.acc.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.example.acc.extra.KEY");

                if( key != null && key.length() > 0 )
                {
                    String path = intent.getStringExtra("com.example.acc.extra.PATH");

                    // Autoplay fires before any bookkeeping; a PendingIntent that was cancelled
                    // meanwhile is skipped without error.
                    if( intent.getBooleanExtra( "com.example.acc.extra.AUTOPLAY", false ) )
                    {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra( "com.example.acc.extra.AUTOPLAY_INTENT" );

                        if( autoPlayIntent != null )
                        {
                            try
                            { autoPlayIntent.send(); }
                            catch( PendingIntent.CanceledException ignored )
                            {}
                        }
                    }
                    // Only a key held in pendingDownloads carries a count. For example, with
                    // activeDownloads at 2, a SAVED result for a pending key leaves 1 and the
                    // service stays in the foreground; a result for a key that is not pending only
                    // broadcasts.
                    if( isPending( key ) )
                    {
                        if( pendingDownloads != null )
                        {
                            pendingDownloads.remove(key);

                            // Resets to null so that isPending and addPending see the same empty
                            // state they start from.
                            if( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }

                        broadcastDownloaded( key, path );

                        activeDownloads--;

                        // Clamped at zero so that a result with no matching raise cannot drive the
                        // count negative and hold off the next stop.
                        if( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;

                            // Saving before leaving the foreground lets the save start while the
                            // service still has foreground status.
                            saveIfChanged();

                            // Passing true also removes the download notification.
                            stopForeground( true );
                        }
                    }
                    else
                        broadcastDownloaded( key, path );
                }
            }
            else if("com.example.acc.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Releases the count just as SAVED does, but sends no DOWNLOADED broadcast.
                String key = intent.getStringExtra("com.example.acc.extra.KEY");

                if( key != null && key.length() > 0 )
                {
                    if( isPending( key ) )
                    {
                        if( pendingDownloads != null )
                        {
                            pendingDownloads.remove(key);

                            if( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground( true );
                        }
                    }

                }
            }
            else if("com.example.acc.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Same release as CANCELLED; clients are not told of the error here.
                String key = intent.getStringExtra("com.example.acc.extra.KEY");

                if( key != null && key.length() > 0 )
                {
                    if( isPending( key ) )
                    {
                        if( pendingDownloads != null )
                        {
                            pendingDownloads.remove(key);

                            if( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground( true );
                        }
                    }

                }
            }
        }
    }

    /**
     * Handles downloader events. An event counts only if its cache filename matches currentFile or
     * the current map already tracks the URI. Downloads for other files are passed on to the
     * updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isCurrentFile;

            String filename = intent.getStringExtra( "com.example.acc.extra.AUDIO_CACHE_FILENAME" );
            // A missing filename extra never counts as the current file.
            isCurrentFile = filename != null && filename.equals( currentFile );

            // Separate if blocks are used for DOWNLOADING and DOWNLOADED, then an else-if chain
            // for the rest; each intent has one action, so at most one branch runs.
            if("com.example.acc.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra( "com.example.acc.extra.FROM_URI" );

                if( fromUri != null && fromUri.length() > 0 && ( isCurrentFile || cacheMap.isTracked(fromUri) ) )
                {
                    String toPath = intent.getStringExtra("com.example.acc.extra.TO_PATH");

                    // Marks the item and adds it to the pending set so the later DOWNLOADED,
                    // CANCELLED or ERROR result releases a count.
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // A URI already added by startDownload is not duplicated, because
                    // pendingDownloads is a set.
                    addPending( fromUri );

                    broadcastDownloading( fromUri, toPath );
                }
            }

            if("com.example.acc.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra( "com.example.acc.extra.FROM_URI" );

                if( fromUri != null && fromUri.length() > 0 )
                {
                    if( isCurrentFile || cacheMap.isTracked(fromUri) )
                    {
                        String toPath = intent.getStringExtra("com.example.acc.extra.TO_PATH");

                        // The cached flag is set before the status, so a listener reacting to
                        // DOWNLOADED already sees the item as cached.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if( intent.getBooleanExtra( "com.example.acc.extra.AUTOPLAY", false ) )
                        {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra( "com.example.acc.extra.AUTOPLAY_INTENT" );

                            if( autoPlayIntent != null )
                            {
                                try
                                { autoPlayIntent.send(); }
                                catch( PendingIntent.CanceledException ignored )
                                {}
                            }
                        }

                        // Read before the removal below, which would otherwise make isPending
                        // false for this URI.
                        boolean isPending = (isCurrentFile || isPending( fromUri ));

                        if( pendingDownloads != null )
                        {
                            pendingDownloads.remove(fromUri);

                            if( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }

                        broadcastDownloaded( fromUri, toPath );

                        // Only current-file or pending downloads hold a count, so other downloads
                        // leave activeDownloads alone.
                        if( isPending )
                        {
                            activeDownloads--;

                            if( activeDownloads <= 0 )
                            {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground( true );
                            }
                        }
                    }

                    // This check is separate from the tracked branch, so a download tracked here
                    // but tagged with another file is recorded in both places.
                    if( !isCurrentFile )
                    {
                        // The download belongs to another cache file, so let the AudioCacheUpdater record it there
                        String toPath = intent.getStringExtra("com.example.acc.extra.TO_PATH");

                        // The whole intent is passed on so that extras such as the autoplay
                        // settings reach the updater.
                        doSetDownloaded(filename, fromUri, toPath, intent);
                    }
                }
            }

            if( "com.example.acc.FileDownloader.broadcast.PROGRESS".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.example.acc.extra.FROM_URI" );

                if( fromUri != null && fromUri.length() > 0 && ( isCurrentFile || cacheMap.isTracked(fromUri) ) )
                {
                    long bytesTransferred;
                    long bytesTotal;

                    // Missing extras default to 0 bytes.
                    bytesTransferred = intent.getLongExtra( "com.example.acc.extra.PROGRESS_BYTES", 0 );
                    bytesTotal = intent.getLongExtra( "com.example.acc.extra.TOTAL_BYTES", 0 );
                    String toPath = intent.getStringExtra("com.example.acc.extra.TO_PATH");

                    String displayName = "";

                    // The display name is the part after the last '/', or failing that the last
                    // '\\', or the whole path; for example "/data/cache/song.mp3" shows as
                    // "song.mp3".
                    if( toPath != null )
                    {
                        int index = toPath.lastIndexOf( '/' );

                        if( index < 0 )
                            index = toPath.lastIndexOf( '\\' );

                        if( index >= 0 )
                            displayName = toPath.substring(index + 1);
                        else
                            displayName = toPath;
                    }

                    // The shared builder is reused, so the progress update keeps the title, icon
                    // and ongoing flag that were set when it was built.
                    Notification notification = getNotificationBuilder()
                            .setContentText( displayName )
                            .setProgress( (int) bytesTotal, (int) bytesTransferred, false )
                            .build();

                    // Uses the same id that startDownload passes to startForeground, so this
                    // replaces the foreground notification instead of adding another.
                    notificationManager.notify( R.id.audio_download_notification, notification );
                }
            }
            else if( "com.example.acc.FileDownloader.broadcast.CANCELLED".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.example.acc.extra.FROM_URI" );

                if( fromUri != null && fromUri.length() > 0 && ( isCurrentFile || cacheMap.isTracked(fromUri) ) )
                {
                    // The status is set even when the URI is neither current nor pending; the
                    // count is released only in those two cases.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    if( isCurrentFile || isPending( fromUri ) )
                    {
                        if( pendingDownloads != null )
                        {
                            pendingDownloads.remove(fromUri);

                            if( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground( true );
                        }
                    }
                }
            }
            else if( "com.example.acc.FileDownloader.broadcast.ERROR".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.example.acc.extra.FROM_URI" );

                if( fromUri != null && fromUri.length() > 0 && ( isCurrentFile || cacheMap.isTracked(fromUri) ) )
                {
                    // A non-empty message is sent with the URI in FILE; otherwise clients get the
                    // generic error, whose FILE is empty.
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    String error = intent.getStringExtra( "com.example.acc.extra.ERROR_MESSAGE" );

                    if( error != null && error.length() > 0 )
                    {
                        Intent errorIntent = new Intent();

                        errorIntent.setAction( AudioCacheService.broadcast.ERROR );
                        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        errorIntent.putExtra( AudioCacheService.extra.FILE, fromUri );
                        errorIntent.putExtra( AudioCacheService.extra.ERROR_MESSAGE, error );

                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();

                    // The same release pattern as CANCELLED: remove from the pending set, lower
                    // the count, and at zero save and stop the foreground.
                    if( isCurrentFile || isPending( fromUri ) )
                    {
                        if( pendingDownloads != null )
                        {
                            pendingDownloads.remove(fromUri);

                            if( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground( true );
                        }
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles loader results in two modes: a plain load of currentFile, and a merge-and-delete of
     * another file requested by mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if( "com.example.acc.AudioCacheLoader.broadcast.LOADED".equals( action ) )
            {
                String filename = intent.getStringExtra( "com.example.acc.extra.FILENAME" );

                if( filename != null && filename.length() > 0 )
                {
                    // Merge mode looks up the loaded file's map in the static table; if none is
                    // stored, nothing is merged and no LOADED is sent.
                    if( intent.getBooleanExtra( "com.example.acc.extra.MERGE_AND_DELETE", false ) )
                    {
                        boolean deleted = false;

                        if( filename != null && filename.length() > 0 && ! filename.equals( currentFile ) )
                        {
                            AudioCacheMap map = getCacheMap(filename);

                            if( map != null )
                            {
                                if( map != null )
                                {
                                    map.deleteListener = cacheDeleteListener;
                                    map.statusListener = cacheStatusListener;

                                    // Current entries are merged into the loaded map, which then
                                    // becomes current and is stored under currentFile, so the
                                    // other file's entries now live under the current name.
                                    if( map != cacheMap )
                                    {
                                        if( cacheMap != null )
                                            map.mergeFrom(cacheMap);
                                    }

                                    cacheMap = map;

                                    putCacheMap( currentFile, cacheMap );
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs on a background task and its
                                // result is ignored.
                                File diskFile = getFileStreamPath( filename );

                                String diskFileName = diskFile.getAbsolutePath();

                                if( diskFile.exists() )
                                {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onDeleteComplete(boolean succeeded)
                                        {
                                            // nop
                                        }
                                    });

                                    deleteTask.execute(diskFileName);
                                }

                                // Marks the file so a later mergeAndDelete for the same name does
                                // not load it again.
                                markNotFound( AudioCacheService.this, filename);

                                // Drops the static entry so the old name no longer points at the
                                // map that is now current.
                                if( filename.length() > 0 && cacheMaps != null )
                                    cacheMaps.remove( filename );

                                deleted = true;
                            }
                        }

                        if( deleted )
                        {
                            // Stamped so that the next saveIfChanged writes the merged entries.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded( filename );
                        }
                    }
                    else if( filename.equals( currentFile ) )
                    {
                        // loadingFile still holds this name here and is only cleared below, so if
                        // setCurrentFile finds no stored map, its inner loadFile sees the same
                        // name and starts no second load.
                        setCurrentFile( filename, true ) ;

                        if( filename.equals(pendingFile) )
                            pendingFile = "";

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded( filename );

                        loadingFile = "";
                    }
                }
            }
            else if( "com.example.acc.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
            {
                String filename = intent.getStringExtra( "com.example.acc.extra.FILENAME" );

                // Cancels for any file other than the one under load are ignored.
                if( filename != null && filename.equals( loadingFile ) )
                {
                    broadcastCancelled( filename );

                    loadingFile = "";
                }
            }
            else if("com.example.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra( "com.example.acc.extra.FILENAME" );

                // In merge mode a missing file is only marked, and clients get no error.
                if( intent.getBooleanExtra( "com.example.acc.extra.MERGE_AND_DELETE", false ) )
                    markNotFound( AudioCacheService.this, filename);
                else
                {
                    if( filename != null && filename.equals( loadingFile ) )
                    {
                        // If there is no previous cache file found then there is no valid cache map...
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
            else if("com.example.acc.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra( "com.example.acc.extra.FILENAME" );

                // Errors during a merge-mode load are silent; only the file under plain load
                // reports one.
                if( ! intent.getBooleanExtra( "com.example.acc.extra.MERGE_AND_DELETE", false )
                        && filename != null && filename.equals( loadingFile ) )
                {
                    broadcastError();

                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Reacts to the end of a save of savingFile. SAVED, CANCELLED and ERROR each clear it and then
     * start any queued pendingFile load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if( "com.example.acc.AudioCacheSaver.broadcast.SAVED".equals( action ) )
            {
                String filename = intent.getStringExtra( "com.example.acc.extra.FILENAME" );

                // Results for any other name, such as a save from before a restart, are ignored.
                if( filename != null && filename.equals( savingFile ) )
                {
                    // lastSaveTime takes the time the save started, when the saver reports back:
                    // a change made while it ran may be missing from the file. hasUnsavedChanges
                    // compares against this stamp.
                    lastSaveTime = saveStartTime;

                    // Clients hear SAVED only after lastSaveTime has moved forward.
                    broadcastSaved( filename );

                    savingFile = "";

                    if( pendingFile != null && pendingFile.length() > 0 )
                    {
                        // loadFile clears pendingFile itself when the names match; the reset below
                        // also covers the case where loadFile refused the name.
                        loadFile( pendingFile );

                        pendingFile = "";
                    }
                }
            }
            else if( "com.example.acc.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
            {
                String filename = intent.getStringExtra( "com.example.acc.extra.FILENAME" );

                if( filename != null && filename.equals( savingFile ) )
                {
                    // lastSaveTime is left unchanged, so changes made before this cancelled save
                    // still count as unsaved.
                    broadcastCancelled( filename );

                    savingFile = "";

                    if( pendingFile != null && pendingFile.length() > 0 )
                    {
                        loadFile( pendingFile );

                        pendingFile = "";
                    }
                }
            }
            else if( "com.example.acc.AudioCacheSaver.broadcast.ERROR".equals( action ) )
            {
                String filename = intent.getStringExtra( "com.example.acc.extra.FILENAME" );

                if( filename != null && filename.equals( savingFile ) )
                {
                    // As with a cancel, the save stamp stays put, so the next saveIfChanged tries
                    // again.
                    broadcastError();

                    savingFile = "";

                    if( pendingFile != null && pendingFile.length() > 0 )
                    {
                        loadFile( pendingFile );

                        pendingFile = "";
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Prefix for the actions that onStartCommand dispatches on.
     */
    private static final String ACTION_NAMESPACE = "com.sampleapp.acc.AudioCache.action";

    /**
     * START only starts the service; SET_ITEM is accepted but has no effect in onStartCommand.
     */
    public static final class actions
    {
        public static final String START = ACTION_NAMESPACE + ".START";
        public static final String DOWNLOAD = ACTION_NAMESPACE + ".DOWNLOAD";
        public static final String SET_ITEM = ACTION_NAMESPACE + ".SET_ITEM";
        public static final String LOAD_CACHE = ACTION_NAMESPACE + ".LOAD_CACHE";
        public static final String SAVE_CACHE = ACTION_NAMESPACE + ".SAVE_CACHE";
        public static final String DELETE = ACTION_NAMESPACE + ".DELETE";
    }

    /**
     * Prefix for the broadcasts this service sends to its clients through the broadcast methods
     * below.
     */
    private static final String BROADCAST_NAMESPACE = "com.example.acc.AudioCache.broadcast";

    public static final class broadcast
    {
        public static final String STATUS_CHANGE = BROADCAST_NAMESPACE + ".STATUS_CHANGE";
        public static final String DOWNLOADING = BROADCAST_NAMESPACE + ".DOWNLOADING";
        public static final String DOWNLOADED = BROADCAST_NAMESPACE + ".DOWNLOADED";
        public static final String ALREADY_IN_CACHE = BROADCAST_NAMESPACE + ".ALREADY_IN_CACHE";
        public static final String ERROR = BROADCAST_NAMESPACE + ".ERROR";
        public static final String LOADED = BROADCAST_NAMESPACE + ".LOADED";
        public static final String SAVED = BROADCAST_NAMESPACE + ".SAVED";
        public static final String DELETED = BROADCAST_NAMESPACE + ".DELETED";
        public static final String CANCELLED = BROADCAST_NAMESPACE + ".CANCELLED";
    }

    private static final String EXTRA_NAMESPACE = "com.sampleapp.acc.extra";

    /**
     * Extra keys placed on this service's outgoing broadcasts and read from incoming start
     * intents.
     */
    public static final class extra
    {
        public static final String TIMESTAMP = EXTRA_NAMESPACE + ".TIMESTAMP";
        public static final String FROM_URI = EXTRA_NAMESPACE + ".FROM_URI";
        public static final String TO_PATH = EXTRA_NAMESPACE + ".TO_PATH";
        public static final String FILE = EXTRA_NAMESPACE + ".FILE";
        public static final String STATUS = EXTRA_NAMESPACE + ".STATUS";
        public static final String AUDIO_CACHE_FILENAME = EXTRA_NAMESPACE + ".AUDIO_CACHE_FILENAME";
        public static final String FILENAME = EXTRA_NAMESPACE + ".FILENAME";
        public static final String ERROR_MESSAGE = EXTRA_NAMESPACE + ".ERROR_MESSAGE";
    }

    /**
     * Built once and then reused, so setContentText calls persist between uses; startDownload
     * resets the text to "" for each new download.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if( notificationBuilder == null )
        {
            notificationBuilder =
                    new NotificationCompat.Builder( getApplicationContext(), AudioCacheService.NOTIFICATION_CHANNEL_ID )
                            .setContentTitle( getString( R.string.status_downloading ) )
                            .setCategory( "service" )
                            .setSmallIcon( android.R.drawable.stat_sys_download )
                            .setTicker( "" )
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Creates the set lazily, which keeps null as the only empty state.
     */
    private void addPending( String key )
    {
        if( pendingDownloads == null )
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add( key );
    }

    /**
     * Assigned in onCreate; all receivers register with it and all client broadcasts go through
     * it, so they stay within this process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Shared by the notification builder and the channel created in onCreate.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    public AudioCacheService() { super(); }

    @Override
    public IBinder onBind( Intent intent)
    {
        // Each bind gets a new binder that wraps this service instance.
        return new AudioBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Listen for local broadcasts from the FileDownloader and the cache loader, saver and updater services...
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialized here, before startDownload and deleteItem query isConnected.
        ConnectivityChecker.init(this);

        // Create notification for foreground execution during downloads...
        notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );

        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            NotificationChannel bgndChannel;

            bgndChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString( R.string.audio_manager_notification_channel ),
                    NotificationManager.IMPORTANCE_LOW
            );

            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // download progress stays quiet.
            bgndChannel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            bgndChannel.setShowBadge( false );
            bgndChannel.enableLights(false);
            bgndChannel.enableVibration(false);

            notificationManager.createNotificationChannel( bgndChannel );
        }

        // Create the cache map, if it is missing or still the shared empty map...
        if( cacheMap == null || cacheMap == AudioCacheMap.EMPTY )
            cacheMap = new AudioCacheMap(cacheDeleteListener);

        // The field initializer attached only the delete listener, so the status listener is
        // attached here.
        cacheMap.statusListener = cacheStatusListener;

        // If we haven't created it already, create broadcast receivers...

        // Broadcast receiver for FileDownloader broadcasts...
        if( fileDownloaderReceiver == null )
        {
            // Register for download, error and cancel notifications from the FileDownloader service...
            IntentFilter fileDownloaderReceiverFilter =
                    new IntentFilter( "com.example.acc.FileDownloader.broadcast.DOWNLOADED" );

            fileDownloaderReceiverFilter.addAction("com.example.acc.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderReceiverFilter.addAction("com.example.acc.FileDownloader.broadcast.PROGRESS");
            fileDownloaderReceiverFilter.addAction("com.example.acc.FileDownloader.broadcast.CANCELLED" );
            fileDownloaderReceiverFilter.addAction("com.example.acc.FileDownloader.broadcast.ERROR" );
            fileDownloaderReceiverFilter.addCategory( Intent.CATEGORY_DEFAULT );

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if( fileDownloaderReceiver != null )
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderReceiverFilter);
        }

        // Broadcast receiver for AudioCacheSaver broadcasts...
        if( saverReceiver == null )
        {
            // Register for completion and error notifications from the AudioCacheSaver service...
            IntentFilter saverReceiverFilter =
                    new IntentFilter( "com.example.acc.AudioCacheSaver.broadcast.SAVED" );

            saverReceiverFilter.addAction("com.example.acc.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverFilter.addAction("com.example.acc.AudioCacheSaver.broadcast.ERROR" );

            saverReceiverFilter.addCategory( Intent.CATEGORY_DEFAULT );

            saverReceiver = new AudioCacheSaverReceiver();

            if( saverReceiver != null )
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverReceiverFilter);

                // Reset alongside registration, so a save from before the restart does not block
                // startSave.
                savingFile = "";
            }
        }

        // Broadcast receiver for AudioCacheLoader broadcasts...
        if( loaderReceiver == null )
        {
            // Register for completion and error notifications from the AudioCacheLoader service...
            IntentFilter loaderReceiverFilter =
                    new IntentFilter( "com.example.acc.AudioCacheLoader.broadcast.LOADED" );

            loaderReceiverFilter.addAction("com.example.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderReceiverFilter.addAction("com.example.acc.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverFilter.addAction("com.example.acc.AudioCacheLoader.broadcast.ERROR");

            loaderReceiverFilter.addCategory( Intent.CATEGORY_DEFAULT );

            loaderReceiver = new AudioCacheLoaderReceiver();

            if( loaderReceiver != null )
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderReceiverFilter);

                // Reset likewise, so loadFile accepts any name.
                loadingFile = "";
            }
        }

        // Broadcast receiver for AudioCacheUpdater broadcasts...
        if( updaterReceiver == null )
        {
            // Register for completion, cancel and error notifications from the AudioCacheUpdater service...
            IntentFilter updaterReceiverFilter =
                    new IntentFilter( "com.example.acc.AudioCacheUpdater.broadcast.SAVED" );

            updaterReceiverFilter.addAction( "com.example.acc.AudioCacheUpdater.broadcast.CANCELLED" );
            updaterReceiverFilter.addAction( "com.example.acc.AudioCacheUpdater.broadcast.ERROR" );

            updaterReceiverFilter.addCategory( Intent.CATEGORY_DEFAULT );

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if( updaterReceiver != null )
                localBroadcastManager.registerReceiver(updaterReceiver, updaterReceiverFilter);
        }
    }

    /**
     * Asks the loader for filename, skipping a null or empty name or one already under load. The
     * result arrives at AudioCacheLoaderReceiver.
     */
    final void loadFile( String filename )
    {
        if( filename != null && filename.length() > 0 && ! filename.equals( loadingFile ) )
        {
            Intent loadIntent = new Intent( this, AudioCacheLoader.class );

            loadIntent.putExtra( "com.example.acc.extra.FILENAME", filename);

            // Set before startService, so a repeated call with the same name is refused until the
            // loader reports back.
            loadingFile = filename;

            startService( loadIntent );

            if( filename.equals(pendingFile) )
                pendingFile = "";
        }
    }

    /**
     * Without a stored map, a new map is registered under filename and a load is requested. With a
     * stored map, the listeners move onto it. When merge is true, the present entries are merged
     * into the new or stored map. currentFile changes in both cases.
     */
    private void setCurrentFile( String filename, boolean merge )
    {
        AudioCacheMap map = getCacheMap(filename);

        if( map == null )
        {
            // The old map is kept so its entries can be merged into the fresh one.
            AudioCacheMap present = cacheMap;

            cacheMap = new AudioCacheMap(cacheDeleteListener);

            if( merge && present != null )
                cacheMap.mergeFrom(present);

            cacheMap.statusListener = cacheStatusListener;

            // Registered before the load starts, so later getCacheMap calls for this name return
            // this map.
            putCacheMap( filename, cacheMap );

            loadFile(filename);
        }
        else
        {
            map.deleteListener = cacheDeleteListener;
            map.statusListener = cacheStatusListener;

            if( merge  && cacheMap != null && map != cacheMap )
                map.mergeFrom(cacheMap);

            cacheMap = map;
        }

        // Set last, after cacheMap has been replaced, for both branches.
        currentFile = filename;
    }

    /**
     * Registers map under filename, so getCacheMap returns it, and starts the saver. A null or
     * empty name, a null map, or a name already being saved is skipped. The result arrives at
     * AudioCacheSaverReceiver.
     */
    private void startSave( String filename, AudioCacheMap map )
    {
        if( filename != null && filename.length() > 0 && map != null && ! filename.equals( savingFile ) )
        {
            Intent saveIntent = new Intent( this, AudioCacheSaver.class );

            putCacheMap( filename, map);

            saveIntent.putExtra( "com.example.acc.extra.FILENAME", filename);

            savingFile = filename;

            saveStartTime = System.currentTimeMillis();

            // ContextCompat uses startForegroundService on API 26 and above and startService
            // below.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * True only when a status change, merge or load was stamped after the start of the last
     * reported save. Both stamps start at 0, so a fresh service reports no changes. For example, a
     * change at 1000 and a save started at 1200 and reported at 1500 give false, and another change
     * at 1300 gives true. A change in the same millisecond as the save stamp counts as saved.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so no broadcast reaches this instance while it tears down.
        if( fileDownloaderReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if( saverReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;

            savingFile = "";
        }

        if( loaderReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            loadingFile = "";
        }

        if( updaterReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        // Because the saver receiver is already gone, the result of this save is not seen by this
        // instance.
        saveIfChanged();

        if( cacheMap != null )
        {
            // The map may still be held in the static table, so its listeners are cut to stop
            // calls into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when a client binds again later.
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * The status is sent by its enum name, and the item key goes in FILE.
     */
    void broadcastStatusChange( String key, final CacheItem.Status status )
    {
        Intent statusIntent = new Intent();

        statusIntent.setAction( AudioCacheService.broadcast.STATUS_CHANGE );
        statusIntent.addCategory( Intent.CATEGORY_DEFAULT );
        statusIntent.putExtra( AudioCacheService.extra.STATUS, status.name() );
        statusIntent.putExtra( AudioCacheService.extra.FILE, key );

        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Sends the URI and local path of a finished download.
     */
    final void broadcastDownloaded( String key, String path )
    {
        Intent downloadedIntent = new Intent();

        downloadedIntent.setAction( AudioCacheService.broadcast.DOWNLOADED );
        downloadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
        downloadedIntent.putExtra( AudioCacheService.extra.FROM_URI, key );
        downloadedIntent.putExtra( AudioCacheService.extra.TO_PATH, path );

        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    final void broadcastLoaded( String filename )
    {
        Intent loadedIntent = new Intent();

        loadedIntent.setAction( AudioCacheService.broadcast.LOADED );
        loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
        loadedIntent.putExtra( AudioCacheService.extra.FILENAME, filename );

        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    void broadcastSaved( String filename )
    {
        Intent savedIntent = new Intent();

        savedIntent.setAction( AudioCacheService.broadcast.SAVED );
        savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
        savedIntent.putExtra( AudioCacheService.extra.FILENAME, filename );

        localBroadcastManager.sendBroadcast(savedIntent);
    }

    void broadcastDownloading( String key, final String path )
    {
        Intent downloadingIntent = new Intent();

        downloadingIntent.setAction( AudioCacheService.broadcast.DOWNLOADING );
        downloadingIntent.addCategory( Intent.CATEGORY_DEFAULT );
        downloadingIntent.putExtra( AudioCacheService.extra.FROM_URI, key );
        downloadingIntent.putExtra( AudioCacheService.extra.TO_PATH, path );

        localBroadcastManager.sendBroadcast(downloadingIntent);
    }

    /**
     * Sent by startDownload when the file is already present and no download goes out.
     */
    void broadcastAlreadyInCache( String key, String path )
    {
        Intent alreadyInCacheIntent = new Intent();

        alreadyInCacheIntent.setAction( AudioCacheService.broadcast.ALREADY_IN_CACHE );
        alreadyInCacheIntent.addCategory( Intent.CATEGORY_DEFAULT );
        alreadyInCacheIntent.putExtra( AudioCacheService.extra.FROM_URI, key );
        alreadyInCacheIntent.putExtra( AudioCacheService.extra.TO_PATH, path );

        localBroadcastManager.sendBroadcast(alreadyInCacheIntent);
    }

    final void broadcastCancelled( String filename )
    {
        Intent cancelledIntent = new Intent();

        cancelledIntent.setAction( AudioCacheService.broadcast.CANCELLED );
        cancelledIntent.addCategory( Intent.CATEGORY_DEFAULT );
        cancelledIntent.putExtra( AudioCacheService.extra.FILENAME, filename );

        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    final void broadcastDeleted( String key, final String path )
    {
        Intent deletedIntent = new Intent();

        deletedIntent.setAction( AudioCacheService.broadcast.DELETED );
        deletedIntent.addCategory( Intent.CATEGORY_DEFAULT );
        deletedIntent.putExtra( AudioCacheService.extra.FROM_URI, key );
        deletedIntent.putExtra( AudioCacheService.extra.TO_PATH, path );

        localBroadcastManager.sendBroadcast( deletedIntent );
    }

    /**
     * FILE is empty, so receivers cannot tie this error to an item.
     */
    final void broadcastError()
    {
        Intent errorIntent = new Intent();

        errorIntent.setAction( AudioCacheService.broadcast.ERROR );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        errorIntent.putExtra( AudioCacheService.extra.FILE, "" );

        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Carries both the item key and a readable message.
     */
    final void broadcastErrorMessage( String key, String error )
    {
        Intent errorIntent = new Intent();

        errorIntent.setAction( AudioCacheService.broadcast.ERROR );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        errorIntent.putExtra( AudioCacheService.extra.ERROR_MESSAGE, error );
        errorIntent.putExtra( AudioCacheService.extra.FILE, key );

        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Dispatches started-service actions. START does nothing beyond starting the service, and
     * SET_ITEM is accepted but ignored. START_NOT_STICKY means the system does not recreate the
     * service after killing it.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if( ! action.equals( actions.START ) )
        {
            if (action.equals(actions.SAVE_CACHE))
            {
                String filename = intent.getStringExtra( extra.FILENAME );

                // An empty or missing filename falls back to currentFile when one is selected.
                if( ( filename == null || filename.length() == 0 ) && currentFile != null && currentFile.length() > 0 )
                    filename = currentFile;

                // Without ONLY_IF_CHANGED the save always runs; with it, a change at 1000 and a
                // save stamp at 1200 skip the save.
                if( ! intent.getBooleanExtra( "com.example.acc.extra.ONLY_IF_CHANGED", false )
                        || hasUnsavedChanges() )
                    saveFile( filename );
            }
            else if( action.equals(actions.LOAD_CACHE)) {
                String filename = intent.getStringExtra( extra.FILENAME );

                // Same fallback as for a save, so LOAD_CACHE with no name reloads the current
                // file.
                if( ( filename == null || filename.length() == 0 ) && currentFile != null && currentFile.length() > 0 )
                    filename = currentFile;

                loadFile( filename );
            }
            else if( ! action.equals(actions.SET_ITEM) )
            {
                if( action.equals(actions.DOWNLOAD) )
                {
                    // Missing boolean extras default to false, so a bare DOWNLOAD neither
                    // overwrites nor autoplays.
                    startDownload(
                            intent.getStringExtra( extra.FROM_URI ),
                            intent.getBooleanExtra( "com.example.acc.extra.OVERWRITE", false ),
                            intent.getBooleanExtra( "com.sampleapp.acc.extra.AUTOPLAY", false ),
                            (PendingIntent) intent.getParcelableExtra( "com.sampleapp.acc.extra.AUTOPLAY_INTENT" )
                    );
                }
                else if( action.equals(actions.DELETE) )
                {
                    // The boolean result is dropped; clients learn the outcome through the DELETED
                    // or ERROR broadcast.
                    deleteItem(intent.getStringExtra( extra.FROM_URI ));
                }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Asks the updater to record a finished download in another cache file, and only when
     * filename, key and path are all non-empty.
     */
    private void doSetDownloaded(String filename, final String key, final String path, Intent intent)
    {
        if( filename != null && ! filename.isEmpty()
                && key != null && ! key.isEmpty()
                && path != null && ! path.isEmpty() )
        {
            Intent updateIntent = new Intent(
                    "com.example.acc.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null,
                    getApplicationContext(),
                    AudioCacheUpdater.class
            );

            // The original extras are copied first, so the three explicit extras below override
            // any values with the same keys.
            if( intent != null )
                updateIntent.putExtras( intent.getExtras() );

            updateIntent.putExtra( "com.example.acc.extra.AUDIO_CACHE_FILENAME", filename);
            updateIntent.putExtra( "com.example.acc.extra.KEY", key);
            updateIntent.putExtra( "com.example.acc.extra.PATH", path);

            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * Returns true when the key is already pending, is cached with its file present, or a download
     * was requested. Returns false when there is no map, no key or no connection. A cached item is
     * set to READY and announced as ALREADY_IN_CACHE without downloading. Where no download goes
     * out, the count raised here is released again at once.
     */
    public final boolean startDownload( String fromUri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent )
    {
        // A URI already pending returns true without raising the count a second time.
        if( isPending( fromUri) )
            return true;
        else
        {
            // The text is cleared because the shared builder may still show the name from an
            // earlier progress update.
            Notification notification = getNotificationBuilder()
                                        .setContentText("")
                                        .build();

            // Every download started here raises this count. The receivers lower it on completion,
            // cancel or error, releaseDownload where none goes out, and when it reaches zero the
            // service saves and leaves the foreground.
            activeDownloads++;

            // Set the Service to run in the foreground...
            startForeground( R.id.audio_download_notification, notification );

            // A null map or an empty URI falls through to releaseDownload and returns false.
            if( cacheMap != null
                    && fromUri != null && fromUri.length() > 0 )
            {
                // A cached item whose file has gone missing falls through and is downloaded again.
                if( ! overwriteExisting
                        && cacheMap.isCached(fromUri)  )
                {
                    String path = cacheMap.getPath(fromUri);

                    File file = new File( path );

                    if( file.exists() )
                    {
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                        broadcastAlreadyInCache( fromUri, path );

                        releaseDownload();

                        return true;
                    }

                    // It doesn't exist so download...
                }

                // Without a connection, nothing is queued and the count is released below.
                if( ConnectivityChecker.isConnected() )
                {
                    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                    // mkdirs makes sure the cache directory exists; its result is not checked,
                    // since an existing directory is fine.
                    File cacheDir = new File(cacheMap.getCacheDirectory());

                    cacheDir.mkdirs();

                    // The target path is stored in the map before the request, so TO_PATH and the
                    // map agree.
                    String path = cacheMap.createTargetPath(fromUri);

                    cacheMap.setPath(fromUri, path);

                    Intent downloadIntent = new Intent( AudioCacheService.this, FileDownloader.class );

                    // Request the file...
                    downloadIntent.putExtra( "com.example.acc.extra.FROM_URI", fromUri );
                    downloadIntent.putExtra( "com.example.acc.extra.TO_PATH", cacheMap.getPath(fromUri) );
                    downloadIntent.putExtra( "com.example.acc.extra.ACCEPT_HEADER", "audio/*" );
                    downloadIntent.putExtra( "com.example.acc.extra.AUTOPLAY", autoplay );
                    downloadIntent.putExtra( "com.example.acc.extra.AUDIO_CACHE_FILENAME", currentFile );
                    downloadIntent.putExtra( "com.example.acc.extra.TIMESTAMP", System.currentTimeMillis() );

                    if( autoplayIntent != null )
                        downloadIntent.putExtra( "com.example.acc.extra.AUTOPLAY_INTENT", autoplayIntent );

                    // Never overwrite an existing file...
                    downloadIntent.putExtra( "com.example.acc.extra.OVERWRITE", false );

                    ArrayList<String> mimeList = new ArrayList<>();

                    mimeList.add("text/html");

                    downloadIntent.putStringArrayListExtra( "com.example.acc.extra.UNACCEPTABLE_MIME_TYPES", mimeList );

                    startService( downloadIntent );

                    // Marked pending right after the request, so a second call for the same URI
                    // returns early at the top.
                    addPending(fromUri);

                    return true;
                }
            }

            // Reached for a null map, an empty URI or no connection, and undoes the raise made
            // above.
            releaseDownload();
        }

        return false;
    }

    /**
     * Releases a count raised by startDownload for which no download went out, as the receivers
     * do when a download ends.
     */
    private void releaseDownload()
    {
        // Mirrors the receivers' release: the count is clamped at zero, and at zero the service
        // saves if changed and stops the foreground.
        activeDownloads--;

        if( activeDownloads <= 0 )
        {
            activeDownloads = 0;

            saveIfChanged();

            stopForeground( true );
        }
    }

    /**
     * Shorthand with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download( String fromUri )
    {
        return startDownload( fromUri, false, false, null );
    }

    /**
     * Sends a cancel only for QUEUED or DOWNLOADING items; the downloader's CANCELLED broadcast
     * then releases the count.
     */
    public final void cancelDownload( String fromUri )
    {
        if( cacheMap != null && fromUri != null && fromUri.length() > 0 )
        {
            CacheItem.Status status = cacheMap.getStatus(fromUri);

            if( status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING )
            {
                Intent intent = new Intent( "com.example.acc.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class );

                intent.putExtra( "com.example.acc.extra.FROM_URI", fromUri );
                intent.putExtra( "com.example.acc.extra.TIMESTAMP", System.currentTimeMillis() );
                intent.putExtra( "com.example.acc.extra.AUDIO_CACHE_FILENAME", currentFile );

                startService( intent );
            }
        }
    }

    /**
     * These setters pass through to the current map and do nothing when there is no map.
     */
    public final void setItemStatus( String key, CacheItem.Status status )
    {
        if( cacheMap != null )
            cacheMap.setStatus( key, status);
    }

    public final void setItemProgress( String key, int progress )
    {
        if( cacheMap != null )
            cacheMap.setProgress( key, progress );
    }

    public final void setItemFlag( String key, boolean cached )
    {
        if( cacheMap != null )
            cacheMap.setFlag( key, cached );
    }

    public final void setPosition( String uri, int position )
    {
        if( cacheMap != null )
            cacheMap.setPosition( uri, position );
    }

    /**
     * The same name does nothing. With no current file, the new file is adopted and the present
     * entries are merged into it. Otherwise the current map is saved under its own name and the
     * service switches without merging. With no map, it just switches.
     */
    public final void selectFile( String filename )
    {
        if( filename.length() > 0 )
        {
            if (cacheMap != null) {
                if (filename.equals(currentFile))
                    return;

                // No file selected yet, so merge the current map into the new one...
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentFile( filename, true );

                    return;
                }

                // Keep the current map and save it before switching...
                putCacheMap(currentFile, cacheMap);

                // The save works from the map registered under the old name, so replacing cacheMap
                // right after does not change what gets saved.
                saveFile(currentFile);
            }

            setCurrentFile( filename, false );
        }
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending( String key )
    {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Loads another cache file in merge mode, so that AudioCacheLoaderReceiver merges it into the
     * current map and deletes it. Files marked not found and the current file are skipped.
     */
    public final void mergeAndDelete( String filename )
    {
        if( filename.length() > 0 )
        {
            boolean notFound = false;

            if( filename != null && filename.length() > 0 )
            {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if( prefs != null )
                    notFound = prefs.getBoolean("notfound_" + filename, false);
            }

            // A file marked by markNotFound is not loaded again.
            if( ! notFound && ! filename.equals(currentFile) )
            {
                // Load the cache file so it can be merged into the current map and deleted...

                Intent loadIntent = new Intent( this, AudioCacheLoader.class );

                loadIntent.putExtra( "com.example.acc.extra.FILENAME", filename);
                loadIntent.putExtra( "com.example.acc.extra.MERGE_AND_DELETE", true);

                startService( loadIntent );
            }
        }
    }

    /**
     * Saves the current map under filename; startSave skips an empty name.
     */
    private void saveFile( String filename )
    {
        startSave(filename, cacheMap);
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem( String key )
    {
        if( cacheMap != null )
            return cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    public final boolean isTracked( String key )
    {
        if( cacheMap != null )
            return cacheMap.isTracked( key );
        else
            return false;
    }

    public final boolean isCached( String key )
    {
        if( cacheMap != null )
            return cacheMap.isCached(key);
        else
            return false;
    }

    public final String getItemPath( String key )
    {
        if( cacheMap != null )
            return cacheMap.getPath(key);
        else
            return "";
    }

    /**
     * Requires a connection and a cached item, and returns true in both cached cases. If the file
     * exists it is deleted in the background and the outcome is broadcast. If the file is gone,
     * only the flag and status are reset.
     */
    public final boolean deleteItem( final String key )
    {
        if( cacheMap != null && key != null && key.length() > 0 )
        {
            if( ConnectivityChecker.isConnected() )
            {
                if( cacheMap.isCached(key) )
                {
                    final String path = cacheMap.getPath(key);

                    if( path != null && path.length() > 0 )
                    {
                        File file = new File( path );

                        if( file.exists() )
                        {
                            // The map is held here, since onDestroy drops cacheMap while the
                            // delete may still run.
                            final AudioCacheMap map = cacheMap;

                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public void onDeleteComplete(boolean succeeded)
                                {
                                    // On success the item stays tracked but is no longer cached,
                                    // and it returns to READY.
                                    if (succeeded) {
                                        map.setFlag(key, false);

                                        map.setStatus(key, CacheItem.Status.READY);

                                        broadcastDeleted(key, path);
                                    } else
                                        broadcastErrorMessage(key, getString( R.string.unable_to_delete_file, path ) );
                                }
                            });

                            deleteTask.execute(path);

                            return true;
                        }

                        // When the file is already gone, the flag and status are reset without any
                        // DELETED broadcast.
                        cacheMap.setFlag(key, false);

                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }

                    return true;
                }
            }
        }

        return false;
    }
}
